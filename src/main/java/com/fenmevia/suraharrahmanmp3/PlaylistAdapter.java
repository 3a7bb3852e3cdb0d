/*
 * Puts each track of a Playlist on a row made from rowLayout and marks the current track. The
 * playlist is held by reference, so setPlaylist swaps it and redraws every row. The click and
 * context-menu listeners are attached once for each holder in onCreateViewHolder. They look up the
 * row's position only when the event fires, because a recycled holder can show a different track
 * later.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap reaches the
 * ItemClickListener; a long press opens the row's context menu, filled by the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Can be null. getItemCount then returns 0, so the RecyclerView never calls onBindViewHolder
     * while it is null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // This is a full refresh with no diff, so every visible row is rebound, including the
        // current-track marker.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached, because
        // RecyclerView attaches rows itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read at tap time, not when the holder is created, because
                    // holders are reused. During a layout change RecyclerView can report
                    // NO_POSITION (-1), which is passed on as it is.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    // Setting this listener also makes the row long-clickable, so a long press
                    // builds the menu for whatever position the holder shows at that moment.
                    contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Called only while getItemCount is above 0, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the indicator's space, so the text lines up the same on
        // the current row and on other rows.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The selected state lets a state-list background in the row layout show the current track
        // as well.
        holder.itemView.setSelected(current);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View row) {
            super(row);
            // All three ids must exist in rowLayout; a missing one leaves its field null and
            // binding fails.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            indicator = (ImageView) row.findViewById(R.id.indicator);
        }
    }
}
