package com.jalnobex.boda;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, its title over its description. The current track's row is
 * activated and its title bold in the accent colour. A tap goes to the click listener; a long
 * press opens the row's context menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface PlaylistItemClickListener {
        void onItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onContextMenu(ContextMenu menu, int position);
    }

    /**
     * Read by the screen; null shows an empty list.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final PlaylistItemClickListener itemClickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int currentTrackColor;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistContextMenuListener menuListener, Playlist tracks) {
        inflater = LayoutInflater.from(context);
        itemClickListener = clickListener;
        contextMenuListener = menuListener;
        currentTrackColor = ContextCompat.getColor(context, R.color.accent);
        playlist = tracks;
    }

    public void setPlaylist(Playlist tracks) {
        playlist = tracks;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        holder.itemView.setActivated(current);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.titleView.setTextColor(currentTrackColor);
        } else {
            holder.titleView.setTextColor(holder.titleColors);
        }
    }

    /**
     * Keeps the title's own colours for rows that stop being current. The listeners read the
     * holder's adapter position at the time of the tap or long press.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ColorStateList titleColors;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            titleColors = titleView.getTextColors();
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onContextMenu(menu, getAdapterPosition());
        }
    }
}
