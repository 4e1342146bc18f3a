// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class HttpMediaDrmCallback {
    public HttpMediaDrmCallback(String licenseUrl, HttpDataSource.Factory dataSourceFactory) {
    }

    /**
     * Ignored; ExoPlayer sends it as a header on license requests.
     */
    public void setKeyRequestProperty(String name, String value) {
    }
}
