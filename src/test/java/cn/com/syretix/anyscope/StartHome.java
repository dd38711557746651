/*
 * Runs the whole app under Robolectric and reports what appears; nothing is checked. The loopback
 * scope starts first, so discovery has something to find once HomeActivity is set up. Robolectric
 * only records the services the app asks to start, so the loop creates and drives them by hand
 * while fake and real time both advance. Afterwards it prints the window's visible texts and
 * latest toast, renders the decor view to a PNG, then tears down the activity and the scope.
 */
package cn.com.syretix.anyscope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.com.syretix.anyscope.activities.HomeActivity;
import cn.com.syretix.anyscope.jieli.CommunicationService;
import scope.WifiScope;

/**
 * The app's start (README: mvn -B -ntp test -Dtest=StartHome), not a test: the Wi-Fi scope
 * stand-in on loopback (video not yet ready), HomeActivity launched through Robolectric, the device
 * discovery let run; then the activity in front, its visible texts and target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        WifiScope scope = new WifiScope();
        scope.setVideoReady(false);
        scope.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so a permission check made during setup already
        // finds it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ServiceController<CommunicationService> service = null;
        // 100 rounds of 20 ms looper time plus a 20 ms sleep give about 2 s of fake time and at
        // least 2 s of real time for discovery.
        for (int i = 0; i < 100; i++) {
            Intent started;
            // Drains every start request recorded since the last round; each call removes the
            // intent it returns, and null means the queue is empty.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // One service object is built from the first intent, and each later intent is
                // delivered to that same instance.
                if (service == null) {
                    service = Robolectric.buildService(CommunicationService.class, started).create();
                }
                // The start id is the round number, so several starts within one round share an
                // id.
                service.withIntent(started).startCommand(0, i);
            }
            // Advancing the fake clock runs delayed main-thread work; the sleep lets the scope's
            // and the app's own threads progress in real time, which the fake clock does not
            // drive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A started activity is only recorded, not launched, so its name comes from the intent;
        // with none, HomeActivity is still in front.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        Activity front = home.get();
        System.out.println("Activity in front: " + (next != null ? next.getComponent().getShortClassName()
                : front.getLocalClassName()));
        View root = front.getWindow().getDecorView();
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The size comes from the layout done during setup; createBitmap throws if either side is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        home.pause().stop().destroy();
        scope.stop();
    }

    /**
     * Walks the tree depth-first, parent before children. An invisible or gone view hides its
     * whole subtree. A TextView with empty text falls through to its content description, and a
     * view with neither prints nothing but its children are still visited.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("Button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
