/*
 * Tracks camera storage mounts and reads and rewrites the camera's text settings file (FW_RTC.txt)
 * and its binary GPS assist file (AGPS.ALP). createDeviceAtPath registers a
 * ContourUsbMassStorageDevice and starts the worker thread, and removeMountPath stops that thread
 * once no device is left. loadSettingsFromRtcFile parses the settings text into a CameraSettings
 * stored on the device. createRtcFile writes that object back on the worker thread, so
 * createDeviceAtPath must run first. Both writers fill a temporary file in the mount directory,
 * swap it in through a backup rename and report the outcome through ExtStoreCallback. The shared
 * SearchHelper walks directories depth-first for a file the RTC filter accepts, and other threads
 * can pause or cancel it.
 */
package com.obvato.connect.usb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.obvato.api.CameraSettings;
import com.obvato.connect.debug.CLog;
import com.obvato.utils.api.AndroidUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Keeps track of mounted camera storage paths and reads and writes the camera's RTC and GPS assist files. RTC files are written
 * on a worker thread. Reports through ExtStoreCallback: debugString, onSaveRtcComplete, onSaveGpsAssistComplete
 */
public class ContourExtStoreHelper {
    /**
     * Log tag, also used by the static SearchHelper, which has no instance of its own.
     */
    public static final String TAG = ContourExtStoreHelper.class.getSimpleName();

    /**
     * Internal ExtStoreHelper filter for searching file system for RTC file.
     */
    public static final ContourRtcFilenameFilter FW_RTC_DEFAULTS_FILTER = new ContourRtcFilenameFilter();

