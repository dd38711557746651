package cn.com.syretix.anyscope.widget.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a stream through an IjkMediaPlayer into a TextureView render view, and keeps the matrix the
 * screens turn and scale that view with. The player delivers its events on the main thread, and
 * this view hands them on as they come. It has no touch gestures.
 */
public class IjkVideoView extends FrameLayout {

    public static final int RENDER_TEXTURE_VIEW = 2;
    private static final String TAG = "IjkVideoView";

    private TextureRenderView mRenderView;
    private Surface mSurface;
    private IjkMediaPlayer mMediaPlayer;
    private String mPath;
    private int mAspectRatio;
    private int mRtpJpegParsePacketMethod;
    private TableLayout mHudView;

    private final Matrix mReviseMatrix = new Matrix();
    private final Matrix mNowMatrix = new Matrix();
    private OnSetMatrixCallbackBlock mMatrixCallback;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnReceivedRtcpSrDataListener mOnReceivedRtcpSrDataListener;
    private IMediaPlayer.OnTookPictureListener mOnTookPictureListener;
    private IMediaPlayer.OnRecordVideoListener mOnRecordVideoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRender(RENDER_TEXTURE_VIEW);
    }

    /** The view the picture is drawn in. */
    public interface IRenderView {
        View getView();
    }

    public interface OnSetMatrixCallbackBlock {
        void callback(Matrix matrix);
    }

    public IRenderView getmRenderView() {
        return mRenderView;
    }

    /** Only the texture view (2) is made here; asking for it again keeps the one there. */
    public void setRender(int render) {
        if (render != RENDER_TEXTURE_VIEW) {
            Log.e(TAG, "no render view of kind " + render);
            return;
        }
        if (mRenderView != null) {
            return;
        }
        mRenderView = new TextureRenderView(getContext());
        mRenderView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                mSurface = new Surface(texture);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                }
                mSurface.release();
                mSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(mRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Kept and shown on the HUD: the render view fills this view, as the player reports no video
     * size to fit.
     */
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        updateHud();
    }

    public void setHudView(TableLayout hudView) {
        mHudView = hudView;
        updateHud();
    }

    /** Shows the picture in a circle, as the scope's round lens sees it. */
    public void setViewCycleMode() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int d = Math.min(view.getWidth(), view.getHeight());
                int left = (view.getWidth() - d) / 2;
                int top = (view.getHeight() - d) / 2;
                outline.setOval(left, top, left + d, top + d);
            }
        });
        setClipToOutline(true);
    }

    /** Handed to each player this view opens. */
    public void setRtpJpegParsePacketMethod(int method) {
        mRtpJpegParsePacketMethod = method;
        updateHud();
    }

    /** Opens a new player on path, letting go of the one before. */
    public void setVideoPath(String path) {
        mPath = path;
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setRtpJpegParsePacketMethod(mRtpJpegParsePacketMethod);
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnReceivedRtcpSrDataListener(mOnReceivedRtcpSrDataListener);
        mMediaPlayer.setOnTookPictureListener(mOnTookPictureListener);
        mMediaPlayer.setOnRecordVideoListener(mOnRecordVideoListener);
        mMediaPlayer.setSurface(mSurface);
        mMediaPlayer.setDataSource(path);
        updateHud();
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        release(true);
    }

    /** Frees the player; this view keeps no target state, so clearTargetState changes nothing. */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /** This view never plays in the background, so there is nothing to stop. */
    public void stopBackgroundPlay() {
    }

    /** A width or height of -1 means the render view's. */
    public void takePicture(String dir, String name, int width, int height, int num) {
        player().takePicture(dir, name, width > 0 ? width : mRenderView.getWidth(),
                height > 0 ? height : mRenderView.getHeight(), num);
    }

    public void startRecordVideo(String dir, String name, int width, int height) {
        player().startRecordVideo(dir, name, width > 0 ? width : mRenderView.getWidth(),
                height > 0 ? height : mRenderView.getHeight());
    }

    public void stopRecordVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stopRecordVideo();
        }
    }

    public void setRotation180(boolean on) {
        mRenderView.setRotation(on ? 180 : 0);
    }

    public void setLRMirror(boolean on) {
        mRenderView.setScaleX(on ? -1 : 1);
    }

    /** This view has no touch gestures, so turning by touch stays off. */
    public void setDisableRotation() {
    }

    /** This view has no touch gestures, so moving by touch stays off. */
    public void setDisableMove() {
    }

    /** This view has no touch gestures, so zooming by touch stays off. */
    public void setDisableZoom() {
    }

    /** Called with the render view's matrix each time this view applies it. */
    public void setMatrixCalbak(OnSetMatrixCallbackBlock callback) {
        mMatrixCallback = callback;
    }

    /** The matrix resetScreen goes back to (identity until set). */
    public void setReViseMatrix(Matrix matrix) {
        mReviseMatrix.set(matrix);
    }

    /** The matrix a screen has put on the render view itself. */
    public void setNowMatrix(Matrix matrix) {
        mNowMatrix.set(matrix);
    }

    public void resetScreen() {
        mNowMatrix.set(mReviseMatrix);
        mRenderView.setTransform(mNowMatrix);
        if (mMatrixCallback != null) {
            mMatrixCallback.callback(mNowMatrix);
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(listener);
        }
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnErrorListener(listener);
        }
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(listener);
        }
    }

    public void setOnReceivedRtcpSrDataListener(IMediaPlayer.OnReceivedRtcpSrDataListener listener) {
        mOnReceivedRtcpSrDataListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnReceivedRtcpSrDataListener(listener);
        }
    }

    public void setOnTookPictureListener(IMediaPlayer.OnTookPictureListener listener) {
        mOnTookPictureListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnTookPictureListener(listener);
        }
    }

    public void setOnRecordVideoListener(IMediaPlayer.OnRecordVideoListener listener) {
        mOnRecordVideoListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnRecordVideoListener(listener);
        }
    }

    private IjkMediaPlayer player() {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("no stream open");
        }
        return mMediaPlayer;
    }

    /** One HUD row: the source, the aspect mode and the RTP JPEG parse method. */
    private void updateHud() {
        if (mHudView == null) {
            return;
        }
        mHudView.removeAllViews();
        TextView text = new TextView(getContext());
        text.setText(mPath + "  aspect " + mAspectRatio + "  rtp jpeg " + mRtpJpegParsePacketMethod);
        TableRow row = new TableRow(getContext());
        row.addView(text);
        mHudView.addView(row);
    }

    private static class TextureRenderView extends TextureView implements IRenderView {

        TextureRenderView(Context context) {
            super(context);
        }

        @Override
        public View getView() {
            return this;
        }
    }
}
