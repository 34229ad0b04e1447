package com.evvalor.apps.fuse;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A button layout, handles custom footer layout for each button
 */
public class FooterButton {

  /**
   * Root of the inflated layout, for the caller to add to a parent.
   */
  public View CompleteView;
  // Key members of the object
  protected TextView mTextView;

  /**
   * Create a footer button, inflated to fill its parent
   * 
   * @param context
   */
  public FooterButton(Context context)
  {
    // Inflated without a parent, so no layout params come from XML; they are set below.
    CompleteView = View.inflate(context, R.layout.footer_button, null);
    mTextView = (TextView) CompleteView.findViewById(R.id.footer_text_view);
    // These params assume the parent is a RelativeLayout.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    CompleteView.setLayoutParams(params);
  }

  /**
   * Set the button text
   * @param text The text to use for the button
   */
  public void setButtonText(String text)
  {
    mTextView.setText(text);
  }

  /**
   * Set the button on click handler
   * @param clickListener The function to handle button clicks
   */
  public void setOnClickHandler(View.OnClickListener clickListener)
  {
    // Only the text view receives clicks, so taps elsewhere on CompleteView are not handled.
    mTextView.setOnClickListener(clickListener);
  }
}
