/*
 * Drives TVPlayerActivity through its channel, category, favourites, search and options popups,
 * remote keys, error buttons, update and version checks, track choice, DLNA and cast output. Most
 * tests call start(), which opens the player on All Category with an HLS channel and keeps the
 * controller and activity in fields. Private members are read by name through field(), so renaming
 * a field in TVPlayerActivity breaks these tests at run time, not at compile time. playing()
 * returns the MediaSource the ExoPlayer holds, so tests tell the chosen stream type by its class.
 * After each test the controller is paused.
 */
package myapp.embratoria.g10.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import myapp.embratoria.AppTest;
import myapp.embratoria.activation.CastController;
import myapp.embratoria.activation.R;
import myapp.embratoria.activation.SettingActivity;
import myapp.embratoria.activation.SplashActivity;
import myapp.embratoria.g10.data.ChannelStore;
import myapp.embratoria.g10.dlnaLayer.DlnaDevicesSelectorActivity;
import myapp.embratoria.g10.service.DLNAService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRenderer;

public class PlayerTest extends AppTest {

    /**
     * The suffix appended to this prefix decides the source class seen in the tests: .m3u8 gives
     * HLS, .mpd gives DASH, .ts and .mp4 or .mkv give ExtractorMediaSource, and .ism/Manifest
     * gives SmoothStreaming.
     */
    private static final String LIVE = "http://streams.streamco.example/live/demo/free/";

    private ActivityController<TVPlayerActivity> controller;
    private TVPlayerActivity player;

    private void start() throws InterruptedException {
        controller = startPlayer("All Category", LIVE + "101.m3u8");
        player = controller.get();
    }

    // A paused player no longer listens to the shared cast session
    @After
    public void pausePlayer() {
        // controller stays null when a test fails before the player was built.
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * The result type comes from the assignment target. A wrong target type surfaces as
     * ClassCastException at the caller's assignment.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(player, name);
    }

    private MediaSource playing() {
        // This player field is the SimpleExoPlayer inside the activity, not the activity itself.
        SimpleExoPlayer exoPlayer = field("player");
        return exoPlayer.getMediaSource();
    }

    private void press(int keyCode) {
        // Only a key-down is sent, with no matching key-up, so these tests depend on the activity
        // acting on ACTION_DOWN.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private ListView channelList() {
        return field("channelList");
    }

    private void clickChannel(int position) {
        // The item click passes a null view and id 0. playNext from AppTest then lets the player
        // take up the newly chosen source.
        channelList().performItemClick(null, position, 0);
        playNext(controller);
    }

    private View popupView(String popup, int id) {
        // Looks inside the popup's content view whether or not the popup is showing, so its
        // controls can be clicked while it is hidden.
        return ((PopupWindow) field(popup)).getContentView().findViewById(id);
    }

    @Test
    public void restoresTheLastChannelAndPlaysIt() throws InterruptedException {
        // Opening with group SPORTS and the DASH URL restores that channel: its title is Sport One
        // and playback is set to start as soon as it is ready.
        controller = startPlayer("SPORTS", LIVE + "201.mpd");
        player = controller.get();
        DashMediaSource source = (DashMediaSource) playing();
        assertEquals(LIVE + "201.mpd", source.uri.toString());
        assertEquals("Sport One", TVPlayerActivity.channelTitle);
        assertTrue(((SimpleExoPlayer) field("player")).getPlayWhenReady());
    }

