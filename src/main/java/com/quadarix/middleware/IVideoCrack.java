/*
 * Contract for a video URL parser: setup, component refresh, result callback, parse requests,
 * version.
 */
package com.quadarix.middleware;

import android.content.Context;

public interface IVideoCrack{
    public void init(Context context);
    public void update();
    public void setCallback(final IParseCallback call);
    public void parser(final String srcUrl, final long timeStamp);
    public String getVersion();
}
