package com.evvalor.android.drawlib.model;

/**
 * Classes implementing this interface can listen to {@code DrawingModel} 
 * changes and react accordingly.
 */
public interface DrawingModelChangedListener 
{
   /**
    * Notify the listener that a change has occurred.
    * @param eventType The type of event that occurred.
    */
   void onModelChanged(AnnotationEvent eventType);
}
