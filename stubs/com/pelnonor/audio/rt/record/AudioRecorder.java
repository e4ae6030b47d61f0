package com.pelnonor.audio.rt.record;

/**
 * Stand-in for the audio engine's recorder types.
 */
public class AudioRecorder {
    public enum RecordType {
        RT_MODE
    }
}