    @Test
    public void channelPopupClickPlaysByUrlTypeWithTheNamedAgent() throws InterruptedException {
        start();
        // DPAD_CENTER opens the channel popup attached to the parent panel, listing the 6 channels
        // of All Category.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        PopupWindow popup = field("channelPopup");
        assertTrue(popup.isShowing());
        assertTrue(((View) field("parentPanel")).isAttachedToWindow());
        assertEquals(6, channelList().getAdapter().getCount());
        // Running the main looper lets layout happen, so the list has a height.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(channelList().getHeight() > 0);

        // Row 1 is 102.ts, played through an extractor source with a VLC user agent. Row 3 uses an
        // ExoPlayer agent, so the agent is chosen per channel.
        clickChannel(1);
        ExtractorMediaSource other = (ExtractorMediaSource) playing();
        assertEquals(LIVE + "102.ts", other.uri.toString());
        assertTrue(((DefaultDataSourceFactory) other.dataSourceFactory).userAgent.startsWith("VLC/3.0.18"));
        // Choosing a channel closes the channel popup.
        assertFalse(((PopupWindow) field("channelPopup")).isShowing());

        clickChannel(3);
        SsMediaSource smooth = (SsMediaSource) playing();
        assertTrue(((DefaultDataSourceFactory) smooth.chunkSourceFactory.dataSourceFactory).userAgent.startsWith("ExoPlayer"));
        clickChannel(0);
        assertTrue(playing() instanceof HlsMediaSource);

        // The popup is closed after the channel click. Each tap on the player view toggles it, so
        // two taps end closed and a third opens it.
        View playerView = player.findViewById(R.id.player_view);
        playerView.performClick();
        playerView.performClick();
        assertFalse(popup.isShowing());
        playerView.performClick();
        assertTrue(popup.isShowing());
    }

    @Test
    public void shortUrlSaysThereIsNoStreamUrl() throws InterruptedException {
        start();
        MediaSource before = playing();
        // Row 5 has a URL too short to play. The item click only shows the toast and keeps the
        // previous source, so no playNext is needed.
        channelList().performItemClick(null, 5, 0);
        assertEquals("There is no stream URL", ShadowToast.getTextOfLatestToast());
        assertEquals(before, playing());
    }

    @Test
    public void dpadUpAndDownZapWrappingRound() throws InterruptedException {
        start();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("rtmp://tv", preferences().getString("streamURL"));
        press(KeyEvent.KEYCODE_DPAD_UP);
        playNext(controller);
        assertEquals(LIVE + "101.m3u8", ((HlsMediaSource) playing()).uri.toString());
        press(KeyEvent.KEYCODE_DPAD_UP);
        playNext(controller);
        assertEquals(LIVE + "102.ts", ((ExtractorMediaSource) playing()).uri.toString());

        // A shorter list, then an empty one: zapping stays inside the list
        clickChannel(4);
        // The VOD tab makes the movie list the zapping list, so UP here lands on the first movie,
        // 1001.mp4.
        popupView("channelPopup", R.id.img_vod).performClick();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://streams.streamco.example/movie/demo/free/1001.mp4", preferences().getString("streamURL"));
        // With the VOD groups emptied and the tab reopened, DOWN and UP find no entry and leave
        // the saved streamURL unchanged.
        ChannelStore.vodGroups.clear();
        popupView("channelPopup", R.id.img_vod).performClick();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://streams.streamco.example/movie/demo/free/1001.mp4", preferences().getString("streamURL"));
    }

    @Test
    public void vodAndLiveTabsShowTheirCategoriesAndItems() throws InterruptedException {
        start();
        ListView categories = (ListView) popupView("channelPopup", R.id.cat_list);
        // The VOD tab swaps in its 3 categories. Row 2 is Drama with a single film, and playing it
        // saves Drama as the groupName.
        popupView("channelPopup", R.id.img_vod).performClick();
        assertEquals(3, categories.getAdapter().getCount());
        categories.performItemClick(null, 2, 0);
        assertEquals(1, channelList().getAdapter().getCount());
        clickChannel(0);
        assertEquals("http://streams.streamco.example/movie/demo/free/1003.mkv", ((ExtractorMediaSource) playing()).uri.toString());
        assertEquals("Drama", preferences().getString("groupName"));

        // The live tab brings back its 5 categories and the 6 channels of All Category.
        popupView("channelPopup", R.id.img_live).performClick();
        assertEquals(5, categories.getAdapter().getCount());
        assertEquals(6, channelList().getAdapter().getCount());
        // DPAD_LEFT opens the category popup. Its row 2 is SPORTS, which narrows the list to 2
        // channels.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        ((ListView) popupView("categoryPopup", R.id.category_list)).performItemClick(null, 2, 0);
        assertEquals(2, channelList().getAdapter().getCount());
    }

