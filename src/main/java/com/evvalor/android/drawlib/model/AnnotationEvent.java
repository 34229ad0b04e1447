package com.evvalor.android.drawlib.model;

/**
 * The type of Event occurring in a series of Annotations. 
 */
public enum AnnotationEvent 
{ 
   /**
    * Reordering these constants changes each constant's ordinal value.
    */
   NONE,
   UNDO,
   REDO,
   CLEARED,
   CREATED,
   IN_PROGRESS, 
   COMPLETE, 
   CANCELLED,
   MODIFIED,
   BATCH;
}
