package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A {@link Line} drawn with an arrowhead at its second endpoint.
 */
public class Arrow extends Line
{
    private static final long serialVersionUID = -8624343804804416945L;

   
    // Function to draw the arrow on the canvas
    static void drawArrow(Canvas canvas, double x0, double y0, double x1, double y1, Paint paint, Paint border) 
    {
       Path path = new Path();
        
        // Components of the line
        double dx = x1 - x0;                        
        double dy = y1 - y0;       
        
        
        // this gets the length of the line from the starting to ending point
        double distance = Math.sqrt(dx * dx + dy * dy); 
        
        //This is the length of the arrow angle lines
        double r = Math.min(distance / 8, 30);          
  
        double r2 = r + r;
        double theta = Math.atan2(dy, dx);
        
        
       double xa = x1 - Math.cos(theta) * r2;        // x-coordinate where the arrowhead meets the shaft
       double ya = y1 - Math.sin(theta) * r2;        // y-coordinate where the arrowhead meets the shaft
      
       //This gives the one point to the arrow head
        double x3 = xa + Math.cos(theta-Math.PI/2) * r;  // x-coordinate of first arrow angle endpoint
  	    double y3 = ya + Math.sin(theta-Math.PI/2) * r;  // y-coordinate of first arrow angle endpoint
  	    
  	    //This gives the other point to the arrow head
        double x4 = xa + Math.cos(theta + Math.PI/2) * r;   // x-coordinate of second arrow angle endpoint
        double y4 = ya + Math.sin(theta + Math.PI/2) * r;   // y-coordinate of second arrow angle endpoint
        
        // Start at the tail
        path.moveTo((float) x0, (float) y0);
        
        // Drawing the shaft
        path.lineTo((float) xa, (float) ya);
        
        // Drawing the head of the arrow
        path.lineTo((float) x3, (float) y3);
        path.lineTo((float) x1, (float) y1);          // Ends the angle line
        path.lineTo((float) x4, (float) y4);          // Second arrow endpoint
        
        //This connects the head of the arrow back to the shaft
        path.lineTo((float) xa, (float) ya);
        
        //Stroke the Border first
        canvas.drawPath(path, border);
        
        //Then draw the actual line
        canvas.drawPath(path, paint);
    }
   
   @Override
   public void drawScaled(Canvas canvas, DrawingObject previousObject, int desiredWidth, int desiredHeight, long timeInMilliseconds)
   {
      TimeStampPoint p0 = getFirstEndPoint(timeInMilliseconds);
      TimeStampPoint p1 = getSecondEndPoint(timeInMilliseconds);
      // Endpoints are fractions of the target size, so x = 0.5 on an 800-wide canvas gives 400.
      float scaled_x0 = (float) (p0.x * desiredWidth);
      float scaled_y0 = (float) (p0.y * desiredHeight);
      float scaled_x1 = (float) (p1.x * desiredWidth);
      float scaled_y1 = (float) (p1.y * desiredHeight);
      drawArrow(canvas, scaled_x0, scaled_y0, scaled_x1, scaled_y1, getPaintForScale(mPaint, desiredWidth, desiredHeight), getPaintForScale(mPaintBorder, desiredWidth, desiredHeight));
   }
   

   @Override
   public String getName()
   {
      return "arrow";
   }

   @Override
   public int getMode()
   {
      return DrawingObjectFactory.DRAWING_MODE_ARROW;
   }
   
   @Override
   public Arrow clone()
   {
      Arrow newArrow = new Arrow();
      initializeClone(newArrow);
      return newArrow;
   }

}
