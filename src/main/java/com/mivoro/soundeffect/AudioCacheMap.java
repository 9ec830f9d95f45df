/*
 * Holds the download and playback state of cached audio, keyed by source URI, for the cache tasks
 * and screens. Writes go through item(), which creates an entry on demand. Reads go through
 * getItem(), which returns a throwaway empty entry for an unknown URI and never adds one.
 * setStatus is the only setter that notifies the listener, and it does so while holding the map's
 * lock. The map is saved to disk, and rebuilt from it, as a parcel holding a count and then each
 * entry's fields.
 */
package com.mivoro.soundeffect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by source URI. Setters create a missing entry. Methods are synchronized
 * because the cache tasks call them off the main thread. The listener is not parcelled.
 */
public class AudioCacheMap implements TrackInfoLoader, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Called only from synchronized methods, or from CREATOR on a map no other thread sees yet, so
	 * the get-then-put needs no lock of its own.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * On Android java.io.tmpdir is the app's cache directory.
	 */
	@Override
	public String getCachePath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override
	public synchronized void setStatusWithProgress(String fromUri, int progress, CacheState status) {
		item(fromUri).progress = progress;
		// Progress is written before setStatus, so a listener that reacts to the status and reads
		// the entry back already finds the new progress.
		setStatus(fromUri, status);
	}

	@Override
	public synchronized void setStatus(String fromUri, CacheState status) {
		item(fromUri).state = status;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized void setFilePath(String fromUri, String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public synchronized void setCached(String fromUri, boolean isCached) {
		item(fromUri).cached = isCached;
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	@Override
	public synchronized CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public synchronized String getSourcePath(String fromUri) {
		return getItem(fromUri).sourcePath;
	}

	/**
	 * The file an entry downloads to: the URI's hash in the cache directory.
	 */
	@Override
	public String getDownloadPath(String fromUri) {
		// Integer.toHexString prints the hash unsigned, so a negative hash such as -1 gives the
		// name ffffffff rather than a minus sign.
		return new File(getCachePath(), Integer.toHexString(fromUri.hashCode())).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		// sourcePath is not written; CREATOR rebuilds it from the key, because item() passes the
		// key to the CacheItem constructor.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
			out.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.state = CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
