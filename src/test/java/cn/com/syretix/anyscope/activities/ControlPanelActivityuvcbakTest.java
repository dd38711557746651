/*
 * Runs the older USB scope screen through the same helpers, imported statically from
 * ControlPanelActivityuvcTest, including its tearDown rule. A single test covers preview, photo,
 * recording, review, mirror, reset, gestures and back. The checks are the ones where this screen
 * differs from the newer one, mainly the preview height and how its transform matrix carries the
 * mirror and gestures.
 */
package cn.com.syretix.anyscope.activities;

import static cn.com.syretix.anyscope.activities.ControlPanelActivityuvcTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.view.TextureView;

import cn.com.syretix.anyscope.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syretix.common.Utilities;

/** The earlier USB scope screen, the camera stand-in plugged in through the UsbManager shadow. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityuvcbakTest {

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void job9_previewsPhotoRecordReviewMirrorResetTouchesBack() throws Exception {
        // A USB stick is present first, and the scope is attached after the screen opens.
        plug(true, 8);
        space(100000);
        ControlPanelActivityuvcbak a = open(ControlPanelActivityuvcbak.class);
        idle();
        attach(plug(true));
        // This screen previews at height 1080.
        assertEquals(1080, previewing().getPreviewHeight());

        click(a, R.id.control_panel_take_photo_button);
        saved(a, R.string.control_panel_alert_save_photo_success, Utilities.getPhotoDirPath());
        click(a, R.id.control_panel_record_video_button);
        assertEquals(R.mipmap.con_video_h, icon(a, R.id.control_panel_record_video_button));
        click(a, R.id.control_panel_record_video_button);
        saved(a, R.string.control_panel_alert_record_video_success, Utilities.getVideoDirPath());
        assertEquals(R.mipmap.con_video, icon(a, R.id.control_panel_record_video_button));
        click(a, R.id.control_panel_review_button);
        assertEquals(ReviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        TextureView v = (TextureView) a.findViewById(R.id.camera_view);
        click(a, R.id.control_panel_lfmirror_button);
        float[] mirrored = values(v.getTransform(null));
        // Mirroring is done in the matrix as a scale of −1 with a shift by the view width, so the
        // picture flips inside the view's bounds.
        assertEquals(-1f, mirrored[Matrix.MSCALE_X], 0);
        assertEquals(v.getWidth(), mirrored[Matrix.MTRANS_X], 0.01f);
        click(a, R.id.control_panel_rotate_screen_button);
        // The rotate button resets the matrix.
        assertTrue(v.getTransform(null).isIdentity());

        pan(a);
        pinch(a);
        turn(a);
        // Only pan and turn show in the matrix, so the pinch leaves no zoom on this screen.
        Matrix m = new Matrix();
        m.postTranslate(40, 30);
        m.postRotate(30, CX, CY);
        assertArrayEquals(values(m), values(v.getTransform(null)), 0.01f);

        click(a, R.id.control_panel_back_button);
        assertTrue(a.isFinishing());
    }
}
