package com.obvato.connect.usb;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Implements the {@link FilenameFilter} for the contour RTC files.
 */
class ContourRtcFilenameFilter implements FilenameFilter {

    /**
     * Uses a prefix match, so any name beginning with the RTC file name is accepted as well, and
     * the directory is never checked.
     */
    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("FW_RTC.txt");
    }

}
