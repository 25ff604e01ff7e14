/*
 * Formats a byte count as a readable size using 1024-based units.
 */
package com.garvatro.android.pdfreader.activity.utils;

import java.text.DecimalFormat;

public class Util {
    public static String getFileSize(long size) {
        if(size <= 0)
            return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // Example: 1536 gives 1.06, truncated to 1, so 1.5 KB.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
