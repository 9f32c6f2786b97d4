/*
 * Holds the request settings and parsed response state for one HTTP exchange as two public nested
 * classes, each with Init and Clear. Request.Init fills in the target URL, timeouts and headers,
 * using defaults where values are missing. Reponse.Init reads the status, final URL, content type,
 * body stream, length and range from an HttpURLConnection. A resCode_ of -3 marks a response that
 * has not been initialized.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpMessage {
	public static final int DEFAULT_CONTIMEOUT = 5000;
	public static final int DEFAULT_READTIMEOUT = 5000; 
	
	public static class Request{
		public String fromUrl_ = null;
		public long startPos_ = 0;
		public String userAgent_ = "";
		public String referer_ = "";
		
		public int connectTimeOut_ = 0;
		public int readTimeOut_ = 0;
		public void Clear(){
			fromUrl_= null;
			startPos_ = 0;
			userAgent_ = "";
			referer_ = "";
			connectTimeOut_ = 0;
			readTimeOut_ = 0;
		}
		/**
		 * A null URL throws, and a timeout of 0 becomes 5000 ms. A null userAgent or referer keeps
		 * the previous value, while an empty userAgent is replaced by a default. startPos_ is not
		 * touched here.
		 */
		public void Init( String strUrl, int connect_timeout,int read_timeout,String userAgent,String referer ){
			if( strUrl == null ){
				throw new NullPointerException("url param null");
			}
			fromUrl_ = strUrl;
			
			connectTimeOut_ = connect_timeout;
			if( connectTimeOut_ == 0 ){
				connectTimeOut_ = DEFAULT_CONTIMEOUT;
			}
			readTimeOut_ = read_timeout;
			if( readTimeOut_ == 0 ){
				readTimeOut_ = DEFAULT_READTIMEOUT;
			}
			if( userAgent != null ){
				userAgent_ = userAgent;
				if( userAgent_.equals("") ){
					userAgent_ = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.95 Safari/537.36";
				}
			}
			if( referer != null ){
				referer_ = referer;
			}
		}
	}
	public static class Reponse{
		public int resCode_ = -3;
		public String finalLocation_="";
		public String ContentRange="";
		public String contentType_ = "";
		public long contentLength_ = 0;
		public boolean isChunked_ = false;
		public InputStream in_ = null;
		
		/**
		 * getResponseCode performs the request, so resCode_ is set before any other field is read.
		 */
		public void Init(HttpURLConnection connect,String fromUrl)throws IOException{
		    resCode_ = connect.getResponseCode();
		    finalLocation_ = connect.getURL().toString();
		    // A relative location is joined to the domain of fromUrl, with a leading '/' dropped
		    // first; for example "/a/b" becomes the domain followed by "a/b".
		    if( !finalLocation_.startsWith("http://") && !finalLocation_.startsWith("https://") ){
		    		if( finalLocation_.startsWith("/") ){
		    			finalLocation_ =HttpUtil.GetDomainFromUrl(fromUrl) + finalLocation_.substring(1);
		    		}
		    		else{
		    			finalLocation_ =HttpUtil.GetDomainFromUrl(fromUrl) + finalLocation_;
		    		}	
		    }
		    contentType_ = connect.getContentType();
		    in_ = connect.getInputStream();

		    
		    boolean bChunked = false;
		    String chunked = connect.getHeaderField("Transfer-Encoding");
		    if( chunked != null  ){
		    		if( chunked.equalsIgnoreCase("chunked"))
		    			bChunked =true;
		    }
		    // Chunked transfer gives length -1. Otherwise the header is parsed when
		    // getContentLength is -1; an unparseable value gives 0, and a missing header marks the
		    // body chunked with the length left at -1.
		    if( bChunked ){
		    		isChunked_ = true;
		    		contentLength_ = -1;
		    }
		    else{
		    		contentLength_ = connect.getContentLength();
		    		if( contentLength_ == -1 ){
			    			
				    		String strContentLength = connect.getHeaderField("Content-Length");
				    		if( strContentLength != null &&  !strContentLength.equals("") ){
				    			try{
				    				contentLength_ = StringUtils.StringToLong(strContentLength);
				    			}
				    			catch(NumberFormatException e){
				    				contentLength_ = 0;
				    			}
				    			
				    		}
				    		else{
				    			isChunked_ = true;
				    		}
		    		}
		    }
		    
		    

		    // When the server sends no Content-Range, one is built from the length; for example, a
		    // length of 1000 gives "bytes 0-999/1000", and a length of 0 or less gives "".
		    ContentRange =  connect.getHeaderField("Content-Range");
		    if(  ContentRange == null ){
		    		if( contentLength_ > 0 ){
		    			ContentRange =  "bytes 0-"+(contentLength_-1)+"/"+ contentLength_;
		    		}
		    		else{
		    			ContentRange ="";
		    		}
		    }
		}
		
		/**
		 * True for any status once Init has run, including error statuses.
		 */
		public boolean IsOpen(){
			return resCode_  != -3;
		}
		public boolean IsErr(){
			return  resCode_ < 200 ||  resCode_ >= 300;
		}
		public boolean IsOK(){
			return  resCode_ >= 200 &&  resCode_ < 300;
		}
		public void Clear(){
			resCode_  = -3;
			finalLocation_="";
			contentType_ = "";
			contentLength_ = 0;
			isChunked_ = false;
			in_ = null;
		}
	}
	
	
	/**
	 * Both halves are created with the message, so they are non-null unless reassigned.
	 */
	public Request requ_ = new Request();
	public Reponse resp_ = new Reponse();
	
	

}
