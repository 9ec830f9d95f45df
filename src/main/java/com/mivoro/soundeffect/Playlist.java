/*
 * Holds a track list and the current index, and moves that index through the play order.
 * PlaylistBuilder creates instances and fills the descriptive fields; PlaylistCache writes and
 * restores them, order included, so a shuffle survives a restart. PlaylistAdapter reads the
 * current index and player state to draw rows, and PlayerConnection compares instances with
 * isEqualTo to decide whether the activity and the service can share one.
 */
package com.mivoro.soundeffect;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), the asset folder their file
 * names are relative to, and the play modes. order holds the item indices in shuffled play
 * order; in SEQUENTIAL the list order is played instead.
 */
public class Playlist {
	/**
	 * Static, so every playlist shuffles with the same generator; it stays null until verifyState
	 * runs, which shuffle does first.
	 */
	private static Random random;

	private final String folder;
	private final PlaylistType fetchMode;
	private final String className;
	/**
	 * The list passed to the constructor itself, not a copy; getTracks returns this same list.
	 */
	final List<AudioItem> items;
	/**
	 * Starts as 0..n-1 and is shuffled in place only for SHUFFLE. PlaylistCache clears it and
	 * loads the saved order instead.
	 */
	final List<Integer> order = new ArrayList<Integer>();
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * Not range-checked when set; getCurrentItem returns null for an index outside the list.
	 */
	private int currentIndex = -1;
	// Descriptive details the playlist managers copy when they expand a playlist; the builder
	// sets them.
	String title;
	String description;
	String category;
	String artwork;
	String version;
	String author;
	long creationTime;
	String flags;
	String tags;
	String extras;
	String guidingTrack;
	String url;
	String trackType;

	Playlist(String folder, PlaylistType fetchMode, String className, List<AudioItem> items,
			PlaylistMode playlistMode, RepeatMode repeatMode) {
		this.folder = folder;
		this.fetchMode = fetchMode;
		this.className = className;
		this.items = items;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Any other mode that is not SEQUENTIAL counts as shuffled in step, but it walks this
		// identity order until shuffle() is called.
		if (playlistMode == PlaylistMode.SHUFFLE) {
			shuffle();
		}
	}

	/**
	 * True when any track is not a bundled asset. Such a list is kept in the playlist manager's
	 * json and can be refreshed; a list of assets is built directly from the arrays.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		int count = resources.getStringArray(trackFilesResId).length;
		// Counts the files array; the track types array must have at least as many entries.
		// Returns true at the first entry that is not ASSET.
		for (int i = 0; i < count; i++) {
			if (UrlType.fromTrackType(trackTypes[i]) != UrlType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the random source that every playlist shuffles with, on first use.
	 */
	public static void verifyState() {
		if (random == null) {
			random = new Random();
		}
	}

	public String getFolder() {
		return folder;
	}

	public PlaylistType getFetchMode() {
		return fetchMode;
	}

	public String getClassName() {
		return className;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getArtwork() {
		return artwork;
	}

	public String getVersion() {
		return version;
	}

	public String getAuthor() {
		return author;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getFlags() {
		return flags;
	}

	public String getTags() {
		return tags;
	}

	public String getExtras() {
		return extras;
	}

	public String getGuidingTrack() {
		return guidingTrack;
	}

	public String getUrl() {
		return url;
	}

	public String getTrackType() {
		return trackType;
	}

	public List<AudioItem> getTracks() {
		return items;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public String getItemName(int index) {
		return items.get(index).getUrl();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isSelectable(int index) {
		// -1 is never selectable, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		// Returns the first match, so with duplicates the lowest index wins.
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals accepts nulls, so a null url matches the first item whose url is
			// null.
			if (TextUtils.equals(items.get(i).getUrl(), url)) {
				return i;
			}
		}
		return -1;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		playerState = state;
	}

	/**
	 * Draws a new shuffled play order.
	 */
	public void shuffle() {
		verifyState();
		Collections.shuffle(order, random);
	}

	/**
	 * A manual advance moves on even when one track repeats.
	 */
	public void next(AdvanceReason reason) {
		// reason is not read: every call steps forward one place.
		step(1);
	}

	public void previous() {
		step(-1);
	}

	/**
	 * Moves one place along the play order. With no current track the first one is selected.
	 * Past either end it wraps when all tracks repeat, and otherwise stays where it is.
	 */
	private void step(int direction) {
		int count = items.size();
		if (count == 0) {
			return;
		}
		// E.g. with order [2,0,1] and currentIndex 1: position is order.indexOf(1)+1 = 3, which is
		// past the end. With ALL_TRACKS it wraps to 0, so currentIndex becomes order.get(0) = 2.
		boolean shuffled = playlistMode != PlaylistMode.SEQUENTIAL;
		int position = 0;
		// With no current track, position is 0 whichever the direction, so previous() also selects
		// the first track in play order.
		if (currentIndex != -1) {
			position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + direction;
		}
		if (position < 0 || position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return;
			}
			// The step is ±1, so position is either -1 or count here: -1 becomes count-1 and count
			// becomes 0.
			position = (position + count) % count;
		}
		currentIndex = shuffled ? order.get(position) : position;
	}

	/**
	 * Same folder and the same items in the same list order.
	 */
	public boolean isEqualTo(Playlist other) {
		// order is not compared, so two playlists with the same tracks but different shuffles are
		// equal.
		if (other == null || !TextUtils.equals(folder, other.folder) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when every item of other is in this playlist; false for null.
	 */
	public boolean containsItemsOf(Playlist other) {
		if (other == null) {
			return false;
		}
		// An empty other passes the loop and returns true.
		for (AudioItem item : other.items) {
			if (indexOf(item) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when both play their items in the same shuffled order.
	 */
	public boolean hasSameShuffle(Playlist other) {
		// Compares tracks by play position, not list position: e.g. items [a,b] with order [1,0]
		// match items [b,a] with order [0,1], since both play b then a.
		if (other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < order.size(); i++) {
			if (!AudioItem.isSame(items.get(order.get(i)), other.items.get(other.order.get(i)))) {
				return false;
			}
		}
		return true;
	}
}
