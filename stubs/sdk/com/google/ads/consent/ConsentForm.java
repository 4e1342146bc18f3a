// Stand-in for the Google ads consent SDK (not served by any registry): no consent form ever loads here.
package com.google.ads.consent;

import android.content.Context;
import java.net.URL;

public class ConsentForm {
    /** Nothing loads, so no listener callback follows. */
    public void load() {
    }

    public void show() {
    }

    public static class Builder {
        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm();
        }
    }
}
