/*
 * Turns an M3U file into a Playlist by pairing each #EXTINF line with the URL that follows it, and
 * takes the name and group-title from the #EXTINF text.
 */
package myapp.embratoria.g10.playlist;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {

    private static final Pattern GROUP_TITLE = Pattern.compile("group-title=\"([^\"]*)\"");

    // Reads an M3U file: each #EXTINF line gives the attributes and, after the comma, the name;
    // the next line that is not a comment is the channel's URL
    public static Playlist parse(String path) throws IOException {
        Playlist playlist = new Playlist();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String info = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // A second #EXTINF before any URL replaces the first, and a URL line with no
                // pending #EXTINF is skipped.
                if (line.startsWith("#EXTINF")) {
                    info = line;
                } else if (info != null && line.length() > 0 && !line.startsWith("#")) {
                    playlist.getChannels().add(toChannel(info, line));
                    info = null;
                }
            }
        }
        return playlist;
    }

    private static Channel toChannel(String info, String url) {
        Matcher group = GROUP_TITLE.matcher(info);
        // The name starts at the first comma after the last quote, so commas inside attribute
        // values are passed over: '#EXTINF:-1 group-title="A, B",News' gives "News". With no quote
        // the search starts at 0, so '#EXTINF:-1,News' also gives "News"; with no comma, the name
        // is "".
        int comma = info.indexOf(',', Math.max(info.lastIndexOf('"'), 0));
        String name = comma < 0 ? "" : info.substring(comma + 1).trim();
        // Only the first group-title in the line counts.
        return new Channel(name, url, group.find() ? group.group(1) : null);
    }
}
