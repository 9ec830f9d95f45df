/*
 * Finishes a cache save started by AudioCacheService.saveCache. SAVED, CANCELLED and ERROR are
 * handled alike, differing only in which service broadcast is re-sent, and only when the filename
 * matches savingFilename. Each accepted outcome clears the saving state and then starts loading
 * any pendingFilename. This is how playFile switches caches: the current one is saved first and
 * the requested one is loaded afterwards.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service=service;
	}
	@Override
	public void onReceive(Context context, Intent intent){
		String action=intent.getAction();
		if ("com.mivoro.soundeffect.AudioCacheSaver.broadcast.SAVED".equals(action)){
			String filename=intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
			if(filename==null || !filename.equals(service.savingFilename)){
				return;
			}
			service.broadcastSaved(filename);
			service.saving=false;
			service.savingFilename="";
			// The pending load starts only after savingFilename is cleared, and it runs after a
			// failed or cancelled save too, so a switch requested by playFile still happens.
			if(service.pendingFilename!=null && service.pendingFilename.length()>0){
				service.loadCache(service.pendingFilename);
				service.pendingFilename="";
			}
		}else if ("com.mivoro.soundeffect.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
			String filename=intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
			if(filename==null || !filename.equals(service.savingFilename)){
				return;
			}
			service.broadcastCancelled(filename);
			service.saving=false;
			service.savingFilename="";
			if(service.pendingFilename!=null && service.pendingFilename.length()>0){
				service.loadCache(service.pendingFilename);
				service.pendingFilename="";
			}
		}else if("com.mivoro.soundeffect.AudioCacheSaver.broadcast.ERROR".equals(action)){
			String filename=intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
			if(filename==null || !filename.equals(service.savingFilename)){
				return;
			}
			service.broadcastError();
			service.saving=false;
			service.savingFilename="";
			if(service.pendingFilename!=null && service.pendingFilename.length()>0){
				service.loadCache(service.pendingFilename);
				service.pendingFilename="";
			}
		}
	}
}
