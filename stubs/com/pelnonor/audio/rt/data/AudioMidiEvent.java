/*
 * Stand-in for the audio engine's note event: one note heard, pressed (pressState 1) or released.
 */
package com.pelnonor.audio.rt.data;

public class AudioMidiEvent {
    public byte note;
    public byte velocity;
    public int pressState;
    public long timestamp;

    public AudioMidiEvent(int note, int velocity, int pressState, long timestamp) {
        this.note = (byte) note;
        this.velocity = (byte) velocity;
        this.pressState = pressState;
        this.timestamp = timestamp;
    }
}
