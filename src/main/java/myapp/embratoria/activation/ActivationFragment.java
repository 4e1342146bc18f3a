/*
 * Takes the user from entering credentials to the player screen. A click on the activate button,
 * or an automatic retry when a login was saved, goes through ActivationPermissions, which calls
 * startActivation once storage access is held. startActivation fetches the account info, stores
 * its status and dates in Preferences and, if the account has not expired, calls downloadPlaylist.
 * The downloaded M3U file is split into a live-channel file and a VOD file. Each file is parsed
 * into groups in ChannelStore and saved, and the player opens only after both loaders have set the
 * shared vodLoaded and channelsLoaded flags.
 */
package myapp.embratoria.activation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import myapp.embratoria.g10.data.ChannelGroup;
import myapp.embratoria.g10.data.ChannelStore;
import myapp.embratoria.g10.tasks.BackgroundTask;
import myapp.embratoria.g10.playlist.Channel;
import myapp.embratoria.g10.playlist.Playlist;
import myapp.embratoria.g10.playlist.PlaylistParser;
import myapp.embratoria.g10.prefs.Preferences;
import myapp.embratoria.g10.player.TVPlayerActivity;
import myapp.embratoria.g10.service.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ActivationFragment extends Fragment implements View.OnClickListener {

    TextView activateText;
    Button activateButton;
    Button mailButton;
    LinearLayout loadingLayout;
    /**
     * Filled by the background step of startActivation and read by its onFinished callback.
     */
    private JSONObject accountInfo;
    EditText usernameField;
    EditText passwordField;
    /**
     * Holds the most recently started task; startActivation, loadChannels and loadVod each replace
     * it with their own.
     */
    private BackgroundTask loadTask = null;
    /**
     * Both flags start false and are set by the loadVod and loadChannels callbacks; each callback
     * opens the player only when it sees both true.
     */
    boolean vodLoaded=false;
    boolean channelsLoaded=false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activate button is wired to this fragment's onClick, and the loading indicator
        // starts hidden until a task begins.
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        loadingLayout = (LinearLayout) v.findViewById(R.id.loading);
        activateText = (TextView) v.findViewById(R.id.tv_activate);
        usernameField = (EditText) v.findViewById(R.id.edt_username);
        mailButton = (Button) v.findViewById(R.id.goTomail);
        passwordField = (EditText) v.findViewById(R.id.edt_password);
        activateButton = (Button) v.findViewById(R.id.activate_enter);
        activateButton.setOnClickListener(this);
        loadingLayout.setVisibility(View.GONE);
        Button iptv = (Button) v.findViewById(R.id.goToIPTV);

        Button contact = (Button) v.findViewById(R.id.contact_us);
        // Both links open external pages through ACTION_VIEW, so whichever app handles the URL
        // takes over.
        iptv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent iptv = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.iptvprovider.example/p/provider-iptv.html"));
                startActivity(iptv);
            }
        });
        contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent cont = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.iptvprovider.example/p/contact.html"));
                startActivity(cont);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved username refills both fields from Preferences; with none saved, the username is
        // blank and the password field gets a preset value.
        if(new Preferences(getActivity()).getString("username").length()!=0) {
            usernameField.setText(new Preferences(getActivity()).getString("username"));
            passwordField.setText(new Preferences(getActivity()).getString("password"));
        }else{
            usernameField.setText("");
            passwordField.setText("free");
        }
        // Already logged in before: activate again automatically
        if(new Preferences(getActivity()).getBoolean("login")) {
            loadingLayout.setVisibility(View.VISIBLE);
            activateText.setText(getResources().getString(R.string.activating));
            // The permission check, and with it a possible startActivation, runs one second after
            // the loading view and activating text are shown.
            final Handler handler=new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    ActivationPermissions.requestStoragePermission(ActivationFragment.this);

                }
            }, 1000);
        }
    }

    public void startActivation() {
        loadingLayout.setVisibility(View.VISIBLE);
        // The background step fetches a page and parses the text of its userinfo element as JSON;
        // any exception, including a missing element or invalid JSON, yields false.
        loadTask = new BackgroundTask(getActivity(), false, new BackgroundTask.Callback() {

            @Override
            public Boolean runInBackground() {
                try {

                    org.jsoup.nodes.Document doc = null;
                    doc = Jsoup.connect("http://checker.iptvprovider.example/").get();

                    org.jsoup.nodes.Element userinfo = doc.getElementById("userinfo");
                    accountInfo = new JSONObject(userinfo.text());
                    if (accountInfo== null) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            }

            @Override
            public void onFinished(Boolean success) {
                loadingLayout.setVisibility(View.GONE);
                if (success) {
                    try {

                        // Status, expiry and creation dates from user_info go to Preferences. Both
                        // timestamps are read as seconds and multiplied by 1000 for formatDate, so
                        // 1700000000 becomes 1700000000000 ms. A null exp_date is stored as
                        // Forever.
                        JSONObject uinfo = accountInfo.getJSONObject("user_info");
                        if(uinfo!=null) {
                            new Preferences(getActivity()).putString("status", uinfo.getString("status"));
                            if(!uinfo.isNull("exp_date")){
                                new Preferences(getActivity()).putString("exp_date", formatDate(uinfo.getLong("exp_date") * 1000L, "yyyy-MM-dd"));

                            }else{
                                new Preferences(getActivity()).putString("exp_date", "Forever");

                            }
                            new Preferences(getActivity()).putString("created_at", formatDate(uinfo.getLong("created_at") * 1000L, "yyyy-MM-dd"));
                            // Current time in seconds, the same unit as the server's exp_date.
                            Long tsLong = System.currentTimeMillis() / 1000;

                            // The playlist is downloaded when exp_date at the top level of the
                            // response is missing, null or still later than now; otherwise only
                            // the expired message is shown.
                            if(accountInfo.isNull("exp_date") || (tsLong < accountInfo.getLong("exp_date"))) {
                                downloadPlaylist();
                            }else
                                activateText.setText(getResources().getString(R.string.activate_expired));

                        }
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), "JSON Format Error from Server", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }


                } else {
                    Toast.makeText(getActivity(), "There is no setting information", Toast.LENGTH_SHORT).show();

                }
            }
        });
        loadTask.execute();
    }

    /**
     * Formats an epoch-milliseconds value in the device's default time zone with English month and
     * day names, so the same instant can give different dates on devices in different zones.
     */
    public static String formatDate(long dateInMilliseconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMilliseconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Hides the credential inputs and, one second later, starts the download. The URL is
     * ChannelStore.serverUrl plus the current field texts, each URL-encoded.
     */
    public void downloadPlaylist(){
        activateText.setText("Parsing...");
        usernameField.setVisibility(View.GONE);
        mailButton.setVisibility(View.GONE);
        passwordField.setVisibility(View.GONE);
        activateButton.setVisibility(View.GONE);
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new PlaylistDownloader(getActivity(), ChannelStore.serverUrl + "embrach.php?username=" + Uri.encode(usernameField.getText().toString()) + "&password=" + Uri.encode(passwordField.getText().toString()) + "&type=m3u_plus&output=m3u8").execute();
            }
        }, 1000);

    }

    /**
     * Downloads the playlist on an AsyncTask: the background step writes the response body to
     * embratemp.m3u and returns done or an empty string, and onPostExecute then either splits the
     * file or shows an error toast.
     */
    class PlaylistDownloader extends AsyncTask<Void, Void, String> {
        Context context;
        String url;

        public PlaylistDownloader(Context context, String url) {
            super();
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return runDownload(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloaded(result);
        }

        /**
         * Any earlier copy of the file is deleted first, so it holds only this response. The body
         * is copied in 1 KB chunks until read returns a count of zero or less.
         */
        private String downloadToFile() {
            String headerValue = ServiceHelper.buildHeaderValue(getResources().getString(R.string.banner_ad_unit_id));
            try {
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("connction", headerValue);
                c.setDoOutput(false);
                c.connect();
                File file = new File(getContext().getFilesDir(), "embratemp.m3u");
                ChannelStore.deleteFile(file);
                FileOutputStream f = new FileOutputStream(file);
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = in.read(buffer)) > 0) {
                    f.write(buffer, 0, length);
                }
                f.close();
                return "done";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        protected String runDownload(Void... params) {
            return downloadToFile();
        }

        protected void onDownloaded(String result) {
            // Only the exact string done goes on to splitting; the empty string from a failed
            // connection or write shows the toast.
            if (result.equals("done")) {
                splitPlaylists();

            } else {
                Toast.makeText(context, "Error while downloading...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads embratemp.m3u back in full, then rewrites it with only the live-channel lines and
     * writes the remaining lines to embratempVod.m3u. If the file can't be read, lines stays empty
     * or partial and both files are still written.
     */
    public void splitPlaylists(){
        List<String> lines = new ArrayList<String>();
        int index = -1;
        List<String> embrachannel = new ArrayList<>();
        List<String> embratempVod = new ArrayList<>();
        String text = " ";
        try {
            FileInputStream fIn = new FileInputStream(new File(getContext().getFilesDir(), "embratemp.m3u").getAbsolutePath());
            BufferedReader input = new BufferedReader(new InputStreamReader(fIn));
            try {
                while ((text = input.readLine()) != null)
                    lines.add(text);
                input.close();
            } catch (IOException e) {

            }
        } catch (FileNotFoundException e) {

        }
        // Lines before the movies section are live channels, the rest goes to the VOD playlist
        index=findLineIndex(lines, "ARABIC MOVIES");
        // Without a marker line every line counts as live, and the VOD file gets only its header.
        if(index == -1)
            index = lines.size();

        for(int i = 0;i < index; i++)
            embrachannel.add(lines.get(i));


        // The VOD file starts with its own #EXTM3U header line.
        embratempVod.add("#EXTM3U");
        for (int i = index+2; i < lines.size(); i++)
            embratempVod.add(lines.get(i));


        writeLines("embratemp.m3u", embrachannel);
        writeLines("embratempVod.m3u", embratempVod);

        // Both loaders are posted with the same one-second delay on separate handlers and then run
        // as independent background tasks, each checking the shared flags when it finishes.
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadChannels();
            }
        }, 1000);
        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadVod();
            }
        }, 1000);

    }

    /**
     * Returns the index of the first line containing text, compared case-insensitively, or -1 when
     * none does.
     */
    int findLineIndex(List<String> lines, String text){
        for(int i=0; i < lines.size(); i++){
            if(lines.get(i).toLowerCase().contains(text.toLowerCase()))
                return i;
        }
        return -1;
    }

    /**
     * Replaces the named file in app storage with one line per entry, each followed by the
     * platform line separator. IO errors are ignored, so the file may end up missing or partial.
     */
    private void writeLines(String filename, List<String> lines){
        FileWriter f = null;
        File file = new File(getContext().getFilesDir(), filename);
        try {
            if (file.exists())
                file.delete();
            if (!file.exists())
                file.createNewFile();
            f = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(f);

            for (String line: lines)
                bw.write(line + System.getProperty("line.separator"));
            bw.close();
        }
        catch (IOException e) { }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == activateButton) {
                if (usernameField.getText().length() == 0 || passwordField.getText().length() == 0) {
                    activateText.setText(getResources().getString(R.string.activate_code_empty));
                    return;
                } else {
                    activateText.setText(getResources().getString(R.string.activating));
                    ActivationPermissions.requestStoragePermission(this);
                }
            }
        }catch (Exception ex){
        }
        View view = getActivity().getCurrentFocus();
        if (view != null){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Parses embratemp.m3u into groups keyed by group title in first-seen order and puts an All
     * Category group holding every channel in front. The result replaces ChannelStore.liveGroups
     * and is saved to allGroups. Credentials and the login flag are stored only when the playlist
     * has at least one channel, and that flag is what makes onViewCreated reactivate on the next
     * start.
     */
    public void loadChannels() {
        File dir = getContext().getFilesDir();
        final String playlistPath=new File(dir,"embratemp.m3u").getAbsolutePath();
        loadTask = new BackgroundTask(getActivity(), false, new BackgroundTask.Callback() {
            final LinkedHashMap<String, ArrayList<Channel>> groups = new LinkedHashMap<>();
            @Override
            public Boolean runInBackground() {
                try {
                    Playlist playlist = PlaylistParser.parse(playlistPath);
                    if(!playlist.getChannels().isEmpty()){
                        new Preferences(getActivity()).putString("username", usernameField.getText().toString());
                        new Preferences(getActivity()).putString("password", passwordField.getText().toString());
                        new Preferences(getActivity()).putBoolean("login", true);
                    }else{
                        activateText.setText("There is no channel");
                        return false;
                    }
                    ChannelGroup channelGroupAll = new ChannelGroup();
                    channelGroupAll.name = "All Category";

                    for (Channel c : playlist.getChannels()) {
                        if (c.getGroupTitle() != null) {
                            String groupKey = c.getGroupTitle();
                            // Titles of two characters or fewer, including empty ones, are merged
                            // under Unknown; channels with no title at all go under No Group
                            // Title.
                            if(groupKey.length()<=2)
                                groupKey="Unknown";
                            ArrayList<Channel> list;
                            if (groups.containsKey(groupKey)) {
                                list = groups.get(groupKey);
                            } else {
                                list = new ArrayList<Channel>();
                                groups.put(groupKey, list);
                            }
                            list.add(c);
                        }else{
                            ArrayList<Channel> list;
                            if (groups.containsKey("No Group Title")) {
                                list = groups.get("No Group Title");
                            } else {
                                list = new ArrayList<Channel>();
                                groups.put("No Group Title", list);
                            }
                            list.add(c);
                        }
                    }

                    ChannelStore.liveGroups.clear();
                    for (String name : groups.keySet()) {
                        ChannelGroup group = new ChannelGroup();
                        group.name = name;
                        // Each group's channels are copied into a ChannelGroup and also appended
                        // to the All group, so All follows group order; groups News with 2
                        // channels and Sports with 3 give All five channels, News first.
                        Collections.addAll(group.channels, groups.get(name).toArray(new Channel[0]));
                        channelGroupAll.channels.addAll(group.channels);
                        ChannelStore.liveGroups.add(group);
                    }
                    // Inserted at position 0 after the loop so All comes before every named group.
                    ChannelStore.liveGroups.add(0, channelGroupAll);
                    File file = new File(getContext().getFilesDir(), "allGroups");
                    // The old file is removed before saveGroups writes the new group list.
                    ChannelStore.deleteFile(file);
                    ChannelStore.saveGroups(file, ChannelStore.liveGroups);

                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            public void onFinished(Boolean success) {
                // A failed or empty result brings back the credential inputs with the expired
                // message and hides the loader. On success the player opens only if loadVod has
                // already finished.
                channelsLoaded=success;
                if(!success || ChannelStore.liveGroups.size() == 0){
                    activateText.setText(getResources().getString(R.string.activate_expired));
                    usernameField.setVisibility(View.VISIBLE);
                    passwordField.setVisibility(View.VISIBLE);
                    activateButton.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }else if(vodLoaded && channelsLoaded){
                    Intent i = new Intent(getActivity(), TVPlayerActivity.class);
                    startActivity(i);
                    getActivity().finish();
                }
            }
        });
        loadTask.execute();
    }

    /**
     * Groups embratempVod.m3u the same way loadChannels groups the live file, replacing
     * ChannelStore.vodGroups and saving to allGroupsVod; it stores no credentials.
     */
    public void loadVod() {
        File dir = getContext().getFilesDir();
        final String playlistPath=new File(dir,"embratempVod.m3u").getAbsolutePath();
        loadTask = new BackgroundTask(getActivity(), false, new BackgroundTask.Callback() {
            final LinkedHashMap<String, ArrayList<Channel>> groups = new LinkedHashMap<>();
            @Override
            public Boolean runInBackground() {
                try {
                    Playlist playlist = PlaylistParser.parse(playlistPath);
                    if(!playlist.getChannels().isEmpty()){

                    }else{
                        activateText.setText("There is no Vod");
                        return false;
                    }
                    ChannelGroup channelGroupAll = new ChannelGroup();
                    channelGroupAll.name = "All Category";

                    for (Channel c : playlist.getChannels()) {
                        if (c.getGroupTitle() != null) {
                            String groupKey = c.getGroupTitle();
                            if(groupKey.length()<=2)
                                groupKey="Unknown";
                            ArrayList<Channel> list;
                            if (groups.containsKey(groupKey)) {
                                list = groups.get(groupKey);
                            } else {
                                list = new ArrayList<Channel>();
                                groups.put(groupKey, list);
                            }
                            list.add(c);
                        }else{
                            ArrayList<Channel> list;
                            if (groups.containsKey("No Group Title")) {
                                list = groups.get("No Group Title");
                            } else {
                                list = new ArrayList<Channel>();
                                groups.put("No Group Title", list);
                            }
                            list.add(c);
                        }
                    }

                    ChannelStore.vodGroups.clear();
                    for (String name : groups.keySet()) {
                        ChannelGroup group = new ChannelGroup();
                        group.name = name;
                        Collections.addAll(group.channels, groups.get(name).toArray(new Channel[0]));
                        channelGroupAll.channels.addAll(group.channels);
                        ChannelStore.vodGroups.add(group);
                    }
                    ChannelStore.vodGroups.add(0, channelGroupAll);

                    File file = new File(getContext().getFilesDir(), "allGroupsVod");
                    ChannelStore.deleteFile(file);
                    ChannelStore.saveGroups(file, ChannelStore.vodGroups);

                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            public void onFinished(Boolean success) {
                // vodLoaded becomes true whatever success is, so the launch check here depends
                // only on channelsLoaded.
                vodLoaded=true;
                if(vodLoaded && channelsLoaded){
                    Intent i = new Intent(getActivity(), TVPlayerActivity.class);
                    startActivity(i);
                    getActivity().finish();
                }
            }
        });
        loadTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivationPermissions.onPermissionResult(this, requestCode, grantResults);
    }
}
