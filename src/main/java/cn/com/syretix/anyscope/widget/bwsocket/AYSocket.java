package cn.com.syretix.anyscope.widget.bwsocket;

/** The type of HomeActivity's anywiiSocket field; nothing uses it beyond that. */
public class AYSocket {
}
