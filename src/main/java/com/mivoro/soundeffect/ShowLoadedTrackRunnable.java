package com.mivoro.soundeffect;

/**
 * Shows dialog 2 for a freshly loaded item, filled from its stream metadata.
 */
final class ShowLoadedTrackRunnable implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103510 activity;
    final com.mivoro.soundeffect.AudioItem item;
    final StreamMetadata loadedTrack;

    ShowLoadedTrackRunnable(com.mivoro.soundeffect.Audio103510 audio103510, com.mivoro.soundeffect.AudioItem audioitem, StreamMetadata streammetadata) {
        activity = audio103510;
        item = audioitem;
        loadedTrack = streammetadata;
    }

            @Override
            public final void run()
            {
                activity.removeDialog(3);
                activity.showTrackInfo(item, loadedTrack);
                activity.prepareTrackInfoDialog();
                activity.showingTrackInfo = true;
                activity.showDialog(2);
                // Only compares the url with lastBadHtml; the answer is not used.
                activity.isNewHtml(item.getUrl());
            }
        }
