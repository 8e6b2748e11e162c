package com.obvato.connect.usb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obvato.connect.R;
import com.obvato.connect.debug.CLog;
import com.obvato.connect.views.ContourToast;

import java.lang.ref.WeakReference;

/**
 * USB host mode implementation. This should never be called below Honeycomb MR1.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbHelperBase extends UsbHelper {

    public static final int MESSAGE_LOG = 1;
    public static final int MESSAGE_DEVICE_ONLINE = 2;
    public static final int MESSAGE_DEVICE_DISCONNECTED = 3;

    // used to ignore queued messages once destroyed
    private boolean mDestroyed = false;
    /**
     * Set once any device attaches and never cleared, so after that tryConnect no longer scans.
     */
    private boolean mUsbConnected = false;
    private UsbManager mManager;
    private static boolean sDebug;
    private UsbDevice mDevice; // Camera
    private UsbDeviceConnection mDeviceConnection;
    private UsbInterface mInterface;
    private UsbContourDevice mUsbContourDevice;
    /**
     * The handler holds only a weak reference, so queued messages do not keep this helper alive.
     */
    private UsbHandler mHandler = new UsbHandler(this);

    /**
     * capturing events when usb is ready or not
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                CLog.out(TAG, "ACTION_USB_ACCESSORY_ATTACHED", accessory);

            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                CLog.out(TAG, "ACTION_USB_ACCESSORY_DETACHED", accessory);

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                handleDeviceAttached(intent);

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                handleDeviceDetached(intent);
            }
        }
    };

    /**
     * Initializes the USB manager and registers the USB event listeners.
     * 
     * @param activity The activity that created the instance.
     */
    public UsbHelperBase(Activity activity) {
        super(activity);
        mDestroyed = false;
        // Static, so the latest instance's setting applies to the static findMatchingInterface as
        // well.
        sDebug = activity.getResources().getBoolean(R.bool.debug_enabled);
        mManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        // Register USB events listeners
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        activity.registerReceiver(mUsbReceiver, filter);

    }

    /**
     * Unregisters the USB listeners and closes the device connection
     */
    @Override
    public void destroy(Activity a) {
        // Must come before teardown so online messages that are still queued are ignored.
        mDestroyed = true;
        a.unregisterReceiver(this.mUsbReceiver);
        // Passing nulls only closes any open connection and stops the device thread.
        setAdbInterface(null, null);
    }

    /**
     * Attempts connection with a camera, and connects if a valid interface is found
     * 
     * @return false if no connectable device was found
     */
    @Override
    public boolean tryConnect() {

        // Scans the device list only before any attach broadcast has been seen; the first device
        // whose interface can be claimed wins.
        if (!mUsbConnected) {
            if (sDebug) {
                CLog.out(TAG, mManager.getDeviceList().size());
            }
            for (UsbDevice device : mManager.getDeviceList().values()) {
                UsbInterface intf = findMatchingInterface(device);

                if (setAdbInterface(device, intf)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Passes a log message to the out handler, if one is set.
     */
    @Override
    public void log(String log) {
        if (this.mOutHandler != null) {
            Message m = Message.obtain(this.mOutHandler, MESSAGE_LOG);
            m.obj = log;
            this.mOutHandler.sendMessage(m);
        }
    }

    /**
     * Shows a long toast with the given text.
     * 
     * @param text to report while using USB connect.
     */
    private void appendLog(String text) {
        ContourToast.showText(this.mActivity,
                text,
                Toast.LENGTH_LONG);
    }

    private void handleDeviceOnline(UsbContourDevice device) {
        log("device online: " + device.getSerial());
        device.openSocket("shell:exec logcat");
    }

    /**
     * Always releases the current interface and connection first, so there is at most one open
     * connection. It returns true only when the new interface is claimed and the device thread is
     * started.
     */
    private boolean setAdbInterface(UsbDevice device, UsbInterface intf) {
        if (mDeviceConnection != null) {
            if (mInterface != null) {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
            }
            mDeviceConnection.close();
            mDevice = null;
            mDeviceConnection = null;
        }
        // The device thread reads from the connection released above, so it stops with it: on
        // teardown and before any new connect, whether that succeeds or fails.
        if (mUsbContourDevice != null) {
            mUsbContourDevice.stop();
            mUsbContourDevice = null;
        }

        if (device != null && intf != null) {
            UsbDeviceConnection connection = mManager.openDevice(device);
            if (connection != null) {
                CLog.out(TAG, "setAdbInterface", connection);
                if (connection.claimInterface(intf, true)) {
                    // Host activity can work if it needs to.
                    ((UsbHelperCallback) mActivity).onConnectStart(this);
                    log("USB Connected to Camera. Loading...");
                    mDevice = device;
                    mDeviceConnection = connection;
                    mInterface = intf;

                    mUsbContourDevice = new UsbContourDevice(this, mDeviceConnection, intf);
                    mUsbContourDevice.start();
                    return true;
                } else {
                    CLog.out(TAG, "claim interface failed");
                    // Closes the connection on a failed claim so it does not stay open.
                    connection.close();
                }
            } else {
                CLog.out(TAG, "open failed");
            }
        }
        return false;
    }

    /**
     * Searches the device's interfaces for a mass storage (SCSI, bulk-only) interface
     * 
     * @param device
     * @return the matching interface, or null if none was found
     */
    private static UsbInterface findMatchingInterface(UsbDevice device) {
        if (sDebug) {
            CLog.out(TAG, "findAdbInterface", device);
        }
        int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface intf = device.getInterface(i);
            if (sDebug) {
                CLog.out(TAG, "findAdbInterface", "interface", intf);
            }
            if (sDebug) {
                CLog.out(TAG, "findAdbInterface", "interfaceClass", intf.getInterfaceClass());
            }
            if (sDebug) {
                CLog.out(TAG, "findAdbInterface", "interfaceSubclass", intf.getInterfaceSubclass());
            }
            if (sDebug) {
                CLog.out(TAG, "findAdbInterface", "interfaceProtocol", intf.getInterfaceProtocol());
            }
            // Matches only the mass storage class with subclass 6 and protocol 80; the first match
            // in interface order is returned.
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE &&
                    intf.getInterfaceSubclass() == 6 && intf.getInterfaceProtocol() == 80) {
                return intf;
            }
        }
        return null;
    }

    @Override
    public void deviceOnline(UsbContourDevice device) {
        Message m = Message.obtain(mHandler, MESSAGE_DEVICE_ONLINE);
        m.obj = device;
        // Hands off to the main-thread handler, since this callback may run on the device thread.
        mHandler.sendMessage(m);
    }

    public void deviceDisconnected() {
        if (this.mOutHandler != null) {
            Message m = Message.obtain(this.mOutHandler, MESSAGE_DEVICE_DISCONNECTED);

            // Delay for 3 seconds
            this.mOutHandler.sendMessageDelayed(m, 3000);
        }
    }

    /**
     * Handles the attached USB device: if it has a matching interface, connects to it
     * 
     */
    private void handleDeviceAttached(Intent intent) {

        // Set before matching, so even a device with no matching interface turns off the
        // tryConnect scan.
        mUsbConnected = true;
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        CLog.out(TAG, "ACTION_USB_DEVICE_ATTACHED", device);
        UsbInterface intf = findMatchingInterface(device);
        if (intf != null) {
            log("Found usb interface " + intf);
            setAdbInterface(device, intf);
        }

    }

    /**
     * checks if currently connected Usb device matches and disconnects
     * 
     */
    private void handleDeviceDetached(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        CLog.out(TAG, "ACTION_USB_DEVICE_DETACHED", device);
        String deviceName = device.getDeviceName();
        // Compares by device name, so detaching some other USB device leaves the current
        // connection alone.
        if (mDevice != null
                && mDevice.getDeviceName().equals(deviceName)) {
            log("Camera Disconnected from USB");
            setAdbInterface(null, null);

            deviceDisconnected();
        }

    }

    /**
     * Dispatches device online messages back to the helper.
     */
    static class UsbHandler extends Handler {
        WeakReference<UsbHelperBase> mRef;

        UsbHandler(UsbHelperBase usbHelper) {
            mRef = new WeakReference<UsbHelperBase>(usbHelper);
        }

        @Override
        public void handleMessage(Message msg) {

            UsbHelperBase usbH = mRef.get();
            if (usbH != null && !usbH.isDestroyed()) {
                switch (msg.what) {

                case MESSAGE_DEVICE_ONLINE:
                    usbH.handleDeviceOnline((UsbContourDevice) msg.obj);
                    break;
                }
            }
        }
    }

}
