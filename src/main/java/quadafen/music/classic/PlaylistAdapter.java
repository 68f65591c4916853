package quadafen.music.classic;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of an album's track list: the title (the uri when there is none) in text1, the
 * description in text2, the current track in bold.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist gives no rows, so getItem and getView are not reached.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with a track when the playlist changes.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Reuses a recycled row when the list passes one.
		if (row == null)
			row = inflater.inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		TextView title = (TextView)row.findViewById(android.R.id.text1);
		title.setText(item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
		// Set on every bind because rows are reused; otherwise bold would carry over from a
		// recycled row.
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		((TextView)row.findViewById(android.R.id.text2)).setText(item.getDescription());
		return row;
	}
}
