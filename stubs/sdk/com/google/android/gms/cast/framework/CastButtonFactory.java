// Stand-in for the Google Cast SDK (not served by any registry): a pretend cast device that
// starts sessions on request and keeps whatever media it is asked to play.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

public class CastButtonFactory {
    /** A tap starts a session on the pretend device, or ends the current one. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        // Unlike the SDK, no route chooser dialog appears and no device is picked.
        button.setOnClickListener(view -> {
            if (sessionManager.getCurrentCastSession() == null) {
                sessionManager.startSession();
            } else {
                sessionManager.endCurrentSession(true);
            }
        });
    }
}
