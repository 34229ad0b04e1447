package com.evvalor.apps.fuse.video;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;

public class VideoFileHelper {

	/**
	 * Get a path pointing to a location in the Temp subfolder (creating the folder if needed). The Temp folder will have a .nomedia file in it to 
	 * keep the media scanner from picking up the file.
	 */
	public String getTempFileName( String currentFilepath )
	{
	    File videoFile = new File( currentFilepath );
	    String filename = videoFile.getName();
	    // Only the directory changes, e.g. /a/clip.mp4 maps to /a/Temp/clip.mp4.
	    File tempVideoDirectory = getTempVideoDirectory( videoFile );
	    return new File( tempVideoDirectory, filename ).toString();
	}
	
	
	/**
	 * Delete the specific video file.
	 */
	public void deleteFile( String filename )
	{
	    File fileToDelete = new File( filename );
	    // The result of delete is ignored, so a failed delete goes unnoticed.
	    fileToDelete.delete();
	}
	
	
	/**
	 * Returns a File object to a Temp folder (creating it if needed) inside the video folder.
	 * A .nomedia file will be hidden in it to keep the media scanner from indexing it.
	 */
	private File getTempVideoDirectory( File videoFile )
	{
	    String baseDirectoryString = videoFile.getParent();
	    File tempVideoDirectory = new File( baseDirectoryString, "Temp" );
	    // The result is ignored. An existing folder is fine.
	    tempVideoDirectory.mkdirs();
	        
	    hideDirectoryFromMediaScanner( tempVideoDirectory );
	    return tempVideoDirectory;
	}

	
	/**
	 * Hide the directory from the media scanner so split videos don't show up when being processed
	 */
	private void hideDirectoryFromMediaScanner( File directory )
	{
	    try 
	    {
	        File nomediaFile = new File( directory, ".nomedia" );
	        // An existing .nomedia file is left as it is, so this can be called on every temp
	        // request.
	        nomediaFile.createNewFile();
	    }
	    catch( IOException ex )
	    {
	    	FirebaseCrashlytics.getInstance().recordException(ex);
	    }
	}
}
