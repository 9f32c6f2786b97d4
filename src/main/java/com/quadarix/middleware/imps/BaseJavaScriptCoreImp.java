/*
 * Holds the context, utilities and player given by init until unInit clears them.
 */
package com.quadarix.middleware.imps;

import android.content.Context;

import com.quadarix.middleware.interfaces.IInerJavaScriptCore;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;

/**
 * Keeps the context, utils and player that init hands in; init fails without a context.
 */
public class BaseJavaScriptCoreImp implements IInerJavaScriptCore {
    private Context mContext;
    private UtilsImp mUtils;
    private MediaPlayerImp mMediaPlayer;

    @Override
    public boolean init(Context context, UtilsImp utils, MediaPlayerImp mediaPlayerImp) {
        // A null context leaves any earlier values in place and reports failure.
        if (context == null) {
            return false;
        }
        mContext = context;
        mUtils = utils;
        mMediaPlayer = mediaPlayerImp;
        return true;
    }

    @Override
    public void unInit() {
        // Once unInit has run, the core no longer holds the context, utilities or player.
        mContext = null;
        mUtils = null;
        mMediaPlayer = null;
    }
}
