/*
 * Appends a binary trailer to the end of an already written video file that records where the kept
 * recording segments meet on the joined timeline. The trailer is an outer header, then a data box
 * header and an identifier pair, all big-endian, then a little-endian version and entry size. One
 * 16-byte entry follows per split point. appendMetaBits computes both box sizes up front and then
 * streams each field through the four write helpers in a fixed order. Each helper logs its own
 * failure and returns, so later fields are still written.
 */
package com.evvalor.apps.fuse.video;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.utilities.XLog;

import java.io.FileOutputStream;
import java.util.List;

public class PausingMetaData {

    /**
     * Written twice: once in the outer header and once in the data box header.
     */
    final static int VERSION = 1;
    final static int FOURCC_TSCM = 0x5453434D;
    final static int FOURCC_DATA = 0x44415441;
    
    /**
     * Written as two big-endian longs, high half first, right after the data box size.
     */
    final static long GUID_HI = 3133214520342680034L;
    final static long GUID_LO = -8948652356740792705L;
    
    final static int DOUBLE_BYTES = 8;
    final static int LONG_BYTES = 8;
    final static int INTEGER_BYTES = 4;
    
    public static void appendMetaBits( Context context, List<RecordingSegment> splits, String filename )
    {
        // Fewer than two segments means there are no split points, so nothing is appended and the
        // file is left untouched.
        if( filename == null || splits == null || splits.size() <= 1 ) return;
        
        FileOutputStream io = null;
        
        try
        {
            // Opened in append mode, so the trailer lands after the existing file content rather
            // than replacing it.
            io = new FileOutputStream( filename, true );
        }
        catch ( Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e( context, "Unable to open file:" + filename + ", " + e.toString() );
            e.printStackTrace();
            return;
        }

        int splitPointCount = splits.size() - 1;
        // Data box: header, GUID, version, entry size and one double/long pair per split point
        long sizeTsmbDataInBytes = splitPointCount * ( DOUBLE_BYTES + LONG_BYTES ) + 40;
        // The outer box size is its own 16-byte header (two ints and a long) plus the data box.
        // With 3 segments there are 2 split points, so the data box is 2*16+40 = 72 and the outer
        // size is 88.
        long mp4FileSizeInBytes = INTEGER_BYTES + INTEGER_BYTES + LONG_BYTES + sizeTsmbDataInBytes;

        // Field order must match the sizes computed above. The 40 bytes counted for the data box
        // are its version, fourcc and size (16), the identifier (16), and the little-endian
        // version and entry size (8).
        writeBigEndianInt( context, io, VERSION );
        writeBigEndianInt( context, io, FOURCC_TSCM );
        writeBigEndianLong( context, io, mp4FileSizeInBytes );
        writeBigEndianInt( context, io, VERSION );
        writeBigEndianInt( context, io, FOURCC_DATA );
        writeBigEndianLong( context, io, sizeTsmbDataInBytes );
        writeBigEndianLong( context, io, GUID_HI );
        writeBigEndianLong( context, io, GUID_LO );
        
        // From here the version and entry size are written low byte first, unlike the headers
        // above.
        writeLittleEndianInt ( context, io, VERSION );
        // Each entry is 16 bytes: a double for the split time and a long.
        writeLittleEndianInt( context, io, DOUBLE_BYTES + LONG_BYTES );

        int i;
        long splitPointInMilliseconds = 0;
        // The last segment is visited but writes nothing, since its end is the end of the video
        // rather than a split point.
        for( i = 0; i < splits.size(); i++ )
        {
            RecordingSegment r = splits.get( i );
            
            if( i < splits.size() - 1 )
            {
                // Split points are running sums of segment durations, not the segments' own start
                // times. For segments 0–2000, 5000–8000 and 9000–10000 ms, the two entries are 2.0
                // s and 5.0 s.
                splitPointInMilliseconds += r.end - r.start;
                double splitPointInSeconds = (double) splitPointInMilliseconds / 1000.0;
                writeLittleEndianDouble( context, io, splitPointInSeconds );
                // The long half of every entry is written as zero, in big-endian order.
                writeBigEndianLong( context, io, 0 );
            }
        }
        
        try
        {
            // A close failure is logged and reported but not thrown to the caller.
            io.flush();
            io.close();
        }
        catch (Exception e)
        {
			FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e( context, "Unable to close file:" + filename + ", " + e.toString() );
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the low byte at index 0. For example, 16 becomes 10 00 00 00. Casting each masked and
     * shifted value to byte keeps only its low 8 bits, so the sign-extending >> on the top byte
     * does not change the result.
     */
    private static void writeLittleEndianInt( Context context, FileOutputStream io, int data )
    {
        byte[] entry = new byte[4];
        entry[3] = (byte)( (data & 0xff000000) >> 24 );
        entry[2] = (byte)( (data & 0x00ff0000) >> 16 );
        entry[1] = (byte)( (data & 0x0000ff00) >>  8 );
        entry[0] = (byte)( data & 0x000000ff );
        
        try
        {
            io.write( entry );
        }
        catch (Exception e)
        {
			FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e( context, "writeLittleEndianInt:" + e.toString() );
            e.printStackTrace();
        }
    }
    
    /**
     * Same masking as the little-endian version, but with the high byte at index 0, so 16 becomes
     * 00 00 00 10.
     */
    private static void writeBigEndianInt( Context context, FileOutputStream io, int data )
    {
        byte[] entry = new byte[4];
        entry[0] = (byte)( (data & 0xff000000) >> 24 );
        entry[1] = (byte)( (data & 0x00ff0000) >> 16 );
        entry[2] = (byte)( (data & 0x0000ff00) >>  8 );
        entry[3] = (byte)( data & 0x000000ff );
        
        try
        {
            io.write( entry );
        }
        catch (Exception e)
        {
			FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e( context, "writeBigEndianInt:" + e.toString() );
            e.printStackTrace();
        }
    }
    
    /**
     * Writes all 8 bytes of the long, most significant first.
     */
    private static void writeBigEndianLong( Context context, FileOutputStream io, long data )
    {
        byte[] entry = new byte[8];
        entry[0] = (byte)( (data & 0xff00000000000000L) >> 56 );
        entry[1] = (byte)( (data & 0x00ff000000000000L) >> 48 );
        entry[2] = (byte)( (data & 0x0000ff0000000000L) >> 40 );
        entry[3] = (byte)( (data & 0x000000ff00000000L) >> 32 );
        entry[4] = (byte)( (data & 0x00000000ff000000L) >> 24 );
        entry[5] = (byte)( (data & 0x0000000000ff0000L) >> 16 );
        entry[6] = (byte)( (data & 0x000000000000ff00L) >>  8 );
        entry[7] = (byte)( data & 0x00000000000000ffL );
        
        try
        {
            io.write( entry );
        }
        catch (Exception e)
        {
			FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e( context, "writeBigEndianLong:" + e.toString() );
            e.printStackTrace();
        }
    }
 
    private static void writeLittleEndianDouble (Context context, FileOutputStream io, double value)
    {
        // Takes the IEEE 754 bit pattern and writes it low byte first. For example, 2.0 is
        // 0x4000000000000000, so it is written as seven zero bytes followed by 0x40.
        long data = Double.doubleToLongBits( value );
        byte[] entry = new byte[8];
        
        entry[7] = (byte)( (data & 0xff00000000000000L) >> 56 );
        entry[6] = (byte)( (data & 0x00ff000000000000L) >> 48 );
        entry[5] = (byte)( (data & 0x0000ff0000000000L) >> 40 );
        entry[4] = (byte)( (data & 0x000000ff00000000L) >> 32 );
        entry[3] = (byte)( (data & 0x00000000ff000000L) >> 24 );
        entry[2] = (byte)( (data & 0x0000000000ff0000L) >> 16 );
        entry[1] = (byte)( (data & 0x000000000000ff00L) >>  8 );
        entry[0] = (byte)( data & 0x00000000000000ffL );
        
        try
        {
            io.write( entry );
        }
        catch (Exception e)
        {
			FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e( context, "writeLittleEndianDouble:" + e.toString() );
            e.printStackTrace();
        }
    }
}
