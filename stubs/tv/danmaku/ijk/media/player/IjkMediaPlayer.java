/* Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java; no registry serves
 * the build this app calls, with its snapshot, recording, RTCP and message-bus members). A renderer
 * in name only: it loads no native library, decodes nothing and draws no frame. It reports prepared
 * once started on a source; a snapshot is a plain PNG of the asked size, a recording an empty file.
 * Like the library, it delivers its events on the main thread. A run acting as the scope reaches
 * the playing player through current() and sends it RTCP sender reports and errors. */
package tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IjkMediaPlayer implements IMediaPlayer {

    private static final String TAG = "IjkMediaPlayer";

    private static final Bus MESSAGE_BUS = new MainThreadBus();

    private static volatile IjkMediaPlayer sCurrent;

    private final Handler mEventHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReleased;
    private String mDataSource;
    private int mRtpJpegParsePacketMethod;
    private String mRecordFile;

    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnReceivedRtcpSrDataListener mOnReceivedRtcpSrDataListener;
    private OnTookPictureListener mOnTookPictureListener;
    private OnRecordVideoListener mOnRecordVideoListener;

    /** The screens pass null for the loader; there is no native library behind this stand-in. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    /** The player's messages to the app (what 100: connection lost), delivered on the main thread. */
    public static Bus getMessageBus() {
        return MESSAGE_BUS;
    }

    /** The player last started and not stopped since, or null. */
    public static IjkMediaPlayer current() {
        return sCurrent;
    }

    public void setDataSource(String path) {
        mDataSource = path;
    }

    /** Frames would be drawn into this surface; this stand-in draws none, so keeps none. */
    public void setSurface(Surface surface) {
    }

    public void setRtpJpegParsePacketMethod(int method) {
        mRtpJpegParsePacketMethod = method;
    }

    public int getRtpJpegParsePacketMethod() {
        return mRtpJpegParsePacketMethod;
    }

    public void start() {
        if (mDataSource == null) {
            Log.e(TAG, "start without a data source");
            return;
        }
        sCurrent = this;
        post(new Runnable() {
            public void run() {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void stop() {
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    /** Events not yet delivered are dropped. */
    public void release() {
        stop();
        mReleased = true;
    }

    /** Writes num plain PNGs of width x height into dir: name.png, then name_2.png and on. */
    public void takePicture(String dir, String name, int width, int height, int num) {
        for (int i = 1; i <= num; i++) {
            tookPicture(1, null);
            File file = new File(dir, name + (i == 1 ? "" : "_" + i) + ".png");
            if (width <= 0 || height <= 0) {
                tookPicture(-1, file.getPath());
                continue;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                tookPicture(0, file.getPath());
            } catch (IOException e) {
                Log.e(TAG, "snapshot failed: " + file, e);
                tookPicture(-1, file.getPath());
            } finally {
                bitmap.recycle();
            }
        }
    }

    /** Creates dir/name.mp4 and reports 0; width and height would size frames, which never come. */
    public void startRecordVideo(String dir, String name, int width, int height) {
        if (mRecordFile != null) {
            return;
        }
        File file = new File(dir, name + ".mp4");
        try {
            if (!file.createNewFile() && !file.isFile()) {
                throw new IOException("cannot create " + file);
            }
            mRecordFile = file.getPath();
            recordVideo(0, mRecordFile);
        } catch (IOException e) {
            Log.e(TAG, "recording failed", e);
            recordVideo(-1, file.getPath());
        }
    }

    /** Ends the recording and reports 1 with its file. */
    public void stopRecordVideo() {
        if (mRecordFile == null) {
            return;
        }
        recordVideo(1, mRecordFile);
        mRecordFile = null;
    }

    /** From the scope's side: its RTCP sender report reaches the listener. */
    public void receiveRtcpSrData(final byte[] data) {
        post(new Runnable() {
            public void run() {
                if (mOnReceivedRtcpSrDataListener != null) {
                    mOnReceivedRtcpSrDataListener.onReceivedRtcpSrData(IjkMediaPlayer.this, data);
                }
            }
        });
    }

    /** From the scope's side: the stream fails; unhandled, it completes. */
    public void fail(final int what, final int extra) {
        post(new Runnable() {
            public void run() {
                boolean handled = mOnErrorListener != null
                        && mOnErrorListener.onError(IjkMediaPlayer.this, what, extra);
                if (!handled && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnReceivedRtcpSrDataListener(OnReceivedRtcpSrDataListener listener) {
        mOnReceivedRtcpSrDataListener = listener;
    }

    public void setOnTookPictureListener(OnTookPictureListener listener) {
        mOnTookPictureListener = listener;
    }

    public void setOnRecordVideoListener(OnRecordVideoListener listener) {
        mOnRecordVideoListener = listener;
    }

    private void tookPicture(final int resultCode, final String fileName) {
        post(new Runnable() {
            public void run() {
                if (mOnTookPictureListener != null) {
                    mOnTookPictureListener.onTookPicture(IjkMediaPlayer.this, resultCode, fileName);
                }
            }
        });
    }

    private void recordVideo(final int resultCode, final String fileName) {
        post(new Runnable() {
            public void run() {
                if (mOnRecordVideoListener != null) {
                    mOnRecordVideoListener.onRecordVideo(IjkMediaPlayer.this, resultCode, fileName);
                }
            }
        });
    }

    private void post(final Runnable event) {
        mEventHandler.post(new Runnable() {
            public void run() {
                if (!mReleased) {
                    event.run();
                }
            }
        });
    }

    /** Otto's bus, taking posts from any thread and delivering them on the main thread. */
    private static class MainThreadBus extends Bus {

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
