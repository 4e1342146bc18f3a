// Stand-in for the Google Cast SDK (not served by any registry): a pretend cast device that
// starts sessions on request and keeps whatever media it is asked to play.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class CastContext {
    private static final CastContext SHARED = new CastContext();

    private final SessionManager sessionManager = new SessionManager();

    /**
     * Needs no options provider in the manifest here, unlike the SDK, which throws without one.
     */
    public static CastContext getSharedInstance(Context context) {
        return SHARED;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity, Bundle savedInstanceState) {
    }
}
