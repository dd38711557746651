/*
 * Runs a full-screen live view of the camera stream at Constants.RTSP_ADDRESS through
 * IjkVideoView, with buttons for photos, recording, mirroring, resetting the view and opening
 * ReviewActivity. Device input comes in on three paths: RTCP SR data from the player (shell button
 * and battery codes), UdpTaskCenter messages (tilt degree and battery level) and the player's
 * message bus (connection lost). Player errors and connection loss both go to
 * stopAndRestartPlayback, which tears the player down and reopens the stream 500 ms later.
 * Recording runs from recordVideo to the player's record callback, which owns the recording flag
 * and the FreeSpaceMonitor. onCreate registers the bus, the UDP callback and the network receiver,
 * and onDestroy unregisters or releases each of them.
 */
package cn.com.syretix.anyscope.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import syretix.common.Utilities;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.application.Constants;
import cn.com.syretix.anyscope.application.Settings;
import cn.com.syretix.anyscope.widget.bwsocket.UdpTaskCenter;
import cn.com.syretix.anyscope.widget.freespacemonitor.FreeSpaceMonitor;
import cn.com.syretix.anyscope.widget.media.IjkVideoView;

import com.squareup.otto.Subscribe;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The activity owns one IjkVideoView for its whole life. Playback, recording and the optional
 * RotationAnimation all act on that view's TextureView.
 */
public class ControlPanelActivitygyroscope extends AppCompatActivity
{
    public static final int PRIORITY = 0;
    /**
     * Delay in milliseconds between tearing down the player and reopening the stream in
     * stopAndRestartPlayback.
     */
    private static final int RECONNECT_INTERVAL = 500;
    private static final int RTP_JPEG_PARSE_PACKET_METHOD = 1;
    private static final String TAG = "gyroscope";
    private static final int VIDEO_VIEW_RENDER = 2;
    public static boolean USE_ANIMATION = false;
    /**
     * Frame size the stream is assumed to have. reviseHeightWidth uses it to derive the displayed
     * video height from the view width.
     */
    public final float VIDEO_W = 640.0f;
    public final float VIDEO_H = 480.0f;
    private static String videoFilePath = null;
    private IjkVideoView mVideoView;
    private TableLayout mHudView;
    private ImageView mCycleView;

    private SoundPool mSoundPool;
    private ImageView mLowBatteryView;
    private ImageButton mBackButton;
    private ImageButton mTakePhotoButton;

    private ImageButton mRecordVideoButton;
    private Chronometer mChronometer;
    // freespace monitor, when it exceeds threshold, stop video recording
    private FreeSpaceMonitor mFreeSpaceMonitor;

    private ImageButton mReviewButton;
    private ImageButton mLrmirrorButton;
    private ProgressBar mProgressBar;

    private ImageView mBackgroundView;
    private ImageButton mRotateScreenButton;
    private ViewGroup mRightMenuBar;

    private String mVideoPath;

    /**
     * Set by the back button and onBackPressed before teardown.
     */
    private boolean mBackPressed;
    /**
     * Stays null unless USE_ANIMATION is true when playback starts, so every use checks for null
     * first.
     */
    private RotationAnimation mAnimation;
    private float reviseFactor;
    private ControlGyroActivityNetworkConnectChangedReceiver networkReceiver;
    private static  int VIDEO_VIEW_ASPECT = 0;
    private boolean stopReturnMainPage = true;
    /**
     * True from the record callback's start result (0) until its error or finished result. onPause
     * and the free-space listener read it to decide whether to stop recording.
     */
    private boolean recording = false;
    private boolean b720p;

    /**
     * Hidden gesture state for the degree label, advanced only by long presses on the mirror and
     * rotate buttons in a fixed order (see those listeners).
     */
    private int testMode = 0;
    private TextView testDegree;
    /**
     * Converts each byte to two lowercase hex digits, so {0x0F, (byte) 0xA0} gives "0fa0". Masking
     * with 0xff turns the signed byte into 0..255 before formatting. An empty array gives an empty
     * string.
     */
    public static String bytesToHexFun3(byte[] bytes) {
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) { // 使用String的format方法进行转换
            buf.append(String.format("%02x", b & 0xff));
        }

