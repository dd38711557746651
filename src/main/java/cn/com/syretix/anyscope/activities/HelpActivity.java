/*
 * Shows a full-screen, paged help viewer along with the app version and a device firmware label
 * that is filled in asynchronously. onCreate binds the views and attaches a pager adapter that
 * creates one HelpPageFragment per page. It then asks for the version over two channels:
 * BWSocket.getInfo, whose reply arrives in didGetInformation, and a CMD_VERSION setting command,
 * while helpReceiver listens for the version broadcast. A TaskCenter receive callback may also
 * overwrite the firmware label with any message it gets. The receiver and the TaskCenter callback
 * are installed in onCreate and removed in onDestroy, so the two lifecycle methods must stay
 * paired.
 */
package cn.com.syretix.anyscope.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnPageChange;

import cn.com.syretix.anyscope.BuildConfig;
import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.fragments.HelpPageFragment;
import cn.com.syretix.anyscope.jieli.ClientManager;
import cn.com.syretix.anyscope.widget.bwsocket.BWSocket;
import cn.com.syretix.anyscope.widget.bwsocket.TaskCenter;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

import java.util.HashMap;

/**
 * Registers itself as the callback of the BWSocket singleton, so the socket's connect, disconnect
 * and information events land in the three overrides at the end of the class.
 */
public class HelpActivity extends FragmentActivity implements BWSocket.BWSocketCallback {
    @BindView(R.id.help_viewPager)
    ViewPager mViewPager;
    @BindView(R.id.help_backButton)
    ImageButton backButton;
    @BindView(R.id.help_prev_pageButton)
    ImageButton prevPageButton;
    @BindView(R.id.help_next_pageButton)
    ImageButton nextPageButton;
    @BindView(R.id.help_fw_version_textView)
    TextView fwVerTextView;
    @BindView(R.id.help_app_version_textView)
    TextView appVerTextView;

    private PagerAdapter mPagerAdapter;
    private String versionName;
    private BWSocket asyncSocket;
    private String info;
    private String degree;
    private String bat;
    /**
     * Log tag used by the command-response handlers below.
     */
    private String tag = "helpActivity";

