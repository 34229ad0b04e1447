/*
 * Saves one Serializable object to a named file with Java serialization and reads it back, closing
 * the object stream and the file stream on every path.
 */
package com.evvalor.cloudsdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerialFileStore
{
	public <T extends Serializable> void writeSerialObject(String fileName, T object) throws IOException
	{
		FileOutputStream fileOut = new FileOutputStream(fileName);
		try
		{
			// If building the object stream throws, the outer finally still closes the file.
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			try
			{
				objectOut.writeObject(object);
			}
			finally
			{
				objectOut.close();
			}
		}
		finally
		{
			fileOut.close();
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T readSerialObject(String fileName) throws IOException, ClassNotFoundException
	{
		FileInputStream fileIn = new FileInputStream(fileName);
		try
		{
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);
			try
			{
				// The cast is unchecked, so a mismatched T fails only where the caller uses the
				// result.
				T object = (T) objectIn.readObject();
				return object;
			}
			finally
			{
				objectIn.close();
			}
		}
		finally
		{
			fileIn.close();
		}
	}
}
