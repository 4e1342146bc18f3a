// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory, MappingTrackSelector trackSelector) {
        return new SimpleExoPlayer(renderersFactory.rendererTypes, trackSelector);
    }
}
