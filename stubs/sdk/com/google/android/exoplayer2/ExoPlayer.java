// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
        void onLoadingChanged(boolean isLoading);
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onRepeatModeChanged(int repeatMode);
        void onPlayerError(ExoPlaybackException error);
        void onPositionDiscontinuity();
        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
