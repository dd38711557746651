package cn.com.syretix.anyscope.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, in the preferences named Constants.PREFS_NAME. One instance until
 * release().
 */
public class Settings {

    private static final String KEY_PHOTO_720P = "photo720p";

    private static Settings instance;

    private final SharedPreferences prefs;

    private Settings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    /** Whether photos are taken at 720p; false until saved. */
    public boolean getParameterForPhoto720p() {
        return prefs.getBoolean(KEY_PHOTO_720P, false);
    }

    public static synchronized void release() {
        instance = null;
    }
}
