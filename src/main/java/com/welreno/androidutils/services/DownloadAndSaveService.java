/*
 * Runs file downloads in a foreground service and reports their progress by broadcast. Each start
 * intent carries a local path and a url: a real url starts a download thread, "!" acknowledges a
 * finished path, and an empty string cancels it. All state lives in the currentDownloads map from
 * path to percent or marker, guarded by mutex. A handler tick every UPDATE_DELAY ms broadcasts the
 * map as JSON and drops cancelled and cleaned-up entries. It stops the service once every
 * remaining entry reads 100.
 */
package com.welreno.androidutils.services;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welreno.tango.player.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadAndSaveService extends Service {

	// Special Percentages
	public static final float DOWNLOAD_CANCELLED = -1f;
	/**
	 * Set while a copy is still running; the download thread sees the negative value, deletes the
	 * partial file and turns the entry into DOWNLOAD_CANCELLED.
	 */
	public static final float DOWNLOAD_CANCELLED_IN_DOWNLOADING = -2;
	/**
	 * Marks a path acknowledged with the "!" url; it is broadcast once and then pruned from the
	 * map.
	 */
	public static final float DOWNLOAD_FINISHED_CLEANUP = 201f;
	
	// Data members
	private Handler handler;
	/**
	 * Path to percent 0..100 or one of the markers above; every check treats any negative value as
	 * cancelled.
	 */
	private Map<String, Float> currentDownloads = new HashMap<String, Float>();
	private Object mutex = new Object();
	
	// Settings
	private static final String DOWNLOADING_CALLBACK_NAME = "com.welreno.androidutils.services.DownloadCallback";
	private static final int DOWNLOADING_NOTIFICATION_ID = 198254434;
	private int UPDATE_DELAY = 500;
	
	@Override
    public IBinder onBind(Intent intent) {
      return null;
    }
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Nothing, keep service alive
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // First set this service foreground to avoid cleanup by system
        startForeground();
        
        // Init and start update handler
        handler = new Handler();
        Runnable runnable = getBroadcastRunnable();
		handler.postDelayed(runnable, UPDATE_DELAY);
     }
	
	private void startForeground() {
		Notification.Builder builder = new Notification.Builder(this);
		
		int resourceID = R.drawable.holo_notification_small;
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.holo_notification_large);
		
		builder.setSmallIcon(resourceID);
		builder.setLargeIcon(largeIcon);
		builder.setContentTitle("Download(s) active");
		builder.setContentText("");
		// Indeterminate, because the notification carries no per-file progress.
		builder.setProgress(0, 0, true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			builder.setColor(Color.parseColor("#FFFFFF"));
		}
		
		startForeground(DOWNLOADING_NOTIFICATION_ID, builder.build());
	}
	
	private Runnable getBroadcastRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				boolean finished = false;
				// Evaluated before the prune below, so a map holding only a 201 entry still counts
				// as unfinished. That entry is broadcast and removed on this tick, the map is
				// empty on the next tick, and only then does the service stop.
				if(isCurrentDownloadFinished()) {
					finished = true;
				}
				
				// Broadcast to other services
	    		Intent sendIntent = new Intent();
		        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        sendIntent.setAction(DOWNLOADING_CALLBACK_NAME);
		        synchronized (mutex) {
		        	Gson gson = new Gson();
		        	String json = gson.toJson(currentDownloads);
		            sendIntent.putExtra(Intent.EXTRA_TEXT, json);
					// Broadcasting before the prune means receivers see each -1 and 201 marker in
					// one broadcast before it disappears.
					DownloadAndSaveService.this.sendBroadcast(sendIntent);
					
					// Remove cancelled and cleaned-up entries
		            Iterator<Map.Entry<String, Float>> iter = currentDownloads.entrySet().iterator(); 
		            while (iter.hasNext()) {
		               Map.Entry<String, Float> entry = iter.next();
		               if (entry.getValue() == DOWNLOAD_CANCELLED || entry.getValue() == DOWNLOAD_FINISHED_CLEANUP) {
		            	   iter.remove();
		            	   Log.e("DAS1", "File entry removed from currentDownloads: " + entry.getKey());
		               }
		            }
		        }
				
				// An empty map also counts as finished, so a service with nothing tracked stops on
				// its first tick.
				if(!finished) {
					// Removing first keeps at most one copy of this runnable queued.
					handler.removeCallbacks(this);
					handler.postDelayed(this, UPDATE_DELAY);
				} else {
					stopForeground(true);
					stopSelf();
				}
			}
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
	   onHandleIntent(intent);
	   // A sticky restart can deliver a null intent, which onHandleIntent skips.
	   return START_STICKY;
	}
	
	private void onHandleIntent(Intent intent) {		
		if(intent != null) {
			
			// Get file path and URL
			String localPath = intent.getStringExtra("localPath");

			String urlStr = intent.getStringExtra("url");
			
			if(!urlStr.equals("")) {
				
				// Any URL given => start new download
				if(urlStr.equals("!")) {
					
					// URL = "!" => clean up this row
					Log.e("DAS1", "onHandleIntent: finish clean up: " + localPath);
					synchronized (mutex) {
						// Refused while the tracked value is below 100, which includes both
						// negative cancel markers. An untracked path still gets the 201 marker and
						// so is broadcast once as cleaned up.
						if(currentDownloads.containsKey(localPath) && currentDownloads.get(localPath) < 100) {
							Log.e("DAS1", "onHandleIntent: clean up refused, not finished: " + localPath);
							return;
						}
						forceSetCurrentProgress(localPath, DOWNLOAD_FINISHED_CLEANUP);
					}
					
				} else {
					// Normal file to download
					downloadFile(localPath, urlStr);
				}
			} else {
				
				// Empty URL => Cancel downloading if it is running 
				Log.e("DAS1", "onHandleIntent: Cancel downloading " + localPath);
				// Tracked paths are handled inside cancelDownload. For an untracked path, the file
				// is deleted here and a -1 entry is added, so the next broadcast reports it as
				// cancelled.
				if(!cancelDownload(localPath)) {
					// Not tracked, remove file from storage
					Log.e("DAS1", "onHandleIntent: Cancel failed, remove file: " + localPath);
					
					File file = new File(localPath);
					file.delete();
					
					forceSetCurrentProgress(localPath, DOWNLOAD_CANCELLED);
				}
			}
		}
	}
	
	private void downloadFile(final String localPath, final String urlIn) {
		
		// Check if already downloading
		synchronized (mutex) {
			// Any entry, even 100 or a marker still waiting for the prune, blocks a new download
			// of the same path.
			if(isDownloading(localPath)) {
				Log.e("DAS1", "Duplicate download detected, could be caused by resume half-downloaded when app close and restart: " + localPath + " Percentage: " + String.valueOf(currentDownloads.get(localPath)) );
				return;
			}
			// Set initial progress, so that a second request for the path is a duplicate
			forceSetCurrentProgress(localPath, 0);
		}
		
		Thread download = new Thread(new Runnable() {
			@Override
			public void run() {
				// Set priority
				Thread.currentThread().setPriority(2); 
				
				// Only download if the file does not exist yet
				File out = new File(localPath);
				// An existing file at the path is reported as 100 without any request.
				if(!out.exists())
				{
					// Start download, retrying until it succeeds or is cancelled
					while(true) {
						HttpURLConnection connection = null;
						InputStream input = null;
						OutputStream output = null;
						try {
							URL url = new URL(urlIn);
							connection = (HttpURLConnection) url.openConnection();
							// Five-second limits on connecting and on each read turn a stalled
							// server into an exception, and so into a retry.
							connection.setConnectTimeout(5000);
						    connection.setReadTimeout(5000);
						    connection.setRequestProperty("Connection", "close");

							connection.connect();
							if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
								Log.e("DAS1", "Requesting: " + url + " => response code: " + connection.getResponseCode());
								throw new IOException("Response code: " + connection.getResponseCode());
							}
							
							
							long fileLength = connection.getContentLength();

							
							input = connection.getInputStream();
							output = new FileOutputStream(localPath);
							
							byte data[] = new byte[32768];
							long total = 0;
							int count;
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
											
								total += count;            
								// Long division, so the value is whole: 16384 of 65536 bytes gives
								// 25.
								float percent = (100*total)/fileLength;
									
								// setCurrentProgress leaves negative entries alone, so a cancel
								// set in the meantime is not overwritten by progress.
								if(fileLength > 0) {
									setCurrentProgress(localPath, percent);
								}
											
								// Checked after every 32768-byte chunk; the partial file is
								// deleted and the -2 marker becomes -1 for the broadcast.
								if ( isDownloadingCancelled(localPath) || !isDownloading(localPath) ) {
									output.close();
									connection.disconnect();
									input.close();
									out.delete();
												
									// Cancelled
									forceSetCurrentProgress(localPath, DOWNLOAD_CANCELLED);
									return;
								}
							}
									
							// Close streams
							output.flush();
							output.close();
							input.close();
							connection.disconnect();
						} catch (Exception e) {
							Log.e("DAS1", "Download FAILED & RETRY: " + urlIn + " Error: " + e.getLocalizedMessage());
							try {
								if(output != null) output.close();
								if(input != null) input.close();
							} catch (IOException e1) {
							}
							if(connection != null) connection.disconnect();
							// A cancel ends the retries as it ends the copy
							if ( isDownloadingCancelled(localPath) || !isDownloading(localPath) ) {
								out.delete();
								forceSetCurrentProgress(localPath, DOWNLOAD_CANCELLED);
								return;
							}
							try {
								// SLEEP
								Log.e("DAS1", "Download sleeping: " + urlIn);
								Thread.sleep(100);
							} catch (InterruptedException e0) {
		
							}
							continue;
						}
					
						break;
					}
							
					Log.e("DAS1", "Download Complete: " + localPath);
					// Forced, so the entry reaches 100 even when the server gave no length and no
					// progress was recorded.
					forceSetCurrentProgress(localPath, 100);
					return;
				}
				
				// File already exists
				forceSetCurrentProgress(localPath, 100);
			}
		});
			
		download.start();
			
	}

	
	/*
	 * Thread-safe methods
	 */
	private boolean cancelDownload(String localPath) {
		// Returns false only for untracked paths. A finished or already cancelled entry has no
		// running copy, so the file is deleted here and the entry set to -1. A running copy gets
		// -2 and cleans up on its own thread.
		synchronized (mutex) {
			if(currentDownloads.containsKey(localPath)) {
				if(currentDownloads.get(localPath) >= 100 || currentDownloads.get(localPath) < 0) 
				{
					Log.e("DAS1", "Cancel downloading, this file is already downloaded/cancelled: " + localPath);
					
					File file = new File(localPath);
					file.delete();
					
					// Mark as cancelled
					currentDownloads.put(localPath, DOWNLOAD_CANCELLED);
					Log.e("DAS1", "Cancel downloading, set to negative value: " + localPath);
				}
				else 
				{
					Log.e("DAS1", "Cancel downloading, this file is in the middle of downloading: " + localPath);
					currentDownloads.put(localPath, DOWNLOAD_CANCELLED_IN_DOWNLOADING);
				}
				
				return true;
			} 
			
			return false;
		}
	}
	
	/**
	 * Any negative value counts, -1 or -2; an untracked path is not cancelled.
	 */
	private boolean isDownloadingCancelled(String localPath) {
		synchronized (mutex) {
			boolean exist = currentDownloads.containsKey(localPath);
			if(!exist) {
				return false;
			} else if (currentDownloads.get(localPath) < 0) {
				return true;
			} 
			
			return false;
		}
	}
	
	private boolean isDownloading(String localPath) {
		synchronized (mutex) {
			return currentDownloads.containsKey(localPath);
		}
	}
	
	private void forceSetCurrentProgress(String localPath, float progress) {
		synchronized (mutex) {
			currentDownloads.put(localPath, progress);
		}
	}
	
	/**
	 * Unlike forceSetCurrentProgress, adds nothing for an untracked path and never replaces a
	 * negative marker.
	 */
	private void setCurrentProgress(String localPath, float progress) {
		synchronized (mutex) {
			if(!currentDownloads.containsKey(localPath) || currentDownloads.get(localPath) < 0) 
			{
				return;
			}
			
			currentDownloads.put(localPath, progress);
		}
	}
	
	private void forceRemoveDownloadRecord(String localPath) {
		synchronized (mutex) {
			currentDownloads.remove(localPath);
		}
	}
	
	/**
	 * True only when every value equals 100; a 201, -1 or -2 entry keeps the service running for
	 * another tick.
	 */
	private boolean isCurrentDownloadFinished() {
		boolean finished = true;
		synchronized (mutex) {
			for(Float percentage: currentDownloads.values()) {
				if( percentage != 100 ) {
					finished = false;
					break;
				}
			}
		}
		
		return finished;
	}
	 
	/*
	 * Public Static Methods
	 */
	public static synchronized void execute(Activity activity, String urlStr, String localPath) {
		Intent intent =  new Intent(activity.getApplication(), DownloadAndSaveService.class);
		intent.putExtra("url", urlStr);
		intent.putExtra("localPath", localPath);
		activity.getApplication().startService(intent);
	}
}
