package com.evvalor.utilities;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Utilities for performing IO. */
public class IO {

	/** Close an object, ignoring any exceptions. */
	public static void closeQuietly(Object object) {
		// A null object matches no branch, so nothing happens. Only IOException is suppressed;
		// runtime exceptions still propagate.
		try {
			// Cursor, Socket and ServerSocket are closed explicitly.
			if (object instanceof Cursor) {
				((Cursor) object).close();
			} else if (object instanceof Socket) {
				((Socket) object).close();
			} else if (object instanceof ServerSocket) {
				((ServerSocket) object).close();
			} else if (object instanceof Closeable) {
				((Closeable) object).close();
			}

		} catch (IOException ignored) {
			// Ignore
		}
	}

	/** Copy the contents of an input stream to an output stream. */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		// Copies in 100 KB reads until end of stream. Neither stream is flushed or closed here.
		int BUFFER_SIZE = 100 * 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		while (true) {
			int read = input.read(buffer);
			if (read == -1) {
				break;
			}
			output.write(buffer, 0, read);
		}
	}

	/**
	 * Turns a failed condition into an IOException, so callers share one error path with real IO
	 * failures.
	 */
	public static void check(boolean condition) throws IOException {
		if (!condition) {
			throw new IOException();
		}
	}

	public static void check(boolean condition, String error) throws IOException {
		if (!condition) {
			throw new IOException(error);
		}
	}

}
