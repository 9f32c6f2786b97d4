/*
 * Singleton local HTTP proxy that owns an HTTPServer and registers itself as its request listener.
 * Each incoming request is handed to RequestParser_New. Start binds the server either to a given
 * address or, from a start port, to the first of up to 20 consecutive ports that opens; the bound
 * address then feeds GetAgentAddr and the generatePlayUrl methods. Download status from DownInfo
 * is relayed through one internal callback to the external Callback and the Handler. Buffering
 * notices drive a 500 ms BufferTimerTask timer until buffer-done, stop or Stop.
 */
package com.quadarix.middleware.agent;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.middleware.agent.downloader.DownInfo;
import com.quadarix.middleware.agent.task.BufferTimerTask;
import com.quadarix.middleware.agent.task.RequestAnalyzerCache;
import com.quadarix.middleware.http.HTTPRequest;
import com.quadarix.middleware.http.HTTPRequestListener;
import com.quadarix.middleware.http.HTTPServer;
import com.quadarix.middleware.util.MD5Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;

public class HttpAgent implements HTTPRequestListener{

    // tag name
    static final String TAG = "HttpAgent";

    // 单实例对象
    private static HttpAgent instance = null;

    // HTTPServer
    private HTTPServer httpServer_ = null;

    private String bindIp_ = "";
    private int bindPort_ = 0;
    /**
     * Guards both Start overloads against reopening; it ends true only when both open and start
     * succeed.
     */
    private boolean isStart = false;

    // handler
    private Handler myHandle_ = null;
    
    private Callback OutCb = null;
    private Callback newAgentCb = null;
    
    /**
     * Defaults to 4*1024*1024 = 4194304 bytes; this class only stores the value and returns it.
     */
    private long bufferSize = 4*1024*1024;
    /**
     * Non-null only while a buffering notice is active. Each new notice replaces it, and
     * buffer-done, stop and Stop cancel it and clear it.
     */
    private Timer bufferTimer = null;

    /**
     * Start(int) tries ports bindPort through bindPort+19.
     */
    private static int retryOpenCount_ = 20;
    
    //setRequestProperty
    private HashMap<String,String> headers;

    

    // constuctor
    private HttpAgent(){
        Log.i(TAG,"HttpAgent" + "==================" + this.hashCode());
        // Registering here makes every request to this server reach httpRequestRecieved.
        httpServer_ = new HTTPServer("HttpAgent");
        httpServer_.addRequestListener(this);
        
        // The single callback given to DownInfo. It passes each message first to OutCb and then to
        // myHandle_, and skips whichever of them is unset.
        newAgentCb = new Callback(){
            @Override
            public void update(Message msg) {
                // The same HttpAgent lock as SetCallback, so OutCb can't change between check and call.
                synchronized(HttpAgent.this){
                    if (OutCb != null)
                    {
                        Log.i(TAG,"OutCb.update=============>"+msg.what+","+msg.arg1);
                        OutCb.update(msg);
                    }
                    if(myHandle_!=null){
                        Log.i(TAG,"handler.sendMessage=============>"+msg.what+","+msg.arg1);
                        myHandle_.sendMessage(msg);
                    }
                }
            }
        };
        DownInfo.setCallback(newAgentCb);
    }

    /**
     * Synchronized lazy creation; RequestAnalyzerCache is cleared only when the instance is first
     * made, not on later calls.
     */
    public synchronized static HttpAgent getInstance() {

        if (instance == null) {
            instance = new HttpAgent();
            RequestAnalyzerCache.getIns().clear();
        }
        return instance;
    }
    
    // 设置handler,这个不是线程安全的
    public void SetHandler(Handler handle) {
        myHandle_ =handle;
    }

    /*设置内存缓冲大小*/
    public void SetBufferSize(long size){
        Log.i(TAG, "SetBufferSize=============>"+size);
        bufferSize =size;
    }
    /*获取内存缓冲大小*/
    public long GetBufferSize(){
        return bufferSize;
    }
    
    /*设置HTTP请求头*/
    public void setRequestHeaders(HashMap<String, String> headers) {
        // The map is stored as given, so later changes by the caller show through
        // getRequestHeaders.
        this.headers=headers;

    }
    /*获取HTTP请求头*/
    public HashMap<String, String> getRequestHeaders() {
        return headers;
    }

    /**外部回消息的接口*/
    public void SetCallback(Callback cb){
        synchronized(this){
            Log.i(TAG,"SetCallback=============>" + cb);
            OutCb = cb;
        }
    }
    // inner class for pass message data
    public class MessageData {
        /**
         * Each int field starts at -1 and data at null.
         */
        public int arg1 = -1;
        public int arg2 = -1;
        public int arg3 = -1;
        public int arg4 = -1;
        public Object data = null;
    }
    
    // 获取下载状态和播放状态的传递对象
    public interface Callback{
        void update(Message msg);
    }

