/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. Rows read titles
 * and play state from the playlist only on bind, so they refresh only through setPlaylist or a
 * change notification. The context menu is built in two passes. First the screen's listener adds
 * its own entries, then addCacheAndPlayItems adds download and playback entries. Those are chosen
 * from the item's AudioCacheService record and the playlist's playerState.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows the track's title and its play state. A tap
 * selects the track; a long press opens the track's context menu, which the screen fills first
 * and this adapter completes with the download and playback entries that apply.
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AudioItemClickListener {
        void onTrackSelected(int position);
    }

    public interface AudioItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AudioItemClickListener clickListener;
    private final AudioItemContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; then the list shows no rows and getItem returns null for every position.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, AudioItemClickListener click, AudioItemContextMenuListener menu,
                            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in both size and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = (Row) holder;
        AudioItem item = getItem(position);
        // An item whose title is null or empty shows its uri instead.
        row.title.setText(item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // getStateText is reached only when the item exists, which also means playlist is non-null
        // there.
        row.state.setText(item == null ? "" : getStateText(position));
    }

    /**
     * "Playing" or "Paused" for the current track; a download's progress is AudioCacheService's
     * notification, not the row's.
     */
    private String getStateText(int position) {
        // Rows other than the current one show an empty state. So does a current track that is
        // neither playing nor paused.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                return context.getString(R.string.row_state_playing);
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                return context.getString(R.string.row_state_paused);
            }
        }
        return "";
    }

    /**
     * The item's record in the app's cache map, or null when it has none.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // Always looks in the cache registered under this one file name. A null cache, a null uri
        // or an unknown uri all mean no record.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && item.uri != null && cache.containsItem(item.uri)) {
            return cache.getItem(item.uri);
        }
        return null;
    }

    /**
     * Adds groups 11-19 after the screen's own entries, each only when the screen's handler for
     * that group would act on the row.
     */
    void addCacheAndPlayItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // No record counts as state NONE, which is neither QUEUED nor DOWNLOADING.
        CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
        boolean inFlight = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        // Download entries need four things: a cacheable item, not a live stream, no download in
        // flight and no finished file. For example, a record in ERROR with downloaded false offers
        // them again, while a queued one offers only Cancel.
        if (item.isCacheable() && !item.type.isLiveStream() && !inFlight
                && (cacheItem == null || !cacheItem.downloaded)) {
            // The group id names the action and the item id carries the row position, so the
            // screen's handler can tell which track was long-pressed.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (inFlight) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play state counts only for the playlist's current index; any other row is treated as
        // stopped and gets Play.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState playerState = playlist.playerState;
        boolean playing = current && playerState == AudioService.PlaybackState.Playing;
        boolean paused = current && playerState == AudioService.PlaybackState.Paused;
        // Exactly one of Play, Resume or Pause appears, and Stop comes along with Resume or Pause.
        if (!playing && !paused) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Any record, even one never downloaded, can have its progress cleared; deleting also
        // needs a downloaded file.
        if (cacheItem != null) {
            menu.add(18, position, 0, R.string.audio_context_menu_clear_progress);
        }
        if (cacheItem != null && cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    private class Row extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the row's current adapter position, which follows inserts and moves made
            // since the row was bound.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries go in first, so they come before the ones added by
            // addCacheAndPlayItems.
            menuListener.onCreateTrackContextMenu(menu, position);
            addCacheAndPlayItems(menu, position);
        }
    }
}
