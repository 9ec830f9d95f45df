/*
 * Gives the screens one place to ask which PlayerType to use. The preferences file is read on
 * every call, with nothing cached here.
 */
package com.mivoro.soundeffect;

import android.content.Context;

/**
 * Reads the player-type preference from the screens' preferences file, with STREAM as the default
 * when the key is absent. A stored name that matches no PlayerType makes valueOf throw.
 */
final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(
                "com.mivoro.soundeffect.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf is case-sensitive, so the stored string must equal a constant's name() exactly.
        return PlayerType.valueOf(name);
    }
}
