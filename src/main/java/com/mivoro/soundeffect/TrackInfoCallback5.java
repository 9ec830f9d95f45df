/*
 * Shows a metadata lookup result for one item in Audio103510's dialog 2, after removing dialog 3.
 * The item supplies the title and trackInfoSource. The result supplies artist, album and year,
 * which become empty strings when it is null, and trackInfoShoutcast is always blank.
 */
package com.mivoro.soundeffect;

final class TrackInfoCallback5 implements com.mivoro.soundeffect.TrackInfoCallback8 {
    final com.mivoro.soundeffect.Audio103510 activity;
    final com.mivoro.soundeffect.AudioItem item;

    TrackInfoCallback5(com.mivoro.soundeffect.Audio103510 audio103510, com.mivoro.soundeffect.AudioItem audioitem) {
        activity = audio103510;
        item = audioitem;
    }

            @Override
            public final void onMetadataResult(TrackInfo trackinfo)
            {
                activity.removeDialog(3);
                activity.clearTrackInfo();
                activity.trackInfoTitle = item.getTitle();
                // Example: a null result leaves only the title and trackInfoSource filled, as
                // ShowTrackDialogRunnable2 does. A non-null result also fills the artist, album
                // and year.
                if(trackinfo != null)
                {
                    activity.trackInfoArtist = trackinfo.getArtist();
                    activity.trackInfoAlbum = trackinfo.getAlbum();
                    activity.trackInfoYear = trackinfo.getYear();
                } else
                {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                activity.trackInfoShoutcast = "";
                activity.trackInfoSource = item.getDescription();
                activity.prepareTrackInfoDialog();
                activity.showingTrackInfo = true;
                // releaseInfoTask runs after the fields are filled and showingTrackInfo is set.
                // ShowTrackDialogRunnable2 runs it first instead.
                activity.releaseInfoTask();
                activity.showDialog(2);
            }
        }
