package cn.com.syretix.anyscope.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;

/**
 * Wi-Fi player screen: SDL's surface, with SDLMain running the native player on a thread of its
 * own once the surface has its size.
 */
public class ControlPanelActivitysdl extends SDLActivity {

    Thread mSDLThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        mSurface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // SDLMain reads the surface's size, so the player starts once, after the first
                // layout that gives it one.
                if (mSDLThread == null && v.getWidth() > 0 && v.getHeight() > 0) {
                    mSDLThread = new Thread(new SDLMain(), "SDLThread");
                    mSDLThread.start();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The native main is ended; wait for its thread, so a recreated screen cannot reset
        // mExitCalledFromJava before this main has read it.
        if (mSDLThread != null) {
            try {
                mSDLThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public String getMainSharedObject() {
        return "libmain.so";
    }

    @Override
    public String getMainFunction() {
        return "SDL_main";
    }
}
