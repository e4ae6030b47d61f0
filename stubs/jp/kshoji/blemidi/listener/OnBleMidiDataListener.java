/*
 * Stand-in for the BLE MIDI stack's listener of the MIDI bytes a device notifies.
 */
package jp.kshoji.blemidi.listener;

import jp.kshoji.blemidi.device.MidiInputDevice;

public interface OnBleMidiDataListener {
    void onMidiData(MidiInputDevice sender, byte[] data);
}
