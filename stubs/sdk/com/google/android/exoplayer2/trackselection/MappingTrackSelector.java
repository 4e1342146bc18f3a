// Stand-in for the ExoPlayer 2 API (not served by any registry): a media engine that plays nothing.
// The mapped track info has one entry per renderer of the prepared player; no renderer has tracks
// unless a test puts some in MappedTrackInfo.trackGroups. Overrides are kept per renderer.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
    private final SparseArray<SelectionOverride> overrides = new SparseArray<>();
    private MappedTrackInfo currentMappedTrackInfo;

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }

        public boolean containsTrack(int track) {
            for (int t : tracks) {
                if (t == track) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 2;

        public final int length;
        public final TrackGroupArray[] trackGroups;
        private final int[] rendererTypes;

        MappedTrackInfo(int[] rendererTypes) {
            this.rendererTypes = rendererTypes;
            this.length = rendererTypes.length;
            this.trackGroups = new TrackGroupArray[length];
            for (int i = 0; i < length; i++) {
                trackGroups[i] = new TrackGroupArray();
            }
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        /**
         * Any renderer of this type with a track group counts as playable; ExoPlayer checks format
         * support, so tracks can also be unsupported.
         */
        public int getTrackTypeRendererSupport(int trackType) {
            int support = RENDERER_SUPPORT_NO_TRACKS;
            for (int i = 0; i < length; i++) {
                if (rendererTypes[i] == trackType && trackGroups[i].length > 0) {
                    support = RENDERER_SUPPORT_PLAYABLE_TRACKS;
                }
            }
            return support;
        }
    }

    // Called by the player once it is prepared, with the track type of each of its renderers
    public void selectTracks(int[] rendererTypes) {
        currentMappedTrackInfo = new MappedTrackInfo(rendererTypes);
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        // Only stored; ExoPlayer also makes the player select tracks again.
        overrides.put(rendererIndex, override);
    }

    /**
     * The groups are ignored; ExoPlayer returns an override only if it was set for these same
     * groups.
     */
    public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        return overrides.get(rendererIndex);
    }

    public void clearSelectionOverrides(int rendererIndex) {
        overrides.remove(rendererIndex);
    }
}
