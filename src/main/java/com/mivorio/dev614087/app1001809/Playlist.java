/*
 * Holds an ordered list of AudioItems with a current index and the rules for moving through it:
 * advance and previous step or wrap according to the repeat and shuffle modes, and shuffle draws
 * from a shared Random that reset replaces. PlaylistExpander builds a Playlist from four
 * index-aligned arrays, downloading M3U entries and splicing their tracks in. PlaylistLoader
 * writes a playlist to, or reads one from, a private JSON file. Both nested classes keep volatile
 * state, so the main thread can cancel or watch a build or load running on a worker thread.
 */
package com.mivorio.dev614087.app1001809;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, its shuffle and repeat modes and the audio
 * service's playback state. Screens build it from their resource arrays with a
 * {@link PlaylistExpander}; the playlist managers expand it on a worker thread and keep it in a
 * JSON file with a {@link PlaylistLoader}.
 */
public class Playlist {
    /** The order in which tracks follow each other. */
    public enum ShuffleMode {
        /** The order of the resource arrays. */
        SEQUENTIAL,
        /** A random order, drawn anew by {@link #shuffle()}. */
        SHUFFLE
    }

    /** What follows the end of a track. */
    public enum RepeatMode {
        /** The next track, and nothing after the last. */
        OFF,
        /** The same track again. */
        ONE_TRACK,
        /** The next track, and the first after the last. */
        ALL_TRACKS
    }

    /** Why the playlist moves on to another track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    /** When the expander turns remote playlist entries into the tracks they list. */
    public enum ExpandMode {
        /** While building. */
        AUTOMATIC
    }

    /** Draws the shuffled orders. */
    private static Random random = new Random();

    /** Identifies the playlist; its part before the last '/' names the asset folder. */
    String id;
    /** The playlist's name, given by the manager that expands it. */
    String name;
    /** The asset folder that asset track names are relative to. */
    String folder;
    /** Class name of the screen that owns the playlist, which the notification opens. */
    String ownerClass;
    /** Metadata of the playlist, which the managers carry over when they expand it. */
    String description;
    /**
     * These are copied from the expander and through the JSON file unchanged; no method of
     * Playlist reads them.
     */
    String imageUrl;
    String creator;
    String genre;
    /** The play order; {@link #shuffle()} draws the shuffled one. */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What follows the end of a track. */
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The audio service's state while it plays this playlist. */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Owned by this playlist; the expander and the loader fill it directly, and no method here
     * hands out the list itself.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track: this is the initial state, and also where advance lands after the
     * last track with repeat OFF.
     */
    private int currentIndex = -1;

    /** Starts a new random sequence for the shuffles that follow; screens call it before merging. */
    static void reset() {
        // Because the field is shared, replacing it starts a fresh unseeded sequence for every
        // playlist.
        random = new Random();
    }

    /**
     * Returns true when the types array holds a remote playlist entry with a file, so the playlist
     * has to be expanded by a playlist manager rather than built on the spot.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The loop stops at the shorter array, so a type without a file entry never counts.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An M3U type with an empty file name does not make the playlist expandable.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.M3U && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Returns the number of tracks. */
    int size() {
        return items.size();
    }

