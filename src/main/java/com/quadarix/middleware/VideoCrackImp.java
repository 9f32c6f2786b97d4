/*
 * Runs video URL parsing and component updates off the caller's thread, passing all requests and
 * results through one HandlerThread. parser either answers from MemoryCache at once or queues a
 * parse that starts a worker thread. update starts a worker that checks and downloads, then queues
 * the install, which waits while any parse is counted in parsesInFlight. Results come back as
 * ACTION_CALLBACK messages, so the registered IParseCallback is only called on the handler thread.
 * The workers hand mContext, set by init, to UrlParser and UpdaterImp.
 */
package com.quadarix.middleware;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.updater.UpdaterImp;
import com.quadarix.middleware.urlparser.UrlParser;
import com.quadarix.middleware.utils.MemoryCache;

import java.util.concurrent.atomic.AtomicInteger;

public class VideoCrackImp implements IVideoCrack{
    public static final String TAG = "VideoCrackImp";
    /**
     * Message codes for eHandle: ACTION_UPDATE_FINISH carries the UpdaterImp to install, and
     * ACTION_CALLBACK carries a MediaInfo with the status in arg1 and the error code in arg2.
     */
    static final int ACTION_PARSE = 0;
    static final int ACTION_UPDATE = 1;
    static final int ACTION_UPDATE_FINISH = 2;
    static final int ACTION_CALLBACK = 3;
    Context mContext;
    private static final String VERSION = "1.1";
    // The number of parse requests in flight.
    final AtomicInteger parsesInFlight = new AtomicInteger();
    IParseCallback parseCallback = null;
    /**
     * Started in the constructor so that eHandle can be built on its looper before any method is
     * called.
     */
    HandlerThread eThread = new HandlerThread("VideoCrackImp", 0);
    ParserEventHandler eHandle;
    
    public VideoCrackImp(){
        eThread.start();
        eHandle = new ParserEventHandler(eThread.getLooper());
    }
    
    /**
     * Every message is handled here one at a time, in arrival order, on eThread. That ordering is
     * what keeps the in-flight count, the install deferral and callback delivery in step.
     */
    public class ParserEventHandler extends Handler{
        public ParserEventHandler(Looper looper){
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case ACTION_PARSE:
                    // Counted on the handler thread, so an install that arrives while any request is
                    // in flight gets deferred.
                    parsesInFlight.incrementAndGet();
                    parserImp((String)msg.obj, msg.arg1);
                    break;
                case ACTION_UPDATE:
                    updateImp(mContext);
                    break;
                case ACTION_UPDATE_FINISH:
                {
                    synchronized(this){
                        // Example: with two parses counted, the install is re-queued every 2000 ms
                        // until both finish. removeMessages keeps at most one retry pending.
                        // Message.obtain copies msg because the looper recycles the original once
                        // this method returns.
                        if (parsesInFlight.get() > 0){
                            // postpone the install until parsing is done
                            eHandle.removeMessages(ACTION_UPDATE_FINISH);
                            eHandle.sendMessageDelayed(Message.obtain(msg), 2000);
                            break;
                        }
                    }
                    // Reached only when no parse is counted, so install runs on eThread between
                    // parses.
                    UpdaterImp updater = (UpdaterImp)msg.obj;
                    if (updater != null){
                        updater.install();
                    }
                    break;
                }
                case ACTION_CALLBACK:
                {
                    // A failed status or a null MediaInfo is reported as EVENT_PARSE_ERROR with
                    // arg2 as the error code. Success passes errCode 0. The callback is read at
                    // delivery time, and results are dropped while it is null.
                    if(msg.arg1 != IParseCallback.EVENT_PARSE_SUCCESS || msg.obj == null){
                        if (parseCallback != null){
                            parseCallback.onParseEvent(IParseCallback.EVENT_PARSE_ERROR, null, msg.arg2);
                        }
                    }else if (parseCallback != null){
                        parseCallback.onParseEvent(msg.arg1, (MediaInfo)msg.obj, 0); 
                    }
                    break;
                }
            }
            
        }
    }

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void update() {
        // Only queues the request; the update work itself runs on a new thread started from
        // eThread.
        eHandle.sendEmptyMessage(ACTION_UPDATE);
    }

    @Override
    public void setCallback(final IParseCallback cb) {
        // Plain assignment, read later on eThread by the ACTION_CALLBACK branch.
        parseCallback = cb;
    }

    @Override
    public void parser(final String url, final long curTimestamp) {
        // A cache hit for this url and timestamp goes straight to ACTION_CALLBACK without touching
        // parsesInFlight, so cached answers never hold back an install.
        MediaInfo mediaInfo=(MediaInfo) MemoryCache.getInstance().getCache(url, curTimestamp);
        if(mediaInfo!=null){
            Message msg = eHandle.obtainMessage();
            msg.what = ACTION_CALLBACK;
            msg.obj = mediaInfo;
            msg.arg1 = IParseCallback.EVENT_PARSE_SUCCESS;
            eHandle.sendMessage(msg);
            return;
        }
        Message msg = eHandle.obtainMessage();
        msg.what = ACTION_PARSE;
        msg.obj = url;
        // arg1 is an int, so the long timestamp is cast here, and parserImp receives that int.
        msg.arg1 =(int) curTimestamp;
        eHandle.sendMessage(msg);
    }
    
    private  void  updateImp(Context context){
        new Thread(new Runnable(){

            @Override
            public void run() {
                // A fresh UpdaterImp on each update. download is tried only after check returns
                // true, and nothing is queued if either returns false.
                UpdaterImp updater = new UpdaterImp();
                updater.init(mContext);
                if(updater.check() && updater.download()){
                    Message msg = eHandle.obtainMessage();
                    msg.what = ACTION_UPDATE_FINISH;
                    msg.obj = updater;
                    eHandle.sendMessage(msg);
                }
            }
            
        }).start();
         
    }
    /**
     * Each request gets its own thread. parsesInFlight is counted down only after the result has
     * been posted.
     */
    private  void  parserImp(final String url, final int curTimestamp){
        new Thread(new Runnable(){
            @Override
            public void run() {
                // UrlParser is initialised on every request, on the worker thread, right before it
                // parses.
                UrlParser.getInstance().init(mContext);
                IParseResult result = UrlParser.getInstance().parser(url, curTimestamp);
                Message msg = eHandle.obtainMessage();
                msg.what = ACTION_CALLBACK;
                // Status, error code and MediaInfo are copied into the message so that
                // handleMessage can choose between success and error.
                msg.obj = result.getMediaInfo();
                msg.arg1 = result.getParserStatus();
                msg.arg2 = result.getErrCode();
                eHandle.sendMessage(msg);
                synchronized (this) {
                    parsesInFlight.decrementAndGet();
                }
            }
            
        }).start();
    }

    @Override
    public String getVersion() {
        // Always the constant "1.1".
        return VERSION;
    }

}
