/*
 * Binds the static native methods below to the native library "audio-rt" using JNA direct mapping,
 * so each call goes straight into that library.
 */
package com.pelnonor.audio.rt.component.recorder.jni;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class TfSpec implements Library {

    static {
        // Registration runs once when the class loads, before any native method here can be
        // called.
        Native.register(TfSpec.class, "audio-rt");
    }

    public static native int getSpec(float[] audio, int audioSz, float[] spec, int specSz, int[] dataShape);

    public static native int scalePitch(float[] audio, int audioSz, float[] newAudio);

    public static native void reset();

    public static native float getPitchScale();

}
