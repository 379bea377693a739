/*
 * Binds a Playlist to rows that are a single TextView each. The item count and the row contents
 * come straight from the list, and setPlaylist swaps the list and redraws every row. Each
 * ViewHolder passes taps and context-menu requests, with the adapter position, to the listeners
 * given at construction. The row layout's root must be a TextView, since onCreateViewHolder casts
 * the inflated view.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen: a track's title per row, the current track highlighted and marked
 * with a play sign while it plays. A tap and a long press reach the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(final Context context, final OnItemClickListener clickListener,
            final OnItemContextMenuListener contextMenuListener, final Playlist playlist,
            final int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public Object getItem(final int position) {
        // Guards against a missing list and an out-of-range position, unlike onBindViewHolder,
        // which takes the RecyclerView's position as valid.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No list means no rows, so onBindViewHolder is never reached with a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        // The play sign needs both the current row and a Playing state in the list. A paused
        // current row stays bold and highlighted but shows no icon.
        final boolean playing = current && playlist.playerState == AudioService.State.Playing;
        holder.title.setText(item.title);
        // Every attribute is set in both branches because a recycled holder keeps whatever its
        // previous row set.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
        // A drawable id of 0 clears the left drawable.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(playing ? android.R.drawable.ic_media_play : 0, 0, 0, 0);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(final TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition gives NO_POSITION (-1) for a row being removed, and the listener
            // receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                final ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
