/*
 * Always returns a new BaseJavaScriptCoreImp; the Context argument plays no part in the choice.
 */
package com.quadarix.middleware;

import android.content.Context;

import com.quadarix.middleware.imps.BaseJavaScriptCoreImp;
import com.quadarix.middleware.interfaces.IInerJavaScriptCore;

public class JavaScriptCoreImpFactory{
   public static IInerJavaScriptCore create(Context context){
       return new BaseJavaScriptCoreImp();
   }
}
