/*
 * Creates empty files and folders in the photo and video directories from Utilities, starts
 * ReviewActivity, and reads its list back as names joined by spaces. The tests cover an empty
 * listing, the order (folders first, then case-sensitive names across both directories) and a tap
 * that starts an ACTION_VIEW intent carrying the file's URI and MIME type. tearDown destroys
 * whatever controller c holds, so every test must call open before it ends.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syretix.common.Utilities;

/** The review screen lists the saved photos and videos, folders first, then by name, and opens a tapped one. */
@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {
    private ActivityController<ReviewActivity> c;

    @After
    public void tearDown() {
        // c is reassigned by each open; a test that opens twice must tear down in between so the
        // first activity is destroyed too.
        c.pause().stop().destroy();
    }

    /** Saves names ending in ".mp4" as videos, others as photos ("/" at the end: a folder), then opens the screen. */
    private ListView open(String... names) throws IOException {
        for (String n : names) {
            File f = new File(n.endsWith(".mp4") ? Utilities.getVideoDirPath() : Utilities.getPhotoDirPath(), n);
            // createNewFile and mkdir return false when the entry already exists, so names must be
            // distinct within one test.
            assertEquals(true, n.endsWith("/") ? f.mkdir() : f.createNewFile());
        }
        c = Robolectric.buildActivity(ReviewActivity.class).setup();
        return c.get().mListView;
    }

    private static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        // Each item is appended by its toString, which for these rows is the file name.
        for (int i = 0; i < list.getCount(); i++) s.append(list.getItemAtPosition(i)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void listsSavedMediaAndATapOpensOne() throws IOException {
        // Empty directories give an empty list. tearDown then destroys this first activity before
        // the next open replaces c.
        assertEquals(0, open().getCount());
        tearDown();
        // The extension mapping is registered so the activity can find "video/mp4" for the tapped
        // file; the type assert below depends on it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ListView list = open("p.jpg", "v.mp4");
        assertEquals("p.jpg v.mp4", names(list));
        // Position 1 is "v.mp4", because "p.jpg" sorts before it.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(Uri.fromFile(new File(Utilities.getVideoDirPath(), "v.mp4")), view.getData());
    }

    @Test
    public void foldersFirstThenNamesCaseSensitive() throws IOException {
        // "zdir" comes first as a folder. "Z.jpg" precedes "a.mp4" because 'Z' (90) sorts before
        // 'a' (97), and the video file is merged in among the photos.
        assertEquals("zdir Z.jpg a.mp4 b.jpg", names(open("b.jpg", "zdir/", "Z.jpg", "a.mp4")));
    }
}
