package com.evvalor.cloudsdk.storage.v2;

/**
 * Thrown when the server fails to have all the previously uploaded chunks while completing an upload.
 */
@Deprecated
public class MissingChunksOnServerException extends Exception
{
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across recompiles.
	 */
	private static final long serialVersionUID = -3857397391662653897L;

}
