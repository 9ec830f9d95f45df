/*
 * Closes dialog 3 in Audio103509 and shows a long toast saying track info could not be fetched.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103509 activity;

    UnableToGetInfoRunnable(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
    }

            @Override
            public final void run()
            {
                activity.removeDialog(3);
                // Toast.makeText needs a thread with a Looper, so run has to execute on such a
                // thread, such as the UI thread.
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
