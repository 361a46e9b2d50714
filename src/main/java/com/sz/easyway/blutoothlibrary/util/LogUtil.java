/*
 * Static wrappers over android.util.Log with one fixed tag, plus a formatter that prints byte
 * arrays as spaced hex pairs.
 */
package com.sz.easyway.blutoothlibrary.util;

import android.util.Log;

/**
 * Logging over android.util.Log with the app's tag, and a hex dump for the bytes on the link.
 */
public class LogUtil {
    private static final String TAG = "ewaylink";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * "41 54 2B" style; null gives "null".
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // The mask turns the signed byte into an int from 0 to 255, so byte -1 becomes 255 and
            // prints as "FF".
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }
}
