/*
 * Plays a Playlist's tracks with a single MediaPlayer, takes intent actions from screens and from
 * its own notification, and reports each change by local broadcast. onStartCommand turns PLAY,
 * PAUSE, STOP, PREV and NEXT into resume, pause, stop or a call to play. play builds a new player
 * for each track and prepares it asynchronously, and onPrepared, onCompletion and onError carry on
 * from there. setState is the one place the state changes: it copies the state into the playlist
 * for AudioListAdapter, broadcasts it, and moves the service into or out of the foreground.
 * Playlist managers reach the running instance through the static playlistLoaded hook, which makes
 * autoplay of a playlist the service does not yet hold possible.
 */
package com.mivorio.dev614087.app1001809;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The started and bound service that plays a {@link Playlist} with Android's MediaPlayer: asset
 * tracks from the playlist's folder, remote files and live streams over HTTP, and remote files
 * already downloaded into the audio cache. Screens send it the transport actions and follow it
 * through local broadcasts; while it plays it shows a media notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** What the player is doing; the names travel in the STATE extra. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev614087.app1001809.";
    /** The intent actions the service takes, the extras it reads and sends, and its local broadcasts. */
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The audio cache the screens select, whose downloaded files are played from disk. */
    private static final String AUDIO_CACHE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' hooks hand their playlists to. */
    private static volatile AudioService running;
    /** The playlists the managers have loaded from their files, by id, for autoplay. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

    /** The index played when a play request names no valid track, or when an awaited playlist arrives. */
    int startIndex;
    private Playlist playlist;
    /** Set while an autoplay request waits for the playlist with {@link #autoPlayId}. */
    private boolean autoPlay;
    private String autoPlayId;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True for a non-asset track with no cached file on disk; it stays set after a stop, and
     * isStreaming hides it then.
     */
    private boolean streaming;
    /**
     * Kept from the last start intent that carried PLAYER_TYPE and sent with every STATE_CHANGED
     * broadcast.
     */
    private int playerType;

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist from its
     * file: the service keeps it for autoplay and, when an autoplay request waits for it, plays it.
     */
    static void playlistLoaded(final Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            // Stored before the post, so an awaitPlaylist that runs first already finds it in the
            // map.
            loadedPlaylists.put(playlist.id, playlist);
            // Posting to the main looper moves the check and setPlaylist onto the thread where
            // onStartCommand changes the same fields.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioService service = running;
                    // If awaitPlaylist has already taken this playlist from the map, autoPlay is
                    // false by now and the runnable does nothing.
                    if (service != null && service.autoPlay && playlist.id.equals(service.autoPlayId)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager when it has expanded the (not yet expanded) playlist anew: a
     * playlist loaded earlier under its id is out of date, so autoplay loads the saved one again.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            // Without the stale entry, the next awaitPlaylist for this id sends the load intent
            // instead of playing the old copy.
            loadedPlaylists.remove(playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Channels exist only from Android O on, and a notification on those versions needs its
        // channel to exist before it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static only if no newer instance has replaced it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Binds screens for {@link #ACTION_START} and for the play intent they bind with. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Falls back to the stored value, so an intent without the extra keeps the last player
            // type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // An id other than the held playlist's is handed to awaitPlaylist; a PLAY without
                // an id, or with the same id, acts on the held playlist.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    awaitPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
                } else if (state == PlaybackState.Paused && playlist != null
                        && (index == -1 || currentItem.matches(playlist.getItem(index)))) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action) && playlist != null) {
                // previous and advance move the playlist's index first; play then uses it and
                // falls back to startIndex when it is invalid.
                playlist.previous();
                play(playlist.getCurrentIndex());
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Autoplay of a finished download for a playlist the service does not hold: plays it at once
     * when a manager has loaded it, else asks the manager to load it and waits for the hook.
     */
    private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // These are set before setPlaylist, which reads autoPlay, autoPlayId and startIndex.
        startIndex = index;
        autoPlayId = playlistId;
        autoPlay = true;
        Playlist loaded = loadedPlaylists.get(playlistId);
        if (loaded != null) {
            setPlaylist(loaded);
        } else if (loadIntent != null) {
            try {
                // The manager loads the playlist and calls playlistLoaded, whose posted check
                // finishes the autoplay.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent can never deliver, so autoplay is dropped; without a load
                // intent, autoPlay stays on and waits for the hook.
                autoPlay = false;
            }
        }
    }

    /** Returns the playlist the service plays from, or null. */
    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; it starts playing at once when an autoplay request was waiting for it. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Gives the new playlist the service's current state, so its rows show the player
            // state at once.
            playlist.playerState = state;
            if (autoPlay && playlist.id != null && playlist.id.equals(autoPlayId)) {
                autoPlay = false;
                play(startIndex);
            }
        }
    }

    /** Turns autoplay on or off; screens turn it off when they take over. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Returns the action that plays or resumes the track in TRACK_INDEX. */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    /** Returns the action that pauses playback. */
    String getPauseAction() {
        return ACTION_PAUSE;
    }

    /** Returns the action that stops playback. */
    String getStopAction() {
        return ACTION_STOP;
    }

    /** Returns the action that plays the previous track. */
    String getPrevAction() {
        return ACTION_PREV;
    }

    /** Returns the action that plays the next track. */
    String getNextAction() {
        return ACTION_NEXT;
    }

    /** Returns the current track's title, or its uri when it has none; "" without a track. */
    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // An item with title "" and uri song.mp3 gives song.mp3.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Returns the track being played, or null. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Returns true when a track is ready in the player: playing or paused. */
    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Returns what the player is doing. */
    PlaybackState getPlaybackState() {
        return state;
    }

    /** Returns true while a track plays. */
    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Returns true while a track is paused. */
    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Returns true when the current track comes over the network rather than from a file. */
    boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** Returns true when nothing is playing or paused, so a screen may start playback itself. */
    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Returns the track's length in milliseconds, or -1 without a track. */
    int getDuration() {
        // hasTrack excludes Stopped, where player may be null, and Preparing, where the player is
        // not yet prepared.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Returns the playing position in milliseconds, or -1 without a track. */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Moves playback to the position in milliseconds and tells the screens. */
    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** Returns the repeat mode of the playlist played from. */
    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Returns the shuffle mode of the playlist played from. */
    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Sets the repeat mode of the playlist played from. */
    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Plays the track at the index, or at {@link #startIndex} when the index is not valid. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An index outside the playlist falls back to startIndex; for example, -1 from a PLAY
        // without TRACK_INDEX plays startIndex.
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        // A null item returns early and leaves the current player and state untouched.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so only one MediaPlayer holds audio
        // and the wake lock at a time.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // A new player for each track; the listeners compare against this field, so callbacks from
        // an older player are ignored.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(item);
            // A REMOTE track whose file is on disk plays locally and is not streaming; assets
            // never stream.
            streaming = !item.isAsset() && cachedPath == null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has already been given the descriptor, offset and length, so the
                // descriptor is closed here.
                descriptor.close();
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // Preparing is set before prepareAsync, so the screens and the foreground notification
            // show the track while it loads; onPrepared moves on to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened or a source that is refused stops playback and is
            // reported through fail.
            fail();
        }
    }

    /** Returns the file of a track already downloaded into the audio cache, or null. */
    private static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(AUDIO_CACHE);
        // Only REMOTE items consult the cache, and a recorded file that no longer exists falls
        // back to streaming the URL.
        if (item.isDownloadable() && cache != null && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            player.start();
            setState(PlaybackState.Playing);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
        }
    }

    /** Goes on to the track the playlist's repeat and shuffle modes give, or stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null) {
            // advance with COMPLETED applies the repeat and shuffle modes; an invalid index
            // afterwards means the playlist has ended, and playback stops.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Stops and tells the screens that the current track could not be played. */
    private void fail() {
        // The message names the track's title, or its uri when it has none.
        String message = getString(R.string.failed_to_open_url, getCurrentTitle());
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Stops playback, releases the player and ends the started service (bound screens keep it). */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        // Ends the started service; screens still bound keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Records the state in the service and its playlist, tells the screens and updates the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Stopped removes the notification; Paused leaves the foreground but reposts the
        // notification so its play button stays; Preparing and Playing run in the foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Builds the media notification: the track's title, a pause or play button, and a tap that opens the playlist's screen. */
    private android.app.Notification buildNotification() {
        // Preparing counts as playing here, so the notification offers pause while a track loads.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getCurrentTitle())
                .setContentText(getString(R.string.app_name))
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        PendingIntent.getService(this, 0, new Intent(playing ? ACTION_PAUSE : ACTION_PLAY, null, this, AudioService.class), 0));
        // Without an owner class the notification has no tap action.
        if (playlist != null && playlist.ownerClass != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.ownerClass), 0));
        }
        return builder.build();
    }

    /** Sends a local broadcast to the screens. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
