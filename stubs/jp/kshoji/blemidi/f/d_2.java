/*
 * Stand-in for the BLE MIDI stack's listener of the attached halves of a device.
 */
package jp.kshoji.blemidi.f;

public interface d_2 {
    void onMidiInputDeviceAttached(jp.kshoji.blemidi.d.a_2 midiInputDevice);

    void onMidiOutputDeviceAttached(jp.kshoji.blemidi.d.b_2 midiOutputDevice);
}
