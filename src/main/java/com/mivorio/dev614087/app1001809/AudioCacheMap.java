/*
 * Holds cache entries per track URI in an insertion-ordered LinkedHashMap guarded by the map's own
 * lock. Setters create a missing entry through item and call statusListener only when a field
 * actually changes. A put beyond capacity evicts the first-inserted entry and deletes its file.
 * writeTo and readFrom share one binary layout, and both listeners are called while the lock is
 * held.
 */
package com.mivorio.dev614087.app1001809;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache, keyed by track URI. Every change is told to statusListener;
 * past capacity the oldest entry is dropped and its file deleted, which deleteCallback reports.
 */
public class AudioCacheMap {
    /**
     * Told of the files the map deletes itself.
     */
    public interface Callback {
        /** Called after the file of the track from was deleted, or failed to be. */
        void onFileDeleted(String from, String path, boolean success);
    }

    /** Stands for "no cache"; nothing is stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of the files the map deletes itself. */
    public volatile Callback deleteCallback;
    /** Told of every change to an entry. */
    public volatile AudioCache.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    /**
     * Makes an empty map holding at most capacity entries.
     */
    public AudioCacheMap(final int capacity, Callback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Insertion order, not access order: reading or re-putting an existing track does not move
        // it, so eviction always takes the track added earliest.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With capacity 2, adding a third track removes the
                // first. With capacity 0, as in EMPTY, the eldest of a one-entry map is the entry
                // just added, so nothing stays.
                if (size() <= capacity) {
                    return false;
                }
                // The path is resolved while the entry is still in the map. A file is deleted only
                // when a name is recorded and the file exists, and the callback hears success or
                // failure.
                String path = getFilePath(eldest.getKey());
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    Callback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** Returns the track's entry, made first when it is missing. */
    private CacheItem item(String key) {
        // Adding an entry here may cause an eviction but never calls statusListener, because
        // callers notify only once a field differs.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Tells statusListener that the track's entry changed. */
    private void changed(String key, CacheItem item) {
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    /** True when the map has an entry for the track. */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Returns a copy of the track's entry, or an empty entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing track yields CacheItem.empty() without creating an entry.
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.state = item.state;
            copy.filePath = item.filePath;
            copy.pinned = item.pinned;
            copy.number = item.number;
        }
        return copy;
    }

    /** Returns the track's state, NONE when it has no entry. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the track's state. */
    public synchronized void setItemState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // Setting the value a field already has fires nothing, though a missing entry is still
        // created.
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    /** Sets whether the track's file is kept. */
    public synchronized void setItemFlag(String key, boolean pinned) {
        CacheItem item = item(key);
        if (item.pinned != pinned) {
            item.pinned = pinned;
            changed(key, item);
        }
    }

    /** Sets the track's stored number. */
    public synchronized void setItemNumber(String key, int number) {
        CacheItem item = item(key);
        if (item.number != number) {
            item.number = number;
            changed(key, item);
        }
    }

    /** Sets the track's stored number and state. */
    public synchronized void setItemNumberState(String key, int number, CacheItem.CacheState state) {
        // Each half notifies separately, so changing both fields gives two onStatusChanged calls,
        // number first.
        setItemNumber(key, number);
        setItemState(key, state);
    }

    /** True when the track's file is kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // The answer comes from the pinned flag alone; the disk is not checked.
        return item != null && item.pinned;
    }

    /**
     * Returns the full path of the track's file, "" when it has none. A name that is no track
     * of the map is taken as the name of a file in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A tracked key uses its stored name, and an unknown key is taken as the name itself. So
        // getFilePath("a.mp3") gives audio_cache/a.mp3 under the files directory, and a null or
        // empty name gives "".
        String name = item != null ? item.filePath : key;
        return name == null || name.length() == 0 ? "" : new File(getCacheDirectory(), name).getPath();
    }

    /** Records the track's file, given by its path in the cache directory. */
    public synchronized void setFilePath(String key, String path) {
        CacheItem item = item(key);
        // Only the last path segment is kept, so "/x/y/a.mp3" stores "a.mp3", which getFilePath
        // later resolves inside the cache directory.
        String name = new File(path).getName();
        if (!name.equals(item.filePath)) {
            item.filePath = name;
            changed(key, item);
        }
    }

    /** Returns the name of the track's file in the cache directory. */
    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        // Unlike getFilePath, an unknown key gives "" here rather than being used as a name.
        return item != null ? item.filePath : "";
    }

    /** Returns a path in the cache directory for a download of the track, unique to its URI. */
    public String createFilePath(String key) {
        // The prefix is the key's hashCode in unsigned hex: 255 gives "ff_" and -1 gives
        // "ffffffff_". It is followed by the file name that URLUtil.guessFileName derives from the
        // URI.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Returns the directory, in the app's private files, that downloaded tracks go to. */
    public String getCacheDirectory() {
        return new File(ConnectivityChecker.getApplication().getFilesDir(), "audio_cache").getPath();
    }

    /** Copies the entries of other into this map, replacing those of the same tracks. */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's lock first and written under this lock afterwards, so
        // the two locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (String key : other.items.keySet()) {
                copies.put(key, other.getItem(key));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // A put for a new track may evict the oldest entry. Every copied entry is reported
                // to statusListener, even one equal to the current entry.
                items.put(entry.getKey(), entry.getValue());
                changed(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the entries to out. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The layout is the entry count as an int, then for each entry the URI, state name and
        // file name as modified UTF-8, followed by the pinned flag and the number.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.pinned);
            out.writeInt(item.number);
        }
    }

    /** Adds the entries written by writeTo. */
    public synchronized void readFrom(DataInputStream in) throws IOException {
        // A count of zero or less reads nothing. Entries are added into the existing map without
        // calling statusListener, and entries beyond capacity evict the earliest as reading goes
        // on.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = item(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.pinned = in.readBoolean();
            item.number = in.readInt();
        }
    }
}
