package com.evvalor.apps.fuse.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.evvalor.utilities.IO;
import com.evvalor.utilities.Strings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class VideoSplitter {

	private String TAG = "VideoSplitter";
	
	
	/**
	 * Split a video file into sections, and write the new video to a file
	 * @param inputPath The file path of the original clip
	 * @param outputPath The file path to write the new clip to
	 * @param splits The recorded segments to keep
	 * @return The length of the split video in milliseconds
	 * @throws NotEnoughExpectedSpaceException 
	 */
	public double split(Context context, String inputPath, String outputPath, List<RecordingSegment> splits ) throws NotEnoughExpectedSpaceException {
		
		//Error out if the inputPath, outputPath, or split list is null or empty
		if( Strings.isNullOrEmpty( inputPath ) 
			|| Strings.isNullOrEmpty( outputPath ) 
	    	|| splits == null)
		{
			Log.e(TAG, "VideoSplitter.Split failed due to a null or empty input parameter");
			return 0.0;
		}
		
		//Here we try to load a movie from the inputs filePath.
		Movie originalMovie = null;
		try {
			originalMovie = MovieCreator.build(inputPath);
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch( NullPointerException e ) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		
		// Bail if we were unable to open the movie.
		if( originalMovie == null ){
			Log.e( TAG, "Building the input movie failed, aborting split" );
			return 0.0;
		}
		
		List<CroppedTrack> videoTracks = new ArrayList<CroppedTrack>();
		List<CroppedTrack> audioTracks = new ArrayList<CroppedTrack>();
		
		//Get the video and audio tracks for the movie
		Track originalVideoTrack = VideoSplitter.getVideoTrack( originalMovie );
		Track originalAudioTrack = VideoSplitter.getAudioTrack( originalMovie );
		
		//Turn the video and audio tracks into a list of samples with timestamps
		ArrayList<FrameData> videoSamples = getFrameData( originalVideoTrack );
		ArrayList<Double> audioSamples = getAudioSamples( originalAudioTrack );
		
		long videoStartSampleNumber = 0;
		long audioStartSampleNumber = 0;

		//Go through each start and end time, find the nearest keyframe and audio sample
		double finalVideoTime = 0.0;
		// Segments must be in ascending time order, because each search continues from the sample
		// positions found for the previous segment.
		for( RecordingSegment segment : splits )
		{
			//Find the nearest video keyframe to the start time
			FrameData videoKeyFrameStart = findNearestKeyFrame(videoSamples, videoStartSampleNumber, segment.start);
			videoStartSampleNumber = videoKeyFrameStart.sampleNumber;
			
			//Then, find an audio sample that comes before the nearest video keyframe.
			double keyFrameOffset = videoKeyFrameStart.timeInMilliseconds;
			audioStartSampleNumber = findNearestAudioSample(keyFrameOffset, audioStartSampleNumber, audioSamples, true);
			
			//Find the nearest video frame to the end time
			FrameData videoFrameEnd = findNearestFrame(segment.end, videoSamples);
			long videoEndSampleNumber = videoFrameEnd.sampleNumber;
			
			//Record the adjusted start and end times
			segment.start = (long)(videoKeyFrameStart.timeInMilliseconds + 0.5);
			segment.end = (long)(videoFrameEnd.timeInMilliseconds + 0.5);
			
			//Find a nearby, later audio sample to cut the audio track
			long audioSampleEnd = findNearestAudioSample(videoFrameEnd.timeInMilliseconds, audioStartSampleNumber, audioSamples, false);
			
			//Add the new track info to the data set
			CroppedTrack newVideo = new CroppedTrack( originalVideoTrack, videoStartSampleNumber, videoEndSampleNumber );
			CroppedTrack newAudio = new CroppedTrack( originalAudioTrack, audioStartSampleNumber, audioSampleEnd );
			videoTracks.add( newVideo );
			audioTracks.add( newAudio );
			
			//Update the length of the final video
			finalVideoTime += ( videoFrameEnd.timeInMilliseconds - videoKeyFrameStart.timeInMilliseconds );
		}
		
		// The last frame time stands for the original length. This is checked before any output is
		// written.
		if( !hasEnoughStorageForSplitVideo( inputPath, outputPath, finalVideoTime, videoSamples.get( videoSamples.size() - 1 ).timeInMilliseconds ) )
        {
        	throw new NotEnoughExpectedSpaceException();
        }
		else
		{
			//Build the new track
			Movie targetMovie = new Movie();
			try 
			{
				targetMovie.addTrack( new TSCAppendTrack( videoTracks.toArray( new CroppedTrack[ videoTracks.size() ] ) ) );
				targetMovie.addTrack( new TSCAppendTrack( audioTracks.toArray( new CroppedTrack[ audioTracks.size() ] ) ) );
				
				Container mp4file = new TSCMp4Builder().build( targetMovie );
				
				// Write the container to the output file through a RandomAccessFile channel
				FileChannel target = null;
				RandomAccessFile rw = new RandomAccessFile( outputPath, "rw" );
		        try 
		        {
		            target = rw.getChannel();
		            mp4file.writeContainer( target );
		    		target.close();
		    		rw.close();
		        }
		        catch( IOException ex )
		        {
		        	FirebaseCrashlytics.getInstance().recordException(ex);
		        	return 0.0;
		        }
		        finally
		        {
		        	IO.closeQuietly( rw );
		        	IO.closeQuietly( target );
		        }
		        
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				return 0.0;
			}
		}
		// This must run after the container is written, because the trailer is appended to the end
		// of the file. It is not reached when writing the output failed.
		PausingMetaData.appendMetaBits( context, splits, outputPath );
		
        //Return the final video length
        return finalVideoTime;
	}
	
	
	/**
	 * Determine if we have enough space to write the split video. The split video should be approx. the same size as the original video *
	 * ( expected final video length / original video length ).
	 */
	private boolean hasEnoughStorageForSplitVideo( String originalVideoFilepath, String splitVideoFilepath, double splitVideoLengthInMilliseconds, double originalVideoLengthInMilliseconds )
	{
		File originalVideo = new File( originalVideoFilepath );
        long originalVideoBytes = originalVideo.length();
        // Scales the original size by the kept fraction, e.g. 100 MB over 60 s cut to 30 s needs
        // about 50 MB.
        long estimatedSplitVideoBytes = (long)( originalVideoBytes * ( splitVideoLengthInMilliseconds / originalVideoLengthInMilliseconds ) );
        long availableBytes = availableStorageBytes( splitVideoFilepath );
        
        // Exactly the estimated amount free counts as not enough.
        return availableBytes > estimatedSplitVideoBytes;
	}
	
	
	/**
	 * Returns the number of free bytes in the directory of the given file
	 * @param destination
	 * @return number of free bytes.
	 */
	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
	static long availableStorageBytes( String destination )
	{
		File f = new File( destination );
		
		String absolutePath = f.getAbsolutePath();
		int lastSeparator = absolutePath.lastIndexOf( File.separator );
		// This is the parent directory of the destination, and StatFs needs it to exist.
		String path = absolutePath.substring( 0, lastSeparator );
		
	    StatFs stat = new StatFs( path );
	    long retVal;
	    
	    // The long getters arrived in API 18.
	    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
	    {
	        retVal = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	    }
	    else
	    {
	        // Casting before multiplying avoids int overflow, e.g. 1,000,000 blocks of 4096 bytes
	        // is about 4.1 GB, more than an int can hold.
	        retVal = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
	    }
	    
	    return retVal;
	}
	
	
	/**
	 * Get the nearest keyframe sample position to the given start time
	 * @param sampleTimings The video frame data
	 * @param endVideoSamplePoint The final video sample from the last iteration
	 * @param timeToFind The time of the desired keyframe
	 */
	private FrameData findNearestKeyFrame( ArrayList<FrameData> sampleTimings, 
											long endVideoSamplePoint, 
											long timeToFind )
	{
	    FrameData selectedFrame = null;
	    // Returns null when no keyframe is seen from the start position up to the stopping frame.
	    for( int position = (int)endVideoSamplePoint; position < sampleTimings.size(); ++position )
	    {
	    	FrameData frame = sampleTimings.get( position );
	    	if( frame.isKeyFrame )
			{
				selectedFrame = frame;
			}
	    	if( frame.timeInMilliseconds >= timeToFind )
	    	{
	    		break;
	    	}
	    }

	    return selectedFrame;
	}
	
	/**
	 * Get the nearest frame sample position to the given start time
	 * @param timeToFind The desired sample time
	 * @param sampleTimings The video frame data
	 */
	private FrameData findNearestFrame( long timeToFind, ArrayList<FrameData> sampleTimings )
	{
		// Returns the first frame at or after the time, or the last frame when none reaches it. An
		// empty list throws.
		FrameData selectedFrame = sampleTimings.get( sampleTimings.size() - 1 );
	    for( int position = 0; position < sampleTimings.size(); position++ )
	    {
	    	selectedFrame = sampleTimings.get( position );
	    	if( selectedFrame.timeInMilliseconds >= timeToFind )
	    	{
	    		break;
	    	}
	    }

	    return selectedFrame;
	}
	
	/**
	 * Get the sample position of the audio sample that is closest to the given video sample.
	 * @param videoSampleTime The time of the currently active video keyframe or frame
	 * @param beginAudioSamplePoint The audio sample to start searching from. When looking for an audio start point,
	 * 								pass the previous start point (0 at first). When looking for an audio end point,
	 * 								pass the sample point of the audio start this is paired with.
	 * @param audioSamples The audio sample data Doubles representing the time in milliseconds at which the samples occur
	 * @param findBeforeStart True to find a sample that falls at or before the video time, false for after
	 */
	private long findNearestAudioSample( double videoSampleTime, long beginAudioSamplePoint, ArrayList<Double> audioSamples, boolean findBeforeStart )
	{
	    long selectedIndex = beginAudioSamplePoint;
	    // If no sample is later than the time, the last index scanned is returned. If the start is
	    // past the end, the start index itself is returned.
	    for( int nextSample = (int)beginAudioSamplePoint; nextSample < audioSamples.size(); ++nextSample )
	    {
	    	selectedIndex = nextSample;
	    	if( audioSamples.get( nextSample ).doubleValue() > videoSampleTime )
	    	{
	    		// Before mode steps back to the last sample at or before the time.
	    		selectedIndex = (findBeforeStart) ? nextSample - 1 : nextSample;
				break;
			}
		}
		return selectedIndex;
	}
	
	/**
	 * Container class for the video sample/frame data
	 */
	private class FrameData
	{
		public double timeInMilliseconds;
		public long sampleNumber;
		public boolean isKeyFrame;
		
		public FrameData( double time, long sample, boolean isKey )
		{
			timeInMilliseconds = time;
			sampleNumber = sample;
			isKeyFrame = isKey;
		}
	}
	
	
	/**
	 * Gets the timing data for a video track's keyframes and frames
	 */
	private ArrayList<FrameData> getFrameData( Track videoTrack )
	{
		TrackMetaData videoMetaData = videoTrack.getTrackMetaData();
		double videoTimescale = videoMetaData.getTimescale();
		
		ArrayList<FrameData> videoFrameTimings = new ArrayList<FrameData>();
		
		//Sync samples mark the keyframes (1-based sample numbers)
		long[] videoSync = videoTrack.getSyncSamples();
		
		List<TimeToSampleBox.Entry> videoTimeEntries = getDecodingTimeEntries( videoTrack );
		long currentSample = 0;
		double currentTime = 0;
		for (int i = 0; i < videoTimeEntries.size(); i++) 
		{
			TimeToSampleBox.Entry entry = videoTimeEntries.get( i );
			for (int j = 0; j < entry.getCount(); j++) 
		    {
				// Time is added before the frame is recorded, so each frame carries its end time,
				// e.g. delta 3000 at timescale 90000 puts the first frame at 33.33 ms.
				currentTime += entry.getDelta() * 1000.0F / videoTimescale;
			    boolean found = false;
			    for( int k = 0; k < videoSync.length; k++ )
				{
					// The sync table is 1-based and currentSample is 0-based.
					if( currentSample == videoSync[k] - 1 )
					{
						found = true;
						break;
					}
				} // End for
	
			    videoFrameTimings.add( new FrameData( currentTime, currentSample, found ) );
				currentSample++;
			    
		    } // End for
		} // End for
		
		return videoFrameTimings;
	}
	
	
	/**
	 * Gets the timing data for an audio track
	 */
	private ArrayList<Double> getAudioSamples( Track audioTrack )
	{
		ArrayList<Double> samples = new ArrayList<Double>();
		TrackMetaData audioMetaData = audioTrack.getTrackMetaData();
		double audioTimescale = audioMetaData.getTimescale();
		
		List<TimeToSampleBox.Entry> audioTimeEntries = getDecodingTimeEntries( audioTrack );
		double currentTime = 0;
		
		//Process the amount of time on each audio sample
		for( TimeToSampleBox.Entry entry : audioTimeEntries )
		{
			for( int i = 0; i < entry.getCount(); i++ )
			{			
				// Unlike video frames, audio samples record their start time, so the first is at
				// 0.
				samples.add( currentTime );
				
				//The sample delta is in timescale units. Convert to milliseconds
				currentTime += ( (float) entry.getDelta() / (float) audioTimescale ) * 1000.0;
			}
		}

		return samples;
	}
	
	
	/**
	 * The track's sample durations as decoding time entries, one per sample.
	 */
	private static List<TimeToSampleBox.Entry> getDecodingTimeEntries( Track track )
	{
		List<TimeToSampleBox.Entry> entries = new ArrayList<TimeToSampleBox.Entry>();
		for( long duration : track.getSampleDurations() )
		{
			entries.add( new TimeToSampleBox.Entry( 1, duration ) );
		}
		return entries;
	}
	
	
	/**
	 * Gets the video track from a movie
	 */
	private static Track getVideoTrack( Movie movie )
	{
		return getTrack( movie, "vide" );
	}
	

	/**
	 * Gets the audio track from a movie
	 */
	private static Track getAudioTrack(Movie movie)
	{
		return getTrack( movie, "soun" );
	}
	
	
	/**
	 * Gets a specific track (audio or video) from a movie
	 * @param trackType Either "vide" or "soun"
	 */
	private static Track getTrack(Movie movie, String trackType) {
		for (Track track : movie.getTracks()) {
			// Only the first matching track is used. If there is no match, null is returned.
			if (track.getHandler().equals(trackType)) {
				return track;
			}
		}
		return null;
	}
}
