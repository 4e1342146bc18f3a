/*
 * A named group of channels, Serializable so that ChannelStore.saveGroups can write whole lists of
 * groups to a file.
 */
package myapp.embratoria.g10.data;

import java.io.Serializable;
import java.util.ArrayList;

import myapp.embratoria.g10.playlist.Channel;

public class ChannelGroup implements Serializable {

    public String name;
    public ArrayList<Channel> channels = new ArrayList<>();
}
