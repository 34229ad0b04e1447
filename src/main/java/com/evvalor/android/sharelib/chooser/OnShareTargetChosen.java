/*
 * Callback for a chosen share target and its server, which may be null.
 */
package com.evvalor.android.sharelib.chooser;

import com.evvalor.android.sharelib.share.Server;

public interface OnShareTargetChosen {
    void onShareTargetChosen(ShareTarget target, Server serverOrNull);
}
