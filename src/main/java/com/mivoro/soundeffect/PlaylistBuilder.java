package com.mivoro.soundeffect;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The playlist manager runs it as a task that CANCEL may stop: build then
 * returns null.
 */
public class PlaylistBuilder {
	private volatile TaskState state = TaskState.PENDING;
	private Resources resources;
	private int filesResId;
	private int titlesResId;
	private int descriptionsResId;
	private int trackTypesResId;
	private String folder;
	private PlaylistType fetchMode;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private String className;

	/**
	 * The tracks read their resources through the context given to setTracks.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * The asset folder that asset track files are relative to.
	 */
	public PlaylistBuilder setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	/**
	 * The four parallel string arrays build reads, one track per entry. A track type is one of
	 * the UrlType names in lower case.
	 */
	public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		this.resources = context.getResources();
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.trackTypesResId = trackTypesResId;
		return this;
	}

	public PlaylistBuilder setFetchMode(PlaylistType fetchMode) {
		this.fetchMode = fetchMode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		this.playlistMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	/**
	 * The activity the playlist belongs to.
	 */
	public PlaylistBuilder setClassName(String className) {
		this.className = className;
		return this;
	}

	/**
	 * Without setTracks the playlist has no tracks. Returns null when cancelled.
	 */
	public Playlist build() {
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		if (resources != null) {
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], UrlType.fromTrackType(trackTypes[i]), null, null, null));
			}
		}
		if (isCancelled()) {
			return null;
		}
		state = TaskState.FINISHED;
		return new Playlist(folder, fetchMode, className, items, playlistMode, repeatMode);
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
