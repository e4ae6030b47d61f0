/*
 * Runs BleMidiManager against a FakeBlePiano over Robolectric's Bluetooth shadows. Setup
 * advertises the piano, scans, connects and accepts; the tests then check MIDI traffic both ways,
 * the saved address, and how user disconnects, system drops and write errors change the connection
 * count.
 */
package com.soltevo.midicore.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.kshoji.blemidi.listener.OnBleMidiDeviceEventListener;
import jp.kshoji.blemidi.util.BleUtils;

@RunWith(RobolectricTestRunner.class)
public class BleMidiManagerTest {
    private static final String ADDRESS = "11:22:33:44:55:66";

    private final List<String> events = new ArrayList<>();
    private final MidiEventListener listener = (cmd, data) -> events.add(cmd + Arrays.toString(data));
    private final List<String> found = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBlePiano piano;
    private BleMidiManager manager;

    @Before
    public void scanAndConnect() {
        FakeBlePiano.enableBluetooth();
        MidiDevice.getInstance().addMidiEventListener(listener);
        manager = BleMidiManager.getInstance();
        piano = new FakeBlePiano(ADDRESS);
        piano.advertise();
        // init runs before the listener is set and the scan starts, the same order
        // BlePresenterImpl uses.
        manager.init();
        manager.setOnBleMidiDeviceEventListener(new OnBleMidiDeviceEventListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                found.add(device.getAddress());
            }

            @Override
            public void onDeviceStateChanged(BluetoothDevice device, int state) {
            }
        });
        manager.startScan();
        manager.connect(ADDRESS);
        // The piano accepts only after connect is requested.
        piano.acceptConnection();
    }

    @After
    public void tearDown() {
        MidiDevice.getInstance().removeMidiEventListener(listener);
        MidiDevice.getInstance().destroy();
    }

    @Test
    public void connectedPianoExchangesMidi() {
        assertEquals(Arrays.asList(ADDRESS), found);
        assertTrue(manager.isConnected());
        assertEquals(Constants.ConnectType.BLUETOOTH, MidiDevice.getInstance().getConnectType());
        assertEquals(ADDRESS, BleUtils.getSavedConnectedAddress(context));
        // The same connect command the audio tests expect, wrapped for BLE: the byte before 0xf7
        // must equal the packet's first timestamp, which is hex characters 2–4 of the write.
        assertTrue(piano.lastWritten().endsWith("f000202b69000055794e" + piano.lastWritten().substring(2, 4) + "f7"));

        // DEV_CONNECTED only arrives once the piano answers the connect command.
        piano.answerConnect();
        // Header 0x80, timestamp 0x81, then note-on key 0x3c = 60 with velocity 0x64 = 100 on
        // channel 0.
        piano.notifyPacket(0x80, 0x81, 0x90, 0x3C, 0x64);
        assertEquals(Arrays.asList(Constants.Event.DEV_CONNECTED + "[]", Constants.Event.PRESS_KEY + "[0, 60, 100]"), events);

        MidiDevice.getInstance().pressKey(0, 0x3C, 0x64);
        // The note goes out as 90 3c 64 after the BLE header and timestamp.
        assertTrue(piano.lastWritten().endsWith("903c64"));

        manager.disconnect();
        assertEquals(Constants.Event.DEV_DISCONNECT + "[]", events.get(2));
        assertNull(BleUtils.getSavedConnectedAddress(context));
        // A user disconnect clears the saved address and makes no second connection.
        assertEquals(1, piano.connectionCount());
    }

    @Test
    public void systemDropReconnectsOnce() {
        piano.drop();
        assertEquals(Constants.Event.DEV_DISCONNECT + "[]", events.get(events.size() - 1));
        // A system drop keeps the saved address and reconnects once, giving two connections.
        assertEquals(2, piano.connectionCount());
        assertEquals(ADDRESS, BleUtils.getSavedConnectedAddress(context));

        piano.drop();
        // A second drop does not reconnect again.
        assertEquals(2, piano.connectionCount());
    }

    @Test
    public void writeErrorDisconnects() {
        // Every GATT of the device reports error 133 for characteristic writes, so the next MIDI
        // write fails.
        org.robolectric.Shadows.shadowOf(piano.device).getBluetoothGatts().forEach(
                gatt -> org.robolectric.Shadows.shadowOf(gatt).setWriteCharacteristicResult(133));
        MidiDevice.getInstance().pressKey(0, 60, 100);
        assertEquals(Constants.Event.DEV_DISCONNECT + "[]", events.get(events.size() - 1));
        // The write failure gives a disconnect, and a reconnect brings the count to two.
        assertEquals(2, piano.connectionCount());
    }
}
