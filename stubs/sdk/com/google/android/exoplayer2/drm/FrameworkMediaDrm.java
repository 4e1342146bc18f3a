// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
// There is no DRM engine here, so no scheme is supported.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm {
    /**
     * Always throws; ExoPlayer throws only for a scheme the device lacks.
     */
    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
}
