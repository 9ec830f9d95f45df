/*
 * Shows dialog 2 in Audio103510 for an item with no fetched metadata. It closes dialog 3, clears
 * the track info and fills the title and trackInfoSource from the item, leaving artist, album,
 * year and shoutcast empty. It then prepares the dialog, marks it as showing and opens it.
 */
package com.mivoro.soundeffect;

final class ShowTrackDialogRunnable2 implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103510 activity;
    final com.mivoro.soundeffect.AudioItem item;

    ShowTrackDialogRunnable2(com.mivoro.soundeffect.Audio103510 audio103510, com.mivoro.soundeffect.AudioItem audioitem) {
        activity = audio103510;
        item = audioitem;
    }

            @Override
            public final void run()
            {
                activity.removeDialog(3);
                activity.clearTrackInfo();
                // releaseInfoTask runs before the fields are filled, the reverse of the order in
                // TrackInfoCallback5.
                activity.releaseInfoTask();
                activity.trackInfoTitle = item.getTitle();
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoSource = item.getDescription();
                // All fields are set before prepareTrackInfoDialog runs, so the prepared dialog
                // reflects this item rather than a previous one.
                activity.prepareTrackInfoDialog();
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
