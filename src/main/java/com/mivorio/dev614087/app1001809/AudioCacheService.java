/*
 * Runs as an Android service that keeps the current audio cache map, starts downloads, saves and
 * loads for it, and turns the results of those worker services into its own local broadcasts.
 * Callers act through the AudioCache methods or onStartCommand actions. download hands a job to
 * FileDownloader, whose results come back to the inner receivers, which update item states, the
 * pendingDownloads set and the activeDownloads count; when that count reaches zero the service
 * saves if needed and leaves the foreground. Saves and loads go to AudioCacheSaver and
 * AudioCacheLoader by file name, with maps shared through the static cacheMaps registry, and
 * receivers compare result names with savingFileName, loadingFileName and currentFileName. State
 * changes reported through cacheStatusListener stamp lastChangeTime, which decides whether a save
 * is needed.
 */
package com.mivorio.dev614087.app1001809;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by delegating to currentCache, with empty defaults for the getters when it
 * is null, as after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Registry of cache maps by file name, created on the first registerCache and shared by every
	 * instance of this service in the process, so a map stays reachable after the service that
	 * registered it is gone.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	/**
	 * Set in onCreate; every result this class reports goes out through it as an in-process
	 * broadcast.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * lastChangeTime is stamped on item status changes and on loads and merges; lastSaveTime takes
	 * savingTime, the moment the last finished save started; isChanged compares the first two.
	 */
	private long lastChangeTime, lastSaveTime, savingTime;
	/**
	 * The map all AudioCache methods act on; replaced by switchCache and by merge loads, and null
	 * after onDestroy.
	 */
	private AudioCacheMap currentCache = null;
	/**
	 * Outside listener that cacheStatusListener forwards each state change to when it is set.
	 */
	private AudioCache.StatusListener statusListener;
	/**
	 * Name of the selected cache file; empty until the first selectCache, and while empty
	 * saveIfChanged writes nothing because startSaver skips empty names.
	 */
	private String currentFileName = "";
	/**
	 * File of the save or load in flight, or empty when none; a repeat request for the same name
	 * is not started twice, and results carrying another name go unanswered.
	 */
	private String savingFileName, loadingFileName;
	/**
	 * File to load once the running save reports SAVED, CANCELLED or ERROR; empty when nothing
	 * waits.
	 */
	private String queuedFileName = "";
	/**
	 * URIs whose downloads this service is tracking; every removal sets it to null when it becomes
	 * empty, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started through showForegroundNotification and not yet finished; clamped at zero,
	 * and reaching zero triggers a save and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Built once by getNotificationBuilder and shared, so each use overwrites the content text the
	 * previous one set.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Handles the five FileDownloader result actions: DOWNLOADING and DOWNLOADED mark the item and
	 * manage pending state, PROGRESS updates the notification, CANCELLED and ERROR set the final
	 * state and end the count, and a DOWNLOADED result for another cache is forwarded to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
			// download puts the currentFileName at start time into this extra, so a mismatch means
			// the cache was switched after the download began.
			String audioCacheFileName = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.AUDIO_CACHE_FILENAME");
			// Downloads started for the selected cache are handled even if the item is not in it
			boolean isCurrent = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
			
            // Downloading
            if ("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH");
						// Recording the URI as pending makes the later DOWNLOADED, CANCELLED or
						// ERROR result for it decrement activeDownloads.
						currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
		
						// Rebroadcast under the AudioCache action with the same URI and target
						// path, for listeners of this service.
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.DOWNLOADING");
						notificationIntent.addCategory("android.intent.category.DEFAULT");
						notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", fromUri);
						notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(notificationIntent);
					}
				}
			}
			
			// Downloaded
			if ("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH");
						// A finished download sets the item's flag to true; deleteItem sets it
						// back to false.
						currentCache.setItemFlag(fromUri, true);
						currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Autoplay fires the PendingIntent that was passed to download; a
						// cancelled PendingIntent is ignored and the bookkeeping below still runs.
						if (intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", false)) {
							PendingIntent storedContentIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY_INTENT");
							if (storedContentIntent != null) {
								try {
									storedContentIntent.send();
								} catch (android.app.PendingIntent.CanceledException e) {
								}
							}
						}
						
						// Read before the removal below, since afterwards isPending is false for
						// this URI; a result for the current cache counts as pending, so it
						// decrements activeDownloads even if the URI was never recorded.
						boolean wasPending = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
		
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.DOWNLOADED");
						notificationIntent.addCategory("android.intent.category.DEFAULT");
						notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", fromUri);
						notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(notificationIntent);
						
						// Example: two downloads started give activeDownloads 2; the first result
						// leaves 1, the second 0, which saves the map if it changed and removes
						// the notification through stopForeground(true).
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Downloads for another cache are recorded in that cache's file
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH");
						// Forwarded only when cache name, URI and path are all non-empty; the
						// updater gets all extras of the result plus the name, KEY and PATH, and
						// its outcome comes back to AudioCacheUpdaterReceiver.
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent audioCacheIntent = new Intent("com.mivorio.dev614087.app1001809.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								audioCacheIntent.putExtras(intent.getExtras());
							}
							audioCacheIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							audioCacheIntent.putExtra("com.mivorio.dev614087.app1001809.extra.KEY", fromUri);
							audioCacheIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PATH", toPath);
							// Started as a foreground service, as the saver is in startSaver.
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, audioCacheIntent);
						}
					}
				}
			}

			// Progress
			else if ("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.hasItem(fromUri)) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app1001809.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app1001809.extra.TOTAL_BYTES", 0L);
						// Shows only the last segment of the target path, e.g. /files/audio/a.mp3
						// gives a.mp3; with no '/' a '\' is tried, with neither the whole path is
						// used, and a null path leaves the text empty.
						String filePart = "";
						String toPath = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH");
						if (toPath != null) {
							filePart += toPath;
							int p = filePart.lastIndexOf('/');
							if (p < 0) {
								p = filePart.lastIndexOf('\\');
							}
							if (p >= 0) {
								filePart = filePart.substring(p + 1);
							}
						}
						
						// Both byte counts are cast to int for setProgress; posting under the
						// foreground notification id updates that notification instead of adding
						// another.
						Notification n = getNotificationBuilder()
								.setContentText(filePart)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			}
            
			// Cancelled
            if ("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.hasItem(fromUri)) {
						currentCache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
						// Only downloads this service counts, those of the current cache or with a
						// pending URI, decrement activeDownloads, so a cancel for an untracked URI
						// cannot end the foreground early.
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
            
			// Error
            else if ("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.hasItem(fromUri)) {
						currentCache.setItemState(fromUri, CacheItem.CacheState.ERROR);
						// A non-empty message travels in the FILE extra of the AudioCache ERROR
						// broadcast; otherwise broadcastError sends FILE as an empty string.
						String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.ERROR");
							notificationIntent.addCategory("android.intent.category.DEFAULT");
							notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(notificationIntent);
						} else {
							broadcastError();
						}
						
						// Same bookkeeping as for CANCELLED: drop the URI, decrement, and at zero
						// save and leave the foreground.
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
        }
	}
	
	/**
	 * Handles results of the AudioCacheUpdater jobs started for downloads of another cache; KEY
	 * holds the URI and PATH the saved file, and for a URI still pending here the result also ends
	 * its place in the download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			// Saved
            if ("com.mivorio.dev614087.app1001809.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.KEY");
				if (key != null && key.length() > 0) {
					String savedPath = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", false)) {
                        PendingIntent storedContentIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY_INTENT");
                        if (storedContentIntent != null) {
                            try {
                                storedContentIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
					
					// isPending guarantees pendingDownloads is non-null before remove; DOWNLOADED
					// is broadcast in both branches, and only the pending branch touches
					// activeDownloads.
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, savedPath);
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, savedPath);
					}
				}
			}
			
			// Cancelled
            else if ("com.mivorio.dev614087.app1001809.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.KEY");
				if (key != null && key.length() > 0) {
					// Updater cancellations and errors only end the pending bookkeeping; nothing
					// is broadcast for them.
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
            
			// Error
            else if ("com.mivorio.dev614087.app1001809.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results; only a FILENAME equal to savingFileName counts, and each
	 * outcome clears savingFileName so startSaver accepts that file again, then starts the queued
	 * load if one waits.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// Saved
            if ("com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
                    // Marks the cache as clean up to the save's start. isChanged compares this with
                    // lastChangeTime, so changes made while saving are saved again.
                    lastSaveTime = savingTime;
					Intent notificationIntent = new Intent();
					notificationIntent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.SAVED");
					notificationIntent.addCategory("android.intent.category.DEFAULT");
					notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(notificationIntent);
					
					savingFileName = "";
					// startLoader also clears queuedFileName when it starts that same file, so the
					// reset after it only matters when startLoader dropped the request.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			
            // Cancelled
            else if ("com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// A cancelled save leaves lastSaveTime as it was, so isChanged stays true and
					// the next saveIfChanged tries again.
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
            
            // Error
            else if ("com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// An error likewise leaves lastSaveTime, keeping the changes marked unsaved.
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
        }
	}

	/**
	 * Handles AudioCacheLoader results; LOADED either merges a cache file into the current map and
	 * deletes it (MERGE_AND_DELETE, sent by mergeAndDelete) or completes the load of
	 * currentFileName, and other outcomes count only for the name in loadingFileName unless they
	 * belong to a merge.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// Loaded
            if ("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one, then delete its file
						boolean merged = false;
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(currentFileName)) {
								// The result carries only a name, so the map is looked up in the
								// registry; with no map there, merged stays false and no LOADED is
								// sent.
								AudioCacheMap map = findCache(filename);
								if (map != null) {
									map.deleteCallback = fileDeleteCallback;
									map.statusListener = cacheStatusListener;
									// The loaded map takes the current map's items and then
									// becomes currentCache, so the merged result lives in the
									// loaded object, which is registered under currentFileName.
									if (map != currentCache) {
										if (currentCache != null) {
											map.mergeFrom(currentCache);
										}
									}
									currentCache = map;
									registerCache(currentFileName, currentCache);
									
									// getFileStreamPath resolves the name in the app's private
									// files directory; the file is deleted in the background and
									// the outcome is not used.
									File targetFile = getFileStreamPath(filename);
									final String target = targetFile.getAbsolutePath();
									if (targetFile.exists()) {
										new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
											public void onDeleted(boolean success) {
											}
										}).execute(target);
									}
									// Marking the name not found makes mergeAndDelete skip it
									// afterwards; after the removal the map stays registered only
									// under currentFileName, if that is non-empty.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0 && cacheMaps != null) {
										cacheMaps.remove(filename);
									}

									merged = true;
								}
							}
						}
					
						if (merged) {
							// Marks the merged map as unsaved, so the next saveIfChanged writes it
							// under currentFileName.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					
					else if (filename.equals(currentFileName)) {
						// With copyFirst, the map in hand is merged into the registered one when
						// the registry holds a different object for this name; if it holds the
						// same object nothing is merged, and if it holds none a new map is
						// registered and loaded again.
						switchCache(filename, true);
						if (filename.equals(queuedFileName)) {
							queuedFileName = "";
						}
						// Marks the cache unsaved even right after a load, so the next
						// saveIfChanged writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					} else if (filename.equals(loadingFileName)) {
						// Loaded after another cache was selected: a later load of it must not be ignored.
						loadingFileName = "";
					}
				}
			}
			
            // Cancelled
            else if ("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
				// A cancelled load counts only for the file in loadingFileName.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			
            // File not found
            else if ("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
				// A missing file for a merge is marked not found so mergeAndDelete stops asking
				// for it; no error is broadcast and loadingFileName is left alone, since merge
				// loads never set it.
				if (intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
            
            // Error
            else if ("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
				// Merge errors are dropped and, unlike a missing file, leave the name open for a
				// later mergeAndDelete.
				if (intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
        }
	}
	
	/**
	 * Size passed to each new AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize() {
        return 1024;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Setup broadcaster
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		// Setup notifications
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from Android 8.0 on; the audio_cache id matches the builder in
		// getNotificationBuilder, with low importance, hidden on the lock screen, and no badge,
		// lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel;
			channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Starts with an unnamed map so items can be added before any cache is selected; the first
		// selectCache merges them in only when a map is already registered under the chosen name.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
		}
		currentCache.statusListener = cacheStatusListener;
		
		// Register downloader receiver
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		// Register saver receiver
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts with no save in flight; the load receiver below does the same for
				// loadingFileName.
				savingFileName = "";
			}
		}
		
		// Register loader receiver
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		
		// Register updater receiver
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1001809.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1001809.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregister receivers
		if (downloaderReceiver != null) {
			// Receivers are removed before the final save, so its SAVED result is not handled by
			// this instance and lastSaveTime is not updated.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Save
		saveIfChanged();

		// Free cache instances
		if (currentCache != null) {
			// The listeners are detached because the map can remain in the static registry after
			// this service is gone.
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		
		super.onDestroy();
	}
		
    @Override
    public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent with an action; the action string is dereferenced directly.
		String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app1001809.AudioCache.action.START")) {
			// Nothing, the start of this service is the action
		} else if (action.equals("com.mivorio.dev614087.app1001809.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given; with
			// neither, startSaver and startLoader do nothing.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
            // ONLY_IF_CHANGED skips the save unless isChanged; otherwise the current map is
            // written under the given name, even one that is not currentFileName.
            if (!intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.ONLY_IF_CHANGED", false) || isChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev614087.app1001809.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev614087.app1001809.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev614087.app1001809.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE from the intent becomes download's reload argument, which skips the
			// already-cached check.
			download(intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI"),
					 intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.OVERWRITE", false),
					 intent.getBooleanExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev614087.app1001809.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI"));
		}
		
		// Not sticky: a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Null or empty keys are ignored; a null cache removes the key, as ConcurrentHashMap does not
	 * take null values.
	 */
	static public void registerCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(key, cache);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for an empty key, before any registration, or for an unknown name.
	 */
	static public AudioCacheMap findCache(String key) {
		AudioCacheMap cache = null;
		
		if (key != null && key.length() > 0) {
			if (cacheMaps != null) {
				cache = cacheMaps.get(key);
			}
		}
		return cache;
	}

	/**
	 * Reads the flag set by markNotFound; false for an empty name or an unset flag.
	 */
	static private boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			// Flags are stored under "notfound_" plus the file name.
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				notFound = settings.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}
		
	/**
	 * Only sets the flag to true, and apply writes it in the background; nothing in this class
	 * clears it.
	 */
	static private void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Given to each map this service adopts; reports a map's file deletion as DELETED, or as ERROR
	 * with the unable_to_delete_file text.
	 */
	private AudioCacheMap.Callback fileDeleteCallback = new AudioCacheMap.Callback() {
		public void onFileDeleted(String from, String path, boolean success) {
			if (success) {
                broadcastDeleted(from, path);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Installed on each adopted map; each reported change marks the cache unsaved, broadcasts
	 * STATUS_CHANGE with the state's enum name and the URI in FILE, then calls statusListener if
	 * set.
	 */
	private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {
		@Override
		public void onStatusChanged(String from, CacheItem.CacheState state) {
			
			lastChangeTime = System.currentTimeMillis();
            
			Intent notificationIntent = new Intent();
			notificationIntent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.STATUS_CHANGE");
			notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.STATUS", state.name());
			notificationIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FILE", from);
			localBroadcastManager.sendBroadcast(notificationIntent);
            
            if (statusListener != null) {
                statusListener.onStatusChanged(from, state);
            }
		}
	};
	
	@Override
	public void selectCache(String filename) {
		// Requires a non-null name; an empty one is ignored, and selecting the name already
		// current does nothing.
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				// First selection: switchCache is told to copy, so the unnamed startup map is
				// merged into a map already registered under this name.
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// A named cache is saved under its old name before switching, and its items are
				// not copied into the new one; with no current map nothing is saved.
				saveCurrent();
			}
			switchCache(filename, false);
		}
	} // selectCache()

	/**
	 * Adopts the registered map for the name or, when none is registered, registers a new empty
	 * one and starts loading its file, whose LOADED result returns here through the loader
	 * receiver; currentFileName changes in both cases, so later results for the old name count as
	 * foreign.
	 */
	private void switchCache(String filename, boolean copyFirst) {
		AudioCacheMap newCache = findCache(filename);
		if (newCache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
			currentCache.statusListener = cacheStatusListener;
			registerCache(filename, currentCache);
			startLoader(filename);
		} else {
			newCache.deleteCallback = fileDeleteCallback;
			newCache.statusListener = cacheStatusListener;
			// copyFirst merges the old current map into the new one; a map is never merged into
			// itself.
			if (copyFirst && currentCache != null) {
				if (newCache != currentCache) {
					newCache.mergeFrom(currentCache);
				}
			}
			currentCache = newCache;
		}
		currentFileName = filename;
	}
	
	/**
	 * Saves currentCache under currentFileName when it changed since the last finished save.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			long now = System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	} // saveIfChanged()
	
	/**
	 * Example: a save starting at 1000 finishes and lastSaveTime becomes 1000; a change at 1200
	 * gives 1200 > 1000, so the cache counts as changed again.
	 */
	private boolean isChanged() {
		return (lastChangeTime > lastSaveTime);
	} // isChanged()
	
	/**
	 * Registered first so the map is still found by its name after switchCache replaces
	 * currentCache.
	 */
	private void saveCurrent() {
		registerCache(currentFileName, currentCache);
		saveCache(currentFileName);
	} // saveCurrent()

	private void saveCache(String filename) {
		// Writes currentCache, whatever name is given.
		startSaver(filename, currentCache);
	} // saveCache()
	
	private void startSaver(String filename, AudioCacheMap cache) {
		// A save for a file already being saved is skipped; changes made meanwhile stay newer than
		// savingTime and are written by a later saveIfChanged, and the intent carries only the
		// file name, with the map placed in the registry under that name.
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev614087.app1001809.extra.FILENAME", filename);
				savingFileName = filename;
				savingTime = System.currentTimeMillis();
				android.support.v4.content.ContextCompat.startForegroundService(this, intent);
			}
		}
	} // startSaver()

	/**
	 * A repeat request for the file in loadingFileName is dropped until a result for it clears the
	 * name.
	 */
	void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev614087.app1001809.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	} // startLoader()
	
	/**
	 * Created once on the audio_cache channel as an ongoing, alert-once notification with no
	 * timestamp; callers set the content text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	} // getNotificationBuilder()
	
	/**
	 * False when nothing is pending or fromUri is null.
	 */
	boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	} // isPending()
	
	/**
	 * Creates the set on first use; adding a URI already present changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	} // addPendingDownload()
	
	/**
	 * Each call counts one more active download; startForeground with the same id replaces the
	 * notification shown.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	} // showForegroundNotification()
	
	/**
	 * Same action and extras as the rebroadcast in FileDownloaderReceiver, so listeners see
	 * updater saves like finished downloads.
	 */
	void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastDownloaded()
	
	/**
	 * Sent by download instead of starting a transfer when the cached file exists.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastAlreadyInCache()

	void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastDeleted()
	
	void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastLoaded()

	void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastCancelled()

	/**
	 * FILE is sent as an empty string, so listeners get no file for this error.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastError()

	/**
	 * Carries the text in ERROR_MESSAGE, unlike the downloader error rebroadcast, which puts it in
	 * FILE.
	 */
	void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastErrorMessage()
	
	@Override
	public boolean downloadFile(String fromUri) {
		// No reload, no autoplay and no PendingIntent.
		return download(fromUri, false, false, null);
	} // downloadFile()
	
	@Override
	public boolean download(String from, boolean reload, boolean autoplay, PendingIntent intent) {
		
		if (isPending(from)) {
			return true;
		}
		
		// Built before any check, with empty content text, for showForegroundNotification below.
		NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		Notification notification = builder.build();

		if (currentCache != null) {
			if (from != null && from.length() > 0) {
				if (!reload) {
					// A cached entry whose file is gone falls through and is downloaded again.
					if (currentCache.isCached(from)) {
						String toPath = currentCache.getFilePath(from);
						File file = new File(toPath);
						if (file.exists()) {
							currentCache.setItemState(from, CacheItem.CacheState.READY);
							broadcastAlreadyInCache(from, toPath);
							return true;
						}
					}
				}
				// Checked only when a transfer is needed, so a cached file is reported even
				// offline.
				if (ConnectivityChecker.isConnected()) {
					currentCache.setItemState(from, CacheItem.CacheState.QUEUED);
					
					File dir = new File(currentCache.getCacheDirectory());
					dir.mkdirs();

					// A new path is created and stored for every download, also for a reload of a
					// cached item.
					String filePath = currentCache.createFilePath(from);
					currentCache.setFilePath(from, filePath);
			
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", from);
					downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TO_PATH", currentCache.getFilePath(from));
					downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", autoplay);
					// Lets the receivers tell a result for another cache after a switch; TIMESTAMP
					// records the request time.
					downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUDIO_CACHE_FILENAME", currentFileName);
					downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TIMESTAMP", System.currentTimeMillis());
					if (intent != null) {
						downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY_INTENT", intent);
					}
					// OVERWRITE is always false in the request; reload only decides whether the
					// cached check above runs.
					downloadIntent.putExtra("com.mivorio.dev614087.app1001809.extra.OVERWRITE", false);
					ArrayList<String> invalidMimeTypes = new ArrayList<String>();
					invalidMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.mivorio.dev614087.app1001809.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
					
					// Counted and shown before the service start and recorded as pending after;
					// the DOWNLOADING result adds the URI again, which the set ignores.
					showForegroundNotification(notification);
					startService(downloadIntent);
					addPendingDownload(from);
					return true;
				}
			}
		}
		return false;
	} // download()

	void broadcastCancelDownload(String from) {
		// Starts FileDownloader with its CANCEL action for the URI; the CANCELLED result comes
		// back to FileDownloaderReceiver.
		Intent intent = new Intent("com.mivorio.dev614087.app1001809.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev614087.app1001809.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(intent);
	} // broadcastCancelDownload()
	
	@Override
	public CacheItem getItem(String from) {
		// Without a map, as after onDestroy, the getters return empty values instead of failing.
		if (currentCache != null) {
			return currentCache.getItem(from);
		}
		return CacheItem.empty();
	} // getItem()

	@Override
	public boolean hasItem(String from) {
		if (currentCache != null) {
			return currentCache.hasItem(from);
		}
		return false;
	} // hasItem()

	@Override
	public boolean isCached(String from) {
		if (currentCache != null) {
			return currentCache.isCached(from);
		}
		return false;
	} // isCached()
	
	@Override
	public String getFilePath(String from) {
		if (currentCache != null) {
			return currentCache.getFilePath(from);
		}
		return "";
	} // getFilePath()
	
	@Override
	public String getItemName(String from) {
		if (currentCache != null) {
			return currentCache.getItemName(from);
		}
		return "";
	} // getItemName()
	
	@Override
	public String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getCacheDirectory();
		}
		return "";
	} // getCacheDirectory()
	
	@Override
	public void setItemNumberState(String from, int number, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setItemNumberState(from, number, state);
		}
	} // setItemNumberState()

	@Override
	public void setItemNumber(String from, int number) {
		if (currentCache != null) {
			currentCache.setItemNumber(from, number);
		}
	} // setItemNumber()

	@Override
	public void setItemState(String from, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setItemState(from, state);
		}
	} // setItemState()

	@Override
	public void setItemFlag(String from, boolean pinned) {
		if (currentCache != null) {
			currentCache.setItemFlag(from, pinned);
		}
	} // setItemFlag()
	
	@Override
	public boolean deleteItem(final String from) {
		// Returns false without a map, for an empty URI, offline, or for an uncached item; a
		// cached item gives true even when its stored path is empty and nothing is done.
		if (currentCache == null || from == null || from.length() <= 0) {
			return false;
		}

		if (!ConnectivityChecker.isConnected()) {
			return false;
		}
		
		if (currentCache.isCached(from)) {
			final String filePath = currentCache.getFilePath(from);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				// An existing file is deleted in the background and the item reset to flag false
				// and READY only on success; a missing file resets the item at once.
				if (file.exists()) {
					// The callback may run after onDestroy has cleared currentCache.
					final AudioCacheMap cache = currentCache;
					new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								cache.setItemFlag(from, false);
								cache.setItemState(from, CacheItem.CacheState.READY);
								broadcastDeleted(from, filePath);
							} else {
								broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
				} else {
					currentCache.setItemFlag(from, false);
					currentCache.setItemState(from, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	} // deleteItem()
	
	@Override
	public void cancelDownload(String from) {
		if (currentCache == null || from == null || from.length() <= 0) {
			return;
		}
		CacheItem.CacheState state = currentCache.getState(from);
		// Only QUEUED or DOWNLOADING items get a cancel request; other states are left as they
		// are.
		if (state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING) {
			broadcastCancelDownload(from);
		}
	}
	
	@Override
	public void mergeAndDelete(String filename) {
		// Requires a non-null name; empty names, names marked not found and the current cache are
		// skipped, and the load runs with MERGE_AND_DELETE and without setting loadingFileName, so
		// the loader receiver handles its result apart from normal loads.
		if (filename.length() > 0 && !isNotFound(this, filename)) {
			if (!filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev614087.app1001809.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev614087.app1001809.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	} // mergeAndDelete()
}
