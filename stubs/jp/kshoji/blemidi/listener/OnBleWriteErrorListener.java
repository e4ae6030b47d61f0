/*
 * Stand-in for the BLE MIDI stack's listener of failed writes.
 */
package jp.kshoji.blemidi.listener;

public interface OnBleWriteErrorListener {
    void onWriteError();
}
