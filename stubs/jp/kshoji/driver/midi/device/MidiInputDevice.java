/*
 * Stand-in for the USB MIDI driver's input: reads the bulk IN endpoint on a thread of its own and
 * hands the MIDI bytes of each USB-MIDI event packet (a whole message, SysEx gathered from F0 to
 * F7) to its listener with the packet's cable number.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.kshoji.driver.midi.util.UsbMidiDriver;

public class MidiInputDevice {
    /** MIDI bytes carried by each code index number. */
    private static final int[] CIN_LENGTH = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};

    public final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private final ByteArrayOutputStream sysex = new ByteArrayOutputStream();
    private volatile UsbMidiDriver listener;
    private volatile boolean suspended;
    private volatile boolean running;
    private UsbRequest request;

    public MidiInputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void setMidiEventListener(UsbMidiDriver listener) {
        this.listener = listener;
    }

    public void start() {
        request = new UsbRequest();
        if (!request.initialize(connection, endpoint)) {
            return;
        }
        running = true;
        new Thread(this::readLoop, "MidiInputDevice").start();
    }

    public void stop() {
        running = false;
        if (request != null) {
            request.close();
        }
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    private void readLoop() {
        ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
        UsbRequest request = this.request;
        while (running) {
            buffer.clear();
            if (!request.queue(buffer) || connection.requestWait() != request || !running) {
                return;
            }
            byte[] packets = buffer.array();
            for (int i = 0; i + 3 < buffer.position(); i += 4) {
                onPacket(packets[i], Arrays.copyOfRange(packets, i + 1, i + 1 + CIN_LENGTH[packets[i] & 0x0F]));
            }
        }
    }

    private void onPacket(byte header, byte[] data) {
        int cable = (header >> 4) & 0x0F;
        int cin = header & 0x0F;
        if (data.length == 0) {
            return;
        }
        if (cin == 4 || (cin >= 5 && cin <= 7 && (sysex.size() > 0 || data[0] == (byte) 0xF0))) {
            sysex.write(data, 0, data.length);
            if (cin == 4) {
                return;
            }
            data = sysex.toByteArray();
            sysex.reset();
        }
        UsbMidiDriver listener = this.listener;
        if (listener != null && !suspended) {
            listener.onMidiData(this, cable, data);
        }
    }
}
