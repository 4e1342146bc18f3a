// Stand-in for the Google Cast SDK (not served by any registry): a pretend cast device that
// starts sessions on request and keeps whatever media it is asked to play.
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/** The expanded controller screen: shows the subtitle of the media playing on the current session. */
public class ExpandedControllerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView subtitle = new TextView(this);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        MediaInfo media = session == null ? null : session.getRemoteMediaClient().getMediaInfo();
        if (media != null && media.getMetadata() != null) {
            subtitle.setText(media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        }
        // Only this text view is shown, filled once at creation, while the SDK's screen has
        // playback controls and follows media changes.
        setContentView(subtitle);
    }
}
