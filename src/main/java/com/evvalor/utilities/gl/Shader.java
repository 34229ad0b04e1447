package com.evvalor.utilities.gl;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Shader
    {
    /**
     * load a shader
     * @param shaderResource the resource id to load the shader source from
     * @param type one of GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER
     * @return the shader object
     * @throws IllegalArgumentException if the source is not accessible
     */
    public static int loadFromResource(final Context context, final int shaderResource, final int type)
        {
        try
            {
            // An IOException from reading the resource is rethrown as an IllegalArgumentException.
            return loadFromString(loadCodeFromResource(context, shaderResource), type);
            }
        catch (final IOException e)
            {
            throw new IllegalArgumentException("Attempted to load shader from unavailable resource");
            }
        }

    /**
     * loads a shader
     * @param shaderCode the code to compile
     * @param type one of GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER
     * @return the shader object
     */
    public static int loadFromString(final String shaderCode, final int type)
        {
        // This needs a current GL context on the calling thread. glCreateShader returns 0 if the
        // shader cannot be created.
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
        }

    public static String loadCodeFromResource(final Context c, final int id) throws IOException
        {
        final StringBuilder shader = new StringBuilder();

        final InputStream rawResource = c.getResources().openRawResource(id);
        // The text is decoded with the platform default charset.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(rawResource));

        final char[] buffer = new char[1024];
        // Text is read in chunks of up to 1024 characters until read() returns -1 at end of
        // stream.
        for (int charsRead = reader.read(buffer); charsRead > 0; charsRead = reader.read(buffer))
            {
            shader.append(buffer, 0, charsRead);
            }
        // Closing the reader also closes the raw resource stream.
        reader.close();

        return shader.toString();
        }
    }
