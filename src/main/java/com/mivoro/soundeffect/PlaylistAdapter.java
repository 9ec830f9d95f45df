/*
 * BaseAdapter that draws a Playlist's tracks into rows inflated from rowLayoutRes, which must
 * contain TextViews with the ids title and description. PlayerConnection swaps in the service's
 * playlist through setPlaylist, so a row reads the index and player state of whichever playlist is
 * set when it is drawn.
 */
package com.mivoro.soundeffect;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track: its title, or its url when untitled, and its description, hidden when
 * empty. The current track's title is bold and, while it plays or is paused, shows a play or
 * pause icon.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Swaps in another playlist and redraws the rows; the list keeps its scroll state.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist reports no rows, so the list does not call getItem or getView for it.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they stay the same across a playlist swap even when the tracks
		// differ.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, which is why every property below is set on each call:
		// otherwise a reused row would keep another track's bold title, icon or hidden
		// description.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutRes, parent, false);
		AudioItem item = playlist.getItem(position);
		boolean current = position == playlist.getCurrentIndex();
		// 0 means no drawable, which clears any icon left on a recycled row.
		int stateIcon = 0;
		if (current && playlist.getPlayerState() == PlayerState.Playing) {
			stateIcon = android.R.drawable.ic_media_play;
		} else if (current && playlist.getPlayerState() == PlayerState.Paused) {
			stateIcon = android.R.drawable.ic_media_pause;
		}
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(TextUtils.isEmpty(item.getTitle()) ? item.getUrl() : item.getTitle());
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		title.setCompoundDrawablesWithIntrinsicBounds(stateIcon, 0, 0, 0);
		TextView description = (TextView) row.findViewById(R.id.description);
		description.setText(item.getDescription());
		description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
		return row;
	}
}
