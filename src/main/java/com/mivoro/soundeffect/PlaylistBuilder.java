/*
 * Fluent builder whose build() turns its fields into a Playlist. Tracks come from two sources:
 * lists appended through setTracks(List), and four parallel string arrays that build reads when
 * setTracks(Context, ...) was called; the array tracks are appended after the list tracks. The
 * playlist managers run build as a task, so state is volatile and cancel may be called from
 * another thread, with the state checked before, during and after the array reading.
 */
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
	/**
	 * Moves from PENDING to RUNNING to FINISHED inside build; cancel may set CANCELLED at any
	 * point, even after FINISHED.
	 */
	private volatile TaskState state = TaskState.PENDING;
	/**
	 * Left null unless setTracks(Context, ...) is called; build reads the arrays only when it is
	 * set.
	 */
	private Resources resources;
	private int filesResId;
	private int titlesResId;
	private int descriptionsResId;
	private int trackTypesResId;
	private String folder;
	private PlaylistType fetchMode = PlaylistType.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String className;
	/**
	 * The same list object becomes the new playlist's items, so anything added to it afterwards
	 * shows up in the playlist.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; the value is not checked against the number of tracks.
	 */
	private int currentIndex = -1;
	private String title;
	private String description;
	private String category;
	private String artwork;
	private String version;
	private String author;
	private long creationTime;
	private String flags;
	private String tags;
	private String extras;
	private String guidingTrack;
	private String url;
	private String trackType;

	/**
	 * The tracks read their resources through the context given to setTracks.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * The playlist managers' expander: the folder and title of the playlist it expands.
	 */
	public PlaylistBuilder(String folder, String title) {
		this.folder = folder;
		this.title = title;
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
		// Only the Resources are kept; the arrays are read later, in build.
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
	 * Appends the tracks of another playlist.
	 */
	public PlaylistBuilder setTracks(List<AudioItem> tracks) {
		// Calling it twice keeps both lists, in call order.
		items.addAll(tracks);
		return this;
	}

	/**
	 * Appends one track per entry of the four parallel arrays.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		// A cancel stops the loop between tracks; the tracks added so far stay in items, but build
		// then returns null.
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			// The titles, descriptions and types arrays must be at least as long as files; album,
			// artist and year are left null.
			items.add(new AudioItem(files[i], titles[i], descriptions[i], UrlType.fromTrackType(trackTypes[i]), null, null, null));
		}
		return this;
	}

	public PlaylistBuilder setCurrentIndex(int index) {
		this.currentIndex = index;
		return this;
	}

	public PlaylistBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistBuilder setCategory(String category) {
		this.category = category;
		return this;
	}

	public PlaylistBuilder setArtwork(String artwork) {
		this.artwork = artwork;
		return this;
	}

	public PlaylistBuilder setVersion(String version) {
		this.version = version;
		return this;
	}

	public PlaylistBuilder setAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistBuilder setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		return this;
	}

	public PlaylistBuilder setFlags(String flags) {
		this.flags = flags;
		return this;
	}

	public PlaylistBuilder setTags(String tags) {
		this.tags = tags;
		return this;
	}

	public PlaylistBuilder setExtras(String extras) {
		this.extras = extras;
		return this;
	}

	public PlaylistBuilder setGuidingTrack(String guidingTrack) {
		this.guidingTrack = guidingTrack;
		return this;
	}

	public PlaylistBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	public PlaylistBuilder setTrackType(String trackType) {
		this.trackType = trackType;
		return this;
	}

	/**
	 * Without setTracks or addTracks the playlist has no tracks. Returns null when cancelled.
	 */
	public Playlist build() {
		// A cancel before the start returns null without reading any resources.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		if (resources != null) {
			// All four ids must name string arrays, as given to setTracks.
			addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}
		// Catches a cancel that arrived while the arrays were being read.
		if (isCancelled()) {
			return null;
		}
		// Set before the Playlist is made; a cancel from here on no longer changes what build
		// returns.
		state = TaskState.FINISHED;
		// The constructor already shuffles for SHUFFLE, so the play order is drawn here, before
		// the current index is set.
		Playlist playlist = new Playlist(folder, fetchMode, className, items, playlistMode, repeatMode);
		playlist.setCurrentIndex(currentIndex);
		playlist.title = title;
		playlist.description = description;
		playlist.category = category;
		playlist.artwork = artwork;
		playlist.version = version;
		playlist.author = author;
		playlist.creationTime = creationTime;
		playlist.flags = flags;
		playlist.tags = tags;
		playlist.extras = extras;
		playlist.guidingTrack = guidingTrack;
		playlist.url = url;
		playlist.trackType = trackType;
		return playlist;
	}

	/**
	 * state is volatile, so a call from another thread is seen at the builder's next check.
	 */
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
