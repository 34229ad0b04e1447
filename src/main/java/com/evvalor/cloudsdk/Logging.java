/*
 * Formats a message with String.format and prints it to standard output, prefixed by the given
 * class's simple name.
 */
package com.evvalor.cloudsdk;

public class Logging
{

	public static void emit(Object object, String format, Object... arguments)
	{
		emit(object.getClass(), format, arguments);
	}

	public static void emit(Class<?> targetType, String format, Object... arguments)
	{
		String message = String.format(format, arguments);
		System.out.println(targetType.getSimpleName() + ": " + message);
	}

}
