/*
 * Stand-in for the BLE MIDI stack's listener of failed writes.
 */
package jp.kshoji.blemidi.f;

public interface c_2 {
    void onWriteError();
}
