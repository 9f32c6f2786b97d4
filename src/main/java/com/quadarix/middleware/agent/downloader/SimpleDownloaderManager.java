/*
 * Keeps a shared, synchronized list of at most three downloaders; adding to a full list stops and
 * evicts the oldest, and clear stops them all.
 */
package com.quadarix.middleware.agent.downloader;

import java.util.ArrayList;

public class SimpleDownloaderManager {
	private static final String TAG = "SimpleDownloaderManager";
	private static ArrayList<SimpleDownloader> sList = new ArrayList<SimpleDownloader>();
	private static final int MAX_COUNT = 3;
	public synchronized static void add(SimpleDownloader dl){
		// When full, index 0 holds the oldest added downloader, so it is stopped and dropped
		// before the new one is appended.
		if (sList.size() >= MAX_COUNT){
			SimpleDownloader old = sList.remove(0);
			old.stop();
		}
		sList.add(dl);
	}
	
	public synchronized static void del(SimpleDownloader dl){
		sList.remove(dl);
	}
	
	public synchronized static void clear(){
		while (sList.size() > 0){
			SimpleDownloader old = sList.remove(0);
			old.stop();
		}
	}

}
