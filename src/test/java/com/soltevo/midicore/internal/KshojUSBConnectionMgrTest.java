/*
 * Drives MidiDevice's USB path end to end under Robolectric. plugIn registers an audio-class
 * device with bulk endpoints in the UsbManager shadow and broadcasts the attach intent. The test
 * then reaches, by reflection, the UsbDeviceConnection the driver opened, reads what the app sent
 * out and feeds in USB-MIDI event packets. Events come back through the listener into a
 * CopyOnWriteArrayList that await polls, so events added from another thread are still seen.
 * tearDown removes the listener and destroys the MidiDevice singleton so each test starts with no
 * connection.
 */
package com.soltevo.midicore.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;
import com.soltevo.midicore.audio.AudioMidiManager;
import com.soltevo.midicore.ble.BleMidiParseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A USB MIDI device on Robolectric's USB shadows, through the driver that MidiDevice.init opened.
 */
@RunWith(RobolectricTestRunner.class)
public class KshojUSBConnectionMgrTest {
    /**
     * Max packet size of every endpoint plugIn creates, and the length of each transfer writeIn
     * sends.
     */
    private static final int PACKET_SIZE = 64;

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records the command, plus ':' and data[1] when data has two or more values; a press of key
     * 60 becomes PRESS_KEY + ":60".
     */
    private final MidiEventListener listener = (cmd, data) -> events.add(cmd + (data.length > 1 ? ":" + data[1] : ""));
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = context.getSystemService(UsbManager.class);

    @Before
    public void listen() {
        MidiDevice.getInstance().addMidiEventListener(listener);
    }

    @After
    public void tearDown() {
        MidiDevice.getInstance().removeMidiEventListener(listener);
        MidiDevice.getInstance().destroy();
    }

    /** A USB device at /dev/bus/usb/001/NAME with a bulk endpoint at each address (0x81 in, 0x01 out). */
    private UsbDevice plugIn(String name, int vendorId, int... endpointAddresses) {
        // Interface 1 of the audio class with subclass 3, the USB MIDI-streaming subclass.
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        UsbEndpoint[] endpoints = new UsbEndpoint[endpointAddresses.length];
        for (int i = 0; i < endpoints.length; i++) {
            // The top bit of the address sets direction: 0x81 is IN endpoint 1 and 0x01 is OUT
            // endpoint 1, so one address alone makes an input-only or output-only device.
            endpoints[i] = new UsbEndpoint(endpointAddresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        }
        midi.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{midi});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + name, vendorId, 1, 0, 0, 0, "maker", "piano",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, true, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The true flag grants permission for the device, so the app can open it without a
        // permission request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The attach broadcast is queued on the main looper; idling it runs the app's receiver
        // before plugIn returns.
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so a field
     * declared higher up throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The connection the driver opened, held by the output of MidiDevice's active connection. */
    private static UsbDeviceConnection driverConnection() throws ReflectiveOperationException {
        // Follows MidiDevice's connection, then that object's odev, then that object's connection;
        // when a link is null, the next call to field throws a NullPointerException on getClass.
        return (UsbDeviceConnection) field(field(field(MidiDevice.getInstance(), "connection"), "odev"), "connection");
    }

    private static String readOut(UsbDeviceConnection connection, int length) throws Exception {
        byte[] packets = new byte[length];
        shadowOf(connection).readOutgoingData(packets);
        return BleMidiParseUtils.bytesToHexString(packets);
    }

    private static void writeIn(UsbDeviceConnection connection, int... bytes) {
        // The bytes after the given ones stay 0 up to the full 64-byte transfer.
        byte[] transfer = new byte[PACKET_SIZE];
        for (int i = 0; i < bytes.length; i++) {
            transfer[i] = (byte) bytes[i];
        }
        shadowOf(connection).writeIncomingData(transfer);
    }

    private void await(String event) throws InterruptedException {
        // Polls at most 200 times 10 ms, about 2 s, and returns silently on timeout, leaving the
        // asserts after it to report the missing event.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void midiDeviceConnectsExchangesAndDetaches() throws Exception {
        AudioMidiManager.getInstance().startAudioDevice();
        // With vendor 0xA67 the reply below validates the device; otherVendorIsNotValidated plugs
        // in 0x1234 and gets no DEV_CONNECTED.
        UsbDevice device = plugIn("002", 0xA67, 0x81, 0x01);
        assertEquals(Constants.ConnectType.USB, MidiDevice.getInstance().getConnectType());
        UsbDeviceConnection connection = driverConnection();
        // the connect request F0 00 20 2B 69 00 00 55 79 4E F7 as SysEx packets on cable 0
        assertEquals("04f00020042b690004005579064ef700", readOut(connection, 16));

        // Each 4-byte group is a USB-MIDI event packet on cable 0. Code index 4 carries three
        // SysEx bytes, and 6 ends the SysEx with two bytes and a zero pad. Together they give F0
        // 00 20 2B 69 40 00 61 33 81 F7. Code index 9 is a note-on, 90 with key 60 and velocity
        // 100.
        writeIn(connection, 0x04, 0xF0, 0x00, 0x20, 0x04, 0x2B, 0x69, 0x40, 0x04, 0x00, 0x61, 0x33,
                0x06, 0x81, 0xF7, 0, 0x09, 0x90, 60, 100);
        await(Constants.Event.PRESS_KEY + ":60");
        // Two events were recorded before DEV_CONNECTED, which comes right before the key press.
        assertEquals(Constants.Event.DEV_CONNECTED + "", events.get(2));
        assertEquals(Constants.Event.PRESS_KEY + ":60", events.get(3));

        MidiDevice.getInstance().releaseKey(1, 60);
        // Code index 8 (note-off) on cable 0, then status 0x81, whose channel nibble 1 comes from
        // releaseKey(1, 60), with key 0x3C = 60 and velocity 0.
        assertEquals("08813c00", readOut(connection, 4));

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.Event.DEV_DISCONNECT + "", events.get(events.size() - 1));
        assertEquals(Constants.ConnectType.UNKNOWN, MidiDevice.getInstance().getConnectType());
    }

    @Test
    public void unpluggingTheInputOfAPairDetachesIt() {
        UsbDevice input = plugIn("003", 0xA67, 0x81);
        // Two single-endpoint devices make an input and output pair; unplugging only the input
        // still ends the USB connection.
        plugIn("004", 0xA67, 0x01);
        assertEquals(Constants.ConnectType.USB, MidiDevice.getInstance().getConnectType());

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, input));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.ConnectType.UNKNOWN, MidiDevice.getInstance().getConnectType());
    }

    @Test
    public void otherVendorIsNotValidated() throws Exception {
        plugIn("002", 0x1234, 0x81, 0x01);
        UsbDeviceConnection connection = driverConnection();
        // Reads the 16-byte connect request without checking its content.
        readOut(connection, 16);
        writeIn(connection, 0x04, 0xF0, 0x00, 0x20, 0x04, 0x2B, 0x69, 0x40, 0x04, 0x00, 0x61, 0x33,
                0x06, 0x81, 0xF7, 0, 0x09, 0x90, 60, 100);
        await(Constants.Event.PRESS_KEY + ":60");
        // The same reply from another vendor leaves the device unvalidated with no DEV_CONNECTED
        // event, yet key presses still reach listeners.
        assertFalse(events.contains(Constants.Event.DEV_CONNECTED + ""));
        assertFalse(MidiDevice.getInstance().isValidated());
        assertTrue(events.contains(Constants.Event.PRESS_KEY + ":60"));
    }
}
