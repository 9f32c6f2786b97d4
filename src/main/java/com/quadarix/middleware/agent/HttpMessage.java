/*
 * Holds one proxied HTTP exchange. Request describes what to fetch (source URL, start offset, user
 * agent, referer, timeouts), and Reponse records the upstream outcome and its stream. resCode_ -3
 * marks a response not yet opened, and Clear restores that state so the Reponse can be reused.
 */
package com.quadarix.middleware.agent;

import java.io.InputStream;

public class HttpMessage {

    public Request requ_ = new Request();
    public Reponse resp_ = new Reponse();
    
    public class Request {
        public String fromUrl_ = null;
        public long startPos_ = 0;
        public String userAgent_ = "";
        public String referer_ = "";
        public int connectTimeOut_ = 0;
        public int readTimeOut_ = 0;
    }

    public class Reponse {
        public int resCode_ = -3; // -3未知
        public String finalLocation_ = ""; // 播放的url
        public String contentType_ = "";   // Content-Type
        public long contentLength_ = 0;    //实际大小
        public boolean isChunked_ = false; // 是否分块传输
        public InputStream in_ = null; // 读入流
        // 返回是否打开的
        public boolean IsOpen(){
            // Any code other than -3 counts as open, including error codes such as 404.
            return resCode_ != -3;
        }
        // 返回是否错误的
        public boolean IsErr(){
            // IsErr and IsOK are exact opposites: 206 is OK, while 302 and the -3 sentinel are
            // errors.
            return resCode_ < 200 || resCode_ >= 300;
        }
        public boolean IsOK(){
            return resCode_ >= 200 && resCode_ < 300;
        }
        public void Clear(){
            resCode_ = -3; // -3未知
            finalLocation_ = ""; // 播放的url
            contentType_ = "";   // Content-Type
            contentLength_ = 0;    // 实际大小
            isChunked_ = false; // 是否分块传输
            in_ = null; // 读入流
        }
    }

};
