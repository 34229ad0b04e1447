package com.evvalor.apps.fuse.relay;

/**
 * One row of the relay cancel requests (RemoteHostDatabase): an upload whose presentation is
 * still to be deleted on its server, with when it was first and last tried and how often.
 */
public class relayCancelElement {
    public final int presentationID;
    public final String serverURL;
    public final String authCode;
    public final long timeInitial;
    public final long timeLast;
    public final int retries;

    public relayCancelElement(int presentationID, String serverURL, String authCode, long timeInitial,
            long timeLast, int retries) {
        this.presentationID = presentationID;
        this.serverURL = serverURL;
        this.authCode = authCode;
        this.timeInitial = timeInitial;
        this.timeLast = timeLast;
        this.retries = retries;
    }
}
