/*
 * Applies the result of an asynchronous cache load to the owning AudioCacheService. It handles the
 * loader's LOADED, CANCELLED and ERROR broadcasts only when the broadcast's filename equals the
 * service's loadingFilename, so results for a load that is no longer current are dropped. On
 * LOADED it installs the received map, clears a matching pendingFilename, attaches a listener and
 * re-broadcasts under the service's own action. Each accepted outcome ends by clearing loading and
 * loadingFilename, so a later loadCache for the same file can start again.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Service whose loading fields and cache this receiver rewrites; assigned once in the
     * constructor.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFilename)) {
                this.service.loadedFilename = filename;
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivoro.soundeffect.extra.AUDIO_CACHE");
                if (filename.equals(this.service.pendingFilename)) {
                    this.service.pendingFilename = "";
                }
                // The listener is set on the received map itself, because the one attached in
                // onCreate belongs to the map being replaced.
                this.service.cache.setListener(new ServiceCacheListener(this));
                this.service.broadcastLoaded(filename);
                this.service.loading = false;
                this.service.loadingFilename = "";
            }
        } else if ("com.mivoro.soundeffect.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename2 = intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
            if (filename2 != null && filename2.equals(this.service.loadingFilename)) {
                this.service.broadcastCancelled(filename2);
                this.service.loading = false;
                this.service.loadingFilename = "";
            }
        } else if ("com.mivoro.soundeffect.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename3 = intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
            if (filename3 != null && filename3.equals(this.service.loadingFilename)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFilename = "";
            }
        }
    }
}
