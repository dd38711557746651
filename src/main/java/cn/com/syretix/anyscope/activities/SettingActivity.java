/*
 * Inflates the settings layout and lets ButterKnife fill the fields. It then shows the version
 * line, fills the list with the four section strings and makes the back button close the screen.
 * The order in onCreate matters: the fields are only usable after bind, and bind only finds views
 * after setContentView.
 */
package cn.com.syretix.anyscope.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.jieli.MainApplication;

/**
 * Settings screen: the app's version, the About and Support sections, and a back button.
 */
public class SettingActivity extends AppCompatActivity {
    // Set by SettingActivity_ViewBinding.
    TextView mVersionTextView;
    ImageButton backButton;
    ListView mListView;
    String header3;
    String header4;
    String title3_1;
    String title4_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        // The fields used below are null until this call, and it needs the layout set just above.
        ButterKnife.bind(this);

        // The version comes from BuildConfig.VERSION_NAME through MainApplication's shared
        // instance.
        mVersionTextView.setText("Version " + MainApplication.getApplication().getAppVersion());
        // Each section is its header row over its one row.
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{header3, title3_1, header4, title4_1}));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen returns to whatever opened it; no result is set.
                finish();
            }
        });
    }
}
