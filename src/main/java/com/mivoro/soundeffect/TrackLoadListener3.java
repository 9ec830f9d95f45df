/*
 * Listens for one item's track load in Audio103510. Ready metadata is passed with the item to
 * postTrackInfo. An error coded -3 or -1 stores its source in lastBadHtml, the value that
 * isNewHtml compares urls against.
 */
package com.mivoro.soundeffect;

final class TrackLoadListener3 implements com.mivoro.soundeffect.TrackLoadListener5 {
    final com.mivoro.soundeffect.Audio103510 activity;
    final com.mivoro.soundeffect.AudioItem item;

    TrackLoadListener3(com.mivoro.soundeffect.Audio103510 audio103510, com.mivoro.soundeffect.AudioItem audioitem) {
        activity = audio103510;
        item = audioitem;
    }

            @Override
            public final void onTrackReady(StreamMetadata streammetadata)
            {
                activity.postTrackInfo(item, streammetadata);
            }

            @Override
            public final void onError(String source, int errorCode)
            {
                String message = (new StringBuilder()).append("onError: ").append(errorCode).append(" for: ").append(source).toString();
                // Example: an error with code -1 for source "a" sets lastBadHtml to "a"; code 0 or
                // any code other than -3 and -1 has no effect.
                switch(errorCode)
                {
                case -3:
                case -1:
                    activity.lastBadHtml = source;
                    break;
                default:
                    break;
                }
            }
        }
