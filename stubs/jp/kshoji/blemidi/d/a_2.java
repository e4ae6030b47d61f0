/*
 * Stand-in for the BLE MIDI stack's input half of a device.
 */
package jp.kshoji.blemidi.d;

public class a_2 {
    private final String address;

    public a_2(String address) {
        this.address = address;
    }

    public String getDeviceAddress() {
        return address;
    }
}
