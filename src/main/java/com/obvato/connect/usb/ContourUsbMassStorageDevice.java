package com.obvato.connect.usb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvato.api.CameraSettings;
import com.obvato.utils.api.AndroidUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used in order to find RTC files
 */
public class ContourUsbMassStorageDevice implements Parcelable {

    public static final int VENDOR_ID_1 = 4443; // gps, cp1 camera
    public static final int PROD_ID_CP1 = 42290;
    public static final int PROD_ID_GPS = 42289;

    public static final int VENDOR_ID_2 = 3428; // ROAM, CP2 camera
    public static final int PROD_ID_CP2 = 5888;
    public static final int PROD_ID_ROAM = 21862;
    public static final int PROD_ID_ROAM2 = 6144;


    public static final String TAG = ContourUsbMassStorageDevice.class.getSimpleName();

    public static final String RTC_FILE = "FW_RTC.txt";
    public static final String DEFAULT_RTC_FILE = "FW_RTC_DEFAULTS.txt";
    public static final String FW_RTC = "FW_RTC";
    public static final String AGPS_FILE = "AGPS.ALP";
    
    /** Only parcelled on Honeycomb MR1 or higher */
    private UsbDevice mUsbDevice;

    private final File mMountPath;
    private CameraSettings mCameraSettings;

    public static final Creator<ContourUsbMassStorageDevice> CREATOR = new Creator<ContourUsbMassStorageDevice>() {
        @Override
        public ContourUsbMassStorageDevice createFromParcel(Parcel in) {
            return new ContourUsbMassStorageDevice(in);
        }

        @Override
        public ContourUsbMassStorageDevice[] newArray(int size) {
            return new ContourUsbMassStorageDevice[size];
        }
    };

    @SuppressLint("NewApi")
    private ContourUsbMassStorageDevice(Parcel in) {
        // The read order must mirror writeToParcel exactly: path, settings, then the USB device
        // only on Honeycomb MR1 or higher.
        mMountPath = new File(in.readString());
        mCameraSettings = in.readParcelable(CameraSettings.class.getClassLoader());
        // The same API check guards both sides, so a parcel written and read on one device stays
        // aligned.
        if (AndroidUtils.isHoneycombMr1OrHigher()) {
            mUsbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ContourUsbMassStorageDevice(File mountPath) {
        this.mMountPath = mountPath;
    }

    public CameraSettings getCameraSettings() {
        return mCameraSettings;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Requires a non-null mount path; only the absolute path string is parcelled and rebuilt
        // into a File on read.
        dest.writeString(this.mMountPath.getAbsolutePath());
        dest.writeParcelable(this.mCameraSettings, flags);
        if (AndroidUtils.isHoneycombMr1OrHigher()) {
            dest.writeParcelable(this.mUsbDevice, flags);
        }
    }

    /**
     * @return Mass Storage mount path
     */
    public File getMountPath() {
        return this.mMountPath;
    }

    /**
     * Gets the in use RTC file
     * 
     * @return File object for RTC
     */
    public File getRtcFile() {
        // The file sits at the root of the mount path; its existence is not checked here.
        return new File(this.mMountPath, RTC_FILE);
    }

    /**
     * GPS Assist file
     */
    public File getGpsAssistFile() {
        return new File(this.mMountPath, AGPS_FILE);
    }

    /**
     * Default Settings that come from the factory unused
     * 
     * @return File object for default RTC
     */
    public File getDefaultRtcFile() {
        return new File(this.mMountPath, DEFAULT_RTC_FILE);
    }

    /**
     * set the camera settings off the device
     * 
     * @param cameraSettings
     */
    public void setCameraSettings(CameraSettings cameraSettings) {
        this.mCameraSettings = cameraSettings;
    }

    /**
     * Stores the usb device info alongside the mounted path.
     * 
     * @param device
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void setUsbDevice(UsbDevice device) {
        this.mUsbDevice = device;
    }

    /**
     * Is the device one we support.
     * 
     * @param device
     * @return the related contour device is supported
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static boolean isUsbDeviceCompatible(UsbDevice device) {
        // Compatible only when the vendor id is listed and the product id is in that vendor's
        // list. For example, vendor 3428 with product 6144 matches, but vendor 4443 with product
        // 5888 does not.
        boolean result = false;
        Map<Integer, int[]> supportedDevices = new LinkedHashMap<Integer, int[]>();
        supportedDevices.put(VENDOR_ID_2, new int[] {
                PROD_ID_CP2, PROD_ID_ROAM, PROD_ID_ROAM2
        });
        supportedDevices.put(VENDOR_ID_1, new int[] {
                PROD_ID_CP1, PROD_ID_GPS
        });

        // Check vendor id
        final Integer vendorId = device.getVendorId();
        if (supportedDevices.containsKey(vendorId)) {
            // Vendor id supported - check product id
            int[] products = supportedDevices.get(vendorId);
            int prodId = device.getProductId();
            for (int p : products) {
                if (p == prodId) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * This has the vendor and product id to check
     * 
     * @return the device that is mounted.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }
}