    /**
     * Both the page count and the page contents come from HelpPageFragment, so pages can be added
     * there without changing this adapter; the state-based adapter builds fragments on demand by
     * position.
     */
    private class HelpPagerAdapter extends FragmentStatePagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return HelpPageFragment.create(position);
        }

        @Override
        public int getCount() {
            return HelpPageFragment.getPageNumbers();
        }
    }

    /**
     * Handles the three actions registered for in onCreate; only the version action changes the
     * UI, while the sensor-type and battery actions are just logged. A missing or empty action is
     * ignored.
     */
    private BroadcastReceiver helpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(context != null && intent != null) {
                String action = intent.getAction();
                if(TextUtils.isEmpty(action)) {
                    return;
                }
                switch (action) {
                    case "com.jieli.dv.running2_version":
                        String HW_V = intent.getStringExtra("HW_version");
                        String SW_V = intent.getStringExtra("SW_version");
                        Log.e("devtrace","help activity h w" + HW_V +"   sw" + SW_V);
                        fwVerTextView.setVisibility(View.VISIBLE);
                        // Reveals the label hidden in onCreate; with HW_version "A" and SW_version
                        // "B" it reads "HWA SWB", since no space follows either prefix.
                        fwVerTextView.setText("HW" + HW_V + " SW" + SW_V );
                        break;
                        case "com.jieli.dv.running2_type":
                            String PID = intent.getStringExtra("PID");
                            Log.e("devtrace","SENSOR  0" + PID );
                            break;
                            case "com.jieli.dv.running2_batstatus":
                                String battery = intent.getStringExtra("level");
                                Log.e("devtrace","bat level" + battery);
                                break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because the platform
        // refuses feature requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);
        mPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // Hidden until a version reply makes it visible, so no empty label shows while waiting.
        fwVerTextView.setVisibility(View.INVISIBLE);
        asyncSocket = BWSocket.getInstance();
        asyncSocket.setCallback(this);
        asyncSocket.getInfo();
        showAppVersion();

        IntentFilter filter = new IntentFilter("com.jieli.dv.running2_version");
        filter.addAction("com.jieli.dv.running2_type");
        filter.addAction("com.jieli.dv.running2_batstatus");
        // Registered before getVersion sends its request, so the listener is already in place when
        // a version broadcast comes in.
        registerReceiver(helpReceiver, filter);
        getVersion();
        // Any message TaskCenter receives replaces the firmware label text; it is stored in degree
        // and applied through runOnUiThread because views may only be touched on the UI thread.
        // Visibility is not changed here, so text set while the label is still hidden stays
        // invisible.
        TaskCenter.sharedCenter().setReceivedCallback(new TaskCenter.OnReceiveCallbackBlock() {
            @Override
            public void callback(String receivedMessage) {
                degree = receivedMessage;
                HelpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fwVerTextView.setText(degree);
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoing both registrations from onCreate keeps broadcasts and the TaskCenter singleton
        // from reaching this activity and its views after destruction.
        unregisterReceiver(helpReceiver);
        TaskCenter.sharedCenter().setReceivedCallback(null);
        super.onDestroy();
    }

    /**
     * Sends a GET for CMD_VERSION through the shared client; this callback only reports the send
     * result, and any code other than 1 is logged.
     */
    private void getVersion() {
        SettingCmd version = new SettingCmd();
        version.setTopic("CMD_VERSION");
        version.setOperation("GET");
        ClientManager.getClient().tryToPut(version, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1)
                    Log.e(tag, "code" + integer);
            }
        });
    }

    /**
     * Same request pattern as getVersion, for CMD_SENSOR_TYPE.
     */
    private void getPid() {
        SettingCmd sensorType = new SettingCmd();
        sensorType.setTopic("CMD_SENSOR_TYPE");
        sensorType.setOperation("GET");
        ClientManager.getClient().tryToPut(sensorType, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1)
                    Log.e(tag, "code" + integer);
            }
        });
    }
    private void showAppVersion() {
        appVerTextView.setText("App " + BuildConfig.VERSION_NAME + "    ");
    }

    /**
     * Sets the arrows from the fragment at the pager's current position: with 5 pages, page 0
     * hides previous, page 4 hides next, and pages 1 to 3 show both. instantiateItem returns the
     * fragment for that position, creating it if needed, and that fragment's own page number is
     * what gets compared.
     */
    private void updateButtonState() {
        HelpPageFragment fragment = (HelpPageFragment)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
        int npg = fragment.getPageNumber();
        int nmax = HelpPageFragment.getPageNumbers();

        if(npg == 0) {
            prevPageButton.setVisibility(View.INVISIBLE);
        }
        else {
            prevPageButton.setVisibility(View.VISIBLE);
        }
        if(npg == (nmax-1)) {
            nextPageButton.setVisibility(View.INVISIBLE);
        }
        else {
            nextPageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs repeatedly during a swipe, not only when a page settles, so the arrows follow whatever
     * page the pager reports as current.
     */
    @OnPageChange(value = R.id.help_viewPager, callback = OnPageChange.Callback.PAGE_SCROLLED)
    public void onPageScrolled(int pageNumber, float offset, int unused) {
        updateButtonState();
    }

    @OnClick({R.id.help_backButton, R.id.help_prev_pageButton, R.id.help_next_pageButton})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.help_backButton:
                this.finish();
                break;

            case R.id.help_prev_pageButton:
                // ViewPager clamps the index to the valid range, so stepping past either end does
                // nothing, and the arrow is hidden there anyway.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                break;

            case R.id.help_next_pageButton:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                break;
        }
    }

    @Override
    public void didConnectToHost(String s, int i) {

    }

    @Override
    public void didDisconnectFromHost() {

    }

    /**
     * Only a GETINFO reply that carries VERSION updates the label, prefixed "Fw "; other methods,
     * a missing METHOD or a missing version leave it unchanged.
     */
    @Override
    public void didGetInformation(HashMap<String, String> retMap) {

        String methodString = retMap.get("METHOD");
        if(methodString != null) {
            if(methodString.compareTo("GETINFO") == 0) {
                String versionString = retMap.get("VERSION");
                if(versionString != null) {
                    fwVerTextView.setText("Fw "+versionString);
                    fwVerTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
