/*
 * Base for native-backed clients: loadLibrariesOnce loads seven native libraries in a fixed order,
 * once per class, through a caller-supplied loader or System.loadLibrary, and subclasses supply
 * create and close.
 */
package com.jieli.lib.dv.control.base;

import com.jieli.lib.dv.control.player.JlLibLoader;

/**
 * 客户端抽象类(所有需要客户端创建和连接的都需要集成这类)
 */
public abstract class AbstractClient {

    /**
     * Set only after all seven loads succeed, so a load that throws leaves it false and the next
     * call retries from the first library.
     */
    private static volatile boolean mIsLibLoaded;

    /**
     * 指定JlLibLoader为空时的默认加载动态库
     */
    public static final JlLibLoader sLocalLibLoader = new JlLibLoader() {
        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(libName);
        }
    };

    /**
     * 保证只会在第一次调用时执行
     *
     * @param libLoader 外部动态库加载器(为空时，采用默认方式System.loadLibrary加载)
     */
    public static void loadLibrariesOnce(JlLibLoader libLoader) {
        // The class lock keeps concurrent first calls from loading twice.
        synchronized (AbstractClient.class) {
            if (!mIsLibLoaded) {
                if (libLoader == null) {
                    libLoader = sLocalLibLoader;
                }
                libLoader.loadLibrary("jl_queue");
                libLoader.loadLibrary("jl_rtp");
                libLoader.loadLibrary("jl_streamer");
                libLoader.loadLibrary("jl_mov");
                libLoader.loadLibrary("jl_avi");
                libLoader.loadLibrary("jl_gps");
                libLoader.loadLibrary("jl_player");

                mIsLibLoaded = true;
            }
        }
    }

    /**
     * 客户端创建
     */
    protected abstract boolean create();

    /**
     * 客户端结束
     */
    protected abstract boolean close();
}
