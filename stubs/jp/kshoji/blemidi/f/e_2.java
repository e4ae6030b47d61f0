/*
 * Stand-in for the BLE MIDI stack's listener of detached halves and of a dropped device.
 */
package jp.kshoji.blemidi.f;

public interface e_2 {
    void onMidiInputDeviceDetached(jp.kshoji.blemidi.d.a_2 midiInputDevice, boolean systemDisconnect);

    void onMidiOutputDeviceDetached(jp.kshoji.blemidi.d.b_2 midiOutputDevice, boolean systemDisconnect);

    void onMidiDeviceDisconnect(String address, boolean systemDisconnect);
}
