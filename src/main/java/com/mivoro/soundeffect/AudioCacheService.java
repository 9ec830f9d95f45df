/*
 * Runs as an Android service that owns the audio cache map, downloads files into it and persists
 * it. onStartCommand routes start commands to download, deleteCachedFile, saveCache and loadCache.
 * The work itself is delegated to the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services, whose result broadcasts return through the three receivers registered in onCreate and
 * are re-sent under AudioCache action names. The TrackInfoLoader methods delegate to the cache
 * field and return fixed defaults when it is null. The loading, saving, loaded and pending
 * filename fields are shared with the receivers and order cache switches, so a save finishes
 * before the pending load begins.
 */
package com.mivoro.soundeffect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements TrackInfoLoader {
	/*
	 * Functionality of this class:
	 * Holds the audio cache map and downloads files into the cache.
	 * Saves and loads the cache map through AudioCacheSaver and AudioCacheLoader.
	 */
	private final Handler handler=new Handler();
	
	/**
	 * Created and registered in onCreate, then unregistered and nulled in onDestroy; the null
	 * checks in both places keep each receiver registered at most once.
	 */
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * The map is replaced in onCreate only when it is null or the EMPTY map. The loader receiver
	 * swaps it on LOADED, and onDestroy sets it to null, which is why every delegate below checks
	 * for null.
	 */
	TrackInfoLoader cache=new AudioCacheMap();
	
	CacheListener listener;
	/**
	 * Returns CacheItem.empty() instead of null once onDestroy has dropped the cache.
	 */
	@Override
	public final CacheItem getItem(String filePath){
		if (this.cache!=null){
			return this.cache.getItem(filePath);
		}else{
			return CacheItem.empty();
		}
	}
	@Override
	public final String getCachePath(){
		if (this.cache!=null){
			return this.cache.getCachePath();
		}else{
			return "";
		}
	}
	
	@Override
	public final void setListener(CacheListener listener){
		this.listener=listener;
	}
	@Override
	public final void setProgress(String fromUri, final int progress){
		if (this.cache!=null){
			this.cache.setProgress(fromUri, progress);
		}
	}
	@Override
	public final void setStatusWithProgress(String fromUri, final int progress, final CacheState status){
		if (this.cache!=null){
			this.cache.setStatusWithProgress(fromUri, progress, status);
		}
	}
	@Override
	public final void setStatus(String filePath, final CacheState status){
		if(this.cache!=null){
			this.cache.setStatus(filePath, status);
		}
	}
	@Override
	public final void setFilePath(String fromUri, String toPath){
		if(this.cache!=null){
			this.cache.setFilePath(fromUri, toPath);
		}
	}
	/**
	 * AUTOPLAY carries the value given to download() through the downloader and back to listeners.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivoro.soundeffect.extra.TO_PATH", toPath);
		intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(intent);
	}
	@Override
	public final void setCached(String fromUri, boolean isCached){
		if(this.cache!=null){
			this.cache.setCached(fromUri, isCached);
		}
	}
	/**
	 * Returns true when the request was handled, either because the file is cached and still on
	 * disk or because a download was handed to FileDownloader. Returns false for a null cache, a
	 * null or empty URI, or when caching is disabled and no usable cached file exists.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay){
		if(this.cache!=null && fromUri!=null && fromUri.length()>0){
			// When overwrite is false, a cached entry is reused only if its file still exists. A
			// cached entry whose file is gone falls through and is downloaded again.
			if(!overwrite && this.cache.isCached(fromUri)){
				String toPath=this.cache.getPath(fromUri);
				File file=new File(toPath);
				if(file.exists()){
					// The READY status and the ALREADY_IN_CACHE broadcast carry the same three
					// extras as DOWNLOADED, so listeners get the path and autoplay flag either
					// way.
					this.cache.setStatus(fromUri, CacheState.READY);
					Intent intent=new Intent();
					intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivoro.soundeffect.extra.TO_PATH", toPath);
					intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(intent);
					return true;
				}
			}
			if (PreferenceFlags.isCacheEnabled()){
				this.cache.setStatus(fromUri, CacheState.QUEUED);
				String cachePath=this.cache.getCachePath();
				File dir=new File(cachePath);
				// The cache directory is created before the download path is chosen so the
				// downloader has a place to write.
				dir.mkdirs();
				String toPath=this.cache.getDownloadPath(fromUri);
				// The path is stored before the download starts, so getPath returns it for the
				// TO_PATH extra below and for later lookups.
				this.cache.setFilePath(fromUri, toPath);
				Intent downloaderIntent=new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.mivoro.soundeffect.extra.TO_PATH", this.cache.getPath(fromUri));
				downloaderIntent.putExtra("com.mivoro.soundeffect.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", autoplay);
				// The downloader always gets OVERWRITE false; this method's overwrite argument
				// only governs the cached-file shortcut above.
				downloaderIntent.putExtra("com.mivoro.soundeffect.extra.OVERWRITE", false);
				ArrayList<String> unacceptable=new ArrayList<String>();
				unacceptable.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivoro.soundeffect.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				AudioCacheService.this.startService(downloaderIntent);
				return true;
			}
		}
		return false;
	}
	final void broadcastError(){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Generic error with an empty FILE extra. broadcastErrorMessage and broadcastFileError
		// send the same action with more detail.
		intent.putExtra("com.mivoro.soundeffect.extra.FILE", "");
		this.sendBroadcast(intent);
	}
	final void broadcastStatusChange(String filePath, CacheState state){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name, so CacheState.QUEUED travels as "QUEUED" and
		// receivers must map it back with valueOf.
		intent.putExtra("com.mivoro.soundeffect.extra.STATUS", state.name());
		intent.putExtra("com.mivoro.soundeffect.extra.FILE", filePath);
		this.sendBroadcast(intent);
	}
	final void broadcastDownloading(String fromUri, String toPath){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivoro.soundeffect.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}
	@Override
	public final boolean hasItem(String filePath){
		if (this.cache!=null){
			return this.cache.hasItem(filePath);
		}else{
			return false;
		}
	}
	final void broadcastDeleted(String fromUri, String toPath){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivoro.soundeffect.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}
	@Override
	public final boolean isCached(String filePath){
		if (this.cache!=null){
			return this.cache.isCached(filePath);
		}else{
			return false;
		}
	}
	@Override
	public final CacheState getStatus(String filePath){
		if (this.cache!=null){
			return this.cache.getStatus(filePath);
		}else{
			return CacheState.NONE;
		}
	}
	final void broadcastErrorMessage(String filePath, String error){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivoro.soundeffect.extra.FILE", filePath);
		this.sendBroadcast(intent);
	}
	@Override
	public final String getPath(String filePath){
		if (this.cache!=null){
			return this.cache.getPath(filePath);
		}else{
			return "";
		}
	}
	@Override
	public final String getSourcePath(String filePath){
		if (this.cache!=null){
			return this.cache.getSourcePath(filePath);
		}else{
			return "";
		}
	}
	@Override
	public final String getDownloadPath(String filePath){
		if (this.cache!=null){
			return this.cache.getDownloadPath(filePath);
		}else{
			return "";
		}
	}
	@Override
	public boolean onUnbind(Intent intent){
		return true;
	}
	@Override
	public IBinder onBind(Intent intent){
		return new ServiceBinder(this);
	}
	@Override
	public void onCreate(){
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY){
			this.cache=new AudioCacheMap();
		}
		// ServiceCacheListener routes the map's changes back to this service; onDestroy detaches
		// it before dropping the cache.
		this.cache.setListener(new ServiceCacheListener(this));
		if (this.downloaderReceiver==null){
			IntentFilter filter=new IntentFilter("com.mivoro.soundeffect.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivoro.soundeffect.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivoro.soundeffect.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivoro.soundeffect.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver=new AudioCacheService$FileDownloaderReceiver(this);
			if (this.downloaderReceiver!=null){
				registerAppReceiver(this.downloaderReceiver, filter);
			}
		}
		if (this.saverReceiver==null){
			IntentFilter filter=new IntentFilter("com.mivoro.soundeffect.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivoro.soundeffect.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivoro.soundeffect.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver=new AudioCacheService$AudioCacheSaverReceiver(this);
			if (this.saverReceiver!=null){
				registerAppReceiver(this.saverReceiver, filter);
				// Saving state starts cleared together with its receiver, since that receiver's
				// broadcasts are what end a save.
				this.saving=false;
				this.savingFilename="";
			}
		}
		if (this.loaderReceiver==null){
			IntentFilter filter=new IntentFilter("com.mivoro.soundeffect.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivoro.soundeffect.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivoro.soundeffect.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver=new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (this.loaderReceiver!=null){
				registerAppReceiver(this.loaderReceiver, filter);
				this.loading=false;
				this.loadingFilename="";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU), a runtime receiver must declare an export flag, and
	 * RECEIVER_NOT_EXPORTED limits it to this app's broadcasts. Older releases use the
	 * two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			this.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Hands the map to AudioCacheSaver as a parcelable extra and records savingFilename. A
	 * repeated request for the file already being saved is ignored, and nothing happens for a null
	 * or empty name or a null cache.
	 */
	private void saveCache(String filename){
		if(filename!=null && filename.length()>0 && cache!=null){
			if(!filename.equals(this.savingFilename)){
				Intent intent=new Intent(AudioCacheService.this, AudioCacheSaver.class);
				intent.putExtra("com.mivoro.soundeffect.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.mivoro.soundeffect.extra.FILENAME", filename);
				saving=true;
				savingFilename=filename;
				AudioCacheService.this.startService(intent);
			}
		}
	}
	@Override
	public void onDestroy(){
		if (this.downloaderReceiver!=null){
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver=null;
		}
		if (this.saverReceiver!=null){
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver=null;
			this.saving=false;
			this.savingFilename="";
		}
		if (this.loaderReceiver!=null){
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver=null;
			this.loading=false;
			this.loadingFilename="";
		}
		// saveCache reads cache, so the map is detached and dropped only after this call. When no
		// cache file was loaded, loadedFilename is empty and nothing is saved.
		saveCache(this.loadedFilename);
		if (this.cache!=null){
			this.cache.setListener(null);
		}
		this.cache=null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		String action=intent.getAction();
		if (action.equals("com.mivoro.soundeffect.AudioCache.action.START")){
			
		}else if (action.equals("com.mivoro.soundeffect.AudioCache.action.SAVE_CACHE")){
			String filename=intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
			// A missing or empty FILENAME falls back to the same default cache file for both save
			// and load.
			if(filename==null || filename.length()==0){
				filename="com.mivoro.soundeffect_cache.dat";
			}
			saveCache(filename);
		}else if(action.equals("com.mivoro.soundeffect.AudioCache.action.LOAD_CACHE")){
			String filename=intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
			if(filename==null || filename.length()==0){
				filename="com.mivoro.soundeffect_cache.dat";
			}
			loadCache(filename);
		}else if (action.equals("com.mivoro.soundeffect.AudioCache.action.SET_ITEM")){
			
		}else if (action.equals("com.mivoro.soundeffect.AudioCache.action.DOWNLOAD")){
			String fromUri=intent.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
			boolean overwrite=intent.getBooleanExtra("com.mivoro.soundeffect.extra.OVERWRITE", false);
			boolean autoplay=intent.getBooleanExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}else if (action.equals("com.mivoro.soundeffect.AudioCache.action.DELETE")){
			String filename=intent.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
			deleteCachedFile(filename);
		}
		// With START_NOT_STICKY, the system does not restart the service after the process is
		// killed until another start command arrives.
		return START_NOT_STICKY;
	}
	
	/**
	 * Cache file whose contents are currently in cache. Only the loader receiver sets it, on
	 * LOADED, and playFile and onDestroy read it to decide what to save.
	 */
	String loadedFilename="";
	/**
	 * File requested by playFile while another cache is loaded. The saver receiver loads it once
	 * saving of the current cache ends.
	 */
	String pendingFilename="";
	boolean loading;
	String loadingFilename;
	boolean saving;
	String savingFilename;
	/**
	 * Starts AudioCacheLoader unless the same file is already loading. If a different file is
	 * requested mid-load, loadingFilename moves to it, and the loader receiver ignores the earlier
	 * file's result.
	 */
	final void loadCache(String filename){
		if(filename!=null && filename.length()>0 && cache!=null){
			if(!filename.equals(this.loadingFilename)){
				Intent intent=new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivoro.soundeffect.extra.FILENAME", filename);
				loading=true;
				loadingFilename=filename;
				AudioCacheService.this.startService(intent);
				if(filename.equals(pendingFilename)){
					pendingFilename="";
				}
			}
		}
	}
	
	/**
	 * Example: with nothing loaded, playFile("a") loads a. With a loaded, playFile("b") records b
	 * as pending and saves a, and the saver receiver then loads b. Calling playFile("a") while a
	 * is loaded only clears any pending request.
	 */
	public final void playFile(String filename){
		if(filename!=null && filename.length()>0){
			if(loadedFilename==null || loadedFilename.length()==0){
				loadCache(filename);
			}else if(!filename.equals(loadedFilename)){
				// the current cache is saved first, the pending one is loaded once saving ends
				pendingFilename=filename;
				saveCache(loadedFilename);
			}else{
				pendingFilename="";
			}
		}
	}
	
	/**
	 * Only an item in DOWNLOADING state gets a CANCEL sent to FileDownloader. The result comes
	 * back through the downloader receiver's CANCELLED branch, which sets the item's status.
	 */
	public final void cancelDownload(String filename){
		if(cache!=null && filename!=null && filename.length()>0){
			CacheState status=cache.getStatus(filename);
			if(status==CacheState.QUEUED){
				
			}else if(status==CacheState.DOWNLOADING){
				Intent intent = new Intent("com.mivoro.soundeffect.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", filename);
                startService(intent);
			}
		}
	}
	/**
	 * Returns true whenever the entry is marked cached, even though the file check finishes later.
	 * Returns false for bad input, a null cache, caching disabled or an uncached entry.
	 */
	public final boolean deleteCachedFile(String filename){
		if (cache!=null && filename!=null && filename.length()>0){
			if (PreferenceFlags.isCacheEnabled()){
				if(cache.isCached(filename)){
					String path=cache.getPath(filename);
					if(path!=null && path.length()>0){
						File file=new File(path);
						// An existing file goes to CheckFileTask, which runs asynchronously, and
						// CacheCheckCallback receives the URI and path to apply the result to this
						// entry. A file that is already gone only needs the entry reset to
						// uncached with READY status.
						if (file.exists()){
							CheckFileTask task=new CheckFileTask(new CacheCheckCallback(this, filename, path));
							task.execute(path);
						}else{
							cache.setCached(filename, false);
							cache.setStatus(filename, CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	final void broadcastSaved(String filename){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	/**
	 * Unlike broadcastErrorMessage, this puts the message in the FILE extra rather than
	 * ERROR_MESSAGE.
	 */
	final void broadcastFileError(String error){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FILE", error);
		this.sendBroadcast(intent);
	}
}
