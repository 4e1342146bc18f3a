/*
 * An ordered list of channels; getChannels returns the list itself, which PlaylistParser fills in
 * file order.
 */
package myapp.embratoria.g10.playlist;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private final List<Channel> channels = new ArrayList<>();

    public List<Channel> getChannels() {
        return channels;
    }
}
