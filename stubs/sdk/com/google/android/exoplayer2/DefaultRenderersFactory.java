// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

public class DefaultRenderersFactory {
    public @interface ExtensionRendererMode {}
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    // The track type of each renderer that a player made with this factory has
    final int[] rendererTypes = { C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA };

    /**
     * All arguments are ignored; ExoPlayer's factory uses them to build the renderers.
     */
    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            @ExtensionRendererMode int extensionRendererMode) {
    }
}