        return buf.toString();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_control_panelgyroscope);

        mRightMenuBar = findViewById(R.id.control_panel_right_menubar);
        mBackgroundView = findViewById(R.id.control_panel_backgroundView);
        mProgressBar = findViewById(R.id.control_panel_progressBar);
        mChronometer = findViewById(R.id.control_panel_chronometer);
        testDegree = findViewById(R.id.testdegree);
        // The degree label starts hidden. Only the long-press sequence sets it visible again.
        testDegree.setVisibility(View.GONE);
        testDegree.setText("ggggg");
        b720p = Settings.getInstance(this).getParameterForPhoto720p();

        mVideoPath = Constants.RTSP_ADDRESS;

        mHudView = findViewById(R.id.hud_view);
        mHudView.setVisibility(View.GONE);


        // init player
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Profiling begun here is ended by native_profileEnd in onDestroy.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView = findViewById(R.id.video_view);
        mVideoView.setRtpJpegParsePacketMethod(RTP_JPEG_PARSE_PACKET_METHOD);
        mVideoView.setRender(VIDEO_VIEW_RENDER);
        mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
        mVideoView.setHudView(mHudView);
        mVideoView.setViewCycleMode();
        // Fires when the stream is ready and hides the loading views. A reconnect goes through
        // this listener again.
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
        {
            public void onPrepared(IMediaPlayer mp)
            {
                onStartPlayback();
            }
        });

        // Returning true marks the error handled. Each error starts a new teardown and delayed
        // reopen.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                stopAndRestartPlayback();

                return true;
            }
        });

        mVideoView.setOnReceivedRtcpSrDataListener(new IMediaPlayer.OnReceivedRtcpSrDataListener()
        {
            public void onReceivedRtcpSrData(IMediaPlayer mp,  byte[] data)
            {
                // 外壳按钮 联机状态
                if (data.length >= 7)
                {
                    // Only packets that start with this fixed four-byte signature are handled.
                    // Byte 4 then selects the message kind.
                    if (data[0] == 0xF && data[1] == 'Z' && data[2] == 0x1E && data[3] == 'i')
                    {
                        // msg
                        if (data[4] == 0)
                        {
                            // For kind 0, byte 5 must be at least 7 and byte 6 must be 1 before a
                            // photo is taken, the same as a tap on the photo button.
                            if (data[5] >= 7) // cmd len
                            {
                                if (data[6] == 1)
                                    takePhoto(1);
                            }
                        }
                        // low battery
                        else if (data[4] == 5 || data[4] == 4)
                        {
                            mLowBatteryView.setVisibility(View.VISIBLE);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                            mLowBatteryView.startAnimation(alphaAnimation);
                            alphaAnimation.setDuration(1000);
                        }
                        else if(data[4] >= 6 && data[4] <= 9)
                        {
                            mLowBatteryView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });

        mVideoView.setOnTookPictureListener(new IMediaPlayer.OnTookPictureListener()
        {
            // resultCode 1 plays the shutter sound only. 0 reports a finished save. A negative
            // code shows the failure toast. Positive codes other than 1 do nothing.
            public void onTookPicture(IMediaPlayer mp, int resultCode, String fileName)
            {
                String toastText = getResources().getString(R.string.control_panel_alert_save_photo_fail);

                Log.e("TAG", "resultCode"+resultCode+" fileName "+fileName);
                if (resultCode == 1)
                {
                    // 快门音
                    mSoundPool.play(1, 1, 1, 0, 0, 1);
                }
                else if (resultCode == 0)
                {
                    // A null file name shows no toast at all. A name whose file does not exist
                    // shows the failure text that was preloaded into toastText.
                    if (fileName != null) {
                        File file = new File(fileName);
                        if (file.exists()) {
                            mediaScan(file);

                            toastText = getResources().getString(R.string.control_panel_alert_save_photo_success) + fileName;

                        }
                        Toast.makeText(ControlPanelActivitygyroscope.this, toastText, Toast.LENGTH_SHORT).show();
                    }
                }
                else if (resultCode < 0)
                {
                    Toast.makeText(ControlPanelActivitygyroscope.this, toastText, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mVideoView.setOnRecordVideoListener(new IMediaPlayer.OnRecordVideoListener()
        {
            public void onRecordVideo(IMediaPlayer mp, final int resultCode, final String fileName)
            {
                Log.e("TAG", "resultCode"+resultCode+" fileName "+fileName);
                // The result is handled on the main looper because every branch changes views or
                // shows a toast.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A negative code is a write error. It stops the space monitor, clears the
                        // recording flag and restores the idle button and chronometer.
                        if (resultCode < 0)
                        {
                            if (mFreeSpaceMonitor != null) {
                                mFreeSpaceMonitor.stop();
                            }

                            recording = false;
                            String noteText = getResources().getString(R.string.control_panel_alert_write_video_file_error);
                            Toast.makeText(ControlPanelActivitygyroscope.this, noteText, Toast.LENGTH_SHORT).show();
                            mRecordVideoButton.setImageResource(R.mipmap.con_video);
                            showChronometer(false);
                        }
                        else if (resultCode == 0)
                        {
                            // Code 0 means recording has started. mFreeSpaceMonitor was created by
                            // recordVideo just before the start request, so it exists here.
                            recording = true;
                            showChronometer(true);
                            mRecordVideoButton.setImageResource(R.mipmap.con_video_h);
                            mFreeSpaceMonitor.setListener(new FreeSpaceMonitor.FreeSpaceCheckerListener() {

                                @Override
                                public void onExceed() {
                                    // onExceed only asks the player to stop. The resulting
                                    // positive callback then clears the state.
                                    if (recording) {
                                        mVideoView.stopRecordVideo();
                                    }
                                }
                            });
                            mFreeSpaceMonitor.start();
                        }
                        else
                        {
                            if (mFreeSpaceMonitor != null) {
                                mFreeSpaceMonitor.stop();
                            }

                            File file = new File(fileName);
                            mediaScan(file);

                            String noteText = getResources().getString(R.string.control_panel_alert_record_video_success);
                            Toast.makeText(ControlPanelActivitygyroscope.this, noteText + fileName, Toast.LENGTH_SHORT).show();
                            mRecordVideoButton.setImageResource(R.mipmap.con_video);
                            showChronometer(false);
                            recording = false;
                        }
                    }


                });

            }
        });

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // At the end of the stream the player is stopped and released. Nothing restarts it
                // from here.
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView.stopBackgroundPlay();
            }
        });


        // Constants.RTSP_ADDRESS supplies the path. With no path the activity logs and closes
        // without registering anything.
        if (mVideoPath != null)
        {
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.setDisableRotation();
            mVideoView.setDisableMove();
            mVideoView.setDisableZoom();


            // message bus
            IjkMediaPlayer.getMessageBus().register(this);

            mBackButton = findViewById(R.id.control_panel_back_button);
            mBackButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // A broadcast with a fixed action is sent before the player is torn down and
                    // the activity closes with a slide transition.
                    mBackPressed = true;
                    sendBroadcast(new Intent("com.jieli.dv.running2_notplay"));
                    mVideoView.stopPlayback();
                    mVideoView.release(true);
                    mVideoView.stopBackgroundPlay();


                    finish();
                    if (mAnimation != null)
                    {
                        mAnimation.stopAnimation();
                    }



                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            });

            mTakePhotoButton = findViewById(R.id.control_panel_take_photo_button);
            mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    takePhoto(1);
                }
            });

            mRecordVideoButton = findViewById(R.id.control_panel_record_video_button);
            mRecordVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    recordVideo();
                }
            });

            mReviewButton = findViewById(R.id.control_panel_review_button);
            mReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Opens the review screen and closes this one, so returning from review does
                    // not land back here.
                    startActivity(new Intent(ControlPanelActivitygyroscope.this, ReviewActivity.class));

                    finish();
                    if (mAnimation != null)
                    {
                        mAnimation.stopAnimation();
                    }


                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            });

            mLrmirrorButton = findViewById(R.id.control_panel_lfmirror_button);
            mLrmirrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {
                        // One flag drives three effects: the 180-degree rotation, the animator's
                        // mirror flag and the left-right mirror of the view. An exception in any
                        // of them is printed and the flag stays toggled.
                        isMirror = !isMirror;
                        mVideoView.setRotation180(isMirror);
                        if (mAnimation != null) {
                            mAnimation.setMirror(isMirror);
                        }
                        mVideoView.setLRMirror(isMirror);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            });
            mLrmirrorButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Together with the rotate button's long press this forms a four-step
                    // sequence: mirror long press 0→1, rotate long press 1→2 (label hidden),
                    // mirror long press 2→3, rotate long press 3→0 (label shown). A press out of
                    // order leaves the mode unchanged.
                    if(testMode == 0){
                        testMode = 1;

                    }else if(testMode == 2) {
                        testMode = 3;
                    }
                    return true;
                }
            });

            mRotateScreenButton = findViewById(R.id.control_panel_rotate_screen_button);
            mRotateScreenButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clears mirroring and sets the texture view's scale back to 1 on both axes.
                    // It does not touch the rotation applied by the degree animation.
                    isMirror = false;
                    try {

                        mVideoView.setRotation180(isMirror);
                        ((TextureView)mVideoView.getmRenderView().getView()).setScaleX(1);
                        ((TextureView)mVideoView.getmRenderView().getView()).setScaleY(1);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }
            });
            mRotateScreenButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(testMode == 1){
                        testMode = 2;
                        testDegree.setVisibility(View.INVISIBLE);
                    }else if(testMode == 3) {
                        testDegree.setVisibility(View.VISIBLE);
                        testMode = 0;
                    }
                    return true;
                }
            });

            // SoundPool.Builder exists only from API 21. Older devices use the deprecated
            // constructor. Both allow one stream on the system audio stream.
            if (Build.VERSION.SDK_INT >= 21)
            {
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(1);

                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
                builder.setAudioAttributes(attrBuilder.build());

                mSoundPool = builder.build();
            }
            else
            {
                mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
            }

            // The shutter sample loaded here is the one onTookPicture plays by ID 1.
            mSoundPool.load(this, R.raw.shutter, 1);

            mLowBatteryView = findViewById(R.id.control_panel_lowbattery);
            mLowBatteryView.setVisibility(View.INVISIBLE);


            mChronometer.setVisibility(View.GONE);




            // Messages can arrive off the UI thread, so every view change below is posted with
            // runOnUiThread. A message that is not an integer makes Integer.parseInt throw before
            // anything is posted.
            UdpTaskCenter.sharedCenter().setReceivedCallback(new UdpTaskCenter.OnReceiveCallbackBlock() {


                @Override
                public void callback(int type,final String receivedMessage) {
                    switch (type){
                        case 1: // degree

                            final int degree = Integer.parseInt(receivedMessage);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run(){

                                    // While mirrored the view is not rotated, but the label is
                                    // still updated. After unmirroring, the next rotation starts
                                    // from the rotationDegree last applied.
                                    if (!isMirror) {
                                        // The view turns by the negative of the reported angle,
                                        // from the previous angle to the new one over 300 ms. For
                                        // example, 30 then 90 animates from -30 to -90.
                                        // setFillAfter keeps the end pose after the animation.
                                        RotateAnimation anim = new RotateAnimation(
                                                -rotationDegree, -degree,
                                                Animation.RELATIVE_TO_SELF, 0.5f,
                                                Animation.RELATIVE_TO_SELF, 0.5f
                                        );
                                        anim.setFillAfter(true);
                                        anim.setDuration(300);
                                        anim.setInterpolator(new LinearInterpolator());

                                        TextureView textureView = (TextureView)mVideoView.getmRenderView().getView();
                                        textureView.startAnimation(anim);
                                        // Saved so the next animation starts where this one ended.
                                        rotationDegree = degree;
                                    }

                                    testDegree.setText("  "+degree);
                                }
                            });

                            break;
                        case 2: // battery level
                            int battery = Integer.parseInt(receivedMessage);

                            // Levels 0 and 1 show the low-battery icon with a one-second fade-in.
                            // Any higher level hides it.
                            if (battery < 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLowBatteryView.setVisibility(View.VISIBLE);
                                        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                        mLowBatteryView.startAnimation(alphaAnimation);
                                        alphaAnimation.setDuration(1000);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLowBatteryView.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                            break;
                        default:
                            break;


                    }

                }
            });
            mVideoView.setMatrixCalbak(new IjkVideoView.OnSetMatrixCallbackBlock() {
                @Override
                public void callback(Matrix matrix) {

                }
            });
            // The receiver listens for Wi-Fi on/off, Wi-Fi connection state and general
            // connectivity changes. onDestroy unregisters it.
            IntentFilter wififilter = new IntentFilter();
            wififilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            wififilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wififilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            networkReceiver = new ControlGyroActivityNetworkConnectChangedReceiver();
            registerReceiver(networkReceiver, wififilter);


            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            mVideoView = findViewById(R.id.video_view);
            mVideoView.setViewCycleMode();
            mVideoView.setRtpJpegParsePacketMethod(RTP_JPEG_PARSE_PACKET_METHOD);
            mVideoView.setRender(VIDEO_VIEW_RENDER);
            mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
            mVideoView.setHudView(mHudView);


            // start
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Opening the path and starting here begins the first connection attempt. Success
            // leads to onStartPlayback and failure leads to the error listener's reconnect loop.
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.start();
        } else {
            Log.e(TAG, "Null Data Source\n");
            finish();
            return;
        }
    }

    @Override
    public void onBackPressed()
    {
        mBackPressed = true;
        super.onBackPressed();
        Log.e("TAG", "11111 onBackPressed");
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
        finish();

        if (mAnimation != null) {
            mAnimation.stopAnimation();
        }

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("TAG", "onStoponStop");


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-adds the keep-screen-on flag that onPause clears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("TAG", "onPause");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stopping here leads to the record callback's finished or error branch, which resets the
        // button, chronometer and monitor.
        if (recording) {
            mVideoView.stopRecordVideo();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.e("TAG", "onDestroy");
        super.onDestroy();

        // message bus
        IjkMediaPlayer.getMessageBus().unregister(this);
        // Removes the UDP callback so no degree or battery message reaches this destroyed
        // activity's views.
        UdpTaskCenter.sharedCenter().removeCallback();
        mSoundPool.release();

        // Pairs with registerReceiver in onCreate. Settings.release is called after the listeners
        // are removed.
        unregisterReceiver(networkReceiver);

        Settings.release();

        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
        IjkMediaPlayer.native_profileEnd();
    }

    private boolean isMirror;
    private final boolean backStop =false;

    /**
     * Scales the texture so a 640x480 frame fitted to the view width fills the view height. For a
     * 1280x720 view: ratio 1280/640 = 2, video height 480*2 = 960, factor 720/960 = 0.75, scaled
     * about (640, 480). mAnimation must already exist here.
     */
    private void reviseHeightWidth() {

        float videoW = mVideoView.getWidth();
        float videoBL = videoW / VIDEO_W;

        float videoH = VIDEO_H * videoBL;

        float mViewW = mVideoView.getWidth();
        float mViewH = mVideoView.getHeight();

        float scalew = mViewW;
        float scaleh = videoH;

        float scaleFactorH = mViewH / scaleh;

        Matrix mat = new Matrix();

        TextureView mView = (TextureView) mVideoView.getmRenderView().getView();

        reviseFactor = scaleFactorH;
        mat.postScale(reviseFactor, reviseFactor, scalew / 2, scaleh / 2);
        mView.setTransform(mat);

        mVideoView.setReViseMatrix(mat);
        mAnimation.setReviseMatrix(mat,reviseFactor);
        mAnimation.setCenter(scalew / 2, scaleh / 2);
    }

    //动画用到的变量
    private float rotationDegree;

    /**
     * Hides the loading image and spinner and reapplies the current mirror state, so a reconnect
     * keeps the user's mirror choice.
     */
    private void onStartPlayback() {
        mBackgroundView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

        mVideoView.setRotation180(isMirror);
        mVideoView.resetScreen();
        // USE_ANIMATION is false as initialized, so the animator is created only if that flag is
        // set elsewhere. The constructor already starts its thread, so the animation() call that
        // follows returns at once.
        if (USE_ANIMATION) {
            mAnimation = new RotationAnimation((TextureView) mVideoView.getmRenderView().getView());
            mAnimation.animation();
        }

    }

    /**
     * Shows the loading views again and stops the animator before teardown, so no rotation runs
     * against a dead surface.
     */
    private void stopAndRestartPlayback() {
        mBackgroundView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        if (mAnimation != null) {
            mAnimation.stopAnimation();
        }

        // Teardown is posted, so it runs on the UI thread after the current callback returns
        // rather than inside it.
        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView.stopBackgroundPlay();
            }
        });

        // The stream is reopened RECONNECT_INTERVAL (500 ms) after the teardown. Render, aspect
        // and cycle mode are applied again before setVideoPath. A failed reopen triggers the error
        // listener again, so attempts repeat until the stream returns or the screen is destroyed.
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                mVideoView.setRender(VIDEO_VIEW_RENDER);
                mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
                mVideoView.setViewCycleMode();
                mVideoView.setVideoPath(mVideoPath);
                mVideoView.start();
            }
        }, RECONNECT_INTERVAL);
    }

    /**
     * Otto delivers Message objects posted on the player's bus. Only what == 100 (connection lost)
     * is handled, by the same reconnect path as a player error. Other codes are ignored.
     */
    @Subscribe
    public void unhandledMessage(Message msg) {
        switch (msg.what) {
            case 100 : { // connection lost
                stopAndRestartPlayback();
            }
            break;
        }
    }

    /**
     * Hands the file to the media scanner so photo and video apps can list it. The null MIME type
     * lets the scanner infer the type from the file. The result is only logged.
     */
    private void mediaScan(File file)
    {
        MediaScannerConnection.scanFile(
                getApplicationContext(),
                new String[]{file.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork", "file " + path
                                + " was scanned seccessfully: " + uri);
                    }
                });
    }

    private void showChronometer(boolean bShow)
    {
        // Hiding stops the count and clears the text, so the next recording starts from an empty
        // display.
        if (!bShow)
        {
            mChronometer.stop();
            mChronometer.setVisibility(View.INVISIBLE);
            mChronometer.setText("");
        }
        else
        {
            mChronometer.setVisibility(View.VISIBLE);
            // The base is set to the current elapsed time, so the display counts from 00:00 for
            // each recording.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
        }
    }

    private void takePhoto(int num)
    {


        // Directory and file name come from Utilities. The player reports the outcome through
        // onTookPicture.
        String photoFilePath = Utilities.getPhotoDirPath();
        String photoFileName = Utilities.getMediaFileName();
        Log.e("TAG", "photoFilePath"+photoFilePath+" photoFileName"+photoFileName);
        try {
            // An exception is only printed, so no toast appears for it.
            mVideoView.takePicture(photoFilePath, photoFileName, -1, -1, num);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void recordVideo()
    {
        // stop
        if (recording)
        {
            mVideoView.stopRecordVideo();
        }
        else
        {
            // A new monitor is created for each start attempt. The record callback later attaches
            // the exceed listener and starts it.
            mFreeSpaceMonitor = new FreeSpaceMonitor();
            if (mFreeSpaceMonitor.checkFreeSpace())
            {
                String videoFilePath = Utilities.getVideoDirPath();
                String videoFileName = Utilities.getMediaFileName();
                try {
                    mVideoView.startRecordVideo(videoFilePath, videoFileName, -1, -1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            else
            {
                // alert insufficient space
                float megabytes = mFreeSpaceMonitor.getThreshold()/(1024*1024);
                // The threshold is shown in megabytes. For example, a threshold of 104857600 bytes
                // gives 100.
                String toastString = getResources().getString(R.string.control_panel_insufficient_storage_alert, megabytes);
                Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns the texture view toward targetPosition one degree at a time on a background thread.
     * nowPosition holds the current angle in 0..359.
     */
    public class RotationAnimation {
        private static final String TAG = "RotationAnimation";
        /**
         * Written by stopAnimation and read by the worker loop, which exits after it sees true.
         */
        private boolean isStop=false;
        private Thread thread;
        /**
         * Working transform. The worker thread adds one rotation step per iteration, and
         * stopAnimation resets it.
         */
        Matrix mMatrix = new Matrix();
        Matrix mViewMatrix = new Matrix();
        /**
         * Stored by setResetMatrix and copied into mMatrix by resetAnimationMatrix.
         */
        Matrix mResetMatrix = new Matrix();

        private boolean mirror = false;
        boolean start = true;
        /**
         * String form of the last target, shown in the degree label after each step.
         */
        private String degree;
        private TextureView mView;

        /**
         * 当前位置
         */
        private int nowPosition;

        /**
         * 目标位置
         */
        private int targetPosition;
        /**
         * Angle of the last drawn step, used to compute the direction of the next step.
         */
        private int lastValue;
        private int lastTarget;
        private float centerx;
        private float centery;
        private float mfactor;

        /**
         * Starts the worker thread at once through animation(). With nowPosition and
         * targetPosition both 0 it only spins until updateStatus sets a new target.
         */
        public RotationAnimation(TextureView view) {
            mView = view;
            nowPosition = 0;
            targetPosition = 0;
            isStop=false;
            lastValue=0;
            lastTarget=0;
            mMatrix.reset();
            // The center comes from the view size at construction. The worker loop later replaces
            // it with the current center before each step.
            centerx = mView.getWidth()/2;
            centery = mView.getHeight()/2;
            mfactor = 1;
            animation();
        }

        /**
         * Sets only the target. The worker thread picks it up on its next iteration and steps one
         * degree at a time toward it.
         */
        public void updateStatus(int target){
            this.targetPosition =target;
            degree=target+"";
        }

        public void setReviseMatrix(Matrix mMatrix) {
            this.mMatrix.set(mMatrix);
        }

        /**
         * Copies the given matrix into the working matrix and keeps the scale factor.
         */
        public void setReviseMatrix(Matrix mMatrix,float factor) {
            this.mMatrix.set(mMatrix);
            mfactor = factor;
        }

        public void setMirror(boolean mirror) {
            this.mirror = mirror;
        }


        public void setCenter(float x, float y) {
            this.centerx = x;
            this.centery = y;

        }
        /**
         * setResetMatrix saves a matrix, and resetAnimationMatrix copies it back into the working
         * matrix.
         */
        public void setResetMatrix(Matrix mMatrix) {
            mResetMatrix.set(mMatrix);

        }
        public void resetAnimationMatrix() {
            mMatrix.set(mResetMatrix);

        }

        public int getNowPosition() {
            return nowPosition;
        }

        /**
         * Starts the worker thread at most once per non-null thread field. The loop runs until
         * isStop is true.
         */
        public void animation() {
            // The constructor already starts the thread; a second call must not start another.
            if (thread != null) {
                return;
            }
            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (isStop==false){
                        // 获取偏移量

                        int moveDegrees=targetPosition-lastValue;
                        // moveDegrees is the signed distance from the last drawn angle to the target.
                        // When that distance is 180 or more, its sign is flipped so the step goes
                        // the shorter way round the circle. For example, target 350 and last 10
                        // give +340, which becomes -340, so the view steps down through 0 instead
                        // of up through 180.
                        if(Math.abs(moveDegrees)>= 180){
                            moveDegrees = -moveDegrees;
                        }

                        // When the current angle equals the target no step is taken, no matrix is
                        // posted and the loop checks again without sleeping.
                        if(targetPosition==nowPosition){
                            // 如果当前点击的跟目标一样，则不作任何动作
                            start=true;
                        }else {
                            if(lastTarget!=targetPosition){
                            }

                            // The pivot for each step is the view's current center, so a resized
                            // view rotates about its new middle.
                            centerx = mView.getWidth() / 2;
                            centery = mView.getHeight() / 2;

                            Log.e("TAG", "centerx   "+centerx+"centery  "+centery);

                            // The activity's isMirror flag decides the sign. Unmirrored, a
                            // positive distance rotates by -1 and raises nowPosition. Mirrored,
                            // the rotation signs swap. For example, now 10 and target 13 take
                            // three steps: 11, 12, 13.
                            if(!isMirror) {
                                if(moveDegrees>0){

                                    mMatrix.postRotate(-1, centerx, centery);
                                    nowPosition ++;
                                    nowPosition = nowPosition % 360;
                                }else{
                                    mMatrix.postRotate(1, centerx, centery);
                                    nowPosition --;
                                    // The decrement wraps from below 0 to 359. The following
                                    // % 360 keeps the value in 0..359.
                                    if(nowPosition<0){
                                        nowPosition=359;
                                    }
                                    nowPosition = nowPosition % 360;
                                }
                            }else {
                                if(moveDegrees>0){
                                    mMatrix.postRotate(1, centerx, centery);
                                    nowPosition ++;
                                    nowPosition = nowPosition % 360;
                                }else{
                                    mMatrix.postRotate(-1, centerx, centery);
                                    nowPosition --;
                                    if(nowPosition<0){
                                         nowPosition=359;
                                    }
                                    nowPosition = nowPosition % 360;
                                }
                            }
                            // The matrix is applied on the UI thread because TextureView
                            // transforms must be set there. A copy is posted, because this thread
                            // keeps mutating mMatrix in the meantime.
                            final Matrix matrix = new Matrix(mMatrix);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mView.setTransform(matrix);
                                    mVideoView.setNowMatrix(matrix);
                                    testDegree.setText(degree);

                                }
                            });
                            // Recorded after each step so the next distance is measured from the
                            // angle just drawn.
                            lastValue = nowPosition;
                            try {

                                // A one-millisecond pause between steps limits the turn to about
                                // one degree per millisecond.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            thread.start();
        }

        /**
         * The loop exits after its current iteration. The matrix and last values are reset, but
         * nowPosition is kept.
         */
        public void stopAnimation(){
            isStop=true;
            thread=null;

            mMatrix.reset();
            lastValue=0;
            lastTarget=0;
        }

    }



    /**
     * Closes the activity when the connectivity broadcast reports Wi-Fi as no longer connected.
     * The other actions are only logged.
     */
    public class ControlGyroActivityNetworkConnectChangedReceiver extends BroadcastReceiver {


        /**
         * Returns a log label for mobile or Wi-Fi types and an empty string for any other type.
         */
        private String getConnectionType(int type) {
            String connType = "";
            if (type == ConnectivityManager.TYPE_MOBILE) {
                connType = "3G网络数据";
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                connType = "WIFI网络";
            }
            return connType;
        }

        @Override

        public void onReceive(Context context, Intent intent) {
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                //这个监听wifi的打开与关闭，与wifi的连接无关
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.e("gyroscope","wifiState:"+wifiState);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:

                        break;
                    case WifiManager.WIFI_STATE_DISABLING:

                        break;
                }
            }
            // 监听wifi的连接状态即是否连上了一个有效无线路由
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Wi-Fi connection changes carry NetworkInfo as a Parcelable. A missing extra
                // skips this block.
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    // 获取联网状态的NetworkInfo对象
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    //获取的State对象则代表着连接成功与否等状态
                    NetworkInfo.State state = networkInfo.getState();
                    //判断网络是否已经连接
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    Log.e("gyroscope","onReceive  isConnected:"+isConnected);
                }
            }

            // 这个监听网络连接的设置，包括wifi和移动数据的打开和关闭。
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != info) {

                    // A connected and available network is only logged, and only for Wi-Fi or
                    // mobile types.
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI ||
                                info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            Log.e("TAG", "control panel " + getConnectionType(info.getType()) + "连上");

                        }
                    } else {
                        // stopReturnMainPage is true as initialized, so losing the Wi-Fi
                        // connection finishes the activity. A mobile network going down does not.
                        if (info.getType() == ConnectivityManager.TYPE_WIFI && stopReturnMainPage) {
                            finish();

                        }
                    }
                }
            }
        }
    }
}
