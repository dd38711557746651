package cn.com.syretix.anyscope.jieli;

import android.app.Application;
import android.content.Intent;

import cn.com.syretix.anyscope.BuildConfig;

/** The app's application: the device in use, shared by every screen, and commands for CommunicationService. */
public class MainApplication extends Application {
    private static MainApplication sApplication;
    /** 0 until a device is recognised; 1 device-client scope, 2 USB scope, 3 access not sent, 4 Wi-Fi scope, 5 its y1 kind. */
    public int nowUseDevice;
    public boolean NotAutoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public static MainApplication getApplication() {
        return sApplication;
    }

    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /** Hands command (CommunicationService.CMD_CONNECT: connect the device client to ip) to the service. */
    public void sendCommandToService(int command, String ip) {
        Intent intent = new Intent(this, CommunicationService.class);
        intent.putExtra(CommunicationService.EXTRA_COMMAND, command);
        intent.putExtra(CommunicationService.EXTRA_IP, ip);
        startService(intent);
    }
}
