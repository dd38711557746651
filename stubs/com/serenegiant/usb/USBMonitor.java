/* Stand-in for the UVC camera library (no registry serves the build this app calls): watches the
 * USB bus through android.hardware.usb.UsbManager, asks for permission and opens devices. */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** To be used on the main thread; every listener call comes there too. */
public final class USBMonitor {

    /** The broadcast that answers requestPermission, with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device; the monitor keeps one per connected device until detach or destroy. */
    public static final class UsbControlBlock {
        private final UsbDeviceConnection mConnection;

        private UsbControlBlock(UsbManager manager, UsbDevice device) {
            mConnection = manager.openDevice(device);
        }

        private void close() {
            if (mConnection != null) {
                mConnection.close();
            }
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<UsbDevice, UsbControlBlock> mCtrlBlocks = new HashMap<UsbDevice, UsbControlBlock>();
    private BroadcastReceiver mReceiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    /** Starts hearing attach, detach and permission answers; devices already attached are reported as attached. */
    public void register() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String action = intent.getAction();
                if (device == null) {
                    return;
                }
                if (ACTION_USB_PERMISSION.equals(action)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connect(device);
                    } else {
                        mListener.onCancel(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    mListener.onAttach(device);
                } else {
                    UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device);
                    if (ctrlBlock != null) {
                        ctrlBlock.close();
                        mListener.onDisconnect(device, ctrlBlock);
                    }
                    mListener.onDettach(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAttach(device);
                }
            });
        }
    }

    /** Stops listening, closes every opened device and drops callbacks not yet delivered. */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    /** The attached devices that match the filter. */
    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (filter == null || filter.matches(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Connects at once (onConnect, posted) when permission is held; otherwise asks the system,
     * whose ACTION_USB_PERMISSION answer leads to onConnect or onCancel.
     */
    public void requestPermission(final UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    connect(device);
                }
            });
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device);
        boolean createNew = ctrlBlock == null;
        if (createNew) {
            ctrlBlock = new UsbControlBlock(mUsbManager, device);
            mCtrlBlocks.put(device, ctrlBlock);
        }
        // In this stub, onConnect runs on the main thread: either straight from the permission
        // broadcast or from a callback posted to the main looper. The library's USBMonitor instead
        // opens the control block and calls onConnect on its own worker thread, so a listener
        // written against this stub may touch views in onConnect where it would need to post back
        // to the main thread with the library.
        mListener.onConnect(device, ctrlBlock, createNew);
    }
}
