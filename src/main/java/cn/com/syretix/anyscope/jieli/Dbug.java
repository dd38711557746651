package cn.com.syretix.anyscope.jieli;

import android.util.Log;

/** Debug logging, as Log.e does. */
public class Dbug {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
