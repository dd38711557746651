/*
 * Builds one list from the direct entries of the photo folder and the video folder, sorts it with
 * FileComparator, and shows it in a ListView. Each row shows SDFileInfo's name. Tapping a file
 * hands it to open, which guesses a MIME type from the extension and asks another app to show it
 * through an ACTION_VIEW intent. Tapping a folder does nothing. The list is read once in onCreate,
 * so files saved later appear only when the screen is created again.
 */
package cn.com.syretix.anyscope.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import syretix.common.Utilities;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.jieli.FileComparator;
import cn.com.syretix.anyscope.jieli.SDFileInfo;

/**
 * Lists the saved photos and videos, folders first, then by name; a tap opens a file in the
 * system's viewer.
 */
public class ReviewActivity extends AppCompatActivity {
    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_review);

        List<SDFileInfo> files = new ArrayList<SDFileInfo>();
        // Both folders feed one list; Collections.sort is stable, so entries the comparator ranks
        // equal keep photos ahead of videos.
        addFiles(files, Utilities.getPhotoDirPath());
        addFiles(files, Utilities.getVideoDirPath());
        Collections.sort(files, new FileComparator());

        mListView = findViewById(R.id.review_listView);
        mListView.setAdapter(new ArrayAdapter<SDFileInfo>(this, android.R.layout.simple_list_item_1, files));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is backed by the sorted list, so position indexes straight into it.
                SDFileInfo info = (SDFileInfo) parent.getItemAtPosition(position);
                if (!info.IsDirectory) {
                    open(info);
                }
            }
        });
    }

    private static void addFiles(List<SDFileInfo> files, String dirPath) {
        File[] list = new File(dirPath).listFiles();
        // listFiles returns null when the folder is missing or unreadable, so such a folder just
        // contributes no rows.
        if (list == null) {
            return;
        }
        // Only direct children are added; a subfolder becomes one row and its contents are not
        // read.
        for (File file : list) {
            SDFileInfo info = new SDFileInfo();
            info.IsDirectory = file.isDirectory();
            info.Name = file.getName();
            info.Path = file.getAbsolutePath();
            files.add(info);
        }
    }

    private void open(SDFileInfo info) {
        // For "IMG_01.JPG" the extension is "jpg". For a name with no dot, lastIndexOf gives -1,
        // so the substring starts at 0 and the whole name is used. Lower-casing under Locale.US
        // keeps the result independent of the device language.
        String extension = info.Name.substring(info.Name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(info.Path)), type != null ? type : "*/*");
        // From Android 7 a file:// Uri handed to another app is refused unless the VM policy
        // allows it; the viewer reads the shared folder directly.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // With no app able to view the file, the error is only logged and the list stays open.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("ReviewActivity", "no viewer for " + info.Path);
        }
    }
}
