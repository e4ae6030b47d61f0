/*
 * Stand-in for the audio engine's recorder types.
 */
package com.pelnonor.audio.rt.record;

public class AudioRecorder {
    public enum RecordType {
        RT_MODE
    }
}
