// Stand-in for the Google Cast SDK (not served by any registry): a pretend cast device that
// starts sessions on request and keeps whatever media it is asked to play.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final String sessionId;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Never null here, while the SDK gives null when the session is not connected.
     */
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public String getSessionId() {
        return sessionId;
    }
}
