/*
 * Binds a Playlist to RecyclerView rows built from R.layout.playlist_row. Each row shows the
 * track's title, or its uri when there is no title, and is activated when it is the playlist's
 * current index. Tap and long-press listeners are attached once per holder. They look up the
 * holder's position at event time and pass it to the two listener interfaces.
 */
package com.mivorio.dev230101.app214369;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's track titles, with the current track marked. A tap plays a row; a long
 * press opens its context menu, where the item id is the row's position and the group the action.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * A full refresh, because the old and new track lists are not compared.
     */
    final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    final AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set here rather than in onBindViewHolder, so recycled holders do not
        // collect duplicates.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time, so a row that moved since
                // binding reports where it is now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // During a pending layout change the position can be RecyclerView.NO_POSITION;
                // getItem then returns null and no menu is built.
                createContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Titles that are null fall back to the uri.
        holder.title.setText((item.title != null) ? item.title : item.uri);
        // Activation marks the row of the current track; setPlaylist or a notify call is needed to
        // refresh it when the index changes.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private void createContextMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Items added by the listener come before the fixed ones. Every fixed item carries the row
        // position as its item id, so a selection handler reads the row from getItemId and the
        // action from getGroupId.
        contextMenuListener.onCreateItemContextMenu(menu, position);
        menu.add(6, position, 0, R.string.track_info);
        menu.add(14, position, 0, R.string.play);
        menu.add(16, position, 0, R.string.pause);
        menu.add(17, position, 0, R.string.stop);
        menu.add(18, position, 0, R.string.reset_progress);
        // only whole files can be downloaded
        if (item.isRemote() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.download_and_play);
            menu.add(12, position, 0, R.string.download);
            menu.add(13, position, 0, R.string.cancel_download);
            menu.add(19, position, 0, R.string.delete_download);
        }
    }
}
