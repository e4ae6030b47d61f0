/*
 * Stand-in for the BLE MIDI stack's input half of a device.
 */
package jp.kshoji.blemidi.device;

public class MidiInputDevice {
    private final String address;

    public MidiInputDevice(String address) {
        this.address = address;
    }

    public String getDeviceAddress() {
        return address;
    }
}
