// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
// A view that a layout inflates; a tap shows or hides its (empty) controls and tells the listener.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private PlaybackControlView.VisibilityListener visibilityListener;
    private int controllerVisibility = GONE;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        visibilityListener = listener;
    }

    // Nothing is decoded, so there is no picture to show
    public void setPlayer(SimpleExoPlayer player) {
    }

    /**
     * Handles no key; ExoPlayer's view passes media keys to its controls.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean performClick() {
        controllerVisibility = controllerVisibility == VISIBLE ? GONE : VISIBLE;
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(controllerVisibility);
        }
        return super.performClick();
    }
}
