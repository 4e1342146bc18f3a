/*
 * Launches the app under Robolectric as a launcher tap would, then records what the first screen
 * shows. The single test starts StandInServer and resolves the launch intent from the package
 * manager. It runs the launcher activity through its whole lifecycle and answers any pending
 * permission request with grants. It then drains the main looper, prints every visible text in the
 * view tree and renders the decor view into a PNG. The server is stopped in a finally block, so it
 * is stopped even when a step throws.
 */
package myapp.embratoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

// The start (README): launches the manifest's launcher activity as a phone would, with the stand-in
// servers running, allows storage access as a user would, then prints the screen's texts and saves its picture
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger returns null when the http.proxyPort property is unset, and that null
        // is passed on to StandInServer.start as it is.
        StandInServer server = StandInServer.start(Integer.getInteger("http.proxyPort"));
        try {
            // getLaunchIntentForPackage returns null when the manifest declares no launcher
            // activity, and then getComponent below throws.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity, which
            // stops the test before anything is built.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // The launch intent is passed in, so getIntent inside the activity returns it; setup
            // runs create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            // Only the most recent request is answered. An activity that asks twice before this
            // point gets a reply to its last request only.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                // The shadow application grants first, so any checkSelfPermission done inside the
                // callback already sees the permissions as granted.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // The result array is sized to the requested array, so every requested permission
                // gets a matching GRANTED entry.
                int[] allowed = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
            }
            // Runs the work that the grant callback posted to the main thread before the screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // Bitmap.createBitmap throws if the decor view still has zero width or height, so
            // layout must have happened by now.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The path is relative to the working directory. If the target directory is missing,
            // FileOutputStream throws FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that is not shown ends the walk for its whole subtree,
     * and a TextView's hint is printed only when it is non-null.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " (hint \"" + text.getHint() + "\")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
