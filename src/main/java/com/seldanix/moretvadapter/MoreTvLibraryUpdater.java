/*
 * Keeps a local dex file and a native library in step with copies on a server by comparing each
 * file's MD5 with a checksum published next to it. The first autoUpdate call builds the single
 * instance, which starts a background handler thread and posts one check on it. That check first
 * has SoFileExtractor unpack the native library from assets if needed, then fetches both server
 * MD5s. Only when both arrive, each file whose local MD5 differs is downloaded into a sibling
 * "_new" file and swapped in once that file's MD5 matches.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoreTvLibraryUpdater {
	private static final String TAG = "MoreTvLibraryUpdater";
	/**
	 * Set by the first autoUpdate call and never cleared, so later calls only log and only the
	 * first Context passed is kept.
	 */
	private static MoreTvLibraryUpdater mMoreTvLibraryUpdater = null;
	private Context mContext = null;
	private HandlerThread mCheckUpdateThread = null;
	private Handler mCheckUpdateThreadHandler = null;
	private String mLibraryFolder = null;
	/**
	 * Each URL is also the base of its checksum URL: getMd5FromServer cuts any query string and
	 * appends ".md5".
	 */
	private String DEX_URL = "http://files.vendor.example/dex/seldanix_moretv.dex";
	private String SO_URL = "http://files.vendor.example/dex/libluajava_moretv.so"; 
	
	private MoreTvLibraryUpdater(Context ctx){
		mContext = ctx;

		mCheckUpdateThread = new HandlerThread("moretv_auto_update");
        mCheckUpdateThread.start();
        mCheckUpdateThreadHandler = new Handler(mCheckUpdateThread.getLooper());

        mLibraryFolder = "/data/data/" + mContext.getPackageName() + "/MoreTvLibrary/";
        
        // The check runs on the background thread after 3000 ms, so the caller's thread never does
        // the network or disk work.
        mCheckUpdateThreadHandler.postDelayed(mCheckNewVersionWithServer, 3000);
	}
	
	/**
	 * 【告知用户】SDK运行时可能会自动联网以检查更新
	 * @param ctx
	 */
	public static void autoUpdate(Context ctx){
		if(mMoreTvLibraryUpdater == null){
			mMoreTvLibraryUpdater = new MoreTvLibraryUpdater(ctx);
		}else{
			Log.i(TAG, "Already checked");
		}
	}

	/**
	 * 下载新版本文件，md5 校验通过后替换本地文件
	 * @param file_url
	 * @param md5
	 * @param file_full_path
	 * @param thread_handler
	 */
	private void downloadAndReplace(String file_url, final String md5, final String file_full_path, Handler thread_handler){

        // Writing to file_full_path + "_new" leaves the current file in place until the new one
        // has passed its MD5 check.
        new HttpDownload(file_url, file_full_path+"_new", new HttpDownload.StatusCallback() {
            
            @Override
            public void onProgress(double percent) {
            	Log.i(TAG, "downloadAndReplace(): autoupdate: file downloading");
            }
            
            @Override
            public void onError(int error_code) {
            	Log.i(TAG, "downloadAndReplace(): autoupdate: file download error, error_code="+error_code);
            	// A failed download removes the partial "_new" file, so a later check starts again
            	// from nothing.
            	DiskIOUtils.deleteFileOrDir(file_full_path+"_new");
            }
            
            @Override
            public void onDone() {
            	Log.i(TAG, "downloadAndReplace(): autoupdate: file download done");
            	// If md5 is ok, use it
            	if(MathProxy.checkMd5sum(file_full_path+"_new", md5)){
            		File old_lib_file = new File(file_full_path);
            		File new_lib_file = new File(file_full_path+"_new");
            		// The old file is deleted before renameTo, and setExecutable(true, false)
            		// makes the new file executable for all users, not only the owner.
            		old_lib_file.delete();
            		new_lib_file.setExecutable(true, false);
            		new_lib_file.renameTo(old_lib_file);
            	}
            }
        }, thread_handler);
	}
	
	private Runnable mCheckNewVersionWithServer = new Runnable() {
		@Override
		public void run() {
			SoFileExtractor.ensureSoLibraryFile(mContext, mLibraryFolder);
			// check moretv dex and so
			String dex_md5 = getMd5FromServer(DEX_URL);
			String so_md5 = getMd5FromServer(SO_URL);
			// If either checksum request fails, neither file is checked; otherwise the dex and the
			// so are compared and downloaded independently of each other.
			if(dex_md5!=null && so_md5!=null){
				// dex
				String dex_file_full_path = mLibraryFolder + "/seldanix_moretv.dex";
				if(!dex_md5.equals(MathProxy.getFileMd5(dex_file_full_path))){
					downloadAndReplace(DEX_URL, dex_md5, dex_file_full_path, mCheckUpdateThreadHandler);
				}else{
					Log.i(TAG, "mCheckNewVersionWithServer(): dex is up to date");
				}
				
				// so
				String so_file_full_path = mLibraryFolder + "/libluajava_moretv.so";
				if(!so_md5.equals(MathProxy.getFileMd5(so_file_full_path))){
					downloadAndReplace(SO_URL, so_md5, so_file_full_path, mCheckUpdateThreadHandler);
				}else{
					Log.i(TAG, "mCheckNewVersionWithServer(): so is up to date");
				}
			}else{
				Log.e(TAG, "mCheckNewVersionWithServer(): Failed to get md5, give up auto-update");
			}
		}
	};

	/**
	 * 从服务器上获取正确的 md5 值
	 * @param origin_download_url
	 * @return
	 */
	private String getMd5FromServer(String origin_download_url){
		String md5_url = origin_download_url;
		// indexOf > 0 means a '?' after the first character; for example "base?x=1" becomes
		// "base", then "base.md5".
		if(md5_url.indexOf("?")>0){
			md5_url = md5_url.substring(0, md5_url.indexOf("?")); // 去掉 URL 中的查询参数
		}

		md5_url = md5_url + ".md5"; // .md5 结尾
		String result = null;
		try {
			// md5_string 结构类似如下：
			// e081ddae6f72ce9852426091a2b9adb6
			String md5_string = HttpCommunication.getFileStringFromServer(md5_url);
			// find takes the first run of characters from this class; if there is none, m.group()
			// throws IllegalStateException, which the catch below turns into a null result.
			Pattern p = Pattern.compile("[0-9,a-f]+");
			Matcher m = p.matcher(md5_string);
			m.find();
			Log.i(TAG, "getMd5FromServer(): url="+origin_download_url+" md5="+m.group());
			result = m.group();
		} catch (Exception e) {
			Log.e(TAG, "getMd5FromServer(): HttpCommunication.getFileStringFromServer failed, md5_url="+md5_url);
			result = null;
		}
		return result;
	}
}
