/*
 * Checks JavaScripCore's lifecycle. A failed init exposes no object, successful inits share one
 * BaseJavaScriptCoreImp, and unInit drops it so the next init builds a new one.
 */
package com.quadarix.middleware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadarix.middleware.imps.BaseJavaScriptCoreImp;
import com.quadarix.middleware.interfaces.forjs.IJavaScriptCore;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaScripCoreTest {
    @Test
    public void initKeepsTheCoreUntilUnInit() {
        Context context = RuntimeEnvironment.getApplication();
        JavaScripCore core = new JavaScripCore();
        assertFalse(core.init(null, new UtilsImp(), new MediaPlayerImp()));
        assertNull(core.getJavaScriptObject());
        // The object present before any successful init is expected to be the one later handed
        // out.
        IJavaScriptCore first = core.javaScriptCoreImp;

        assertTrue(core.init(context, new UtilsImp(), new MediaPlayerImp()));
        assertSame(first, core.getJavaScriptObject());
        assertTrue(first instanceof BaseJavaScriptCoreImp);
        // A second init while the core is active must keep the same object.
        assertTrue(core.init(context, new UtilsImp(), new MediaPlayerImp()));
        assertSame(first, core.getJavaScriptObject());

        core.unInit();
        assertNull(core.getJavaScriptObject());
        assertTrue(core.init(context, new UtilsImp(), new MediaPlayerImp()));
        // After unInit a fresh core object is expected, not the earlier one.
        assertNotSame(first, core.getJavaScriptObject());
    }
}