    /** Returns the index of the current track, or -1 when there is none. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at the index current (-1 for none). */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** Returns true when the index points at a track. */
    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns true when the index is the current track's, the one play controls act on. */
    boolean isUsable(int index) {
        // A track that exists but is not current is not usable, for example index 2 while
        // currentIndex is 0.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Returns the track at the index, or null. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the current track, or null. */
    AudioItem getCurrent() {
        // With currentIndex -1 the range check yields null, never an exception.
        return getItem(currentIndex);
    }

    /** Returns the uri of the track at the index, or null. */
    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Returns the index of the first track that matches the item, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This uses AudioItem.matches rather than equals, so among duplicates the first
            // matching entry wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the first track with the uri, or -1. */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns true when the other playlist is this one, maybe in another version: same id. */
    boolean matches(Playlist other) {
        // Two playlists without ids never match, not even the same object with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Returns true when the other playlist has the same id and the same tracks in the same order. */
    boolean isIdentical(Playlist other) {
        // Ids and lengths must agree before tracks are compared pairwise; the current index and
        // the modes are ignored.
        if (!matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Returns true when the object is this very playlist. */
    boolean sameAs(Object other) {
        // This compares identity only, unlike matches and isIdentical.
        return other == this;
    }

    /** Puts the tracks in a random order; the current track moves to the front and stays current. */
    void shuffle() {
        AudioItem current = getCurrent();
        // The shuffle uses the shared Random, so reset changes the orders that follow.
        Collections.shuffle(items, random);
        if (current != null) {
            // Example: with current track C and the shuffled order [D,C,A,B], the list becomes
            // [C,D,A,B] with currentIndex 0. With no current track the index is left as it was.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** Moves to the previous track, or from the first to the last. */
    void previous() {
        // Example with three tracks: index 0 goes to 2, 2 goes to 1, and -1 (no current track)
        // also goes to 2; an empty list gives -1. The repeat and shuffle modes are not consulted.
        currentIndex = items.isEmpty() ? -1 : (currentIndex > 0 ? currentIndex - 1 : items.size() - 1);
    }

    /**
     * Moves to the track that follows. After a completed track, ONE_TRACK stays on it and OFF ends
     * after the last track (index -1); otherwise the last is followed by the first, in a new order
     * when shuffling.
     */
    void advance(AdvanceReason reason) {
        // Only a completed track repeats under ONE_TRACK; MANUAL always moves on, and an invalid
        // index falls through to the stepping below.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Example with three tracks: 0 goes to 1 and 1 to 2; from -1 the first step goes to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (items.isEmpty() || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)) {
            currentIndex = -1;
        } else {
            // Clearing the index first makes shuffle see no current track, so the old last track
            // is not pinned to the front of the new order.
            currentIndex = -1;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            // Every other wrap, including OFF on MANUAL, starts again at index 0.
            currentIndex = 0;
        }
    }

    /**
     * Builds playlists: the screens from their resource arrays, the playlist managers from the
     * arrays' contents on their worker thread, where a cancel from the main thread stops it.
     */
    static class PlaylistExpander {
        /** The id, name, owner, metadata and modes the built playlist takes. */
        String id;
        String name;
        /** The asset folder; when null, the part of the id before its last '/'. */
        String folder;
        String ownerClass;
        String description;
        String imageUrl;
        String creator;
        String genre;
        /** When remote playlist entries are expanded. */
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        /**
         * These are copied onto the playlist as its starting modes; build does not shuffle, even
         * when SHUFFLE is set.
         */
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Empty until withTracks or addTracks is called, so a bare build gives a playlist with no
         * tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * These are volatile because build runs on a worker thread while the main thread reads
         * them and sets cancelled.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** Makes an expander for a screen, which it names as the playlist's owner. */
        PlaylistExpander(Context context) {
            // The owner is the concrete class of the passed Context, so a screen must pass itself,
            // not its application.
            ownerClass = context.getClass().getName();
        }

        /** Makes an expander for a playlist manager, for the playlist with the id and name. */
        PlaylistExpander(String id, String name) {
            // This form leaves ownerClass null.
            this.id = id;
            this.name = name;
        }

        /** Takes the tracks from the four index-aligned resource arrays. */
        PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Takes the tracks from four index-aligned arrays of file, title, description and type. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given, with no length checks; build indexes the other three
            // by the files index, so each must be at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Builds the playlist, fetching each remote playlist entry over HTTP and putting the tracks
         * it lists in its place. Returns null when a fetch fails or the expander is cancelled.
         */
        Playlist build() {
            // started is set first, so isPending turns false before any fetch, and isRunning holds
            // until the finally block sets finished, whatever the outcome.
            started = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                // Example: the id "music/rock/list1" gives the folder "music/rock", while an id
                // without '/', or with '/' only at index 0, gives "".
                playlist.folder = folder != null ? folder
                        : (id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "");
                playlist.ownerClass = ownerClass;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.creator = creator;
                playlist.genre = genre;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // cancelled is checked before each entry, so a cancel stops the build between
                // entries; one that arrives inside fetchTracks ends its reading loop too.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.M3U && expandMode == ExpandMode.AUTOMATIC) {
                        // The M3U entry itself is not added; in its place come the tracks it
                        // lists, in file order, each taking the entry's description while the
                        // entry's title is dropped.
                        fetchTracks(files[i], descriptions[i], playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // The flag is checked again after the loop, so a cancel that cut the loop short
                // returns null rather than a partial playlist.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // finished is set on every exit, including an unchecked exception.
                finished = true;
            }
        }

        /** Adds the tracks an M3U file lists, titled by its #EXTINF lines, as remote files. */
        private void fetchTracks(String url, String description, List<AudioItem> tracks) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on each read keep a stalled server from holding
            // the worker thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Only 200 is accepted; any other final status aborts the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:215,Band - Song" sets the title "Band - Song" for the
                        // next URI line.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the playlist URL, so "b.mp3" in a list
                        // at .../lists/a.m3u becomes .../lists/b.mp3; absolute entries stay as
                        // they are.
                        String uri = new URL(new URL(url), line).toString();
                        // Without a preceding #EXTINF, the raw line serves as the title.
                        tracks.add(new AudioItem(uri, title != null ? title : line, description,
                                AudioItem.TrackType.REMOTE));
                        // Clearing the title ties each #EXTINF to the single URI that follows it.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Stops a build at the next entry; the build then returns null. */
        void cancel() {
            // A cancel also stops an M3U file midway through reading; it has no effect on a build
            // that has already finished.
            cancelled = true;
        }

        /** Returns true before the build has started. */
        boolean isPending() {
            return !started;
        }

        /** Returns true while the build runs. */
        boolean isRunning() {
            return started && !finished;
        }

        /** Returns true once cancelled. */
        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads a playlist from, and writes one to, a JSON file in the app's private files, with the
     * time it was saved. A playlist manager's main thread may cancel a load through {@link #state}.
     */
    static class PlaylistLoader {
        /** Where a load or save is. */
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Where the loader is; the main thread sets CANCELLED to stop a load. */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
        long savedTimeMillis;
        /**
         * This is the playlist to save or, after a successful load, the one read; it is null for a
         * fresh loading loader.
         */
        private Playlist playlist;

        /** Makes a loader that loads a playlist. */
        PlaylistLoader() {
        }

        /** Makes a loader that saves the playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist in the file, unless cancelled meanwhile.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or holds no playlist
         */
        void load(Context context, String filename) throws IOException {
            // This overwrites any earlier state, including a CANCELLED set before load was called,
            // so only a cancel during the load counts.
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    // Because state is volatile, a CANCELLED set by the main thread is seen
                    // between lines.
                    while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns normally, with state still CANCELLED and no playlist,
                // so callers must check isCancelled rather than wait for an exception.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                savedTimeMillis = json.getLong("savedTimeMillis");
                // A missing savedTimeMillis, id, shuffleMode, repeatMode, items or currentIndex
                // throws JSONException, and an unknown enum name throws IllegalArgumentException
                // from valueOf; both become FAILED and an IOException.
                playlist = fromJson(json.getJSONObject("playlist"));
                // A cancel that arrives after the text was read leaves state CANCELLED, even
                // though playlist and savedTimeMillis are already set.
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Returns the loaded playlist. */
        Playlist toPlaylist(Context context) {
            // The context is not used. Before a successful load this returns null, or the playlist
            // given to the saving constructor.
            return playlist;
        }

        /** Writes the playlist to the file, stamped with the current time. */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The stamp is taken before writing, so savedTimeMillis changes even when the
                // write then fails.
                savedTimeMillis = System.currentTimeMillis();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // save never checks for CANCELLED, so it cannot be stopped midway.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Returns true before the loader has started. */
        boolean isPending() {
            return state == LoadState.PENDING;
        }

        /** Returns true while the loader works. */
        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** Returns true once cancelled. */
        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Returns true when the load or save failed. */
        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put drops a key whose value is null, so null fields are simply absent
            // from the file; fromJson reads them back as null with optString, except id, which it
            // requires.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerClass", playlist.ownerClass);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("creator", playlist.creator);
            json.put("genre", playlist.genre);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // currentIndex is stored as it is, -1 included, and fromJson restores it without a
            // range check.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // Types and modes are stored by enum name, so renaming a constant makes older
                // files fail to load.
                entry.put("type", item.trackType.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClass = json.optString("ownerClass", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.creator = json.optString("creator", null);
            playlist.genre = json.optString("genre", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
