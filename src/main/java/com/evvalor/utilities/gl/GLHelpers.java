package com.evvalor.utilities.gl;

import android.opengl.GLES20;

import com.evvalor.utilities.XLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * A helper class that provides simple utility methods for opengl
 */
public class GLHelpers
    {
    /**
     * wraps a float array in a direct float buffer rewound to position 0
     * @param array the array to wrap
     * @return the direct float buffer with byte order set to {@link ByteOrder#nativeOrder()}
     */
    public static FloatBuffer wrapBuffer(final float[] array)
        {
        // The Float SIZE field is 32 bits, so sizeof gives 4 bytes per element. If sizeof returns
        // -1, a non-empty array makes the capacity negative and allocateDirect throws.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * sizeof(Float.class));
        // The order is native because GL reads the raw bytes in the platform's own byte order.
        buffer.order(ByteOrder.nativeOrder());

        final FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(array);
        // put() leaves the position at the end. GL reads from the current position, so it is
        // rewound to 0.
        floatBuffer.position(0);
        return floatBuffer;
        }

    /**
     * wraps a short array in a direct short buffer rewound to position 0
     * @param array the array to wrap
     * @return the direct short buffer with byte order set to {@link ByteOrder#nativeOrder()}
     */
    public static ShortBuffer wrapBuffer(final short[] array)
        {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * GLHelpers.sizeof(Short.class));
        buffer.order(ByteOrder.nativeOrder());

        final ShortBuffer shortBuffer = buffer.asShortBuffer();
        shortBuffer.put(array);
        // This is rewound for the same reason as the float buffer: GL reads from the current
        // position.
        shortBuffer.position(0);
        return shortBuffer;
        }

    /**
     * wraps a int array in a direct int buffer rewound to position 0
     * @param array the array to wrap
     * @return the direct int buffer with byte order set to {@link ByteOrder#nativeOrder()}
     */
    public static IntBuffer wrapBuffer(final int[] array)
        {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * sizeof(Float.class));
        buffer.order(ByteOrder.nativeOrder());

        final IntBuffer intBuffer = buffer.asIntBuffer();
        intBuffer.put(array);
        intBuffer.position(0);
        return intBuffer;
        }

    /**
     * checks for an opengl error; if one is found, the error code is logged and a
     * RuntimeException naming the failed operation is thrown.
     * @param me who to blame the error on.
     * @param op the operation in which we found an error
     */
    public static void checkGLError(final Object me, final String op)
        {
        int error;
        // The first error found ends the call with an exception naming op.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
            {
            XLog.e(me, "glerror %d in %s", error, op);
            throw new RuntimeException(op + " failed");
            }
        }

    /**
     * returns the size of a particular java datatype in bytes
     * @param clazz the class of the boxed primitive data type (Float, Integer, etc)
     * @return the size of the datatype in bytes, or -1 if the static SIZE field can't be found or read
     */
    public static final int sizeof(final Class<? extends Number> clazz)
        {
        try
            {
            // SIZE is a bit count, so it is divided by Byte.SIZE. For example, Short.SIZE 16 / 8 =
            // 2 bytes. The argument to getInt is ignored because SIZE is a static field.
            return clazz.getField("SIZE").getInt(clazz) / Byte.SIZE;
            }
        catch (final NoSuchFieldException e)
            {
            XLog.e(clazz, e, "couldn't find field 'SIZE'", e);
            }
        catch (final IllegalAccessException e)
            {
            XLog.e(clazz, e, "couldn't access field 'SIZE'", e);
            }
        return -1;
        }
    }
