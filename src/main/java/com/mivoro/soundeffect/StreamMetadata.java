/*
 * An immutable value with the six counters and the song title that StreamInfoTask.parse reads,
 * kept in the order the status line gives them. Every field is final and set once by the
 * package-private constructor, so only code in this package creates instances.
 */
package com.mivoro.soundeffect;

/**
 * The status of a live stream, as its server's status line reports it.
 */
public final class StreamMetadata {
    /**
     * All zeros and an empty title. A real status line can also give zeros, so it is the
     * reference, not the values, that marks no status.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Arguments follow the status line's field order, so parse passes fields[0] to fields[5] in
     * sequence and fields[6] as the song.
     */
    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no status"; callers compare it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    /**
     * 0 when the stream is offline.
     */
    public int getStreamStatus() {
        return streamStatus;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
