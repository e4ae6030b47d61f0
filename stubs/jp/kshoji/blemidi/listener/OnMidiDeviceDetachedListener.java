/*
 * Stand-in for the BLE MIDI stack's listener of detached halves and of a dropped device.
 */
package jp.kshoji.blemidi.listener;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;

public interface OnMidiDeviceDetachedListener {
    void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice, boolean systemDisconnect);

    void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice, boolean systemDisconnect);

    void onMidiDeviceDisconnect(String address, boolean systemDisconnect);
}
