// Stand-in for the Google ads consent SDK (not served by any registry): no consent form ever loads here.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
