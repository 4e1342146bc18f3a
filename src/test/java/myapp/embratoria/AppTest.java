/*
 * Base for Robolectric tests that run the app end to end against an HTTP server started once per
 * class. Each test starts from empty channel lists and granted storage access. Helpers then walk
 * through the splash and activation screens, wait on the main looper for background work, and open
 * the player with a chosen channel.
 */
package myapp.embratoria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import myapp.embratoria.activation.ActivationFragment;
import myapp.embratoria.activation.R;
import myapp.embratoria.activation.SplashActivity;
import myapp.embratoria.g10.data.ChannelGroup;
import myapp.embratoria.g10.data.ChannelStore;
import myapp.embratoria.g10.player.TVPlayerActivity;
import myapp.embratoria.g10.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

// Starts the stand-in servers, and drives the app as its host would
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServers() throws IOException {
        // Listens on the port given by the http.proxyPort system property, so that setting must be
        // present when the tests run.
        server = StandInServer.start(Integer.getInteger("http.proxyPort"));
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    @Before
    public void grantStorageAccess() {
        // The group lists are static and outlive each test, so they are emptied before every one.
        ChannelStore.liveGroups.clear();
        ChannelStore.vodGroups.clear();
        // With both permissions granted, the permission checks pass without a request dialog, so
        // the splash and the player go straight on.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Preferences preferences() {
        return new Preferences(app());
    }

    // Runs the main thread, with its clock, until the condition holds
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit is measured on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round advances the main looper's clock by 100 ms, running due tasks such as
            // onPostExecute callbacks, then sleeps 10 ms to give worker threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    // Each group as name:number of channels
    protected static List<String> names(List<ChannelGroup> groups) {
        List<String> names = new ArrayList<>();
        for (ChannelGroup group : groups) {
            // A group "News" holding 3 channels gives "News:3".
            names.add(group.name + ":" + group.channels.size());
        }
        return names;
    }

    protected static ActivationFragment activationFragment(SplashActivity activity) {
        // Null until the splash has placed the fragment in the container.
        return (ActivationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // Activates the account from downloadPlaylist() on, behind the licence check; returns the intent that opens the player
    protected static Intent activateBehindCheck(String username, String password) throws InterruptedException {
        // setup() runs create, start and resume, so the splash requests storage access and, with
        // access granted, shows the activation fragment.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivationFragment fragment = activationFragment(splash);
        ((EditText) fragment.getView().findViewById(R.id.edt_username)).setText(username);
        ((EditText) fragment.getView().findViewById(R.id.edt_password)).setText(password);
        // Starts the activation directly, without a click.
        fragment.downloadPlaylist();
        // Waits for the splash to finish, then returns the next intent recorded as started from
        // it.
        waitFor(() -> splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    // Opens the player as the activation does, with that channel saved as the last one, and plays it
    protected static ActivityController<TVPlayerActivity> startPlayer(String group, String url) throws InterruptedException {
        Intent intent = activateBehindCheck("demo", "free");
        // Saved after activation, so these values overwrite anything activation stored under the
        // same keys.
        preferences().putString("groupName", group);
        preferences().putString("streamURL", url);
        // setup() creates, starts and resumes the player with the activation's intent.
        ActivityController<TVPlayerActivity> player = Robolectric.buildActivity(TVPlayerActivity.class, intent).setup();
        // Then delivers the intent the player started during setup.
        playNext(player);
        return player;
    }

    // Hands the player the intent it started itself with, as Android does for a singleTop activity
    protected static void playNext(ActivityController<TVPlayerActivity> player) {
        // pause comes first because Android pauses an activity before calling onNewIntent and
        // resumes it afterwards.
        player.pause().newIntent(shadowOf(player.get()).getNextStartedActivity()).resume();
    }
}
