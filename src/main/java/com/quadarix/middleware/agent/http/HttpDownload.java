/*
 * Opens one HTTP connection with fixed timeouts and headers, checks for a 2xx status, and then
 * exposes the response body for reading. Both Open overloads call an initConnect that stores the
 * connection in connect_; Open then reads the status, logs the request and response headers, and
 * keeps the body stream in inStream_. The RequestInfo overload throws IOException on failure,
 * while the String overload returns a status or negative error code. Read and available give -1
 * and 0 until an Open succeeds, and close releases the stream and connection and resets both to
 * null.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.log.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class HttpDownload {
	public static final String TAG = "HttpDownload";
	public static final int DEFAULT_CONTIMEOUT = 15*1000;
	public static final int DEFAULT_READTIMEOUT = 30*1000;
	public static final String DEFAULT_USERAGENT="Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31";
	
	public static final String DEFAULT_CONNECTION="close";
	public static final int MAX_RETRY=10;
	public static final int ERRCODE_PARAMERR=-1;
	public static final int ERRCODE_INITERR=-2;
	public static final int ERRCODE_IOERR=-3;
	



	
	/**
	 * Written by initConnect and read by Open and close; it is null after a failed initConnect or
	 * after close.
	 */
	public  HttpURLConnection connect_=null;
	private InputStream inStream_=null;
	
	public ReponseInfo Open(RequestInfo requestInfo) throws IOException {
		MLog.i(TAG,"Open ======> startPos["+requestInfo.getStartPos()+"], url["+requestInfo.getUrl()+"]");
		initConnect(requestInfo);
		// initConnect swallows URL and openConnection errors and leaves connect_ null, so that
		// case surfaces here as response code -1.
		if (connect_ == null) {
			throw new IOException("HTTP responseCode=-1");
		}
		
		
		MLog.i(TAG,"HttpRequest ==========>");
		printConnectMap(connect_.getRequestProperties());
		// getResponseCode sends the request, so every header has to be set before this call.
		int responseCode = connect_.getResponseCode();
		// Any status outside 200–299 closes the connection before throwing; for example, 206
		// passes and 304 fails.
		if ((responseCode <200) || (responseCode>=300)){
			close();
			throw new IOException("HTTP responseCode="+responseCode);
		}
		MLog.i(TAG,"HttpResponse====>"+responseCode);
		printConnectMap(connect_.getHeaderFields());
	
		inStream_= connect_.getInputStream();
		// The ReponseInfo wraps the live connection, so the response is read while this object
		// still holds it open.
		return new ReponseInfo(requestInfo.getUrl(),connect_);
		
	}
	
	//returns the HTTP response code, or a negative ERRCODE_* on failure
	public int Open(String requestUrl) {
		MLog.i(TAG,"Open ======> url["+requestUrl+"]");
		int  responseCode=0;
		
		initConnect(requestUrl);
		// This also covers an I/O failure inside openConnection, which initConnect reports only by
		// leaving connect_ null.
		if (connect_ == null) {
			responseCode= ERRCODE_PARAMERR;
		}
		else{
		
			
			MLog.i(TAG,"HttpRequest ==========>");
			printConnectMap(connect_.getRequestProperties());
			try{
				responseCode = connect_.getResponseCode();
				// On a non-2xx status the HTTP code itself is returned after closing, so callers
				// tell it apart from the ERRCODE values by its sign.
				if ((responseCode <200) || (responseCode>=300)){
					MLog.i(TAG,"HttpResponse fail ====>"+responseCode);
					close();
				}
				else{
					MLog.i(TAG,"HttpResponse suc ====>"+responseCode);
					printConnectMap(connect_.getHeaderFields());
				
					inStream_= connect_.getInputStream();
					
				}
			}
			catch(IOException e){
				// An IOException from getResponseCode or getInputStream gives -3, and the
				// connection is left in connect_, so close() still applies.
				responseCode=ERRCODE_IOERR;
				e.printStackTrace();
			}
		}
		
		return responseCode;
	}
	
	
	/**
	 * Sets headers in three passes: the caller's headers, then the fixed User-Agent and
	 * Connection, then the HttpAgent headers. setRequestProperty replaces an existing value for
	 * the same key, so each later pass overrides the earlier ones.
	 */
	private void initConnect(RequestInfo requestInfo){
		
		URL url;
		try {
			url = new URL(requestInfo.getUrl());
			connect_ = (HttpURLConnection)url.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			connect_=null;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			connect_=null;
			return;
		} 
			
		connect_.setConnectTimeout(DEFAULT_CONTIMEOUT);
		connect_.setReadTimeout(DEFAULT_READTIMEOUT);
		HashMap<String, String> requestHeaders =requestInfo.getHttpHeader();

		for (Entry<String, String> entry : requestHeaders.entrySet()) {
			String key=entry.getKey();
			String val=entry.getValue();
			// Entries with a null key are skipped.
			if (key!=null & key!=""){
				connect_.setRequestProperty(key,val);
			}
		}
		connect_.setRequestProperty("User-Agent",DEFAULT_USERAGENT);
		connect_.setRequestProperty("Connection",DEFAULT_CONNECTION);
		// The HttpAgent singleton's headers go last and so win over both the per-request and the
		// fixed values.
		HashMap<String, String> httpAgentHeaders =HttpAgent.getInstance().getRequestHeaders();
		if (httpAgentHeaders!=null){
			for (Entry<String, String> entry : httpAgentHeaders.entrySet()) {
				String key=entry.getKey();
				String val=entry.getValue();
				if (key!=null & key!=""){
					connect_.setRequestProperty(key,val);
				}

			}
			
		}
		else{
			MLog.i(TAG,"HttpAgent return headers is null");
		}
		
		
		
	
	}
	
    /**
     * Same as the RequestInfo version, but with no per-request headers; only the fixed values and
     * the HttpAgent headers are set.
     */
    private void initConnect(String requestUrl){
    	URL url;
    	try {
			url = new URL(requestUrl);
			connect_ = (HttpURLConnection)url.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			connect_=null;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			connect_=null;
			return;
		} 
			
		connect_.setConnectTimeout(DEFAULT_CONTIMEOUT);
		connect_.setReadTimeout(DEFAULT_READTIMEOUT);

		connect_.setRequestProperty("User-Agent",DEFAULT_USERAGENT);
		connect_.setRequestProperty("Connection",DEFAULT_CONNECTION);
		HashMap<String, String> httpAgentHeaders =HttpAgent.getInstance().getRequestHeaders();
		if (httpAgentHeaders!=null){
			for (Entry<String, String> entry : httpAgentHeaders.entrySet()) {
				String key=entry.getKey();
				String val=entry.getValue();
				if (key!=null & key!=""){
					connect_.setRequestProperty(key,val);
				}

			}
			
		}
		else{
			MLog.i(TAG,"HttpAgent return headers is null");
		}
		
    }
    
    /**
     * Logs each header as "key:firstValue", and only the first value of a multi-valued header. The
     * status line has a null key in getHeaderFields, so it is logged as its value alone.
     */
    private void printConnectMap(Map<String, List<String>> maps){
        Iterator<Entry<String, List<String>>> keyValuePairs = maps.entrySet().iterator();
		for (int i = 0; i < maps.size(); i++) {
		    String prtTmp="";
		    Entry<String, List<String>> entry = keyValuePairs.next();
		    String key = entry.getKey();
		    if (key != null) {
		        prtTmp = key + ":";
		    } 
		    List<String> value = entry.getValue();
		    if (value.size() > 0) {
		        prtTmp = prtTmp + value.get(0);
		    } 
		    // With a null key and no values the text is empty, and a bare line break is logged
		    // instead.
		    if (prtTmp.equals("")) {
		    	prtTmp = prtTmp + "\r\n";
		    }
		    MLog.i(TAG,prtTmp);
		}
  
    }
    
	/**
	 * Returns -1 when no stream is open, the same value as end of stream, so callers cannot tell
	 * the two apart.
	 */
	public int Read(byte[] b, int off, int len) throws IOException{
		int r=-1;
		if (inStream_!=null)
			r= inStream_.read(b,off,len);
		return r;
	}
	
	/**
	 * Gives 0 both when no stream is open and when available() throws.
	 */
	public int available(){
		int ret=0;
		try {
			if (inStream_!=null)
				ret = inStream_.available();
	
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	

	/**
	 * Closes the body stream before disconnecting, then nulls both fields, so a second call does
	 * nothing.
	 */
	public void close() {
		
		if (inStream_!=null){
			try {
				inStream_.close();
			} catch (IOException e) {
				MLog.i(TAG,"close IOException==========>"+e.getMessage());
			}
			inStream_=null;
		}
		
		if (connect_!=null){
			connect_.disconnect();
			connect_=null;
		}
		
	}
	

	
}
