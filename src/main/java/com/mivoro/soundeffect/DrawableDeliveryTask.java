/*
 * Hands an already loaded drawable to the target's callback when run; the callback is read at run
 * time, so clearing it after posting skips delivery.
 */
package com.mivoro.soundeffect;

import android.graphics.drawable.Drawable;

final class DrawableDeliveryTask implements Runnable {
    final ArtworkLoader loader;
    final ArtworkTarget target;
    final Drawable drawable;
    
    DrawableDeliveryTask(ArtworkLoader loader, ArtworkTarget target, Drawable drawable) {
        this.loader = loader;
        this.target = target;
        this.drawable = drawable;
    }
    
    @Override
    public final void run() {
        if (target.callback != null) {
            target.callback.onDrawableLoaded(drawable);
        }
    }
}
