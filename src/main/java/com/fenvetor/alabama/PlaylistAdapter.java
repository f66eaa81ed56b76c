/*
 * Binds a Playlist to RecyclerView rows, inflating each row from the layout id given to the
 * constructor and filling it with the item's title and description. RowHolder passes a tap, or the
 * creation of a context menu, to one of the two screen listeners along with the row's adapter
 * position, and the screen maps that position back to the playlist. setPlaylist swaps the list and
 * redraws every row, and a null playlist yields no rows.
 */
package com.fenvetor.alabama;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in a RecyclerView, one row layout per station, the current item in
 * bold. A tap and a long press on a row go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		/**
		 * The position comes from getAdapterPosition and is -1 (RecyclerView.NO_POSITION) when the
		 * row's place in the list is not known.
		 */
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(R.id.row_title);
			description = (TextView)view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// Both listeners are used without a null check, so the constructor must receive
			// non-null ones.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The item is returned as Object, and callers cast it to AudioItem.
	 */
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// No null check is needed here because rows are bound only when getItemCount is above
		// zero, and that requires a playlist.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// NORMAL is set explicitly because a recycled row may still be bold from the item it
		// showed before.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
}
