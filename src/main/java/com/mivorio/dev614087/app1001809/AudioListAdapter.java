/*
 * Binds a Playlist's tracks to RecyclerView rows and builds each row's context menu. Binding reads
 * two sources each time: the player state that AudioService mirrors into the playlist, which
 * applies only to the current index, and the cache state from the cache named CACHE_NAME, looked
 * up in AudioCacheService. Player state wins over cache state in both the row label and the menu.
 * Taps and menu creation go to the screen's listeners with the row's adapter position, and the
 * adapter adds its own track entries after the screen's.
 */
package com.mivorio.dev614087.app1001809;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of the audio screens. Each row shows a track's title and description, marks the
 * playlist's current track, and shows its playing state or else its cache state. The playing state
 * is the playlist's own, which the screens share with the audio service; the cache state comes from
 * the cache the screens select. The screens redraw the rows when either changes.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /**
     * The cache file every audio screen selects in the cache service.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    /**
     * Told which row was tapped.
     */
    public interface ItemClickListener {
        /**
         * Called with the position of the tapped row.
         */
        void onItemClick(int position);
    }

    /**
     * Adds the screen's own entries to a row's context menu. Item ids are row positions.
     */
    public interface ContextMenuListener {
        /**
         * Called first when the context menu of the row at this position opens.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Shows the playlist's tracks in rows inflated from rowLayout. The playlist may be null.
     */
    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is redrawn rather than single positions.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at this position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row without an item shows blank text instead of failing.
        holder.titleView.setText(item != null ? item.title : "");
        holder.titleView.setTypeface(isCurrent(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.descriptionView.setText(item != null ? item.description : "");
        int stateTextRes = 0;
        AudioService.PlaybackState playerState = getPlayerState(position);
        CacheItem.CacheState cacheState = getCacheState(item);
        // Player state takes precedence: a paused current track that is also cached shows paused.
        // Preparing shows the same playing label as Playing.
        if (playerState == AudioService.PlaybackState.Preparing || playerState == AudioService.PlaybackState.Playing) {
            stateTextRes = R.string.audio_state_playing;
        } else if (playerState == AudioService.PlaybackState.Paused) {
            stateTextRes = R.string.audio_state_paused;
        } else if (cacheState == CacheItem.CacheState.QUEUED) {
            stateTextRes = R.string.audio_state_queued;
        } else if (cacheState == CacheItem.CacheState.DOWNLOADING) {
            stateTextRes = R.string.audio_state_downloading;
        } else if (isCached(item)) {
            stateTextRes = R.string.audio_state_cached;
        }
        // 0 means no label, so the text is cleared and a recycled row does not keep an older
        // label.
        holder.stateView.setText(stateTextRes != 0 ? context.getString(stateTextRes) : "");
    }

    /**
     * True when the row is the playlist's current track.
     */
    private boolean isCurrent(int position) {
        return playlist != null && position == playlist.getCurrentIndex();
    }

    /**
     * The playlist's player state for its current track, null for any other row.
     */
    private AudioService.PlaybackState getPlayerState(int position) {
        // The playlist's playerState describes only its current track, so other rows get null and
        // fall through to the cache checks.
        return isCurrent(position) ? playlist.playerState : null;
    }

    /**
     * The track's state in the selected cache, null when it has no entry.
     */
    private static CacheItem.CacheState getCacheState(AudioItem item) {
        // Looked up on every call, so a cache registered or replaced later shows at the next
        // redraw without the adapter keeping a reference.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_NAME);
        // A track with no entry gives null, which matches none of the cache labels.
        return item != null && cache != null && cache.hasItem(item.uri) ? cache.getState(item.uri) : null;
    }

    /**
     * True when the track's file is in the selected cache.
     */
    private static boolean isCached(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_NAME);
        return item != null && cache != null && cache.isCached(item.uri);
    }

    /**
     * Adds the entries of groups 11 to 19 that apply to the row, with the position as item id:
     * download and play or download for a downloadable track not yet cached, cancel while it
     * downloads, play or resume, pause, stop and rewind by the player state, delete when cached.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlaybackState playerState = getPlayerState(position);
        boolean playing = playerState == AudioService.PlaybackState.Preparing
                || playerState == AudioService.PlaybackState.Playing;
        boolean paused = playerState == AudioService.PlaybackState.Paused;
        CacheItem.CacheState cacheState = getCacheState(item);
        boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                || cacheState == CacheItem.CacheState.DOWNLOADING;
        boolean cached = isCached(item);
        // Offered only while the track is neither cached nor queued or downloading, so a download
        // is never started twice from the menu.
        if (item.isDownloadable() && !item.trackType.isLive() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Resume and play exclude each other, and a playing track gets pause instead; for example,
        // a paused, cached current track gets resume, stop, rewind and delete.
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    /**
     * One row: passes taps and context menus on for its current position.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        RowHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_title);
            descriptionView = (TextView) view.findViewById(R.id.row_description);
            stateView = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed;
            // it is passed on unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's entries go in first, so among entries of equal order they come before
            // the track entries.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            addTrackEntries(menu, getAdapterPosition());
        }
    }
}
