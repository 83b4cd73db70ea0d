/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. A LOAD, EXPAND or SAVE intent first records a PlaylistStatus
 * in memory and in shared preferences, so other components can poll it through readStatus and its
 * helpers. LOAD fills the static cachedPlaylist, EXPAND builds a larger playlist from string-array
 * resources on top of whatever is cached, and SAVE writes the cached playlist to a file. CANCEL is
 * acted on in onStartCommand on the main thread, by setting flags that the worker checks after
 * each step.
 */
package com.mivorio.dev614087.app1001809;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559586_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist callers.
   */
  private static Playlist cachedPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio559586_PlaylistManager() {
		super("Audio559586_PlaylistManager");
  }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.LOAD", null, context, Audio559586_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
  }

  /**
   * Every action and broadcast string in this class starts with this prefix; the extra keys use a
   * different one.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when no status has been written yet; otherwise the last value stored by
   * setStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }

    return status;
  }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader still running while the status is SAVING is not flagged cancelled, so an ongoing
    // save is left alone.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
			// The status is stored before any work, so isLoadingOrExpanding reports true for the
			// whole load.
			if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.LOAD".equals(action)) {

				// Set the status in preferences
        setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME");

				// Without the extra the limit is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        // Cancellation is checked after the load returns, so a cancelled load reports
	        // CANCELLED_LOADING even if a playlist was read.
	        if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
	          if (playlist != null) {
	            Intent loadedIntent = new Intent();
	            loadedIntent.setAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The cache is set before the broadcast so that receivers get the new playlist
	            // from getCurrentPlaylist.
	            cachedPlaylist = playlist;
	            loadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
	            loadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            broadcastManager.sendBroadcast(loadedIntent);
	          } else {
	            Intent notLoadedIntent = new Intent();
	            notLoadedIntent.setAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
	            // ERROR_LOADING.
	            notLoadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS", status.name());
	            notLoadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
	            broadcastManager.sendBroadcast(notLoadedIntent);
	          }
	        } else {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	        }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
      } else if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Needs a playlist already cached by LOAD or setCurrentPlaylist.
				playlist = cachedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
		      // Each id names a string array; the four arrays are passed to addTracks together,
		      // one entry per track.
		      final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILES_RES_ID", 0);
		      final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TITLES_RES_ID", 0);
		      final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		      final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		      final String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME");
		      // A null filename still passes this test, but savePlaylist then rejects it and
		      // reports ERROR_SAVING.
		      boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		      Playlist expandedPlaylist = null;
		      if (!cancelled) {
		        if (playlist != null) {
		          Resources resources = getResources();
		          if (resources != null) {
		            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		            if (playlistExpander != null) {
		              String[] files = resources.getStringArray(filesResId);
		              String[] titles = resources.getStringArray(titlesResId);
		              String[] descriptions = resources.getStringArray(descriptionsResId);
		              String[] trackTypes = resources.getStringArray(trackTypesResId);

		              playlistExpander.name = playlist.name;
		              playlistExpander.description = playlist.description;
		              playlistExpander.creator = playlist.creator;
		              playlistExpander.imageUrl = playlist.imageUrl;
		              playlistExpander.ownerClass = playlist.ownerClass;
		              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		            }
		          }
		        }
		      } else {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, playlist.id);
		        return;
		      }

		      // The expander may be cancelled from the main thread while addTracks runs, so it is
		      // checked again after the build.
		      if (playlistExpander != null && (playlistExpander.isCancelled())) {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, playlistId);
		      } else if (expandedPlaylist != null) {
		        // The status, the audio service, the cache and the broadcast are all updated
		        // before any save, so receivers see EXPANDED and the new playlist before SAVING
		        // starts.
		        setStatus(PlaylistStatus.EXPANDED);
		        AudioService.onPlaylistExpanded(expandedPlaylist);
		        Intent expandedIntent = new Intent();
		        expandedIntent.setAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        cachedPlaylist = expandedPlaylist;
		        expandedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        broadcastManager.sendBroadcast(expandedIntent);
		        if (save) {
		          savePlaylist(expandedPlaylist, filename);
		        }
		      } else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, playlistId);
		      }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		      broadcastError(null, null);
				}
			} else if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = cachedPlaylist;
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
      }
    }
  }

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
  	playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before load, so the age does not grow by the time spent reading the
        // file.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long age = now - playlistLoader.savedTimeMillis;
          // Example: with the default 24-hour limit (86,400,000 ms) and a file saved 25 hours
          // earlier, the age is 90,000,000 ms, so the result is STALE and null. A negative age,
          // meaning a saved time later than now, is also treated as stale. A limit of 0 or less
          // accepts any age.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
			    }
		    }
	    } catch (FileNotFoundException e) {
	      setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	      e.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	  }

  	// Null when the file was stale, missing, unreadable, cancelled or failed; the status field
  	// tells which.
  	return playlist;
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    // The superclass queues every intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Any rejected input (null playlist, null or empty filename) or an IOException falls through to
   * ERROR_SAVING and an error broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (!(playlist == null || filename == null || "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy and CANCEL now act on this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
		    playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSavedBroadcast(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void sendPlaylistSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * commit writes synchronously, so a readStatus call made right after setStatus returns sees the
   * new value.
   */
  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status field, which each caller sets just before this call.
    intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

		broadcastManager.sendBroadcast(intent);
  }

  /**
   * Keeps the in-memory status, used in broadcasts, and the stored one, read by other components,
   * in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus("STATUS", status);
  }

  static Playlist getCurrentPlaylist() {
    return cachedPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    cachedPlaylist = playlist;
  }
}
