/*
 * Wraps an IInerJavaScriptCore, created through JavaScriptCoreImpFactory, behind a one-time init
 * flag. init builds and initialises the implementation, and getJavaScriptObject hands it out only
 * after a successful init. unInit tears it down, so a later init starts fresh.
 */
package com.quadarix.middleware;

import android.content.Context;

import com.quadarix.middleware.interfaces.IInerJavaScriptCore;
import com.quadarix.middleware.interfaces.forjs.IJavaScriptCore;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;

public class JavaScripCore{
    IInerJavaScriptCore javaScriptCoreImp = null;
    boolean bInit = false;
    public JavaScripCore(){
    };
    
    public boolean init(Context context, UtilsImp utils, MediaPlayerImp mediaPlayerImp){
        if (!bInit){
            if (javaScriptCoreImp == null){
                javaScriptCoreImp =  JavaScriptCoreImpFactory.create(context); 
            }
            // After a failed init the same object stays and is retried on the next call, without
            // going through the factory again.
            bInit = javaScriptCoreImp.init(context, utils, mediaPlayerImp);
        }
        return bInit;
    }
    
    public IJavaScriptCore getJavaScriptObject(){
       return bInit ?  javaScriptCoreImp : null;
    }
    
    public void unInit(){
        if (bInit){
            bInit = false;
            javaScriptCoreImp.unInit();
            javaScriptCoreImp = null;
        } 
    }
}
