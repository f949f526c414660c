package com.welreno.androidutils.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File helpers for the watched folders and the captured media.
 */
public class FileUtilities {

	/**
	 * Returns the paths of the directory's entries, oldest modification first.
	 */
	public static String[] getFilesOrderedByModDate(String dirPath) {
		File[] dirFiles = new File(dirPath).listFiles();
		Arrays.sort(dirFiles, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.compare(lhs.lastModified(), rhs.lastModified());
			}
		});

		String[] paths = new String[dirFiles.length];
		for (int i = 0; i < dirFiles.length; i++) {
			paths[i] = dirFiles[i].getAbsolutePath();
		}
		return paths;
	}

	/**
	 * Asks the media scanner to add the file at path, so the gallery shows it.
	 */
	public static void notifyGalleryAboutFile(Activity activity, String path) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(path)));
		activity.sendBroadcast(scanIntent);
	}
}
