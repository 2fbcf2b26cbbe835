/*
 * Keeps two queues in a private SharedPreferences file: event text lines and file paths. Each
 * queue has a pend list that appends go to and a push list that holds the batch being sent.
 * fetchInfo and fetchFile move pend into push only when push is empty, so a batch fetched but not
 * yet cleared is returned again before newer entries. clearInfo and clearFile empty only the push
 * list. Every method locks on the instance and writes with commit, so each change is on disk
 * before the call returns.
 */
package yl.util.countly;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * 数据存储,线程安全
 */
public class CountlyStore {
	private static final String PREFERENCES = "COUNTLY_STORE";
	private static final String INFO_PUSH = "INFO_PUSH";
	private static final String INFO_PEND = "INFO_PEND";
	private static final String FILE_PUSH = "FILE_PUSH";
	private static final String FILE_PEND = "FILE_PEND";
	private final SharedPreferences preferences_;

	CountlyStore(final Context context) {
		preferences_ = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	//追加上报文件
	public void appendFile(final String path) {
		synchronized (this) {
			if (path != null && path.length() > 0) {
				Log.e(Countly.TAG, "pend file " + path);	
				String pend = preferences_.getString(FILE_PEND, "");
				// The limit is checked before appending, so the list can exceed FILE_LIMIT by one
				// path plus newline; once at or above it, new paths are dropped until fetchFile
				// empties pend.
				if (pend.length() < Countly.FILE_LIMIT) {
					pend += path + "\n";
					preferences_.edit().putString(FILE_PEND, pend).commit();
				} else {
					Log.e(Countly.TAG, "pend file limited " + pend.length());
				}
			}
		}
	}

	public void appendInfo(final String info) {
		synchronized (this) {
			if (info != null && info.length() > 0) {
				String pend = preferences_.getString(INFO_PEND, "");
				// Same check as appendFile: if SIZE_LIMIT were 1000 and pend held 999 characters,
				// a 500-character line would still be accepted, and later lines dropped.
				if (pend.length() < Countly.SIZE_LIMIT) {
					pend += info + "\n";
					preferences_.edit().putString(INFO_PEND, pend).commit();
				} else {
					Log.e(Countly.TAG, "pend size limited " + pend.length());
				}
			}
		}
	}

	public void clearAll() {
		synchronized (this) {
			preferences_.edit().putString(INFO_PEND, "").commit();
			preferences_.edit().putString(INFO_PUSH, "").commit();
			
			//需要重新遍历删除crash掉的文件
			String[] push_files = preferences_.getString(FILE_PUSH, "").split("\n");
			// Files named in both lists are deleted from disk before the lists are emptied, since
			// these entries are the only record of those paths.
			for(String path : push_files) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
			
			String[] pend_files = preferences_.getString(FILE_PEND, "").split("\n");
			for(String path : pend_files) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
			
			preferences_.edit().putString(FILE_PEND, "").commit();
			preferences_.edit().putString(FILE_PUSH, "").commit();
		}
	}

	public void clearFile() {
		synchronized (this) {
			preferences_.edit().putString(FILE_PUSH, "").commit();
		}
	}

	public void clearInfo() {
		synchronized (this) {
			preferences_.edit().putString(INFO_PUSH, "").commit();
		}
	}

	public String fetchFile() {
		synchronized (this) {
			String push = preferences_.getString(FILE_PUSH, "");
			//没有push数据，转移pend位置的数据到push		
			if (push.length() == 0) {
		        String pend = preferences_.getString(FILE_PEND, "");
		        if (pend.length() > 0) {
		        	// e.g. push "" and pend "a\nb\n" return "a\nb\n", leaving pend "" and push
		        	// "a\nb\n" until clearInfo or clearFile runs.
		        	push += pend;
		        	preferences_.edit().putString(FILE_PEND, "").commit();
		        }
			}
			// push is written back even when unchanged, so the committed value always matches what
			// is returned.
			preferences_.edit().putString(FILE_PUSH, push).commit();
			return push;
		}
	}

	public String fetchInfo() {
		synchronized (this) {
			String push = preferences_.getString(INFO_PUSH, "");
			//没有push数据，转移pend位置的数据到push		
			if (push.length() == 0) {
		        String pend = preferences_.getString(INFO_PEND, "");
		        if (pend.length() > 0) {
		        	push += pend;
		        	preferences_.edit().putString(INFO_PEND, "").commit();
		        }
			}
			preferences_.edit().putString(INFO_PUSH, push).commit();
			return push;
		}
	}

	public int fileSize() {
		synchronized (this) {
		    // A character count of both lists, not an entry count; CountlyQueue.push only tests it
		    // for being above zero.
		    return preferences_.getString(FILE_PUSH, "").length() + preferences_.getString(FILE_PEND, "").length();
		}
	}

	public int infoSize() {
		synchronized (this) {
			return preferences_.getString(INFO_PUSH, "").length() + preferences_.getString(INFO_PEND, "").length();
		}
	}
}
