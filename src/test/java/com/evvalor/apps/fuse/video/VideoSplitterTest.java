/*
 * Checks VideoSplitter on a synthetic MP4 built with mp4parser. Each sample's bytes encode its
 * track kind and source index, so samples read back from the output can be matched to where they
 * came from. The test splits two recorded segments and then checks four things: the returned
 * length, the segment bounds the splitter rewrites in place, the video and audio samples kept, and
 * the renumbered key frames.
 */
package com.evvalor.apps.fuse.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoSplitterTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A track of numbered samples: each sample's bytes are its kind and its index.
     */
    private static class NumberedTrack extends AbstractTrack {
        /**
         * Kept because getHandler must return it; it is also the first byte of every sample.
         */
        private final String mHandler;
        private final long[] mDurations;
        private final long[] mSyncSamples;
        private final List<Sample> mSamples = new ArrayList<>();
        private final SampleDescriptionBox mStsd = new SampleDescriptionBox();
        private final TrackMetaData mMetaData = new TrackMetaData();

        NumberedTrack(String handler, AbstractSampleEntry entry, long timescale, long delta, int count, long[] syncSamples) {
            super(handler);
            mHandler = handler;
            mSyncSamples = syncSamples;
            mDurations = new long[count];
            // Every sample lasts delta timescale units; for video, 3000 of 90000 is 33.3 ms.
            Arrays.fill(mDurations, delta);
            for (int i = 0; i < count; i++) {
                mSamples.add(new SampleImpl(ByteBuffer.wrap(sampleBytes(handler, i))));
            }
            mStsd.addBox(entry);
            mMetaData.setTimescale(timescale);
            mMetaData.setWidth(320);
            mMetaData.setHeight(240);
        }

        static byte[] sampleBytes(String handler, int index) {
            // The four bytes are the handler's first letter, the index's high byte, its low byte,
            // and a zero. For example, sound sample 87 becomes {'s', 0, 87, 0}, so indices up to
            // 65535 stay distinct.
            return new byte[] { (byte) handler.charAt(0), (byte) (index >> 8), (byte) index, 0 };
        }

        @Override public SampleDescriptionBox getSampleDescriptionBox() { return mStsd; }
        @Override public long[] getSampleDurations() { return mDurations; }
        @Override public long[] getSyncSamples() { return mSyncSamples; }
        @Override public TrackMetaData getTrackMetaData() { return mMetaData; }
        @Override public String getHandler() { return mHandler; }
        @Override public List<Sample> getSamples() { return mSamples; }
        @Override public void close() { }
    }

    private static byte[] bytesOf(Sample sample) {
        ByteBuffer buffer = sample.asByteBuffer();
        // Copies only the remaining bytes, so the comparison does not depend on the buffer's
        // backing array or its offset.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private static Track track(Movie movie, String handler) {
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equals(handler)) {
                return track;
            }
        }
        // Failing with the handler's name shows which track the output lacks.
        throw new AssertionError("no " + handler + " track");
    }

    /**
     * Writes what a recorder writes: 3 s of 30 fps video (timescale 90000) with a key frame every
     * 10 frames, and 44.1 kHz audio in 1024-sample frames.
     */
    public static void writeRecording(File file) throws IOException {
        VisualSampleEntry video = new VisualSampleEntry("avc1");
        video.setWidth(320);
        video.setHeight(240);
        AudioSampleEntry audio = new AudioSampleEntry("mp4a");
        audio.setChannelCount(1);
        audio.setSampleSize(16);
        audio.setSampleRate(44100);
        Movie recorded = new Movie();
        // 90 frames of 3000 units make 270000, which is 3 s at 90000. Sync numbers are 1-based, so
        // the key frames are indices 0, 10, up to 80, one every 333 ms.
        recorded.addTrack(new NumberedTrack("vide", video, 90000, 3000, 90, new long[] { 1, 11, 21, 31, 41, 51, 61, 71, 81 }));
        // 130 frames of 1024 make 133120 samples, about 3.02 s at 44.1 kHz. A null sync list marks
        // no frame as a key frame, which in MP4 means every frame is one.
        recorded.addTrack(new NumberedTrack("soun", audio, 44100, 1024, 130, null));
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(recorded).writeContainer(out.getChannel());
        }
    }

    @Test
    public void keepsTheRecordedSegmentsFromTheirKeyFramesAndJoinsThem() throws Exception {
        File input = mFolder.newFile("recorded.mp4");
        writeRecording(input);
        File output = new File(mFolder.getRoot(), "split.mp4");
        // Registers 100000 total, free and available blocks for the folder, so a free-space query
        // on the output location finds room.
        ShadowStatFs.registerStats(mFolder.getRoot(), 100000, 100000, 100000);

        // Recorded 0-950 ms, paused, recorded 2050-2950 ms.
        RecordingSegment first = new RecordingSegment(0);
        first.end = 950;
        RecordingSegment second = new RecordingSegment(2050);
        second.end = 2950;
        // split returns the joined length in ms and rewrites each segment's start and end.
        double length = new VideoSplitter().split(RuntimeEnvironment.getApplication(), input.getPath(), output.getPath(),
                Arrays.asList(first, second));

        // The second segment starts at the key frame before 2050 ms (frame 60, which ends at
        // 2033 ms); each keeps 28 frames.
        assertEquals(1866.7, length, 0.1);
        // Each bound reads one frame after the kept frames begin. The first segment keeps frames 0
        // to 27 yet reads 33 to 967, and 967 - 33 = 934 ms, about 28 frames.
        assertEquals(33, first.start);
        assertEquals(967, first.end);
        assertEquals(2033, second.start);
        assertEquals(2967, second.end);

        Movie split = MovieCreator.build(output.getPath());
        List<Sample> frames = track(split, "vide").getSamples();
        // 28 frames from each segment.
        assertEquals(56, frames.size());
        for (int i = 0; i < 28; i++) {
            assertArrayEquals(NumberedTrack.sampleBytes("vide", i), bytesOf(frames.get(i)));
            assertArrayEquals(NumberedTrack.sampleBytes("vide", 60 + i), bytesOf(frames.get(28 + i)));
        }
        // Key frames are renumbered in the joined track: output sample 29 is source index 60, the
        // sync sample numbered 61.
        assertArrayEquals(new long[] { 1, 11, 21, 29, 39, 49 }, track(split, "vide").getSyncSamples());
        List<Sample> sounds = track(split, "soun").getSamples();
        // Each segment keeps 41 audio frames, starting at source frames 1 and 87; at 1024/44100 s
        // each, that is about 952 ms per segment.
        assertEquals(82, sounds.size());
        assertArrayEquals(NumberedTrack.sampleBytes("soun", 1), bytesOf(sounds.get(0)));
        assertArrayEquals(NumberedTrack.sampleBytes("soun", 87), bytesOf(sounds.get(41)));
    }
}
