/*
 * Builds the start-up arguments for a native main routine and runs it as a Runnable. It reads the
 * shared-object and function names from ControlPanelActivitysdl.mSingleton and passes a stream
 * URL, a mode string and the surface's current width and height to nativeRunMain. Once that call
 * returns, it logs completion and calls handleNativeExit unless the exit was started from Java.
 */
package cn.com.syretix.anyscope.activities;

import android.util.Log;

import cn.com.syretix.anyscope.application.Constants;
import cn.com.syretix.anyscope.jieli.MainApplication;

class SDLMain implements Runnable {

    @Override
    public void run() {

        String libraryName =  ControlPanelActivitysdl.mSingleton.getMainSharedObject();
        String functionName = ControlPanelActivitysdl.mSingleton.getMainFunction();
        String[] args;
        // Device types 4 and 3 stream from port 7070 in mode "1", type 5 in mode "3", all others from port 554 in mode "2"
        if (MainApplication.getApplication().nowUseDevice == 4 ||
                MainApplication.getApplication().nowUseDevice == 3 ){
            // The size is read when run starts, so a 1920x1080 surface ends the array with "1920"
            // and "1080".
            args = new String[]{Constants.RTSP_ADDRESS, "1", ControlPanelActivitysdl.mSurface.getWidth()+"", ControlPanelActivitysdl.mSurface.getHeight()+""};
            ControlPanelActivitysdl.nativeRunMain(libraryName, functionName, args);
        }else if(MainApplication.getApplication().nowUseDevice == 5){
            args = new String[]{Constants.RTSP_ADDRESS, "3", ControlPanelActivitysdl.mSurface.getWidth()+"", ControlPanelActivitysdl.mSurface.getHeight()+""};
            ControlPanelActivitysdl.nativeRunMain(libraryName, functionName, args);
        }else{
            // Host comes from Constants.SERVER_ADDRESS; the port is written literally here.
            args = new String[]{"rtsp://" + Constants.SERVER_ADDRESS + ":554/264_rt/XXX.sd", "2", ControlPanelActivitysdl.mSurface.getWidth()+"", ControlPanelActivitysdl.mSurface.getHeight()+""};
            ControlPanelActivitysdl.nativeRunMain(libraryName, functionName, args);
        }
        Log.i("SDL", "Finished main function");
        // When Java already began the exit, native exit handling is skipped.
        if( !ControlPanelActivitysdl.mExitCalledFromJava ) {
            ControlPanelActivitysdl.handleNativeExit();
        }
    }
}
