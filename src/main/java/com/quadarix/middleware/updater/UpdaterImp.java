/*
 * Updates a component in three calls that share componentUrl_. check reads the offered URL from
 * the update server, download saves that URL's content to a fixed temporary file in the app's
 * files directory, and install renames that file to the URL's last path segment. The calls must
 * come in that order, since download and install use the URL that check stored.
 */
package com.quadarix.middleware.updater;

import android.content.Context;

import com.quadarix.middleware.Config;
import com.quadarix.middleware.IUpdater;
import com.quadarix.middleware.agent.http.HttpReader;
import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.urlparser.UrlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches the newer parser component that the update server offers, and puts it beside the
 * app's files under the last segment of its URL.
 */
public class UpdaterImp implements IUpdater {
    private static final String TAG = "UpdaterImp";
    private Context mContext;
    private String componentUrl_ = "";

    @Override
    public void init(Context context) {
        mContext = context;
    }

    /** The answer's first line is the newer component's URL, empty when there is none. */
    @Override
    public boolean check() {
        try {
            componentUrl_ = UrlParser.readFirstLine(Config.LUA_UPDATE_URL);
        } catch (IOException e) {
            MLog.i(TAG, "check failed: " + e.getMessage());
            // A failed check clears any earlier URL so the later steps don't reuse it.
            componentUrl_ = "";
        }
        return !componentUrl_.isEmpty();
    }

    @Override
    public boolean download() {
        HttpReader reader = new HttpReader(componentUrl_);
        try (FileOutputStream out = new FileOutputStream(tempFile())) {
            reader.Seek(0);
            byte[] buffer = new byte[8192];
            for (int n = reader.Read(buffer, 0, buffer.length); n != -1; n = reader.Read(buffer, 0, buffer.length)) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            MLog.i(TAG, "download failed: " + e.getMessage());
            return false;
        } finally {
            reader.close();
        }
    }

    @Override
    public boolean install() {
        // For ".../component/031.lua" the target is "031.lua"; a URL with no slash keeps its whole
        // text as the name.
        File target = new File(mContext.getFilesDir(), componentUrl_.substring(componentUrl_.lastIndexOf('/') + 1));
        // An earlier copy is deleted first; the result reports only whether the rename succeeded.
        target.delete();
        return tempFile().renameTo(target);
    }

    private File tempFile() {
        return new File(mContext.getFilesDir(), "component.download");
    }
}
