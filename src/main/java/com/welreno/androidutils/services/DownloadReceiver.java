/*
 * Receives the download service's progress broadcasts and keeps one process-wide copy of the map.
 * Each JSON map is merged under the mutex: -1 and 201 entries delete the path, and any other
 * value, including 100 and -2, is stored. getCurrentDownloadsJson serializes that copy.
 */
package com.welreno.androidutils.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DownloadReceiver extends BroadcastReceiver {
	private static DownloadReceiver instance = null;
	
	private static final Object mutex = new Object();
	private static Map<String, Float> currentDownloads = new HashMap<String, Float>();
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String currentDownloadsJson = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Intents without the JSON extra change nothing.
		if(currentDownloadsJson != null) {
			// Deserialize
			synchronized (mutex) {
				Type type = new TypeToken<Map<String, Float>>() {}.getType();
				
				Gson gson = new Gson();
				Map<String, Float> thisDownload = gson.fromJson(currentDownloadsJson, type);
				
				
				// Paths missing from a broadcast keep their last value; only an explicit cancelled
				// or cleaned-up marker removes them.
				for(Map.Entry<String, Float> entry : thisDownload.entrySet()) {
					  String key = entry.getKey();
					  Float percent = entry.getValue();
					 
					  if(percent == DownloadAndSaveService.DOWNLOAD_CANCELLED) {
						  // Cancelled
						  currentDownloads.remove(key);
					  } else if( percent == DownloadAndSaveService.DOWNLOAD_FINISHED_CLEANUP) {
						  // Finished
						  currentDownloads.remove(key);
					  } else {
						  // Downloading
						  currentDownloads.put(key, percent);
					  }
				}
				
			}
		}
	}

	public static String getCurrentDownloadsJson()
	{
		synchronized (mutex) {
			Gson gson = new Gson();
			return gson.toJson(currentDownloads);
		}
	}
}
