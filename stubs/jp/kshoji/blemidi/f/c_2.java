package jp.kshoji.blemidi.f;

/**
 * Stand-in for the BLE MIDI stack's listener of failed writes.
 */
public interface c_2 {
    void onWriteError();
}
