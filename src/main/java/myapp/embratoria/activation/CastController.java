package myapp.embratoria.activation;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

// The screen the player opens once a cast session starts
public class CastController extends ExpandedControllerActivity {
}
