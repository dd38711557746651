/* Stand-in for the UVC camera library (no registry serves the build this app calls): an
 * AppCompatActivity with a worker thread for queued tasks. */
package com.serenegiant.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private Handler mWorkerHandler;

    /** Runs the task on this screen's worker thread after delayMillis. */
    protected final synchronized void queueEvent(Runnable task, long delayMillis) {
        if (mWorkerHandler == null) {
            HandlerThread thread = new HandlerThread(getClass().getSimpleName());
            thread.start();
            mWorkerHandler = new Handler(thread.getLooper());
        }
        mWorkerHandler.postDelayed(task, delayMillis);
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            if (mWorkerHandler != null) {
                mWorkerHandler.getLooper().quit();
                mWorkerHandler = null;
            }
        }
        super.onDestroy();
    }
}
