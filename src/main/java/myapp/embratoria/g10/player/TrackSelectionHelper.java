/*
 * Builds a single-choice dialog for one renderer: row 0 is "Default" and every track of every
 * group follows in order. Picking a row either clears the renderer's overrides or sets an override
 * on that one track, using the adaptive factory given at construction; the selector then applies
 * it to playback.
 */
package myapp.embratoria.g10.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.ArrayList;
import java.util.List;

// A dialog that lists one renderer's tracks; the choice becomes the track selector's override
public class TrackSelectionHelper {

    private final MappingTrackSelector selector;
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public TrackSelectionHelper(MappingTrackSelector selector, TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public void showSelectionDialog(Activity activity, CharSequence title, MappedTrackInfo trackInfo, final int rendererIndex) {
        final TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        // Entry i of tracks belongs to dialog row i + 1, since row 0 is "Default"; each entry
        // holds a group index and a track index.
        final List<int[]> tracks = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add("Default");
        SelectionOverride override = selector.getSelectionOverride(rendererIndex, trackGroups);
        // Stays at 0, the "Default" row, when no override is set for these groups.
        int checked = 0;
        for (int group = 0; group < trackGroups.length; group++) {
            for (int track = 0; track < trackGroups.get(group).length; track++) {
                if (override != null && override.groupIndex == group && override.containsTrack(track)) {
                    // Example: groups of 2 and 3 tracks give rows Default, g0t0, g0t1, g1t0, g1t1,
                    // g1t2, so an override on group 1, track 2 checks row 5. If the override holds
                    // several tracks, the last one wins.
                    checked = names.size();
                }
                tracks.add(new int[] { group, track });
                names.add(trackName(trackGroups.get(group).getFormat(track)));
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Drops every override of this renderer, returning it to the
                            // selector's own choice.
                            selector.clearSelectionOverrides(rendererIndex);
                        } else {
                            // which is at least 1 here; row 5 in the example above reads
                            // tracks.get(4), which is group 1, track 2.
                            int[] choice = tracks.get(which - 1);
                            selector.setSelectionOverride(rendererIndex, trackGroups,
                                    new SelectionOverride(adaptiveTrackSelectionFactory, choice[0], choice[1]));
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Unknown values are negative in ExoPlayer formats, so they are left out. A bitrate of 2500000
     * shows as "2500 kbit/s", rounded down by integer division.
     */
    private static String trackName(Format format) {
        String name = format.id == null ? "Track" : format.id;
        if (format.width > 0 && format.height > 0) {
            name += ", " + format.width + "x" + format.height;
        }
        if (format.bitrate > 0) {
            name += ", " + format.bitrate / 1000 + " kbit/s";
        }
        if (format.language != null) {
            name += ", " + format.language;
        }
        return name;
    }
}
