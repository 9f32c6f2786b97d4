/*
 * Adds a lifecycle to the script-facing core: init with a context, utilities and player, then
 * unInit.
 */
package com.quadarix.middleware.interfaces;

import android.content.Context;

import com.quadarix.middleware.interfaces.forjs.IJavaScriptCore;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;

public interface IInerJavaScriptCore extends IJavaScriptCore {
    boolean init(Context context, UtilsImp utils, MediaPlayerImp mediaPlayerImp);
    void unInit();
}
