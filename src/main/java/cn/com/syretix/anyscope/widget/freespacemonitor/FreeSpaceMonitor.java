package cn.com.syretix.anyscope.widget.freespacemonitor;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

/**
 * Watches the free space of external storage while a video is recorded. Create it on the main
 * thread; the listener is called there.
 */
public class FreeSpaceMonitor {

    /** 100 MiB: less free space than this (or just this) is not enough to record. */
    private static final long THRESHOLD_BYTES = 100L * 1024 * 1024;
    private static final long CHECK_INTERVAL_MS = 1000;

    public interface FreeSpaceCheckerListener {
        void onExceed();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FreeSpaceCheckerListener mListener;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (checkFreeSpace()) {
                mHandler.postDelayed(this, CHECK_INTERVAL_MS);
            } else if (mListener != null) {
                mListener.onExceed();
            }
        }
    };

    /** True while the free space is above the threshold. */
    public boolean checkFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() > THRESHOLD_BYTES;
    }

    public long getThreshold() {
        return THRESHOLD_BYTES;
    }

    public void setListener(FreeSpaceCheckerListener listener) {
        mListener = listener;
    }

    /** Checks now and then every second, calling onExceed once when space runs short. */
    public void start() {
        mHandler.removeCallbacks(mCheck);
        mHandler.post(mCheck);
    }

    public void stop() {
        mHandler.removeCallbacks(mCheck);
    }
}
