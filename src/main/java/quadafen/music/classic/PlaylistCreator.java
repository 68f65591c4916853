/*
 * Parcelable creator that rebuilds a Playlist from a parcel and makes typed Playlist arrays of the
 * requested size.
 */
package quadafen.music.classic;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		return new Playlist(parcel, (byte) 0);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new Playlist[size];
	}
}
