package cn.com.syretix.anyscope.application;

public class Constants {

    /**
     * Saved Preferences keys.
     */
    public static final String PREFS_NAME = "Prefs";

    /**
     * Static Constants.
     */
    /**
     * The scope's address: the system property scope.address, the scope's own 192.168.1.1 when
     * unset. RTSP_ADDRESS and the URLs built in SDLMain use the same host.
     */
    public static final String SERVER_ADDRESS = System.getProperty("scope.address", "192.168.1.1");
    public static final String RTSP_ADDRESS = "rtsp://" + SERVER_ADDRESS + ":7070/webcam";
    public static final int SERVER_PORT = 7070;
    public static final int SERVER_PORT_ANYWII = 554;
    public static final int SEND_COMMAND_INTERVAL = 40;
}
