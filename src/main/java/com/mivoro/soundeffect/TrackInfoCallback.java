/*
 * Fills an Audio103499 activity's track-info fields from a metadata result for one item, then
 * opens dialog 2 to show them.
 */
package com.mivoro.soundeffect;

final class TrackInfoCallback implements TrackInfoCallback8 {
    final Audio103499 activity;
    final AudioItem item;

    TrackInfoCallback(final Audio103499 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(TrackInfo info) {
        // Dialog 3 is removed and the old fields cleared before any new value is written.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog. Artist, album and year become empty strings, while
        // title and description come from the item itself.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is reset to empty here regardless of the result.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        // The item is cleared before the fields are overwritten, and the task is released only after
        // they are filled and the flag is set.
        this.activity.releaseInfoTask();
        this.activity.showDialog(2);
    }
}
