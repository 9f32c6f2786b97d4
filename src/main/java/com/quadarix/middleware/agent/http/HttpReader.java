/*
 * Reads an HTTP resource from a chosen byte offset and opens a new connection on each Seek. The
 * constructor stores the URL, timeouts, user agent and referer in an HttpMessage from the agent
 * package. Seek closes any previous connection, sends a Range request from the offset, fills the
 * response fields, and leaves the body stream for Read. Read returns -1 until a Seek succeeds, and
 * close releases the connection and the stream.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpReader{
	public static final String TAG = "HttpReader";
	public static final int DEFAULT_CONTIMEOUT = 5000;
	public static final int DEFAULT_READTIMEOUT = 5000;
	public static final int MAX_RETRY=10;
	
	/**
	 * This is com.quadarix.middleware.agent.HttpMessage, not
	 * com.quadarix.middleware.agent.http.HttpMessage.
	 */
	public com.quadarix.middleware.agent.HttpMessage httpMessage_ = new com.quadarix.middleware.agent.HttpMessage();
	
	private HttpURLConnection httpConnection_=null;
	private InputStream inStream_=null;
	
	public HttpReader(String strUrl) {
		this(strUrl,DEFAULT_CONTIMEOUT,DEFAULT_READTIMEOUT,"","");
	} 
	/**
	 * A timeout of 0 becomes 5000 ms, and an empty userAgent is replaced by a default string.
	 * userAgent must not be null, because equals is called on it.
	 */
	public HttpReader( String strUrl, int connect_timeout,int read_timeout,String userAgent,String referer){
		httpMessage_.requ_.fromUrl_ = strUrl;
		httpMessage_.requ_.connectTimeOut_ = connect_timeout;
		if( httpMessage_.requ_.connectTimeOut_ == 0 ){
			httpMessage_.requ_.connectTimeOut_ = DEFAULT_CONTIMEOUT;
		}
		httpMessage_.requ_.readTimeOut_ = read_timeout;
		if( httpMessage_.requ_.readTimeOut_ == 0 ){
			httpMessage_.requ_.readTimeOut_ = DEFAULT_READTIMEOUT;
		}
		httpMessage_.requ_.userAgent_ = userAgent;
		if( httpMessage_.requ_.userAgent_.equals("") ){
			httpMessage_.requ_.userAgent_ = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 " +
	                "(KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12";
		}
		httpMessage_.requ_.referer_ = referer;
		
	}
	
	/**
	 * Returns -1 before any successful Seek, as well as at end of stream.
	 */
	public int Read(byte[] b, int off, int len) throws IOException{
		int r=-1;
		if (inStream_!=null){
			r= inStream_.read(b,off,len);
			
		}
		
		return r;
	}

	/**
	 * Each call closes the current connection and opens a new one, so the offset can move
	 * backwards as well as forwards.
	 */
	public void Seek( long startPos ) throws IOException {
		MLog.i(TAG,"seek ======> startPos["+startPos+"], url["+httpMessage_.requ_.fromUrl_+"]");
		close();
		
		URL url = new URL(httpMessage_.requ_.fromUrl_);
		httpConnection_ = (HttpURLConnection)url.openConnection();
		httpConnection_.setConnectTimeout(httpMessage_.requ_.connectTimeOut_);
		httpConnection_.setReadTimeout(httpMessage_.requ_.readTimeOut_);
		// Open-ended range; for example, startPos 1024 sends "bytes=1024-".
		httpConnection_.setRequestProperty("Range", "bytes="+startPos+"-");
		httpMessage_.requ_.startPos_ = startPos;
		// getResponseCode sends the request. On a non-2xx status the method waits 200 ms, closes,
		// and throws, so the field state matches a closed reader.
		int responseCode = httpConnection_.getResponseCode();
		if ((responseCode <200) || (responseCode>=300)){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			close();
			throw new IOException("HTTP responseCode="+responseCode);
		}
		
		MLog.i(TAG,"Remote HttpResponse====>");
		MLog.i(TAG,httpConnection_.getHeaderFields().toString());
		
		// The final URL follows the same rules as Reponse.Init: a relative location is joined to
		// the domain of fromUrl.
		httpMessage_.resp_.finalLocation_ = httpConnection_.getURL().toString();
	    if( !httpMessage_.resp_.finalLocation_.startsWith("http://") && !httpMessage_.resp_.finalLocation_.startsWith("https://") ){
	    		if( httpMessage_.resp_.finalLocation_.startsWith("/") ){
	    			httpMessage_.resp_.finalLocation_ =HttpUtil.GetDomainFromUrl(httpMessage_.requ_.fromUrl_) + httpMessage_.resp_.finalLocation_.substring(1);
	    		}
	    		else{
	    			httpMessage_.resp_.finalLocation_ =HttpUtil.GetDomainFromUrl(httpMessage_.requ_.fromUrl_) + httpMessage_.resp_.finalLocation_;
	    		}	
	    }
	    httpMessage_.resp_.contentType_ = httpConnection_.getContentType();
	    httpMessage_.resp_.in_ = httpConnection_.getInputStream();

	    
	    boolean bChunked = false;
	    String chunked = httpConnection_.getHeaderField("Transfer-Encoding");
	    if( chunked != null  ){
	    		if( chunked.equalsIgnoreCase("chunked"))
	    			bChunked =true;
	    }
	    if( bChunked ){
	    		httpMessage_.resp_.isChunked_ = true;
	    		httpMessage_.resp_.contentLength_ = -1;
	    }
	    else{
	    		// For a 206 reply this is the length of the remaining part, not of the whole
	    		// resource; for example, 10000 total bytes from offset 4000 gives 6000.
	    		httpMessage_.resp_.contentLength_ = httpConnection_.getContentLength();
	    		if( httpMessage_.resp_.contentLength_ == -1 ){
	    			
		    		String strContentLength = httpConnection_.getHeaderField("Content-Length");
		    		if( strContentLength != null &&  !strContentLength.equals("") ){
		    			try{
		    				httpMessage_.resp_.contentLength_ = StringUtils.StringToLong(strContentLength);
		    			}
		    			catch(NumberFormatException e){
		    				httpMessage_.resp_.contentLength_ = 0;
		    			}
		    			
		    		}
		    		else{
		    			httpMessage_.resp_.isChunked_ = true;
		    		}
	    		}
	    }
	    MLog.i(TAG,"seek ======> end: contentLength["+httpMessage_.resp_.contentLength_+"]");
	    inStream_ = httpConnection_.getInputStream();
	    // A server that ignores Range answers 200 from byte 0, so the bytes before startPos are skipped.
	    if( responseCode == HttpURLConnection.HTTP_OK && startPos > 0 ){
	    		// skip may skip fewer bytes than asked, so it loops until the offset is reached,
	    		// stopping early if skip returns 0 or less; for example, 5000 may take 4096 and
	    		// then 904.
	    		long skipped = 0;
	    		while( skipped < startPos ){
	    			long n = inStream_.skip(startPos - skipped);
	    			if( n <= 0 )
	    				break;
	    			skipped += n;
	    		}
	    }
	    
	    
	}
	

	/**
	 * Disconnects before closing the stream, and nulls both so that a second call does nothing.
	 */
	public void close() {
		if (httpConnection_ != null){
			httpConnection_.disconnect();
			httpConnection_ = null;
		}
		if (inStream_ !=null){
	        try {
				inStream_.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        inStream_ = null;
		}
		
		
	}
	

	
}
