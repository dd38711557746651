package cn.com.syretix.anyscope.application;

public class Constants {

    /**
     * Saved Preferences keys.
     */
    public static final String PREFS_NAME = "Prefs";

    /**
     * Static Constants.
     */
    public static final String RTSP_ADDRESS = "rtsp://192.168.1.1:7070/webcam";
    /**
     * Same host as RTSP_ADDRESS and the URLs built in SDLMain; change them together.
     */
    public static final String SERVER_ADDRESS = "192.168.1.1";
    public static final int SERVER_PORT = 7070;
    public static final int SERVER_PORT_ANYWII = 554;
    public static final int SEND_COMMAND_INTERVAL = 40;
}
