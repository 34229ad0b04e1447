package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/*
 * Extend the SurfaceView so that clients can add multiple listeners for surface events.  A listener
 * added after the surface has been created gets surfaceCreated called right away, ensuring the
 * clients get the surface callback.
 */
public class ReliableSurfaceView extends ScaledSurfaceView implements SurfaceHolder.Callback {
  
  private ArrayList<SurfaceHolder.Callback> mListeners = new ArrayList<SurfaceHolder.Callback>(); 
  /**
   * Records whether the surface exists now, so listeners added later can be told at once.
   */
  private boolean mIsCreated = false;
  
  public ReliableSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // This view is the holder's only callback and passes each event on to every listener.
    getHolder().addCallback(this);
  }
  
  /**
   * Duplicates are kept, so a listener added twice receives every callback twice.
   */
  public void addListener(SurfaceHolder.Callback listener) {
    mListeners.add(listener);
    
    // If the surface is already created, call the listener
    if (mIsCreated) {
      listener.surfaceCreated(getHolder());
    }
  }
  
  public void removeListener(SurfaceHolder.Callback listener) {
    mListeners.remove(listener);
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    for (SurfaceHolder.Callback listener: mListeners) {
      listener.surfaceChanged(holder, format, width, height);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mIsCreated = true;
    for (SurfaceHolder.Callback listener: mListeners) {
      listener.surfaceCreated(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The flag is cleared before listeners are notified, so a listener added during this loop is
    // not told the surface was created.
    mIsCreated = false;
    for (SurfaceHolder.Callback listener: new ArrayList<SurfaceHolder.Callback>(mListeners)) {
      listener.surfaceDestroyed(holder);
    }
  }
}
