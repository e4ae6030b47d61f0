/*
 * Stand-in for the USB MIDI driver's output: packs MIDI bytes into USB-MIDI event packets (the
 * USB MIDI class's code index numbers) and writes them to the bulk OUT endpoint.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

public class MidiOutputDevice {
    private static final int TIMEOUT_MS = 1000;

    public final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private volatile boolean suspended;

    public MidiOutputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void sendMidiSystemExclusive(int cable, byte[] data) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 3) {
            int left = data.length - i;
            int cin = left > 3 ? 0x4 : left == 3 ? 0x7 : left == 2 ? 0x6 : 0x5;
            addPacket(packets, cable, cin, data, i, Math.min(3, left));
        }
        write(packets);
    }

    /**
     * Sends each message of data in a packet of its own: channel messages with their status's code
     * index number, system messages as 1-, 2- or 3-byte system common.
     */
    public void sendMidiSystemCommonMessage(int cable, byte[] data) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; ) {
            int status = data[i] & 0xFF;
            int length = status == 0xF2 || (status < 0xF0 && (status & 0xE0) != 0xC0) ? 3
                    : status == 0xF1 || status == 0xF3 || (status & 0xE0) == 0xC0 ? 2 : 1;
            length = Math.min(length, data.length - i);
            int cin = status < 0xF0 ? status >> 4 : length == 1 ? 0x5 : length == 2 ? 0x2 : 0x3;
            addPacket(packets, cable, cin, data, i, length);
            i += length;
        }
        write(packets);
    }

    private static void addPacket(ByteArrayOutputStream packets, int cable, int cin, byte[] data, int from, int length) {
        packets.write(((cable & 0x0F) << 4) | cin);
        for (int i = 0; i < 3; i++) {
            packets.write(i < length ? data[from + i] : 0);
        }
    }

    private void write(ByteArrayOutputStream packets) {
        if (!suspended) {
            connection.bulkTransfer(endpoint, packets.toByteArray(), packets.size(), TIMEOUT_MS);
        }
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }
}
