// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, HttpDataSource.Factory baseFactory) {
        // Any other factory type throws ClassCastException here; ExoPlayer wraps any HTTP factory.
        this.userAgent = ((DefaultHttpDataSourceFactory) baseFactory).userAgent;
    }
}
