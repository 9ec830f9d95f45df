/*
 * Opens track info dialog 2 for one AudioItem on Audio103507 using only the item's own data. It
 * removes dialog 3, clears and releases the earlier info state, then fills title and description
 * from the item.
 */
package com.mivoro.soundeffect;

final class ShowTrackInfoRunnable2 implements Runnable {
    final Audio103507 audio;
    final AudioItem item;

    ShowTrackInfoRunnable2(Audio103507 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.releaseInfoTask();
        Audio103507 audio2 = this.audio;
        audio2.trackInfoTitle = this.item.getTitle();
        audio2 = this.audio;
        // Artist, album, year and shoutcast are set to an empty string, so no values from an
        // earlier track stay in these fields.
        String str = "";
        audio2.trackInfoArtist = str;
        audio2 = this.audio;
        audio2.trackInfoAlbum = str;
        audio2 = this.audio;
        audio2.trackInfoYear = str;
        audio2 = this.audio;
        audio2.trackInfoShoutcast = str;
        audio2 = this.audio;
        audio2.trackInfoDescription = this.item.getDescription();
        this.audio.prepareTrackInfoDialog();
        // The flag is raised before showDialog(2); ClickCancelListener2 and
        // DismissFlagCancelListener2 set it back to false.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
