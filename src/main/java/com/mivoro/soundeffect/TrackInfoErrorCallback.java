/*
 * A Runnable with no arguments that follows the same steps as RemoteInfoCallback's null-tag
 * branch, but on Audio103522. It clears trackInfoItem and trackInfoTask before dialog 2 is shown,
 * so no pending lookup stays attached.
 */
package com.mivoro.soundeffect;

/**
 * Shows the info dialog without tags: the item's title and description, with every tag field
 * blanked so no previous track's values remain.
 */
final class TrackInfoErrorCallback implements Runnable {
    final Audio103522 audio;
    final AudioItem item;
    
    TrackInfoErrorCallback(Audio103522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.getDescription();
        // Starts the text at the top; ScrollPositionRunnable later scrolls to whatever this field
        // holds for Audio103522.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
