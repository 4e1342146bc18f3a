/*
 * Keeps favourite channels in memory as a set of stream URLs and, on request, picks the favourites
 * of one named group out of ChannelStore's live and vod lists.
 */
package myapp.embratoria.g10.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import myapp.embratoria.g10.playlist.Channel;

// The favourite channels, told apart by their stream URL
public class Favourites {

    /**
     * Keyed by URL, so adding a channel twice has no effect, and two channels sharing a URL are
     * favourites together.
     */
    private final Set<String> urls = new HashSet<>();

    public void addFavourite(Channel channel) {
        urls.add(channel.getUrl());
    }

    public void removeFavourite(Channel channel) {
        urls.remove(channel.getUrl());
    }

    public boolean isFavourite(Channel channel) {
        return urls.contains(channel.getUrl());
    }

    // The favourite channels of the group with that name, live groups first
    public ArrayList<Channel> getFavourites(String groupName) {
        ArrayList<Channel> favourites = new ArrayList<>();
        for (List<ChannelGroup> groups : Arrays.asList(ChannelStore.liveGroups, ChannelStore.vodGroups)) {
            for (ChannelGroup group : groups) {
                if (group.name.equals(groupName)) {
                    for (Channel channel : group.channels) {
                        if (isFavourite(channel)) {
                            favourites.add(channel);
                        }
                    }
                    return favourites;
                }
            }
        }
        return favourites;
    }
}
