package com.ralvevia.dmngremote.format;

import java.util.Locale;

/**
 * Converts long values of bytes to String objects.
 */

public class SizeUtils {


    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = 1048576;
    private static final long GIGABYTE = 1073741824;
    private static final String KILOBYTE_FORMAT = "%d KB";
    private static final String MEGABYTE_FORMAT = "%.1f MB";
    private static final String GIGABYTE_FORMAT = "%.1f GB";

    /**
     * Converts size in bytes to a formatted String object.
     * Size is displayed in KiloBytes(1,024bytes), MegaBytes(1,048,576bytes) or GigaBytes(1,073,741,824bytes).
     *
     * @param sizeInBytes A long value that represents the size of a file in bytes that will be converted to String of KB, MB or GB.
     * @return String of the given size formatted in KB, MB, or GB.
     */
    public static String format(long sizeInBytes) {
        // KB uses integer division, so anything under 1024 bytes shows "0 KB", and 1048575 shows
        // "1023 KB".
        return sizeInBytes < MEGABYTE ?
                String.format(Locale.getDefault(), KILOBYTE_FORMAT, sizeInBytes/KILOBYTE) :
                sizeInBytes < GIGABYTE ? String.format(Locale.getDefault(), MEGABYTE_FORMAT, sizeInBytes/(float)MEGABYTE) :
                        String.format(Locale.getDefault(), GIGABYTE_FORMAT, sizeInBytes/(float)GIGABYTE);
    }
}
