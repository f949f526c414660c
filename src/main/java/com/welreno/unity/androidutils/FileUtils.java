/*
 * Copies a tree of APK assets into a directory on the device, recursing into subdirectories. Two
 * public entry points choose whether existing files are kept or replaced. Both call the protected
 * recursive method, which streams each file through copyFile.
 */
package com.welreno.unity.androidutils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	protected static void unpackAssets(String fromDir, String toDir,
			Activity context, boolean overwrite) throws IOException {
		AssetManager assetManager = context.getAssets();
		File dir = new File(toDir);
        Log.e("Checking File", "Checking for Dir "+dir.getAbsolutePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		for (String fileName : assetManager.list(fromDir)) {
			// Entries containing a dot are treated as files, others as directories
			if (fileName.contains(".")) {
				File file = new File(toDir, fileName);
				// An existing file is skipped only when overwrite is false. For example,
				// overwrite=false with the file present skips it, and overwrite=true rewrites it.
				if (!overwrite & file.exists()) {
                    Log.d("Unpacking Assets", "Skipped writing asset " + file.getAbsolutePath());
					continue;
				} else {
					try {
						InputStream in = assetManager.open(fromDir + "/"
								+ fileName);
						file.createNewFile();
						OutputStream out = new FileOutputStream(file);
                        Log.d("Unpacking Assets", "Starting to write " + file.getAbsolutePath());
						try {
							copyFile(in, out);
						} finally {
							out.close();
							in.close();
						}
                        Log.d("Unpacking Assets", "Finished writing "+file.getAbsolutePath() );
					} catch (IOException e) {
						// A file that fails to copy is logged and skipped, so the rest of the tree
						// still unpacks. An IOException from list, outside this try, still reaches
						// the caller.
						Log.e("tag", "Failed to copy asset fileName: "
								+ file.getAbsolutePath(), e);
					}
				}
			} else {
				// An entry without a dot becomes a subdirectory, mirrored under toDir with the
				// same name.
				unpackAssets(fromDir + "/" + fileName, toDir + "/" + fileName,
						context, overwrite);
			}
		}
	}

	public static void unpackAssets(String fromDir, String toDir, Activity context)
			throws IOException {
		unpackAssets(fromDir, toDir, context, false);
	}
	public static void unpackAssetsForceOverwrite(String fromDir, String toDir, Activity context)
			throws IOException {
		unpackAssets(fromDir, toDir, context, true);
	}

	private static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		// Copies in 1024-byte chunks. read returns -1 at the end of the stream, and only the bytes
		// actually read are written.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

}
