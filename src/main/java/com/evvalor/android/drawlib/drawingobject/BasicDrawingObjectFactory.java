/*
 * Maps an integer type code to a new drawing object of the matching class. Codes 0 to 5 and 7 to
 * 14 each have a class.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;

public class BasicDrawingObjectFactory implements DynamicDrawingObjectFactory {

  @Override
  public DrawingObject create(Context ctx, int type) {
    switch (type) {
      case 0:
        return new Scribble();

      case 1:
        return new Circle();

      case 2:
        return new Line();

      case 3:
        return new Arrow();

      case 4:
        return new Rectangle();

      case 5:
        return new ScribbleArrow();

      case 7:
        return new Text();

      case 8:
        return new Angle();

      case 9:
        return new LaserPointer();

      case 10:
        return new SelectionRectangle();

      case 11:
        return new BoundedText();

      case 12:
        return new SpeechBubble();

      case 13:
        return new FilledCircle();

      case 14:
        return new FilledRectangle();

      // Any other code, including 6 and negative values, yields null, so callers must check the
      // result.
      default:
        return null;
    }
  }
}
