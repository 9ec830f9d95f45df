/*
 * A started service whose onStartCommand runs on the main thread, queues each non-CANCEL intent on
 * one worker thread and counts it in pending. Each finished download posts back to the main thread
 * to lower pending, and the service stops itself when the count reaches zero. The worker and the
 * main thread share only currentUri and cancelled: the worker publishes the URI it is fetching,
 * and a CANCEL on the main thread raises the flag that the read loop checks.
 */
package com.mivoro.soundeffect;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The data goes to TO_PATH.part first and is
 * renamed only when complete, so a cancelled or failed download leaves no file at TO_PATH.
 * CANCEL is handled on the main thread while a download runs: the running download of its
 * FROM_URI stops before its next read; other requests are not affected.
 */
public class FileDownloader extends Service {
	/**
	 * Created while the service is constructed on the main thread, so the runnables posted after
	 * each download run pending-- on that thread.
	 */
	private final Handler handler=new Handler();
	private final ExecutorService worker=Executors.newSingleThreadExecutor();
	/**
	 * Read and written only on the main thread, in onStartCommand and in the posted runnables, so
	 * it needs no lock.
	 */
	private int pending;
	/**
	 * Volatile because the worker writes it and the main thread compares a CANCEL's FROM_URI
	 * against it.
	 */
	private volatile String currentUri;
	/**
	 * Volatile because the main thread sets it and the worker's read loop polls it.
	 */
	private volatile boolean cancelled;

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId){
		if ("com.mivoro.soundeffect.FileDownloader.action.CANCEL".equals(intent.getAction())){
			String fromUri=intent.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
			// A CANCEL for a request that is still queued matches nothing and is dropped, so that
			// request still downloads when its turn comes.
			if (fromUri!=null && fromUri.equals(currentUri)){
				cancelled=true;
			}
			// With nothing queued, the CANCEL's own start is the last one and stops the service;
			// stopSelf(startId) does nothing if a newer start has arrived.
			if (pending==0){
				stopSelf(startId);
			}
		}else{
			pending++;
			worker.execute(new Runnable(){
				@Override
				public void run(){
					download(intent);
					handler.post(new Runnable(){
						@Override
						public void run(){
							// A request that arrives meanwhile has already raised pending on this
							// thread, so the count reaches zero only when no work is left.
							if (--pending==0){
								stopSelf();
							}
						}
					});
				}
			});
		}
		// After the process is killed the service is not restarted, and queued requests are lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy(){
		// The executor takes no new tasks, but a task that is already running still finishes.
		worker.shutdown();
	}

	private void download(Intent intent){
		String fromUri=intent.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
		String toPath=intent.getStringExtra("com.mivoro.soundeffect.extra.TO_PATH");
		String accept=intent.getStringExtra("com.mivoro.soundeffect.extra.ACCEPT_HEADER");
		boolean autoplay=intent.getBooleanExtra("com.mivoro.soundeffect.extra.AUTOPLAY", false);
		boolean overwrite=intent.getBooleanExtra("com.mivoro.soundeffect.extra.OVERWRITE", false);
		ArrayList<String> unacceptable=intent.getStringArrayListExtra("com.mivoro.soundeffect.extra.UNACCEPTABLE_MIME_TYPES");
		File file=new File(toPath);
		// Without OVERWRITE an existing complete file is kept.
		if (!overwrite && file.exists()){
			// The early return leaves cancelled and currentUri unchanged, so a CANCEL for this URI
			// has no effect.
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			return;
		}
		File part=new File(toPath+".part");
		String error=null;
		// Reset before currentUri is published, so a flag left over from an earlier download
		// cannot stop this one.
		cancelled=false;
		currentUri=fromUri;
		HttpURLConnection conn=null;
		try{
			conn=(HttpURLConnection) new URL(fromUri).openConnection();
			if (accept!=null){
				conn.setRequestProperty("Accept", accept);
			}
			int code=conn.getResponseCode();
			String type=conn.getContentType();
			// Drops media-type parameters, e.g. "audio/mpeg; charset=x" becomes "audio/mpeg"; the
			// lookup below also trims and lower-cases it, so list entries must be lower case.
			if (type!=null && type.indexOf(';')>=0){
				type=type.substring(0, type.indexOf(';'));
			}
			if (code!=HttpURLConnection.HTTP_OK){
				// e.g. "404 Not Found"; no part file has been created yet.
				error=code+" "+conn.getResponseMessage();
			}else if (type!=null && unacceptable!=null && unacceptable.contains(type.trim().toLowerCase())){
				error="Unacceptable content type "+type;
			}else{
				broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
				InputStream in=conn.getInputStream();
				OutputStream out=new FileOutputStream(part);
				try{
					byte[] buffer=new byte[8192];
					int count;
					// Cancellation is seen only between reads; a read that is blocked waiting for
					// data is not interrupted.
					while (!cancelled && (count=in.read(buffer))!=-1){
						out.write(buffer, 0, count);
					}
				}finally{
					out.close();
					in.close();
				}
			}
		}catch (IOException e){
			// toString gives the exception class name followed by its message.
			error=e.toString();
		}finally{
			// Cleared in every outcome, so a later CANCEL for this URI no longer matches.
			currentUri=null;
			if (conn!=null){
				conn.disconnect();
			}
		}
		// Cancellation wins over every other outcome, including a CANCEL that arrives after the
		// last read but before this check.
		if (cancelled){
			part.delete();
			broadcast("CANCELLED", fromUri, null, autoplay, null);
		}else if (error!=null){
			part.delete();
			broadcast("ERROR", fromUri, null, autoplay, error);
		}else if ((!file.exists() || file.delete()) && part.renameTo(file)){
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
		}else{
			part.delete();
			broadcast("ERROR", fromUri, null, autoplay, "Cannot write "+toPath);
		}
	}

	/**
	 * CANCELLED and ERROR pass a null toPath, so their broadcasts carry no TO_PATH extra;
	 * ERROR_MESSAGE is added only for ERROR.
	 */
	private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String error){
		Intent intent=new Intent();
		intent.setAction("com.mivoro.soundeffect.FileDownloader.broadcast."+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.extra.FROM_URI", fromUri);
		if (toPath!=null){
			intent.putExtra("com.mivoro.soundeffect.extra.TO_PATH", toPath);
		}
		intent.putExtra("com.mivoro.soundeffect.extra.AUTOPLAY", autoplay);
		if (error!=null){
			intent.putExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE", error);
		}
		sendBroadcast(intent);
	}
}
