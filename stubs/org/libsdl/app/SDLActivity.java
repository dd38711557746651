/* Stand-in for SDL's Android layer (org.libsdl.app.SDLActivity; SDL's Java layer and its native
 * player are outside code no registry serves, and a renderer): a full-screen SurfaceView, and a
 * nativeRunMain that decodes nothing, logs its arguments and waits until the screen ends it. */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;

public abstract class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    private static final Object sMainLock = new Object();

    public static SDLActivity mSingleton;
    public static SurfaceView mSurface;
    /** Set when the screen, not the native main, ended the player. */
    public static volatile boolean mExitCalledFromJava;
    /** The arguments of the last nativeRunMain call (null until it runs). */
    public static volatile String[] lastArguments;

    /** The native library holding the player's main function. */
    public abstract String getMainSharedObject();

    public abstract String getMainFunction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mExitCalledFromJava = false;
        lastArguments = null;
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }

    @Override
    public void onBackPressed() {
        endMain();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        endMain();
        super.onDestroy();
    }

    private static void endMain() {
        synchronized (sMainLock) {
            mExitCalledFromJava = true;
            sMainLock.notifyAll();
        }
    }

    /** Runs the player's main function: here it only logs its arguments and waits for the screen to end it. */
    public static void nativeRunMain(String library, String function, String[] arguments) {
        Log.i(TAG, "nativeRunMain " + library + " " + function + " " + Arrays.toString(arguments));
        lastArguments = arguments;
        synchronized (sMainLock) {
            while (!mExitCalledFromJava) {
                try {
                    sMainLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The native main ended by itself: closes the screen. */
    public static void handleNativeExit() {
        Log.i(TAG, "handleNativeExit");
        final SDLActivity activity = mSingleton;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
