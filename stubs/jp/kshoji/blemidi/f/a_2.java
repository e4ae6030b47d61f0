/*
 * Stand-in for the BLE MIDI stack's listener of the MIDI bytes a device notifies.
 */
package jp.kshoji.blemidi.f;

public interface a_2 {
    void onMidiData(jp.kshoji.blemidi.d.a_2 sender, byte[] data);
}
