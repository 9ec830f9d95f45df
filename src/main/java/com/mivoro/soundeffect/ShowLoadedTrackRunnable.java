package com.mivoro.soundeffect;

/**
 * Shows dialog 2 for a freshly loaded item, then loads further track info for its file.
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
                com.mivoro.soundeffect.Audio103510.applyLoadedTrack(activity, item, loadedTrack);
                com.mivoro.soundeffect.Audio103510.prepareTrackInfo(activity);
                activity.showingTrackInfo = true;
                activity.showDialog(2);
                // This load starts only after the dialog is shown, so the dialog opens with just
                // the loaded data.
                com.mivoro.soundeffect.Audio103510.loadTrackInfo(activity, item.getFilename());
            }
        }
