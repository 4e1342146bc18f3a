/*
 * Covers the activation screen hosted by SplashActivity. It checks the storage prompt, prefilled
 * fields, the empty-field message, refusal by the licence check, playlist download into
 * ChannelStore and the launch of TVPlayerActivity that follows. Each test builds a fresh activity
 * through start() and reaches the fragment through the inherited activationFragment helper. Saved
 * values are seeded and read through the inherited preferences helper. Background work is awaited
 * with waitFor on a toast text, a view state or a task status instead of a fixed delay.
 */
package myapp.embratoria.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import myapp.embratoria.AppTest;
import myapp.embratoria.g10.data.ChannelStore;
import myapp.embratoria.g10.player.TVPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ActivationTest extends AppTest {

    /**
     * setup drives the activity through create, start, resume and visible, so each test sees the
     * screen as it appears on launch.
     */
    private static SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstStartAsksForStorageThenShowsEmptyUsernameAndFree() {
        // Storage is denied before the start, so the activity has to ask. While the request is
        // pending, no activation fragment is shown.
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity activity = start();
        assertNull(activationFragment(activity));

        // The grant is given to the shadow application before the callback. The callback gets the
        // activity's own requested array with two GRANTED results.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // Runs the work posted after the grant, which adds the activation fragment checked below.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ActivationFragment fragment = activationFragment(activity);
        assertEquals("", fragment.usernameField.getText().toString());
        // With no saved account, the username starts empty and the password defaults to free.
        assertEquals("free", fragment.passwordField.getText().toString());
    }

    @Test
    public void startShowsSavedAccount() {
        // The values are saved before start, so they are already present when the fragment fills
        // its fields.
        preferences().putString("username", "demo");
        preferences().putString("password", "secret");
        ActivationFragment fragment = activationFragment(start());
        assertEquals("demo", fragment.usernameField.getText().toString());
        assertEquals("secret", fragment.passwordField.getText().toString());
    }

    @Test
    public void activateWithEmptyFieldAsksForBoth() {
        ActivationFragment fragment = activationFragment(start());
        // The username is empty and the password still holds its default. The click only shows the
        // activate_code_empty message and leaves the loading overlay hidden.
        fragment.activateButton.performClick();
        assertEquals(app().getString(R.string.activate_code_empty), fragment.activateText.getText().toString());
        assertEquals(View.GONE, fragment.loadingLayout.getVisibility());
    }

    @Test
    public void activateIsRefusedByTheLicenceCheckAndDownloadsNothing() throws InterruptedException {
        ActivationFragment fragment = activationFragment(start());
        fragment.usernameField.setText("demo");
        // With a username set, the click first shows the activating text. The refusal then arrives
        // as a toast, the button comes back and no embratemp.m3u is written.
        fragment.activateButton.performClick();
        assertEquals(app().getString(R.string.activating), fragment.activateText.getText().toString());
        waitFor(() -> "There is no setting information".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, fragment.activateButton.getVisibility());
        assertFalse(new File(app().getFilesDir(), "embratemp.m3u").exists());
    }

    @Test
    public void loginFromBeforeActivatesAgainOnStart() throws InterruptedException {
        preferences().putString("username", "demo");
        // A saved login flag together with a username makes the start activate again without any
        // click.
        preferences().putBoolean("login", true);
        ActivationFragment fragment = activationFragment(start());
        assertEquals(app().getString(R.string.activating), fragment.activateText.getText().toString());
        waitFor(() -> "There is no setting information".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void downloadSplitsGroupsAndSavesThePlaylistThenOpensThePlayer() throws InterruptedException {
        // activateBehindCheck is inherited and returns the intent that was started once activation
        // succeeded.
        Intent player = activateBehindCheck("demo", "free");

        assertEquals(TVPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The first group counts all live channels. 2 NEWS + 2 SPORTS + 1 Unknown + 1 No Group
        // Title gives the 6 in All Category, and for VOD 2 Action + 1 Drama gives 3.
        assertEquals(List.of("All Category:6", "NEWS:2", "SPORTS:2", "Unknown:1", "No Group Title:1"), names(ChannelStore.liveGroups));
        assertEquals(List.of("All Category:3", "Action:2", "Drama:1"), names(ChannelStore.vodGroups));
        assertEquals("World News", ChannelStore.liveGroups.get(1).channels.get(0).getName());
        // The movie URL carries the username and password as path segments, here demo and free.
        assertEquals("http://streams.streamco.example/movie/demo/free/1001.mp4", ChannelStore.vodGroups.get(0).channels.get(0).getUrl());
        // Both group files are written to the files directory, so a later start can read the
        // groups back.
        assertTrue(new File(app().getFilesDir(), "allGroups").length() > 0);
        assertTrue(new File(app().getFilesDir(), "allGroupsVod").length() > 0);
        assertEquals("demo", preferences().getString("username"));
        assertTrue(preferences().getBoolean("login"));
    }

    @Test
    public void wrongPasswordSaysErrorWhileDownloading() throws InterruptedException {
        ActivationFragment fragment = activationFragment(start());
        fragment.usernameField.setText("demo");
        fragment.passwordField.setText("wrong");
        // Calls downloadPlaylist directly, which skips the licence check that refuses the click
        // path.
        fragment.downloadPlaylist();
        waitFor(() -> "Error while downloading...".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A failed download leaves the login flag unset.
        assertFalse(preferences().getBoolean("login"));
    }

    @Test
    public void playlistWithoutChannelsBringsTheFieldsBack() throws InterruptedException {
        SplashActivity activity = start();
        ActivationFragment fragment = activationFragment(activity);
        fragment.usernameField.setText("nochannels");
        // The VOD task writes its own text from the background, at times after the channels' message
        final List<String> shown = new CopyOnWriteArrayList<>();
        // Records every text the status view takes. A later VOD message can overwrite
        // activate_expired before the test looks, and the concurrent list tolerates adds from the
        // task while the test reads it.
        fragment.activateText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) { }
        });
        fragment.downloadPlaylist();
        // The fields are hidden as soon as the download starts and come back only when it ends.
        assertEquals(View.GONE, fragment.usernameField.getVisibility());
        waitFor(() -> fragment.usernameField.getVisibility() == View.VISIBLE);
        assertTrue(shown.contains(app().getString(R.string.activate_expired)));
        assertFalse(preferences().getBoolean("login"));
        // loadTask is read by reflection and awaited, so the final checks see the state after the
        // VOD task has also finished: no activity started and the splash not finishing.
        android.os.AsyncTask<?, ?, ?> vod = ReflectionHelpers.getField(fragment, "loadTask");
        waitFor(() -> vod.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reservedCharactersInThePasswordReachThePanel() throws InterruptedException {
        // The password holds & and #, which would end a query value or start a fragment if sent
        // unencoded. Reaching TVPlayerActivity shows that the credentials arrived intact.
        assertEquals(TVPlayerActivity.class.getName(), activateBehindCheck("special", "p&ss#1").getComponent().getClassName());
    }

    @Test
    public void iptvAndContactButtonsOpenTheirPages() {
        SplashActivity activity = start();
        activity.findViewById(R.id.goToIPTV).performClick();
        // getNextStartedActivity removes the intent it returns, so the second click below is read
        // on its own.
        assertEquals("http://www.iptvprovider.example/p/provider-iptv.html", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.contact_us).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("http://www.iptvprovider.example/p/contact.html", contact.getDataString());
    }
}
