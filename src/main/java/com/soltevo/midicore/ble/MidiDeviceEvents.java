package com.soltevo.midicore.ble;

/**
 * Events of the BLE MIDI device that BleMidiManager passes on.
 */
public class MidiDeviceEvents {
    public interface MidiDeviceEventListener {
        void onMidiData(byte[] data);

        void onDeviceAttached();

        void onDeviceDetached();
    }
}