    @Test
    public void favouritesByLongPressTabAndOptionsPopup() throws InterruptedException {
        start();
        // The long press on row 2 stores that channel as a favourite. The favourites tab then
        // lists just it and hides the category list.
        channelList().getOnItemLongClickListener().onItemLongClick(channelList(), null, 2, 0);
        popupView("channelPopup", R.id.img_fav).performClick();
        assertEquals(1, channelList().getAdapter().getCount());
        assertEquals(View.GONE, popupView("channelPopup", R.id.cat_list).getVisibility());

        popupView("channelPopup", R.id.img_live).performClick();
        clickChannel(0);
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(((PopupWindow) field("optionsPopup")).isShowing());
        // Add stores the current channel, World News, in NEWS. Show switches to favourites only,
        // so the label offers Show All and 2 favourites are listed. Remove then takes World News
        // out again, leaving only Sport One under SPORTS.
        popupView("optionsPopup", R.id.linearAddFavourites).performClick();
        popupView("optionsPopup", R.id.linearShow).performClick();
        assertEquals("Show All", ((TextView) popupView("optionsPopup", R.id.txtShow)).getText().toString());
        assertEquals(2, channelList().getAdapter().getCount());
        popupView("optionsPopup", R.id.linearRemoveFavourites).performClick();
        assertEquals("Sport One", ChannelStore.favourites.getFavourites("SPORTS").get(0).getName());
        assertEquals(0, ChannelStore.favourites.getFavourites("NEWS").size());
    }

    @Test
    public void searchNarrowsTheListAndAClickPlaysTheClickedChannel() throws InterruptedException {
        start();
        ((EditText) popupView("channelPopup", R.id.editTxt_search)).setText("sport");
        waitFor(() -> channelList().getAdapter().getCount() == 2);
        // The position counts within the filtered list: row 1 of the 2 matches is the smooth
        // streaming channel 202.
        clickChannel(1);
        assertEquals(LIVE + "202.ism/Manifest", ((SsMediaSource) playing()).uri.toString());
    }

