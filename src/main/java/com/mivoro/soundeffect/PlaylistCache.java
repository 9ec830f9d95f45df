/*
 * Saves and restores one Playlist as a single json object. writeFile puts the items, mode names,
 * play order, current index, descriptive fields and a timestamp into the file; readFile loads and
 * parses the file into json, and toPlaylist rebuilds a Playlist from that. toPlaylist needs a
 * readFile that ended FINISHED. The volatile state lets another thread cancel, and readFile checks
 * it between reads while writeFile checks it once before touching the file.
 */
package com.mivoro.soundeffect;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one playlist as json in a private file of the app's files dir. The playlist manager runs
 * it as a task: setting state to CANCELLED makes a read or write stop where it is.
 */
public class PlaylistCache {
	/** When the file was written, in ms since the epoch. */
	public long timestamp;
	/**
	 * Public and volatile so that another thread can set CANCELLED and the running read or write
	 * sees it at its next check.
	 */
	public volatile TaskState state = TaskState.PENDING;
	private Playlist playlist;
	/**
	 * Set only by readFile; toPlaylist reads from it.
	 */
	private JSONObject json;

	/**
	 * For readFile.
	 */
	public PlaylistCache() {
	}

	/**
	 * For writeFile.
	 */
	public PlaylistCache(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Throws FileNotFoundException when there is no such file. Text that is not a playlist's
	 * json ends the task FAILED instead.
	 */
	public void readFile(Context context, String filename) throws IOException {
		// If openFileInput or a read throws, the state stays RUNNING.
		state = TaskState.RUNNING;
		FileInputStream in = context.openFileInput(filename);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			while (!isCancelled() && (count = in.read(buffer)) != -1) {
				text.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// A cancelled read leaves json unset and the state CANCELLED.
		if (isCancelled()) {
			return;
		}
		try {
			// Decoding only after all the bytes are collected keeps a multi-byte UTF-8 character
			// intact even when it spans two 4096-byte reads.
			json = new JSONObject(text.toString("UTF-8"));
			// json is assigned before this line, so a file without a numeric timestamp ends FAILED
			// with json already set.
			timestamp = json.getLong("timestamp");
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
		}
	}

	/**
	 * The playlist readFile read.
	 */
	public Playlist toPlaylist(Context context) throws IOException {
		try {
			// Requires readFile to have ended FINISHED; before that json is null.
			JSONArray jsonItems = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject item = jsonItems.getJSONObject(i);
				// optString returns "" for a missing key, and writeFile's put drops keys whose
				// value is null, so an item field that was null comes back as "". An urlType name
				// that is no UrlType constant makes valueOf throw IllegalArgumentException, which
				// is not wrapped in IOException.
				items.add(new AudioItem(item.optString("url"), item.optString("title"), item.optString("description"),
						UrlType.valueOf(item.getString("urlType")),
						item.optString("album"), item.optString("artist"), item.optString("year")));
			}
			// For SHUFFLE the constructor draws a new shuffle; the saved order loaded next
			// replaces it.
			Playlist result = new Playlist(json.optString("folder"), PlaylistType.valueOf(json.getString("fetchMode")),
					json.optString("className"), items,
					PlaylistMode.valueOf(json.getString("playlistMode")), RepeatMode.valueOf(json.getString("repeatMode")));
			JSONArray order = json.getJSONArray("order");
			result.order.clear();
			for (int i = 0; i < order.length(); i++) {
				result.order.add(order.getInt(i));
			}
			result.setCurrentIndex(json.getInt("currentIndex"));
			// With a null fallback a missing key gives null, which restores fields that were null
			// when written.
			result.title = json.optString("title", null);
			result.description = json.optString("description", null);
			result.category = json.optString("category", null);
			result.artwork = json.optString("artwork", null);
			result.version = json.optString("version", null);
			result.author = json.optString("author", null);
			result.flags = json.optString("flags", null);
			result.tags = json.optString("tags", null);
			result.extras = json.optString("extras", null);
			result.guidingTrack = json.optString("guidingTrack", null);
			result.url = json.optString("url", null);
			result.trackType = json.optString("trackType", null);
			// A missing creationTime gives 0.
			result.creationTime = json.optLong("creationTime");
			return result;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public void writeFile(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		// Set at the start, so it changes even when the write is cancelled or fails.
		timestamp = System.currentTimeMillis();
		String text;
		try {
			JSONArray items = new JSONArray();
			// Needs the PlaylistCache(Playlist) constructor; the no-argument one leaves playlist
			// null.
			for (AudioItem audioItem : playlist.items) {
				JSONObject item = new JSONObject();
				item.put("url", audioItem.getUrl());
				item.put("title", audioItem.getTitle());
				item.put("description", audioItem.getDescription());
				item.put("urlType", audioItem.getUrlType().name());
				item.put("album", audioItem.getAlbum());
				item.put("artist", audioItem.getArtist());
				item.put("year", audioItem.getYear());
				items.put(item);
			}
			// A local that hides the json field, so writeFile leaves the field as it was.
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("folder", playlist.getFolder());
			json.put("fetchMode", playlist.getFetchMode().name());
			json.put("className", playlist.getClassName());
			json.put("playlistMode", playlist.getPlaylistMode().name());
			json.put("repeatMode", playlist.getRepeatMode().name());
			json.put("currentIndex", playlist.getCurrentIndex());
			// Saving the play order lets toPlaylist bring back the same shuffle.
			json.put("order", new JSONArray(playlist.order));
			json.put("items", items);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("category", playlist.category);
			json.put("artwork", playlist.artwork);
			json.put("version", playlist.version);
			json.put("author", playlist.author);
			json.put("flags", playlist.flags);
			json.put("tags", playlist.tags);
			json.put("extras", playlist.extras);
			json.put("guidingTrack", playlist.guidingTrack);
			json.put("url", playlist.url);
			json.put("trackType", playlist.trackType);
			json.put("creationTime", playlist.creationTime);
			text = json.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Cancel is checked only here, after the text is built; a cancel or a json error leaves
		// any existing file untouched.
		if (isCancelled()) {
			return;
		}
		// MODE_PRIVATE replaces the file's previous contents.
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// Reached only after the stream is closed; if writing throws, the state stays RUNNING.
		state = TaskState.FINISHED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
