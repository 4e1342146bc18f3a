/*
 * Shows each channel group as one white line of text holding its name.
 */
package myapp.embratoria.g10.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import myapp.embratoria.g10.data.ChannelGroup;

// Lists the groups by name
public class CategoryAdapter extends ArrayAdapter<ChannelGroup> {

    public CategoryAdapter(Context context, List<ChannelGroup> groups) {
        super(context, android.R.layout.simple_list_item_1, groups);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates simple_list_item_1, a single TextView, and fills it from the
        // group's toString; that text is then replaced by the group's name, so a null name shows
        // as empty.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).name);
        view.setTextColor(Color.WHITE);
        return view;
    }
}
