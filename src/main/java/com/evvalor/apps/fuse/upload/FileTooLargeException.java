/*
 * An IOException subtype, so handlers catching IOException also catch it.
 */
package com.evvalor.apps.fuse.upload;

import java.io.IOException;

public class FileTooLargeException extends IOException
{
    private static final long serialVersionUID = -5324403321390039657L;

    public FileTooLargeException()
    {
        super();
    }

    public FileTooLargeException(String message)
    {
        super(message);
    }
}
