// Stand-in for the support library's MediaRouteButton (not served by any registry): a plain button
// that the stand-in cast framework wires up to a pretend cast device.
package android.support.v7.app;

import android.content.Context;
import android.widget.Button;

public class MediaRouteButton extends Button {
    public MediaRouteButton(Context context) {
        super(context);
        // Shows the text Cast; the support library's button draws a cast icon instead.
        setText("Cast");
    }
}
