package com.evvalor.cloudsdk;

import java.io.IOException;

/**
 * Thrown when a task fails for some undetermined reason.
 */
public class TaskFailedException extends IOException
{
	private static final long serialVersionUID = -5448044889201955119L;

}