    // 启动httpServer
    public boolean Start(String bindIp, int bindPort) {
        
        // Calling again while running keeps the first binding and ignores the new bindIp and
        // bindPort.
        if(isStart==false){
            // open server
            isStart = httpServer_.open(bindIp, bindPort);
            // start server
            if (isStart == true) {
                isStart = httpServer_.start();
            }
            
            if(isStart==true){
                // The address and port are read back from the server rather than taken from the
                // arguments.
                bindPort_ = httpServer_.getBindPort();
                bindIp_ = httpServer_.getBindAddress();
            }
            
            Log.i(TAG, "Start At =======>Ip["+bindIp_ +"]: port["+ bindPort_+ "]... :" + (isStart == true?"Success":"Fail"));
        }else{
            Log.i(TAG, "already Start At =======>Ip["+bindIp_ +"]: port["+ bindPort_+ "]");
        }
        return isStart;
    }
    
    
    // 启动httpServer
    public boolean Start(int bindPort){
        boolean ret = false;
        
        Log.i(TAG, "Start At =======>" + bindPort);
        
        // new try
        for(int i=0; i<retryOpenCount_; i++){
        
            Log.i(TAG, "try open =======>" + bindPort+i);
        
            // Already running: returns true at once without opening another port.
            if(isStart==true){
                Log.i(TAG, "already Start At =======> Ip["+bindIp_ +"]: port["+ bindPort_+ "]");
                ret = true;
                break;
            }
            // open server
            isStart = httpServer_.open(bindPort+i);

            // start server
            if (isStart == true) {
                isStart = httpServer_.start();
            }

            if(isStart==true){
                bindPort_ = httpServer_.getBindPort();
                bindIp_ = "127.0.0.1";
                
                Log.i(TAG, "Start At =======> Ip["+bindIp_ +"]: port["+ bindPort_+ "]... :Success");
                ret = true;
                break;
            }else{
                Log.i(TAG, "Start At =======> Ip["+bindIp_ +"]: port["+ bindPort_+ "]... :Fail then will retry next port");
            }
        }

        return ret;
    }

    // 停止httpServer
    public void Stop() {
        // Stop clears isStart, so a later Start opens the server again; the bound address stays.
        if (isStart == true) {
            httpServer_.stop();
            isStart = false;
        }
        // The buffering timer is cancelled even when the server was not running.
        if(bufferTimer!=null){
            bufferTimer.cancel();
            bufferTimer =null;
        }
        Log.i(TAG, "Stop");
    }
    // 是否打开
    public boolean IsOpen(){
        return isStart;
    }
    
    // 返回代理服务的地址
    public String GetAgentAddr(){
        return "http://" + bindIp_ + ":" + bindPort_ +"/?Action=agent";
    }

    // 生成唯一标识
    public String generateUID(String url){
        // MD5 of the url with the current millisecond count appended, so the same url requested at
        // different times gets different ids.
        return MD5Util.getMD5String(url)+System.currentTimeMillis();
    }
    
    public boolean isSupportUrl(String url){
        if(url==null){
            return false;
        }else{
            return url.startsWith("http://");
        }
    }
    
    // 生成播放url 加encode
    public String generatePlayUrl(String sessionId,String url){
        return "http://" + bindIp_ + ":" + bindPort_ +"/?Action=agent&" +"SessionId="+sessionId+"&url="+URLEncoder.encode(url);
    }
    
    // 生成播放url 加encode
    public String generatePlayUrl1(String sessionId,String url,String ext){
        // A null or empty ext gives the same URL as generatePlayUrl; otherwise curExt is appended
        // without encoding.
        if(ext!=null && ext.equals("")==false){
            return "http://" + bindIp_ + ":" + bindPort_ +"/?Action=agent&" +"SessionId="+sessionId+"&url="+URLEncoder.encode(url)+"&curExt="+ext;
        }else{
            return "http://" + bindIp_ + ":" + bindPort_ +"/?Action=agent&" +"SessionId="+sessionId+"&url="+URLEncoder.encode(url);
        }
    }

    @Override
    // local httpServer 接口
    public void httpRequestRecieved(HTTPRequest httpReq) {

        Log.i(TAG,"Local HTTPRequest =======>"+Thread.currentThread().getId());

        // 处理 mserer的请求
        RequestParser_New.GetResponse(httpReq);
        Log.i(TAG,"httpRequestRecieved end  =======>  "+Thread.currentThread().getId());

    }

    public void NotifyPlayStart(String sessionId){
        
    }
    public void NotifyPlayStart(String url, String sessionId, String ext){
        
    }
    
    public void NotifyPlayBuffering(String sessionId, int duration){
        Log.i(TAG, "NotifyPlayBuffering");
        // Sets the total duration on the current DownInfo, then restarts the timer. Cancelling the
        // previous timer keeps only one BufferTimerTask running; it first runs at once, then every
        // 500 ms.
        DownInfo.getCurInstance().setAllDuration(duration);
        if(bufferTimer!=null){
            bufferTimer.cancel();
        }
        bufferTimer = new Timer();   
        bufferTimer.schedule(new BufferTimerTask(), 0, 500);
    }
    public void NotifyPlayBufferDone(String sessionId){
        Log.i(TAG, "NotifyPlayBufferDone");
        // Buffer-done and stop clear the timer in the same way; calling either twice is harmless
        // because of the null check.
        if(bufferTimer!=null){
            bufferTimer.cancel();
            bufferTimer=null;
        }
    }
    public void NotifyPlayStop(String sessionId){
        Log.i(TAG, "NotifyPlayStop");
        if(bufferTimer!=null){
            bufferTimer.cancel();
            bufferTimer=null;
        }
    }
}
