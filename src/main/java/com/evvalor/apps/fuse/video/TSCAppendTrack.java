package com.evvalor.apps.fuse.video;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;

/**
 * One track made of the given tracks played one after another; mp4parser's AppendTrack does the
 * joining.
 */
public class TSCAppendTrack extends AppendTrack {
	public TSCAppendTrack(Track... tracks) throws IOException {
		super(tracks);
	}
}
