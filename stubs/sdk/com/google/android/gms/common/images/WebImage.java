// Stand-in for the Google Cast SDK (not served by any registry): a pretend cast device that
// starts sessions on request and keeps whatever media it is asked to play.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    /**
     * The URL is dropped here, while the SDK's WebImage keeps it for getUrl.
     */
    public WebImage(Uri url) {
    }
}
