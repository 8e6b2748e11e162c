package com.obvato.connect.usb;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

/**
 * Handles USB connection, and creates the UsbContourDevice when necessary.
 * Passes events back out through the handler set with {@link #setHandler(Handler)}.
 */
public abstract class UsbHelper implements UsbContourDevice.UsbContourDeviceCallback{

    protected static final String TAG = "UsbHelper";

    protected Handler mOutHandler; // A handler to pass our events back out to.

    /**
     * Interface for allowing the host activity to hook into the connect flow.
     */
    public interface UsbHelperCallback {
        /**
         * Called when a USB interface has been claimed and the connect steps start.
         * 
         * @param helper The helper to notify.
         */
        void onConnectStart(UsbHelper helper);
    }

    protected final Activity mActivity;

    /**
     * Picks the host-mode implementation only on API 12 (Honeycomb MR1) or higher; older versions
     * get a no-op helper whose tryConnect always returns false.
     */
    public static UsbHelper createInstance(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return new UsbHelperBase(activity);

        } else {
            return new UsbHelperUnsupported(activity);
        }
    }

    // Constructs a UsbHelper object
    protected UsbHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * @param activity Context we work in.
     * @param handler Not used.
     */
    protected UsbHelper(Activity activity, Handler handler) {
        this.mActivity = activity;
    }

    /**
     * @param handler
     */
    public void setHandler(Handler handler) {
        mOutHandler = handler;
    }

    /**
     * Releases the helper's resources and stops listening for USB events.
     * 
     * @param a
     */
    public abstract void destroy(Activity a);

    /**
     * Starts connection step to USB device. If successful the rest of the connect/handshake steps
     * will be completed.
     * 
     * @return True if a matching device interface was claimed, false otherwise.
     */
    public abstract boolean tryConnect();

    public static class UsbHelperUnsupported extends UsbHelper {

        protected UsbHelperUnsupported(Activity context) {
            super(context);
        }

        @Override
        public void deviceOnline(UsbContourDevice usbDevice) {

        }

        @Override
        public void log(String msg) {

        }

        @Override
        public void destroy(Activity activity) {

        }

        @Override
        public boolean tryConnect() {
            return false;
        }

    }

}
