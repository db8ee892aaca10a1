package client.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * A relative path is taken from userDir, which ends with a separator; an absolute one stays.
     */
    public static String getCanonicalPath(String path, String userDir) {
        // A path that is not absolute is joined to userDir by plain string concatenation, so
        // "/home/u/" + "in.bin" gives "/home/u/in.bin".
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(userDir + path);
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static boolean isExists(String path) {
        return new File(path).exists();
    }
}