    @Test
    public void settingsShowTheSavedAccount() throws InterruptedException {
        start();
        // Settings can be opened from the popup and from the options menu. Each
        // getNextStartedActivity call takes one of the two intents.
        popupView("channelPopup", R.id.img_set).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        press(KeyEvent.KEYCODE_MENU);
        popupView("optionsPopup", R.id.linearSettings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The account view is the first child of SettingActivity's content, and its text begins
        // with the saved username line.
        TextView account = (TextView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(account.getText().toString().startsWith("Username: demo\n"));
    }

    @Test
    public void logoutGoesBackToActivation() throws InterruptedException {
        start();
        press(KeyEvent.KEYCODE_MENU);
        // Logout clears the login flag, starts SplashActivity and finishes the player.
        popupView("optionsPopup", R.id.linearLogout).performClick();
        assertFalse(preferences().getBoolean("login"));
        assertEquals(SplashActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void refusedStatusCheckChangesNothing() throws InterruptedException {
        start();
        // The status check runs in backgroundTask after start. Once it has finished refused, the
        // login flag stays set and the player stays open.
        waitFor(() -> ((android.os.AsyncTask<?, ?, ?>) field("backgroundTask")).getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(preferences().getBoolean("login"));
        assertFalse(player.isFinishing());
    }

    @Test
    public void playbackErrorOffersRetryAndRefresh() throws InterruptedException {
        start();
        MediaSource before = playing();
        // A source error shows the retry button. Retry prepares a new source instance rather than
        // reusing the old one.
        player.onPlayerError(ExoPlaybackException.createForSource(new IOException("gone")));
        View retry = player.findViewById(R.id.retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertNotSame(before, playing());

        // The live groups are emptied before the refresh, so the counts checked after it can only
        // come from a fresh download. The player then hands over to SplashActivity.
        ChannelStore.liveGroups.clear();
        player.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> player.isFinishing());
        assertEquals(List.of("All Category:6", "NEWS:2", "SPORTS:2", "Unknown:1", "No Group Title:1"), names(ChannelStore.liveGroups));
        assertEquals(List.of("All Category:3", "Action:2", "Drama:1"), names(ChannelStore.vodGroups));
        assertEquals(SplashActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshOfAPlaylistWithoutMoviesKeepsItsLiveChannels() throws InterruptedException {
        start();
        // The username live selects a playlist with no movies. The refresh rebuilds only live
        // groups: 1 NEWS + 1 SPORTS gives the 2 in All Category.
        preferences().putString("username", "live");
        ChannelStore.liveGroups.clear();
        player.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> player.isFinishing());
        assertEquals(List.of("All Category:2", "NEWS:1", "SPORTS:1"), names(ChannelStore.liveGroups));
    }

    @Test
    public void newerVersionIsOfferedButAnUnsignedDownloadIsRefused() throws InterruptedException {
        start();
        // The newer-version offer appears on its own after start. Its neutral button starts the
        // download, which ends in the Error: Try Again toast.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "Error: Try Again".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The download folder is created under the app's files directory, none appears on external
        // storage and no apk is left in it.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "DEMOIPTV").exists());
        assertTrue(new File(player.getFilesDir(), "DEMOIPTV").isDirectory());
        assertFalse(new File(player.getFilesDir(), "DEMOIPTV/updated.apk").exists());
    }

    @Test
    public void versionPageWithoutAVersionOffersNothing() throws Exception {
        start();
        // An empty version.txt in a temporary folder is handed over through the standin.data
        // property. The finally block clears it so later tests see the default data again.
        Path data = Files.createTempDirectory("standin");
        Files.writeString(data.resolve("version.txt"), "");
        System.setProperty("standin.data", data.toString());
        try {
            // VersionCheckTask is an inner class, so its constructor takes the activity as the
            // enclosing instance. doInBackground then runs directly on the test thread.
            Object check = ReflectionHelpers.callConstructor(Class.forName(TVPlayerActivity.class.getName() + "$VersionCheckTask"),
                    ReflectionHelpers.ClassParameter.from(TVPlayerActivity.class, player));
            ReflectionHelpers.callInstanceMethod(check, "doInBackground", ReflectionHelpers.ClassParameter.from(Void[].class, new Void[0]));
            assertNull(ReflectionHelpers.getField(check, "latestVersion"));
        } finally {
            System.clearProperty("standin.data");
        }
    }

    @Test
    public void trackButtonOpensTheRendererTracksAndTheChoiceBecomesTheOverride() throws InterruptedException {
        start();
        MappingTrackSelector selector = field("trackSelector");
        MappingTrackSelector.MappedTrackInfo info = selector.getCurrentMappedTrackInfo();
        // Renderer 1 is given one group with two formats at 128000 and 96000 bits per second.
        // onTracksChanged rebuilds the control buttons, and the button tagged 1 belongs to that
        // renderer.
        info.trackGroups[1] = new TrackGroupArray(new TrackGroup(new Format("en", 0, 0, 128000, "en"), new Format("fr", 0, 0, 96000, "fr")));
        player.onTracksChanged(info.trackGroups[1], null);
        LinearLayout controls = field("controlsRoot");
        controls.findViewWithTag(1).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio options!", shadowOf(dialog).getTitle().toString());
        // The dialog has 3 rows for 2 tracks, so row 2 maps to track 1 of group 0. That choice
        // becomes the override for renderer 1.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        MappingTrackSelector.SelectionOverride override = selector.getSelectionOverride(1, info.trackGroups[1]);
        assertEquals(0, override.groupIndex);
        assertTrue(override.containsTrack(1));
    }

    @Test
    public void backAsksBeforeClosing() throws InterruptedException {
        start();
        // Back only asks for confirmation. The neutral button confirms, and the player then
        // finishes.
        player.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to go out", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> player.isFinishing());
    }

    @Test
    public void popupLinksOpenTheirPages() throws InterruptedException {
        start();
        // The link row sits two levels above the channel list. Its child 3 holds the contact link
        // at index 0 and the social page link at index 1.
        LinearLayout links = (LinearLayout) ((ListView) popupView("channelPopup", R.id.chn_list)).getParent().getParent();
        ((LinearLayout) links.getChildAt(3)).getChildAt(0).performClick();
        assertEquals("http://www.streamco.example/p/contact.html", shadowOf(player).getNextStartedActivity().getDataString());
        ((LinearLayout) links.getChildAt(3)).getChildAt(1).performClick();
        assertEquals("http://facebook.streamco.example", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void dlnaButtonFindsTheRendererAndATapPlaysTheChannelOnIt() throws Exception {
        // StandInRenderer answers discovery on its own port. The dlna.ssdp.address property points
        // the search at it on the loopback address, and the finally block closes it and clears the
        // property.
        StandInRenderer renderer = new StandInRenderer("Living Room TV");
        System.setProperty("dlna.ssdp.address", "127.0.0.1:" + renderer.ssdpPort());
        try {
            start();
            ((LinearLayout) field("controlsRoot")).findViewWithTag(3).performClick();
            Intent search = shadowOf(app()).getNextStartedService();
            assertEquals(DLNAService.class.getName(), search.getComponent().getClassName());
            Intent selector = shadowOf(player).getNextStartedActivity();
            Robolectric.buildService(DLNAService.class, search).create().startCommand(0, 1);
            DlnaDevicesSelectorActivity devices = Robolectric.buildActivity(DlnaDevicesSelectorActivity.class, selector).setup().get();
            ListView list = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
            // Discovery is asynchronous, so the test waits until the renderer's one entry is
            // listed.
            waitFor(() -> list.getAdapter().getCount() == 1);
            assertEquals("Living Room TV", list.getAdapter().getItem(0).toString());

            // Tapping the device sends it the current channel's URL and starts playback. It then
            // finishes the selector and names the channel and device in a toast.
            list.performItemClick(null, 0, 0);
            waitFor(() -> devices.isFinishing());
            assertEquals(LIVE + "101.m3u8", renderer.currentUri());
            assertTrue(renderer.isPlaying());
            assertEquals("Playing World News on Living Room TV", ShadowToast.getTextOfLatestToast());
        } finally {
            renderer.close();
            System.clearProperty("dlna.ssdp.address");
        }
    }

    @Test
    public void castButtonStartsASessionThatTakesTheStreamAndStopsLocalPlayback() throws InterruptedException {
        controller = startPlayer("SPORTS", LIVE + "201.mpd");
        player = controller.get();
        SimpleExoPlayer local = field("player");
        LinearLayout controls = field("controlsRoot");
        // The cast button is the second-to-last control. Casting the DASH channel sends its URL
        // with the dash+xml type and the channel title as subtitle, releases the local player and
        // opens CastController.
        controls.getChildAt(controls.getChildCount() - 2).performClick();

        MediaInfo media = CastContext.getSharedInstance(player).getSessionManager().getCurrentCastSession()
                .getRemoteMediaClient().getMediaInfo();
        assertEquals(LIVE + "201.mpd", media.getContentId());
        assertEquals("application/dash+xml", media.getContentType());
        assertEquals("Sport One", media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertTrue(local.isReleased());
        assertEquals(CastController.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
