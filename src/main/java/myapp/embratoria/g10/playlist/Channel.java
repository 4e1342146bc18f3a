/*
 * An immutable, serializable playlist entry holding a display name, a stream URL and an optional
 * group title.
 */
package myapp.embratoria.g10.playlist;

import java.io.Serializable;

public class Channel implements Serializable {

    /**
     * May carry a "|" suffix, which ChannelAdapter cuts off for display.
     */
    private final String name;
    /**
     * Favourites tell channels apart by this URL alone.
     */
    private final String url;
    private final String groupTitle;

    public Channel(String name, String url, String groupTitle) {
        this.name = name;
        this.url = url;
        this.groupTitle = groupTitle;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    // The playlist's group-title, or null when the channel has none
    public String getGroupTitle() {
        return groupTitle;
    }
}
