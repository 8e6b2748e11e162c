package com.obvato.connect.usb;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Implements the {@link FilenameFilter} for the contour RTC files.
 */
class ContourRtcFilenameFilter implements FilenameFilter {

    /**
     * Uses a prefix match, so both the RTC file and the defaults file are accepted, and the
     * directory is never checked.
     */
    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith(ContourUsbMassStorageDevice.FW_RTC);
    }

}
