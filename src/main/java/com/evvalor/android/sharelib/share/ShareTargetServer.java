package com.evvalor.android.sharelib.share;

import com.evvalor.android.sharelib.chooser.ShareTarget;

/**
 * A convenience class, which essentially is a tuple.
 */
public class ShareTargetServer {
    public final ShareTarget shareTarget;
    public final Server server;

    public ShareTargetServer(ShareTarget shareTarget, Server server) {
        this.shareTarget = shareTarget;
        this.server = server;
    }
}
