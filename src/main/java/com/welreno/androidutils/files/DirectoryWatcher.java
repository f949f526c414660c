/*
 * Keeps a current list of the file names in one directory, as returned by
 * FileUtilities.getFilesOrderedByModDate. The constructor creates the directory if it is missing
 * and loads the list. After that, each create or delete event reloads the list on a new thread,
 * swaps it in under the mutex and runs the caller's callback on that same thread.
 */
package com.welreno.androidutils.files;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;

public class DirectoryWatcher extends FileObserver{
	private Object mutex = new Object();
	private boolean valid = false;
	private String[] files = new String[0];
	private Runnable afterUpdate;
	private String dirPath;

	public DirectoryWatcher(String dirStr, Runnable afterUpdateIn){
        super(dirStr, CREATE | DELETE);

        File dir = new File(dirStr);
        if(!dir.exists()) {
        	dir.mkdirs();
        }
        
        // A path that exists but is not a directory leaves valid false and never starts watching,
        // so no callback ever runs.
        if(!dir.isDirectory()) {
        	valid = false;
        } else {
        	afterUpdate = afterUpdateIn;
        	dirPath = dirStr;
        	files = FileUtilities.getFilesOrderedByModDate(dirPath);
        	startWatching();
        	valid = true;
        	update();
        }
        
    }
	
	public boolean isValid() {
    	return valid;
    }

	@Override
	public void onEvent(int event, String file) {
		Log.e("EVENT: ", file + "  " + event);
		
		if (event == CREATE || event == DELETE) {
			update();
	    } 
	}
	
	private void update() {
		Thread update = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mutex) {
					files = FileUtilities.getFilesOrderedByModDate(dirPath);
				}
				
				afterUpdate.run();
				
			}
		});
		
		update.start();
	}
	
	public String[] getFiles() {
		synchronized (mutex) {
			// The array is replaced, never changed in place, so an array already returned stays a
			// fixed snapshot while later updates swap in new ones.
			return files;
		}
	}
	
}
