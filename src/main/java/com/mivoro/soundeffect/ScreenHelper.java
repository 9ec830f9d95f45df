/*
 * A single static call that sets the window of the activity it is given to RGBA_8888, replacing
 * the window's default pixel format.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Applies the screen settings of a screen once its content is set. The screens draw a translucent
 * frosting over a full-screen background image, so the window takes a 32-bit format, which blends
 * that without banding.
 */
final class ScreenHelper {

    static void apply(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
