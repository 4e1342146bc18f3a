// Stand-in for the Google Mobile Ads SDK (not served by any registry): ads never load here.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public void loadAd(String adUnitId, AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false here, while the SDK turns true once loadAd has fetched a video.
        return false;
    }

    public void show() {
    }
}
