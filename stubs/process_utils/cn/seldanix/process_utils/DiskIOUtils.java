// Stand-in for the maker's utility library (cn.seldanix.process_utils), which no registry serves:
// only the members that this project calls, doing the real work on the file system.
package cn.seldanix.process_utils;

import java.io.File;

public class DiskIOUtils {
    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFileOrDir(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child.getPath());
            }
        }
        return file.delete();
    }
}
