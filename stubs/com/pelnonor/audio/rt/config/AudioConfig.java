/*
 * Stand-in for the audio engine's settings: what the stand-in AudioEngine reads.
 */
package com.pelnonor.audio.rt.config;

public class AudioConfig {
    public int sampleRate = 16000;
    /** Samples a block; the native spectrum takes frames of 2048. */
    public int blockSize = 2048;
    /** Root mean square (full scale 1.0) under which a block counts as silence. */
    public float silenceThreshold = 0.02f;
}
