/*
 * Builds ExoPlayer data source factories that share the bandwidth meter they are given, so every
 * download reports to it. The default factory wraps the HTTP one: http and https URIs go through
 * it, while file, asset and content URIs are read locally.
 */
package myapp.embratoria.g10.dlnaLayer;

import android.app.Application;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class DMCApplication extends Application {

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent starts with "ExoPlayer" and the app's version name, followed by the
        // Android release and the library version.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "ExoPlayer"), bandwidthMeter);
    }

    // No extension decoders come with the app
    public boolean useExtensionRenderers() {
        return false;
    }
}
