/*
 * Copies the native library from the app's assets into a given folder once per installed app
 * version. Each copy is marked with an empty stamp file whose name carries the version code and
 * last update time. ensureSoLibraryFile skips the copy when both the stamp and the library exist.
 * Otherwise it streams the asset in 4096-byte chunks, creates the stamp, and marks the library
 * executable for all users.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extract .so library out of .apk file
 * 
 */
public class SoFileExtractor {

	private static final String TAG = "SoFileExtractor";

	static void ensureSoLibraryFile(Context ctx, String library_folder){
		String SO_NAME = "libluajava_moretv.so";
        String so_path = library_folder + "/" + SO_NAME;

        // The stamp name changes whenever the app is updated: with versionCode 12 and
        // lastUpdateTime 500, it is the library path followed by "-time-12-500".
        String time_stamp_file_name = getTimeStampFileName(ctx, so_path);
        if (DiskIOUtils.isFileExist(time_stamp_file_name)
                && DiskIOUtils.isFileExist(so_path)) {
            return;
        }
        
        InputStream in = null;
		FileOutputStream out = null;
        File soFile = null;
        
        try {
            DiskIOUtils.createDir(library_folder);
            soFile = new File(so_path);
            out = new FileOutputStream(soFile);
            in = ctx.getAssets().open(SO_NAME);
            int buf_len = 4096; 
            boolean stop = false;
            while(!stop)
            {
                int total_read = 0;
                byte[] temp = new byte[buf_len];
                // read may return fewer bytes than asked, so this loop keeps filling the buffer
                // until it is full or the stream ends.
                for (; total_read < buf_len; ) {
                    int bytes_read = in.read(temp, total_read, buf_len-total_read);
                    if (bytes_read == -1) {
                        stop = true;
                        break;
                    }
                    total_read += bytes_read;
                }
                // On the last pass only the bytes gathered before end of stream are written,
                // possibly zero.
                out.write(temp, 0, total_read);
            }

            // The stamp is created only after the whole copy succeeded; if any exception is
            // thrown, no stamp is made and the next call copies again.
            new File(time_stamp_file_name).createNewFile();
        } catch (IOException e) {
        	Log.e(TAG, "ensureLocalDexFile: IO error ");
        } catch (Exception e) {
        	Log.e(TAG, "ensureLocalDexFile: lang error ");
        } finally {
        	if (out!=null) {
        	    try {
        		out.close();
        	    } catch (IOException e) {
        		Log.e(TAG, "ensureLocalDexFile: IO error when close output stream");
        	    }
        	}
        	if (in!=null) {
        	    try {
        		in.close();
        	    } catch (IOException e) {
        		Log.e(TAG, "ensureLocalDexFile: IO error when close input stream");
        	    }
        	}
        }

        // Runs whether or not the copy succeeded, and grants execute permission to all users, as
        // the downloaded replacements get.
        soFile.setExecutable(true, false);
	}
	
	private static String getTimeStampFileName(Context ctx, String file_full_path){
        String TIMESTAMP_PREFIX = file_full_path + "-time-";
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            //should not happen since the package name is our own
            return TIMESTAMP_PREFIX;
        }
        // Without package info the bare prefix is returned, so the stamp no longer changes when
        // the app is updated.
        if (pi == null) {
            return TIMESTAMP_PREFIX;
        }
        TIMESTAMP_PREFIX += pi.versionCode + "-" + pi.lastUpdateTime;
        return TIMESTAMP_PREFIX;
	}	
}
