package com.evvalor.utilities;

import android.graphics.Matrix;

/**
 * A matrix that can report its rotation angle.
 */
public class RotationMatrix extends Matrix {

    /**
     * @return Rotation in degrees.
     */
    public double getRotationDegrees() {
        // Rounded to whole degrees, though returned as a double.
        return Math.round(getRotationRadians() * (180/Math.PI));
    }

    /**
     * @return Rotation in radians.
     */
    public double getRotationRadians() {
        float values[] = new float[9];
        getValues(values);
        // This equals minus atan2, so results lie between -π and π. An identity matrix reports
        // zero.
        return -Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]);
    }
}
