/*
 * Stand-in for mobile-ffmpeg's Config (not served by the registry): the return codes and log tag
 * that FFmpeg.execute's callers read, and the output of the last command run by the FFmpeg stand-in.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {

    public static final String TAG = "mobile-ffmpeg";
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile String lastCommandOutput = "";

    private Config() {
    }

    /** Logs the output of the last command at the given priority (Log.INFO, ...). */
    public static void printLastCommandOutput(final int logPriority) {
        for (String line : lastCommandOutput.split("\n")) {
            Log.println(logPriority, TAG, line);
        }
    }
}
