/*
 * Sets a drawable resource on an ImageView immediately, on the calling thread, through the given
 * Resources.
 */
package com.mivoro.soundeffect;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads a drawable resource into an ImageView, such as a screen's full-screen background image.
 */
final class ImageLoader {

    static void load(ImageView view, Resources resources, int drawableId) {
        view.setImageDrawable(resources.getDrawable(drawableId));
    }
}
