// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {
    public interface Output {
    }
}
