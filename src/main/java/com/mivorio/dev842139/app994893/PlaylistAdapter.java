/*
 * Binds a Playlist to a RecyclerView, one row per track, built from the layout the caller
 * supplies. The current track is shown bold and activated. Each row's holder passes taps and
 * long-press menu requests, as the row's adapter position, to the two listeners given to the
 * constructor. A null playlist gives zero rows, and setPlaylist swaps the list and redraws every
 * row. addTrackActions is a static helper that a TrackContextMenuListener can call to fill the
 * menu.
 */
package com.mivorio.dev842139.app994893;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks as rows: title and description, the current track in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * The index passed is the row's adapter position. It equals the track's index in the playlist,
     * because getItem maps positions one to one onto Playlist.getItem.
     */
    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must hold views with the ids title and
     * description, which TrackHolder looks up.
     */
    private final int rowLayout;
    /**
     * Not final, so setPlaylist can replace it; null is allowed, and getItem and getItemCount
     * treat it as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists are not compared, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when no playlist is set; with a playlist, the position goes
     * to Playlist.getItem unchecked.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // One flag drives both the bold title and the activated state, so a background that reacts
        // to activation marks the same row.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // NORMAL is set explicitly because holders are recycled; otherwise a row that once showed
        // the current track would stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    /**
     * Adds to a track's context menu the actions that the audio screens handle by group id (the
     * track's index is the item id): play (15), pause (16) and stop (17) of the current track,
     * reset position (18), and for a downloadable track download and play (11), download (12),
     * cancel download (13, with the cache service at hand) and delete download (19).
     */
    static void addTrackActions(ContextMenu menu, int trackIndex, AudioItem item, boolean current,
                                boolean canResetPosition, boolean canCancelDownload) {
        // Play is added for every track; the other entries depend on the flags and on the item.
        menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (canResetPosition) {
            menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
        // A null item gets only the playback entries. Download entries also need a cacheable,
        // non-live track: such a track gets 11, 12 and 19, plus 13 when canCancelDownload is true.
        if ((item != null) && item.isCacheable() && !item.mediaType.isLive()) {
            menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
            if (canCancelDownload) {
                menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Not static, so it can reach the adapter's listeners. It registers itself on the row for
     * clicks and context menus at creation, so onBindViewHolder sets up no listeners.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not stored at bind time, so it follows
            // moved rows. RecyclerView can report NO_POSITION (-1) during a layout update, and
            // that value is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Uses the same position lookup as onClick; the listener decides what the menu holds.
            menuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
