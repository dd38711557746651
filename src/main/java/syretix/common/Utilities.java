package syretix.common;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the player screens keep their photos and videos, and how they name them.
 */
public class Utilities {

    private static final String APP_DIR = "AnyScope";

    private static long lastMediaTime;

    public static String getPhotoDirPath() {
        return getDirPath("Photo");
    }

    public static String getVideoDirPath() {
        return getDirPath("Video");
    }

    private static String getDirPath(String name) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), APP_DIR), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * A time-stamped name; a capture within the same millisecond as the last one moves on by one,
     * so two captures in a row never share a name.
     */
    public static synchronized String getMediaFileName() {
        long now = Math.max(System.currentTimeMillis(), lastMediaTime + 1);
        lastMediaTime = now;
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
    }
}
