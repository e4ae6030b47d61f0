/*
 * Binds logTag to the native "midilogger" library, held in one shared NativeLibrary instance.
 * logWarning formats its text, logs it to Android as a warning, then passes the same text to
 * logTag.
 */
package com.pelnonor.midilogger;

import android.util.Log;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

public class MidiloggerLibrary implements Library {

    public static final NativeLibrary nativeLibrary = NativeLibrary.getInstance("midilogger");

    static {
        Native.register(MidiloggerLibrary.class, nativeLibrary);
    }

    private static String formatMessage(String message, Object... formatParams) {
        // With no parameters the message is returned unchanged, so a call like logWarning(tag,
        // "50%") does not reach String.format, which would reject the lone "%".
        return formatParams == null || formatParams.length == 0 ? message :
                String.format(message, formatParams);
    }

    public static void logWarning(String tag, String message, Object... formatParams) {
        String formatted = formatMessage(message, formatParams);
        Log.w(tag, formatted);
        logTag(tag, formatted);
    }


    public static native void logTag(String tag, String message);
}
