// Stand-in for GPVersionChecker (not served by any registry): the app store never reports an update here.
package com.robohorse.gpversionchecker;

import android.app.Activity;

public class GPVersionChecker {
    public static class Builder {
        public Builder(Activity activity) {
        }

        /** The store finds no update, so nothing happens. */
        public void create() {
        }
    }
}
