package com.evvalor.android.drawlib.model;

import com.evvalor.android.drawlib.drawingobject.DrawingObject;

import java.util.List;

/**
 * An interface for classes that manage a set of {@code DrawingObject}s and return information about objects selected.
 */
public interface DrawingObjectSource 
{
   /**
    * Implementations are supplied to DrawingTouchInterpreter through setDataSource.
    */
   DrawingObject getCurrentDrawingObject();

   List<DrawingObject> getVisibleObjects();
}