    /**
     * Internal ExtStoreHelper filter for searching file system for directories. Skips emulated, hidden, unreadable and symlinked directories.
     */
    static final FileFilter DIRECTORY_FILTER = new FileFilter() {
        // Used by SearchHelper.recursiveTraverse to choose the subdirectories it descends into.
        // Rejecting symlinks keeps the recursive walk from looping through a link back to an
        // ancestor.
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory() && !pathname.getPath().contains("emulated") && !pathname.isHidden()
                    && pathname.canRead() && !ContourExtStoreHelper.isSymlink(pathname);
        }
    };

    /**
     * Top-level paths searched for the RTC file.
     */
    private static final String[] SEARCH_STORAGE_PATHS = {
        "/storage/",
        "/mnt/",
        "/usbStorage/"};

    /**
     * Both flags stay false until updateExternalStorageState runs. They describe only the primary
     * external storage reported by Environment, not the entries in mountedPaths.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * The worker thread and its Handler exist only while at least one device is registered:
     * createDeviceAtPath starts them and removeMountPath tears them down.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Devices are matched by their mount directory, and createDeviceAtPath keeps at most one entry
     * per directory.
     */
    final ArrayList<ContourUsbMassStorageDevice> mountedPaths = new ArrayList<ContourUsbMassStorageDevice>();

    /**
     * Created lazily by getSearchHelper and shared by every caller, so a pause or cancel reaches
     * whichever search is currently running.
     */
    private static SearchHelper sSearchHelperInstance;
    final ExtStoreCallback mCallback;

    public ContourExtStoreHelper(ExtStoreCallback callback) {
        mCallback = callback;
    }

    public boolean isAvailable() {
        return mExternalStorageAvailable;
    }

    public boolean isWriteable() {
        return mExternalStorageWriteable;
    }

    /**
     * Maps the storage state onto two flags: mounted gives read and write, mounted read-only gives
     * read only, and every other state gives neither.
     */
    public void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
        CLog.out(TAG, "updateExternalStorageState", state, mExternalStorageAvailable, mExternalStorageWriteable, mountedPaths.size());
    }

    private void startHandlerThread() {
        // The thread is named after the runtime class. Its Looper backs mHandler, so runnables
        // posted by createRtcFile run one after another in posting order.
        mHandlerThread = new HandlerThread(getClass().getSimpleName() + "Thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private void stopHandlerThread() {
        // Looper.quit() drops runnables that are still queued, so an RTC write posted but not yet
        // started when the last device is removed never runs and never reports.
        mHandlerThread.getLooper().quit();
        mHandler = null;
        mHandlerThread = null;
    }

    private boolean isHandlerThreadStarted() {
        return mHandlerThread != null;
    }

    /**
     * All RTC writes run here. If the thread was never started, the runnable is discarded, only an
     * error with a stack trace is logged, and onSaveRtcComplete is never called.
     */
    private void runInListenerThread(Runnable runnable) {
        if (mHandler == null) {
            Log.e(TAG, "Tried to use listener thread before start()", new Throwable());
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Adds a ContourUsbMassStorage to internal list of scanned devices, or returns the one already at this path. If HandlerThread is not running, then one will be created.
     */
    public ContourUsbMassStorageDevice createDeviceAtPath(Uri mountPath) {
        // The worker thread is started lazily here, so a device must be registered before
        // createRtcFile can post anything.
        if (!isHandlerThreadStarted()) {
            startHandlerThread();
        }
        // File drops the appended trailing slash, so "/storage/X" and "/storage/X/" produce equal
        // File objects and match the same entry.
        File path = new File(mountPath.getPath() + "/");
        for (ContourUsbMassStorageDevice p : mountedPaths) {
            if (p.getMountPath().equals(path)) {
                mCallback.debugString("Already mounted: " + p.getMountPath());
                return p;
            }
        }
        ContourUsbMassStorageDevice contourDevice = new ContourUsbMassStorageDevice(path);
        mountedPaths.add(contourDevice);
        CLog.out(TAG, "createDeviceAtPath", contourDevice.getMountPath());
        return contourDevice;
    }

    /**
     * Use android.hardware.usb.UsbManager to find a USB device compatible with the camera and attach it to contourDevice
     * 
     * @param context
     *            used for getSystemService(USB)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void scanForUsbHostDevice(Context context, ContourUsbMassStorageDevice contourDevice) {
        // When no compatible device is attached, the device's USB link is set to null, which
        // clears any earlier one.
        UsbDevice usbHostedDeviceConnected = findUsbHostedDeviceConnected(context); // may be null
        contourDevice.setUsbDevice(usbHostedDeviceConnected);
    }

    /**
     * Use android.hardware.usb.UsbManager to find all Host-connected (OTG host cable) devices. Return first one compatible with camera
     * 
     * @param context
     *            used for getSystemService(USB)
     * @return UsbDevice that is compatible with camera or null
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbDevice findUsbHostedDeviceConnected(Context context) {
        // UsbManager lists only devices attached in host mode. The list is a HashMap, so when
        // several compatible devices are attached, which one is returned depends on the map's
        // iteration order.
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            CLog.out(TAG, "COMPAT DEVICE?", device.getProductId(), device.getVendorId());
            if (ContourUsbMassStorageDevice.isUsbDeviceCompatible(device)) {
                CLog.out(TAG, "COMPAT DEVICE FOUND", device.getProductId(), device.getVendorId());
                return device;
            }
        }
        return null;
    }

    public static SearchHelper getSearchHelper() {
        // Lazy creation: the first caller builds the instance and later callers get the same one.
        if (sSearchHelperInstance == null) {
            sSearchHelperInstance = new SearchHelper();
        }
        return sSearchHelperInstance;
    }

    /**
     * Detects a link by resolving only the parent directory and rebuilding the path with the
     * file's own name. If the file is a link, its canonical form differs. Example: /a/link
     * pointing to /b/dir gives /a/link against /b/dir, so the result is true.
     */
    public static boolean isSymlink(File file) {
        if (file == null)
            throw new NullPointerException("File must not be null");
        boolean isSymlink = false;
        // A file with no parent, such as "/", cannot be checked this way and counts as not a link.
        if (file.getParent() != null) {
            try {
                File fileInCanonicalDir;
                File canon;
                fileInCanonicalDir = file.getParentFile().getCanonicalFile();
                canon = new File(fileInCanonicalDir, file.getName());
                if (!canon.getCanonicalFile().equals(canon.getAbsoluteFile())) {
                    isSymlink = true;
                }
            } catch (IOException e) {
                // A resolution failure is logged, and the file is treated as not a link.
                e.printStackTrace();
            }
        }
        return isSymlink;
    }

    /**
     * Returns whether a device was registered at the path. The path is normalised the same way as
     * in createDeviceAtPath so both methods match the same entries.
     */
    public boolean removeMountPath(Uri mountPath) {
        File p = new File(mountPath.getPath() + "/");
        ContourUsbMassStorageDevice remove = null;
        for (ContourUsbMassStorageDevice d : mountedPaths) {
            if (d.getMountPath().equals(p)) {
                mCallback.debugString("REMOVED " + p.getPath());
                remove = d;
                break;
            }
        }
        // When nothing matched, remove is null and ArrayList.remove(null) leaves the list
        // unchanged.
        mountedPaths.remove(remove);
        // Removing the last device also stops the worker thread, and the next createDeviceAtPath
        // starts a new one.
        if (mountedPaths.isEmpty() && isHandlerThreadStarted()) {
            stopHandlerThread();
        }
        return remove != null;
    }

    /**
     * Requires both existence and read permission, because loadSettingsFromRtcFile opens the file
     * for reading.
     */
    public boolean hasRtcFile(ContourUsbMassStorageDevice contourDevice) {
        File f = contourDevice.getRtcFile();
        return f.exists() && f.canRead();
    }

    public boolean hasDefaultRtcFile(ContourUsbMassStorageDevice contourDevice) {
        File f = contourDevice.getDefaultRtcFile();
        return f.exists() && f.canRead();
    }

    public void loadSettingsFromDefaultRtcFile(ContourUsbMassStorageDevice contourDevice) {
        File defaultFwRtc = contourDevice.getDefaultRtcFile();
        loadSettingsFromRtcFile(contourDevice, defaultFwRtc);
    }

    public void loadSettingsFromRtcFile(ContourUsbMassStorageDevice contourDevice) {
        File rtcPath = contourDevice.getRtcFile();
        loadSettingsFromRtcFile(contourDevice, rtcPath);
    }

    /**
     * Builds a CameraSettings in three passes over the file: the first line gives the camera model
     * and firmware version, the switch sections up to the GLOBAL line give per-switch values, and
     * the lines up to USER DATA give global values. The result is always stored on the device: an
     * empty or malformed file stores null, and so does a missing one, because settings is assigned
     * only after the file opens.
     */
    private void loadSettingsFromRtcFile(ContourUsbMassStorageDevice contourDevice, final File rtcFilePath) {
        CameraSettings settings = null;
        BufferedReader inputStream = null;
        try {
            inputStream = new BufferedReader(new FileReader(rtcFilePath));
            String reading = inputStream.readLine();
            // The model is decided by the first matching tag in this order, so "PLUS" wins over
            // "GPS" and the numbers. If no tag matches, settings stays null and the version or
            // CLog lines below throw a NullPointerException, and no settings are stored.
            if (reading.contains("PLUS")) {
                settings = CameraSettings.defaultSettingsPlus();
            } else if (reading.contains("GPS")) {
                settings = CameraSettings.defaultSettingsGps();
            } else if (reading.contains("1600")) {
                settings = CameraSettings.defaultSettingsRoam1();
            } else if (reading.contains("1700")) {
                settings = CameraSettings.defaultSettingsPlusTwo();
            } else if (reading.contains("1800")) {
                settings = CameraSettings.defaultSettingsRoam2();
            }
            // Everything after the last "V" is the version. Example: a first line ending in
            // "V1.2.3" gives "1.2.3", split into major 1, minor 2 and build 3. A line with no "V"
            // keeps the whole line, because lastIndexOf returns -1.
            String version = reading.substring(reading.lastIndexOf("V") + 1); // first line with FW version
            String[] splitStr = version.split(Pattern.quote(".")); // major.minor.build
            if (splitStr.length >= 2) {
                // The delimiter skips non-digit characters, so nextByte reads the first run of
                // digits in each part. Example: "12b" gives 12.
                Scanner sc = new Scanner(splitStr[0]).useDelimiter("[^0-9]+");
                settings.getCameraInfo().majorVersion = sc.nextByte();
                Scanner sc1 = new Scanner(splitStr[1]).useDelimiter("[^0-9]+");
                settings.getCameraInfo().minorVersion = sc1.nextByte();
            }
            if (splitStr.length >= 3) {
                Scanner sc2 = new Scanner(splitStr[2]).useDelimiter("[^0-9]+");
                settings.getCameraInfo().buildVersion = sc2.nextByte();
            }
            CLog.out(TAG, "loadSettingsFromRtcFile", settings.getCameraInfo());
            while ((reading = inputStream.readLine()) != null) {
                // The leading digit of each line sets switchPosition before the value checks below
                // run on the same line. A line starting with "1" or "2" is never tested for
                // GLOBAL.
                if (reading.startsWith("1")) {
                    settings.switchPosition = 1;
                } else if (reading.startsWith("2")) {
                    settings.switchPosition = 2;
                } else if (reading.contains("GLOBAL")) {
                    // the global section is read below
                    break;
                }

                if (reading.contains("RES:")) {
                    // Character 5 follows the prefix "1RES:" or "2RES:", and the letter is turned
                    // into an index from 'A'. Example: "1RES:C" gives 2. "1RES:P/3" gives 15,
                    // which is photo mode: substring(7) yields photo mode 3, and the index becomes
                    // the model's photo-mode index, 7 or 4.
                    int videoResValue = reading.charAt(5) - 'A';
                    CLog.out(TAG, settings.switchPosition, reading, videoResValue);
                    int defaultVideoResValue = settings.isContourPlusTwo() ? 7 : 4;
                    if (videoResValue == 15) {
                        videoResValue = defaultVideoResValue; // 15="P" for picture mode, followed by the photo mode
                        int picmode = Integer.valueOf(reading.substring(7));
                        settings.setPhotoMode(picmode);
                    }
                    settings.setVideoResByIndex(videoResValue);
                }
                if (reading.contains("BR:")) {
                    // Character 4 follows the prefix "1BR:".
                    if (reading.charAt(4) == 'H') {
                        settings.setQuality(2); // 2=High
                    }
                    if (reading.charAt(4) == 'M') {
                        settings.setQuality(1); // 1=Medium
                    }
                    if (reading.charAt(4) == 'L') {
                        settings.setQuality(0); // 0=Low
                    }

                }
                if (reading.contains("EV:")) {
                    // Exposure is stored shifted by 4, so the file's -4..4 range becomes 0..8.
                    // Example: "1EV:-2" gives -2 + 4 = 2, and "1EV:1" gives 1 + 4 = 5.
                    // createTempRtcFile subtracts the same 4.
                    if (reading.charAt(4) == '-') {
                        settings.setExposure((Integer.valueOf(reading.charAt(5) - '0')) * -1 + 4);
                    } else {
                        settings.setExposure((Integer.valueOf(reading.charAt(4) - '0')) + 4);
                    }
                }
                if (reading.contains("SHRP:")) {
                    // Only the single character after "1SHRP:" is read. Example: "1SHRP:3" gives
                    // 3.
                    settings.setSharpness(Integer.valueOf(reading.substring(6, 7)));
                }
                if (reading.contains("AE:")) { // METERING MODE
                    if (reading.charAt(4) == 'C') {
                        settings.setMeteringMode(0); // center
                    }
                    if (reading.charAt(4) == 'A') {
                        settings.setMeteringMode(1); // AVERAGE
                    }
                    if (reading.charAt(4) == 'S') {
                        settings.setMeteringMode(2); // SPOT
                    }

                }
                if (reading.contains("CTST:")) {
                    settings.setContrast(Integer.valueOf(reading.substring(6, reading.length())));
                }
                // "EXT_MIC:" is tested first because every such line also contains "MIC:". The
                // else keeps an external mic line from also setting the internal mic. The offsets
                // 9 and 5 are the lengths of "1EXT_MIC:" and "1MIC:".
                if (reading.contains("EXT_MIC:")) {
                    settings.setExternalMic(Byte.valueOf(reading.substring(9, reading.length())));
                } else if (reading.contains("MIC:")) {
                    settings.setInternalMic(Integer.valueOf(reading.substring(5, reading.length())));
                }
                if (reading.contains("SILENT:")) {
                    // The file stores silence, so "1" in the file means the beep is off.
                    // createTempRtcFile writes the inverse back.
                    settings.setBeep(reading.charAt(8) == '1' ? false : true); // inverse beep
                }
                if (reading.contains("GPS_PWR:")) {
                    // The file stores GPS power inverted: "1" at character 9, right after
                    // "1GPS_PWR:", means GPS is off.
                    settings.setGps(reading.charAt(9) == '1' ? false : true); // inverse gps
                }
                if (reading.contains("GPS_REC:")) {
                    // Only one digit is read, so the rate is limited to 0 through 9.
                    settings.setGpsRate((byte)(reading.charAt(9) - '0')); // rate is value
                }
                if (reading.contains("AWB:")) {
                    settings.setWhiteBalance((byte)(reading.charAt(5) - '0')); // whitebalance is value
                }
            }

            // GLOBAL section
            Date time = null;
            String strTime = null;
            // Must match the pattern createTempRtcFile uses when it writes the DT: line.
            String timeFormatPattern = "yyyy/MM/dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormatPattern, Locale.US);
            while ((reading = inputStream.readLine()) != null) {
                if (reading.startsWith("BT_TIME:")) {
                    settings.setBtTimeout(Integer.valueOf(reading.substring(8)));
                } else if (reading.startsWith("CAMERA NAME:")) {
                    settings.setCameraName(reading.substring(12));
                } else if (reading.startsWith("CUID:")) {
                    settings.setCuid(reading.substring(5, reading.length()));
                } else if (reading.startsWith("FPS:")) {
                    int fps = Integer.valueOf(reading.substring(4));
                    // 25 and 50 fps give format 0 (PAL). Any other rate gives 1 (NTSC). This
                    // mirrors the mapping in createTempRtcFile.
                    settings.setVideoFormat(fps == 25 || fps == 50 ? 0 : 1);
                } else if (reading.startsWith("DT:")) {
                    strTime = (reading.substring(3, reading.length()));
                    try {
                        // An unparsable DT line is only logged and time keeps its earlier value.
                        // With no valid DT line the camera time is set to null.
                        time = sdf.parse(strTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (reading.startsWith("UTC_OFFSET:")) {
                    // The offset is parsed only to be logged and is never applied to the camera
                    // time.
                    if (strTime != null) {
                        String tzStr = reading.substring(11).trim();
                        int tzHour = 0;
                        int tzMin = 0;
                        // Handles one- and two-digit hours. Example: "5:30" gives hour 5 and
                        // minute 30, and "10:30" gives hour 10 and minute 30 through substring(0,
                        // 2) and substring(3). A line seen before any DT line is ignored.
                        if (tzStr.charAt(1) == ':') {
                            tzHour = Integer.parseInt(tzStr.charAt(0) + "");
                            tzMin = Integer.parseInt(tzStr.substring(2));
                        } else {
                            tzHour = Integer.parseInt(tzStr.substring(0, 2));
                            tzMin = Integer.parseInt(tzStr.substring(3));
                        }
                        CLog.out(TAG, "Time Zone", tzHour, tzMin);
                    }
                } else if (reading.startsWith("DCF_PREFIX:")) {
                    settings.setFilePrefix(reading.substring(11));
                } else if (reading.contains("USER DATA")) {
                    break;
                }
            }
            // Set after the GLOBAL loop, so only the last DT line that parsed counts.
            settings.setCameraTime(time);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            // an unreadable or malformed file stores no settings, rather than partial ones
            e.printStackTrace();
            settings = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This also replaces any settings loaded earlier, including with null.
        contourDevice.setCameraSettings(settings);
    }

    /**
     * Runs synchronously on the calling thread, unlike createRtcFile. The callback runs from the
     * finally block on every return path, so it reports false when the temporary file cannot be
     * created or written.
     */
    public void createGpsAssistFile(final ContourUsbMassStorageDevice contourDevice, final byte[] rawData) {
        final File agpsPath = contourDevice.getGpsAssistFile();
        final File mountedDir = contourDevice.getMountPath();

        File tmpAgpsPath = null;
        boolean result = false;
        try {
            // The temporary file is created in the mount directory so that the later renames stay
            // on the same file system.
            tmpAgpsPath = File.createTempFile("AGPS.ALP", null, mountedDir);
            createTempGpsAssistFile(rawData, tmpAgpsPath);
            result = true;
        } catch (IOException ioe) {
            // cannot create or write the temp file in @mountedDir
            Log.e(TAG, "Couldn't create AGPS File", ioe);
        } finally {
            if (tmpAgpsPath != null) {
                // The existing AGPS.ALP is moved to AGPS_BACKUP.ALP, and the new file is renamed
                // into place. The backup is deleted on success and renamed back on failure.
                if (result) {
                    // create a backup file of existing AGPS.ALP @ agpsFile
                    File backupAgpsPath = new File(mountedDir, "AGPS_BACKUP.ALP");
                    if (backupAgpsPath.exists()) {
                        backupAgpsPath.delete();
                    }
                    if (agpsPath.exists()) {
                        agpsPath.renameTo(backupAgpsPath);
                    }
                    // the old file is now the backup, rename the @tmp file to AGPS.ALP
                    boolean resultTmpToAgpsRename = tmpAgpsPath.renameTo(new File(mountedDir, "AGPS.ALP"));
                    if (resultTmpToAgpsRename) {
                        // successfully created new AGPS.ALP, so delete backup
                        if (backupAgpsPath.exists()) {
                            backupAgpsPath.delete();
                        }
                    } else {
                        tmpAgpsPath.delete();
                        // something went wrong with rename @tmp to AGPS.ALP, restore the backup
                        if (backupAgpsPath.exists()) {
                            backupAgpsPath.renameTo(new File(mountedDir, "AGPS.ALP"));
                        }
                        result = false;
                    }
                } else {
                    tmpAgpsPath.delete();
                }
            }
            mCallback.onSaveGpsAssistComplete(result);
        }
    }

    /**
     * Returns at once: the write runs on the worker thread and its outcome arrives in
     * onSaveRtcComplete. The settings are cloned here on the calling thread, and the worker reads
     * only the clone.
     */
    public void createRtcFile(final ContourUsbMassStorageDevice contourDevice) {
        final CameraSettings settingsClone = (CameraSettings)contourDevice.getCameraSettings().clone();
        final File rtcPath = contourDevice.getRtcFile();
        final File mountedDir = contourDevice.getMountPath();

        Runnable r = new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                boolean result = false;
                File tmpRtcPath = null;
                try {
                    // File.length() is 0 for a missing file, so without an existing RTC file this
                    // check always passes. On older platforms the check is skipped entirely.
                    if (AndroidUtils.isGingerbreadOrHigher() && rtcPath.length() > mountedDir.getFreeSpace())
                        throw new IOException("Insufficient space to write RTC File");
                    // The temporary file sits in the mount directory so the final rename stays
                    // within the same file system.
                    tmpRtcPath = File.createTempFile("FW_RTC.txt", null, mountedDir);
                    // a card without its own RTC file takes the defaults file as the template
                    createTempRtcFile(settingsClone, rtcPath.exists() ? rtcPath : contourDevice.getDefaultRtcFile(), tmpRtcPath);
                    result = true;
                } catch (IOException ioe) {
                    // there is no file @rtcpath, -or- cannot create new file @tmp in @mountedDir
                    Log.e(TAG, "Couldn't create RTC File", ioe);
                } finally {
                    if (tmpRtcPath != null) {
                        if (result) {
                            // back up the existing RTC file, then move the temp file over it
                            File rtcBackupPath = new File(mountedDir, "MOBILE_FW_RTC_BACKUP.txt");
                            if (rtcBackupPath.exists()) {
                                rtcBackupPath.delete();
                            }
                            // If the current file cannot be moved to the backup, the temp file is
                            // left in place and the save reports false; with no current file there
                            // is nothing to back up.
                            result = !rtcPath.exists() || rtcPath.renameTo(rtcBackupPath);
                            if (result) {
                                result = tmpRtcPath.renameTo(new File(mountedDir, "FW_RTC.txt"));
                                if (result) {
                                    // successfully created new FW_RTC.txt, so delete backup
                                    rtcBackupPath.delete();
                                } else {
                                    // something went wrong with rename @tmp, restore the backup
                                    rtcBackupPath.renameTo(new File(mountedDir, "FW_RTC.txt"));
                                }
                            }
                        } else {
                            tmpRtcPath.delete();
                        }
                    }
                    mCallback.onSaveRtcComplete(result);
                }
            }
        };
        runInListenerThread(r);
    }

    /**
     * Writes the raw bytes unchanged. The stream is closed in finally even when the write fails,
     * and the IOException still reaches the caller.
     */
    void createTempGpsAssistFile(byte[] rawData, File tmpAgpsPath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpAgpsPath));
        try {
            bos.write(rawData);
            bos.flush();
        } finally {
            bos.close();
        }
    }

    @SuppressLint("NewApi")
    void createTempRtcFile(CameraSettings cameraSettings, File rtcPath, File tmpRtcPath) throws IOException {
        boolean writeGlobalSection = false;
        BufferedReader inputStream = new BufferedReader(new FileReader(rtcPath));
        BufferedWriter buf = new BufferedWriter(new FileWriter(tmpRtcPath));
        int res;
        String s;
        while ((s = inputStream.readLine()) != null) {
            if (s.startsWith("UPDATE:")) {
                buf.write("UPDATE:" + "Y");
                buf.write("\r\n");
                break;
            }
            buf.write(s);
            buf.write("\r\n");
        }
        // Switch 1 stage: ends at SWITCH_2, which leads to the switch 2 stage, or at GLOBAL, which
        // skips switch 2 and goes straight to the global stage.
        while ((s = inputStream.readLine()) != null) {
            // Write Switch 1 settings
            if (s.startsWith("1RES")) {
                int videoResIndex = cameraSettings.getVideoResIndex(1);
                int defaultVideoResIndex = cameraSettings.isContourPlusTwo() ? 7 : 4; // index that stands for photo mode
                // The photo-mode index is written as "P/" plus the photo mode. Any other index is
                // written as a letter. Example: index 2 gives "1RES:C", and photo mode 3 gives
                // "1RES:P/3", which loadSettingsFromRtcFile reads back.
                if (videoResIndex == defaultVideoResIndex) {
                    buf.write("1RES:P" + "/" + cameraSettings.getPhotoMode(1));
                } else {
                    buf.write("1RES:" + (char)(videoResIndex + 'A'));
                }
                buf.write("\r\n");

            } else if (s.startsWith("1BR:")) {
                res = cameraSettings.getQuality(1); // ...2=High
                // Roam cameras write medium quality as "H"
                if (res == 2 || (cameraSettings.isRoamOrRoam2() && res == 1)) {
                    buf.write("1BR:" + "H");
                } else if (res == 1) {
                    buf.write("1BR:" + "M");
                } else if (res == 0) {
                    buf.write("1BR:" + "L");
                }
                buf.write("\r\n");

            } else if (s.startsWith("1EV:")) {
                // Reverses the +4 applied on load. Example: stored exposure 2 is written as
                // "1EV:-2".
                res = cameraSettings.getExposure(1) - 4;
                buf.write("1EV:" + res);
                buf.write("\r\n");

            } else if (s.startsWith("1SHRP:")) {
                res = cameraSettings.getSharpness(1);
                buf.write("1SHRP:" + res);
                buf.write("\r\n");

            } else if (s.startsWith("1AE:")) { // metering
                res = cameraSettings.getMeteringMode(1); // 0=Center,1=Average,2=Spot
                if (res == 0) {
                    buf.write("1AE:" + "C");
                }
                if (res == 1) {
                    buf.write("1AE:" + "A");
                }
                if (res == 2) {
                    buf.write("1AE:" + "S");
                }
                buf.write("\r\n");

            } else if (s.startsWith("1CTST:")) {
                res = cameraSettings.getContrast(1);
                buf.write("1CTST:" + res);
                buf.write("\r\n");

            } else if (s.startsWith("1EXT_MIC:")) {
                buf.write("1EXT_MIC:" + cameraSettings.getExternalMic(1));
                buf.write("\r\n");

            } else if (s.startsWith("1MIC:")) {
                buf.write("1MIC:" + cameraSettings.getInternalMic(1));
                buf.write("\r\n");

            } else if (s.startsWith("1SILENT:")) {
                boolean b = cameraSettings.getBeep(1);
                // Written inverted, the same way it is read: a true beep setting writes 0.
                buf.write("1SILENT:" + (b ? 0 : 1)); // inverse beep
                buf.write("\r\n");

            } else if (s.startsWith("1GPS_PWR:")) {
                boolean b = cameraSettings.getGps(1);
                buf.write("1GPS_PWR:" + (b ? 0 : 1)); // inverse gps
                buf.write("\r\n");

            } else if (s.startsWith("1GPS_REC:")) {
                res = cameraSettings.getGpsRate(1); // rate is value
                buf.write("1GPS_REC:" + res);
                buf.write("\r\n");

            } else if (s.startsWith("1AWB:")) {
                res = cameraSettings.getWhiteBalance(1);
                buf.write("1AWB:" + res);
                buf.write("\r\n");

            } else if (s.contains("SWITCH_2")) {
                buf.write(s);
                buf.write("\r\n");
                writeGlobalSection = false;
                break; // switch 2 section follows
            } else if (s.contains("GLOBAL")) {
                buf.write(s);
                buf.write("\r\n");
                writeGlobalSection = true;
                break;
            } else {
                buf.write(s);
                buf.write("\r\n");
            }
        }
        // Switch 2 stage: runs only when switch 1 stopped at SWITCH_2 rather than GLOBAL, and ends
        // at the GLOBAL line.
        if (!writeGlobalSection) {
            while ((s = inputStream.readLine()) != null) {
                // Write Switch 2 settings
                if (s.startsWith("2RES")) {
                    res = cameraSettings.getVideoResIndex(2);
                    // the index that stands for photo mode, as on switch 1
                    if (res == (cameraSettings.isContourPlusTwo() ? 7 : 4)) {
                        buf.write("2RES:" + "P" + "/" + cameraSettings.getPhotoMode(2));
                    } else {
                        buf.write("2RES:" + (char)(res + 'A'));
                    }
                    buf.write("\r\n");
                } else if (s.startsWith("2BR:")) {
                    res = cameraSettings.getQuality(2); // 0=Low, 1=Medium, 2=High
                    if (res == 2) {
                        buf.write("2BR:" + "H");
                    }
                    if (res == 1) {
                        buf.write("2BR:" + "M");
                    }
                    if (res == 0) {
                        buf.write("2BR:" + "L");
                    }
                    buf.write("\r\n");
                } else if (s.startsWith("2EV:")) {
                    res = cameraSettings.getExposure(2) - 4;
                    buf.write("2EV:" + res);
                    buf.write("\r\n");

                } else if (s.startsWith("2SHRP:")) {
                    res = cameraSettings.getSharpness(2);
                    buf.write("2SHRP:" + res);
                    buf.write("\r\n");

                } else if (s.startsWith("2AE:")) { // metering
                    res = cameraSettings.getMeteringMode(2); // 0=Center,1=Average,2=Spot
                    if (res == 0) {
                        buf.write("2AE:" + "C");
                    }
                    if (res == 1) {
                        buf.write("2AE:" + "A");
                    }
                    if (res == 2) {
                        buf.write("2AE:" + "S");
                    }
                    buf.write("\r\n");

                } else if (s.startsWith("2CTST:")) {
                    res = cameraSettings.getContrast(2);
                    buf.write("2CTST:" + res);
                    buf.write("\r\n");

                } else if (s.startsWith("2EXT_MIC:")) {
                    buf.write("2EXT_MIC:" + cameraSettings.getExternalMic(2));
                    buf.write("\r\n");

                } else if (s.startsWith("2MIC:")) {
                    buf.write("2MIC:" + cameraSettings.getInternalMic(2));
                    buf.write("\r\n");

                } else if (s.startsWith("2SILENT:")) {
                    boolean b = cameraSettings.getBeep(2);
                    buf.write("2SILENT:" + (b ? 0 : 1)); // inverse beep
                    buf.write("\r\n");

                } else if (s.startsWith("2GPS_PWR:")) {
                    boolean b = cameraSettings.getGps(2);
                    buf.write("2GPS_PWR:" + (b ? 0 : 1)); // inverse gps
                    buf.write("\r\n");

                } else if (s.startsWith("2GPS_REC:")) {
                    res = cameraSettings.getGpsRate(2); // rate is value
                    buf.write("2GPS_REC:" + res);
                    buf.write("\r\n");

                } else if (s.startsWith("2AWB:")) {
                    res = cameraSettings.getWhiteBalance(2);
                    buf.write("2AWB:" + res);
                    buf.write("\r\n");

                } else if (s.contains("GLOBAL")) {
                    buf.write(s);
                    buf.write("\r\n");
                    writeGlobalSection = true;
                    break; // finished switch 2
                } else {
                    // just write current reading into buffer
                    buf.write(s);
                    buf.write("\r\n");
                }
            }

        }

        if (writeGlobalSection) {
            // Write GLOBAL settings
            while ((s = inputStream.readLine()) != null) {
                if (s.startsWith("FPS:")) {
                    String fps;
                    // Roam models write 30 or 25 and other models write 60 or 50, depending on
                    // whether format 1 (NTSC) or 0 (PAL) is set. loadSettingsFromRtcFile maps 25
                    // and 50 back to 0.
                    int fpsValue = cameraSettings.getVideoFormat(); // 0=PAL, 1=NTSC
                    if (cameraSettings.isRoamOrRoam2()) {
                        fps = fpsValue == 1 ? "30" : "25";
                    } else {
                        fps = fpsValue == 1 ? "60" : "50";
                    }
                    buf.write("FPS:" + fps);
                    buf.write("\r\n");

                } else if (s.startsWith("BT_TIME:")) {
                    res = cameraSettings.getBtTimeout();
                    buf.write("BT_TIME:" + res);
                    buf.write("\r\n");

                } else if (s.startsWith("CAMERA NAME:")) {
                    buf.write(s); // Read Only
                    buf.write("\r\n");

                } else if (s.startsWith("DCF_PREFIX:")) {
                    buf.write("DCF_PREFIX:" + cameraSettings.getFilePrefix());
                    buf.write("\r\n");

                } else if (s.startsWith("DT:")) {
                    // The DT line is set to the phone's current time when the file is written. The
                    // camera time loaded from the file is not used here.
                    Date cameraTime = Calendar.getInstance().getTime();
                    String timeFormatPattern = "yyyy/MM/dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(timeFormatPattern, Locale.US);
                    if (cameraSettings.isContourPlusOne() || cameraSettings.isContourGps()) {
                        // +1 and GPS cameras get the time in UTC
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    String strTime = sdf.format(cameraTime);

                    buf.write("DT:" + strTime);
                    buf.write("\r\n");

                } else if (s.startsWith("UTC_OFFSET:")) {
                    Calendar myCalendar = new GregorianCalendar();
                    // ZONE_OFFSET is the standard zone offset in milliseconds and leaves out
                    // daylight saving time.
                    int timeZone = myCalendar.get(Calendar.ZONE_OFFSET);
                    long hours = 0;
                    long minutes = 0;
                    // Both branches give whole hours plus total or leftover minutes. Example:
                    // +5:30 is 19800000 ms, giving hours 5 and minutes 330 (or 30), written as
                    // "UTC_OFFSET:17:30". An offset of -5:00 gives hours -5, written as "7:00".
                    if (AndroidUtils.isGingerbreadOrHigher()) {
                        hours = TimeUnit.HOURS.convert(timeZone, TimeUnit.MILLISECONDS);
                        minutes = TimeUnit.MINUTES.convert(timeZone, TimeUnit.MILLISECONDS);
                    } else {
                        minutes = 1000 * 60;
                        hours = minutes * 60;
                        minutes = timeZone / minutes % 60;
                        hours = timeZone / hours % 24;
                    }
                    hours += 12; // the hour offset is written shifted by 12
                    buf.write("UTC_OFFSET:" + hours + ":" + String.format("%02d", Math.abs(minutes) % 60));
                    buf.write("\r\n");
                } else if (s.contains("CAMERA INFO")) {
                    buf.write(s); // Read Only
                    buf.write("\r\n");
                    break; // the rest of the file is copied unchanged
                } else {
                    buf.write(s);
                    buf.write("\r\n");
                }
            }
        }

        // Copies what is left verbatim: the part after CAMERA INFO, or everything after a stage
        // whose marker never appeared.
        while ((s = inputStream.readLine()) != null) {
            buf.write(s);
            buf.write("\r\n");
        }
        inputStream.close();
        buf.close();
    }

    /**
     * Save callbacks report success or failure. onSaveRtcComplete is called on the worker thread,
     * while onSaveGpsAssistComplete and debugString are called on the caller's thread.
     */
    public static interface ExtStoreCallback {
        public abstract void onSaveGpsAssistComplete(boolean result);

        public abstract void onSaveRtcComplete(boolean result);

        public abstract void debugString(String msg);

    }

    /**
     * Internal helper class for scanning file system
     */
    public static class SearchHelper {
        /**
         * Guards both flags. The walking thread waits on this lock while paused, and the control
         * methods notify it.
         */
        private final Object mFileSearchLock = new Object();
        private boolean mIsPaused = false;
        private boolean mIsCancelled = false;

        /**
         * Walks the whole file system from the root. The cancel flag is cleared before the walk
         * and again after it, so an earlier cancel cannot stop this search and a cancel made
         * during it cannot stop the next one. Returns the directory holding the RTC file, or null.
         */
        public Uri fullSearchForMountedCamera() {
            setSearchCancelled(false);
            File path = new File("/");
            Uri rtcUserPath = recursiveTraverse(path);
            setSearchCancelled(false);
            return rtcUserPath;
        }

        public Uri quickSearchForMountedCamera() {
            Uri rtcUserPath = null;
            ArrayList<File> searchDirs = new ArrayList<File>();

            // The fixed roots are searched in array order, with the primary external storage
            // directory last. The first directory that contains an RTC file ends the search.
            for (String p : SEARCH_STORAGE_PATHS) {
                File f = new File(p);
                if (f.exists() && f.canRead()) {
                    searchDirs.add(f);
                }
            }

            // add default external storage path to search paths
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory.exists() && externalStorageDirectory.canRead()) {
                searchDirs.add(externalStorageDirectory);
            }

            setSearchCancelled(false);
            for (File p : searchDirs) {
                CLog.out(TAG, "searchMountPaths", p.getPath());
                rtcUserPath = recursiveTraverse(p);
                if (rtcUserPath != null)
                    break;
            }
            setSearchCancelled(false);
            return rtcUserPath;
        }

        /**
         * Only resuming wakes the waiting thread. Pausing just sets the flag, which the walk
         * checks at the next directory it visits.
         */
        public void setSearchPaused(boolean paused) {
            synchronized (mFileSearchLock) {
                mIsPaused = paused;
                if (!mIsPaused) {
                    mFileSearchLock.notifyAll();
                }
            }
        }

        /**
         * Also clears any pause and wakes the waiter, so a paused walk can see the cancel and
         * return.
         */
        public void setSearchCancelled(boolean cancel) {
            synchronized (mFileSearchLock) {
                mIsPaused = false;
                mIsCancelled = cancel;
                mFileSearchLock.notifyAll();
                CLog.out(TAG, "setSearchCancelled", cancel);
            }
        }

        /**
         * Depth-first search that returns the first directory holding a file accepted by
         * FW_RTC_DEFAULTS_FILTER. Pause and cancel are checked once per directory. After a cancel
         * each call returns null at once, so the loops above reach their remaining siblings
         * quickly and the whole walk ends.
         */
        private Uri recursiveTraverse(File node) {
            Uri dirUri = null;
            synchronized (mFileSearchLock) {
                while (mIsPaused) {
                    try {
                        CLog.out(TAG, "recursiveTraverse", "waiting", node.getPath());
                        // An interrupt is swallowed, and the loop checks the pause flag again.
                        mFileSearchLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (mIsCancelled) {
                    CLog.out(TAG, "recursiveTraverse", "cancelled", node.getPath());
                    return dirUri;
                }
            }
            // check this directory for an RTC file
            CLog.out(TAG, "recursiveTraverse", "searching", node.getPath(), node.getName());
            // listFiles returns null when the directory cannot be listed, and that counts as no
            // RTC file.
            File[] fs = node.listFiles(FW_RTC_DEFAULTS_FILTER);
            boolean hasRtcFile = fs != null && fs.length > 0;
            if (hasRtcFile) {
                CLog.out(TAG, "recursiveTraverse", "FOUND", node.getPath());
                dirUri = Uri.fromFile(node);
                return dirUri;
            } else {
                // otherwise search the subdirectories
                fs = node.listFiles(DIRECTORY_FILTER);
                if (fs != null && fs.length > 0) {
                    for (File f : fs) {
                        dirUri = recursiveTraverse(f);
                        if (dirUri != null)
                            return dirUri;
                    }
                }
            }
            return dirUri;
        }
    }

}
