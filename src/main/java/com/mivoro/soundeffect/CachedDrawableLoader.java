/*
 * Delivers a drawable from the loader's cache to the target's callback when run, skipping delivery
 * if the callback is gone or the cache holds nothing for target.source.
 */
package com.mivoro.soundeffect;

import android.graphics.drawable.Drawable;

final class CachedDrawableLoader implements Runnable {
    final ArtworkLoader loader;
    final ArtworkTarget target;
    
    CachedDrawableLoader(ArtworkLoader loader, ArtworkTarget target) {
        this.loader = loader;
        this.target = target;
    }
    
    @Override
    public final void run() {
        if (target.callback != null) {
            Drawable drawable;
            if ((drawable = loader.manager.cache.getDrawable(target.source)) != null) {
                target.callback.onDrawableLoaded(drawable);
            }
        }
    }
}
