// Stand-in for the maker's utility library (cn.seldanix.process_utils), which no registry serves:
// only the members that this project calls, doing the real work.
package cn.seldanix.process_utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MathProxy {
    /** Lowercase hex MD5 of the file, null when it is missing or unreadable. */
    public static String getFileMd5(String path) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(path)))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static boolean checkMd5sum(String path, String md5) {
        String actual = getFileMd5(path);
        return actual != null && actual.equalsIgnoreCase(md5);
    }
}
