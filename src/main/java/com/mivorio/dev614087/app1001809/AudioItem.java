/*
 * Models one playable track and tells other code how to handle it by its TrackType: assets are
 * read from the package, REMOTE files may be cached, and REMOTE and LIVE URLs may be shared. Two
 * items count as the same track when type, uri and title agree, not when they are the same object.
 * Parcelling writes and reads seven strings in one fixed order, and the artist, album and year
 * tags are set after construction.
 */
package com.mivorio.dev614087.app1001809;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is played from and what the screens show for it. It is
 * Parcelable because it travels in intents and in saved instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, named in lower case in a screen's track types array.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a server, played over HTTP and downloadable into the audio cache. */
        REMOTE,
        /** An endless live stream. */
        LIVE,
        /** A remote M3U playlist, which the expander turns into the tracks it lists. */
        M3U;

        /** Returns true for a live stream. */
        public boolean isLive() {
            return this == LIVE;
        }

        /** Returns the type named in a track types array ("asset", "remote", "live" or "m3u"). */
        static TrackType parse(String name) {
            // trim plus upper case in Locale.US turns " remote" into REMOTE whatever the device
            // locale; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** The title shown in the list and the notification. */
    String title;
    /** The text shown under the title and in the track info. */
    String description;
    /** Tags of the track, shown in the now-playing text when present. */
    String artist;
    /**
     * Like artist, album and year are set after construction and stay null until then.
     */
    String album;
    String year;
    /** The asset name, remote URL or stream URL; also the track's key in the audio cache. */
    String uri;
    /** Where the track comes from. */
    TrackType trackType;

    /** Makes a track from one entry of the resource arrays or of a remote playlist. */
    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** Returns the item that stands for no track; it matches no real track. */
    static AudioItem empty() {
        // Empty uri and title with ASSET type; it matches only another item holding the same empty
        // values.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Returns true for a track shipped in the assets. */
    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Returns true when the track is a remote file that can be downloaded into the cache. */
    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** Returns true when the uri is a URL that others can open, so it may go into shared text. */
    boolean hasShareableUri() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
    }

    /** Returns true when the other item is the same track: same source, type and title. */
    boolean matches(AudioItem other) {
        // Description and tags are ignored, so two REMOTE items with uri x and title A match even
        // when their descriptions differ.
        return other != null && trackType == other.trackType && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /** Null-safe {@link #matches}: two nulls are the same track. */
    static boolean areSameTrack(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.matches(second);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name so createFromParcel can rebuild it with valueOf; trackType
        // must not be null here, or name() throws.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    /** Reads an item written by {@link #writeToParcel}. */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads come in the order uri,
            // title, description, type, which matches writeToParcel; reordering either side would
            // swap fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
