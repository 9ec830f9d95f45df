/*
 * Immutable track record that is parcelled field by field. isSame, not equals, decides identity by
 * comparing only url and title, so two items that differ only in description or tags count as one
 * track. The url type decides how a track is opened and whether it may be cached or shared.
 */
package com.mivoro.soundeffect;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an ASSET the url is a file name inside the playlist's folder,
 * otherwise it is the address of a remote file or live stream. album, artist and year are empty
 * unless the saved playlist json carries them.
 */
public class AudioItem implements Parcelable {
	/**
	 * Its url and title are null, so isSame treats it as the same as any item whose url and title
	 * are both null.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, UrlType.ASSET, null, null, null);

	private final String url;
	private final String title;
	private final String description;
	private final UrlType urlType;
	private final String album;
	private final String artist;
	private final String year;

	AudioItem(String url, String title, String description, UrlType urlType, String album, String artist, String year) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.urlType = urlType;
		this.album = album;
		this.artist = artist;
		this.year = year;
	}

	/**
	 * A placeholder that is the same as no real item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: two nulls are the same, a null and an item are not. Items are the same when url
	 * and title match.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return TextUtils.equals(a.url, b.url) && TextUtils.equals(a.title, b.title);
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public UrlType getUrlType() {
		return urlType;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public boolean isAsset() {
		return urlType == UrlType.ASSET;
	}

	public boolean isCacheable() {
		// Only REMOTE_FILE is cacheable; assets and every other url type are not.
		return urlType == UrlType.REMOTE_FILE;
	}

	/**
	 * A remote url is worth sharing; an asset file name is not.
	 */
	public boolean hasPublicUrl() {
		return urlType != UrlType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// urlType goes by name, so CREATOR's valueOf throws for a name that UrlType lacks.
		out.writeString(urlType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					UrlType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
