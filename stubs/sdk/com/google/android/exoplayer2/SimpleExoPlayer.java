// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
// It keeps what it is given; nothing is loaded, decoded or shown.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are never called, and the position only changes by seekTo or prepare, unlike
 * ExoPlayer, which advances it while playing.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final List<EventListener> listeners = new ArrayList<>();
    private final int[] rendererTypes;
    private final MappingTrackSelector trackSelector;
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean released;
    private int windowIndex;
    private long position;

    SimpleExoPlayer(int[] rendererTypes, MappingTrackSelector trackSelector) {
        this.rendererTypes = rendererTypes;
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setMetadataOutput(MetadataRenderer.Output output) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.position = positionMs;
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            windowIndex = 0;
            position = 0;
        }
        // Maps tracks at once; ExoPlayer does so only after the source has loaded.
        trackSelector.selectTracks(rendererTypes);
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public int getRendererType(int index) {
        return rendererTypes[index];
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getCurrentPosition() {
        return position;
    }

    // Nothing is loaded, so there is no window to seek in
    public boolean isCurrentWindowSeekable() {
        return false;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
