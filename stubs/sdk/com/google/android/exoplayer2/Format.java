// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    public final int width;
    public final int height;
    public final int bitrate;
    public final String language;

    public Format(String id, int width, int height, int bitrate, String language) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.language = language;
    }
}
