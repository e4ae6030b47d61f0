package com.soltevo.midicore;

/**
 * Receives the device events (Constants.Event) reported by MidiDevice.
 */
public interface MidiEventListener {
    void onMidiEvent(int cmd, int[] data);
}
