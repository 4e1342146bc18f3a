/*
 * Shows channels as white text rows, starring those that ChannelStore.favourites knows, and
 * filters them by name. The filter reads a snapshot taken at construction and writes its matches
 * back into the list the adapter displays, so each new search starts from every channel rather
 * than from the previous result.
 */
package myapp.embratoria.g10.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import myapp.embratoria.g10.data.ChannelStore;
import myapp.embratoria.g10.playlist.Channel;

// Lists the channels by name, favourites marked with a star
public class ChannelAdapter extends ArrayAdapter<Channel> {

    /**
     * The same list object handed to the base adapter, so clearing and refilling it changes what
     * is shown.
     */
    private final ArrayList<Channel> channels;
    /**
     * Copy taken once at construction; channels added to the caller's list later are never
     * searched.
     */
    private final ArrayList<Channel> allChannels;

    public ChannelAdapter(Context context, ArrayList<Channel> channels) {
        super(context, android.R.layout.simple_list_item_1, channels);
        this.channels = channels;
        this.allChannels = new ArrayList<>(channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        Channel channel = getItem(position);
        // Only the part before the first "|" is shown, so "News HD|backup" appears as "News HD";
        // the filter still matches against the whole name.
        String name = channel.getName().split("\\|")[0];
        view.setText(ChannelStore.favourites.isFavourite(channel) ? "\u2605 " + name : name);
        view.setTextColor(Color.WHITE);
        return view;
    }

    // Narrows the very list the adapter was given to the channels whose name holds the text
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                ArrayList<Channel> matches = new ArrayList<>();
                // An empty text matches every channel, since every string contains "".
                String wanted = text.toString().toLowerCase();
                for (Channel channel : allChannels) {
                    if (channel.getName().toLowerCase().contains(wanted)) {
                        matches.add(channel);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Runs on the main thread; the list is refilled in place because the base adapter
                // keeps reading this same list.
                channels.clear();
                channels.addAll((ArrayList<Channel>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
