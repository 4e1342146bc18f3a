// Stand-in for the Google Cast SDK (not served by any registry): a pretend cast device that
// starts sessions on request and keeps whatever media it is asked to play.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;

    /** The pretend device "plays" the media by keeping it. */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        // Autoplay and playPosition are ignored, and no status updates or callbacks follow, unlike
        // the SDK.
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
