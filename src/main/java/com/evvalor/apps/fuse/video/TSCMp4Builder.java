package com.evvalor.apps.fuse.video;

import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

/**
 * Builds the mp4 container of a joined movie; mp4parser's DefaultMp4Builder does the work.
 */
public class TSCMp4Builder extends DefaultMp4Builder {
}
