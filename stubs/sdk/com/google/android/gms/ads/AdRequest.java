// Stand-in for the Google Mobile Ads SDK (not served by any registry): ads never load here.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
