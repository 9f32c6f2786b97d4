/*
 * Update steps; VideoCrackImp calls init, then check, download, and finally install.
 */
package com.quadarix.middleware;

import android.content.Context;

public interface IUpdater{
    void init(Context context);
    boolean check();
    boolean download();
    boolean install();
}
