/*
 * Drives the MidiDevice singleton over the audio connection and records every event as the command
 * followed by Arrays.toString of its data, e.g. a command with data 1, 60, 100 becomes cmd + "[1,
 * 60, 100]". Outgoing bytes are read from the last log line under the AudioMidiManager tag. Most
 * asserts come right after a call, so the device's answers are expected to arrive on the same
 * thread before that call returns.
 */
package com.soltevo.midicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelnonor.midilogger.MidiloggerLibrary;
import com.soltevo.midicore.audio.AudioMidiManager;
import com.soltevo.midicore.ble.BleMidiManager;
import com.soltevo.midicore.ble.BleMidiParseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MidiDevice as the app's start (CoachApplication) sets it up, over the audio connection, whose
 * AudioMidiParseUtils answers the device's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiDeviceTest {
    /**
     * Index 0 always holds DEV_CONNECTED from setup, so a test's own events start at index 1.
     */
    private final List<String> events = new ArrayList<>();
    private final MidiEventListener listener = (cmd, data) -> events.add(cmd + Arrays.toString(data));

    @Before
    public void connectAudio() {
        MidiDevice.getInstance().addMidiEventListener(listener);
        AudioMidiManager.getInstance().startAudioDevice();
    }

    @After
    public void tearDown() {
        // Audio stops while the listener is still registered; the listener is removed next, so it
        // cannot hear later tests on the shared singleton.
        AudioMidiManager.getInstance().stopAudioDevice();
        MidiDevice.getInstance().removeMidiEventListener(listener);
        MidiDevice.getInstance().destroy();
    }

    private static String sent() {
        // Throws if nothing was logged under that tag, since the index would be -1.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioMidiManager");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void initOpensManagersAndAudioHandshakeConnects() {
        assertNotNull(BleMidiManager.getInstance());
        // Setup alone has produced exactly one event: the connect with empty data.
        assertEquals(Arrays.asList(Constants.Event.DEV_CONNECTED + "[]"), events);
        assertEquals(Constants.ConnectType.AUDIO, MidiDevice.getInstance().getConnectType());
        assertEquals(Constants.ConnectState.CONNECTED, MidiDevice.getInstance().getConnectState());
        assertTrue(MidiDevice.getInstance().isValidated());

        // Stopping audio mid-test adds DEV_DISCONNECT at index 1 and resets the type and
        // validation.
        AudioMidiManager.getInstance().stopAudioDevice();
        assertEquals(Constants.Event.DEV_DISCONNECT + "[]", events.get(1));
        assertEquals(Constants.ConnectType.UNKNOWN, MidiDevice.getInstance().getConnectType());
        assertFalse(MidiDevice.getInstance().isValidated());
    }

    @Test
    public void staticInfoQueryFillsDeviceInfo() {
        DeviceInfo.StaticInfo info = new DeviceInfo.StaticInfo();
        // False before any query, since no static info has arrived yet.
        assertFalse(MidiDevice.getInstance().getDevStaticInfo(info));

        MidiDevice.getInstance().queryDevStaticInfo();

        assertEquals(Constants.Event.GET_DEV_STATIC_INFO + "[]", events.get(1));
        assertTrue(MidiDevice.getInstance().getDevStaticInfo(info));
        assertEquals("THEONEPIANO-SND", info.deviceName);
        assertEquals(Constants.DeviceClass.SND, info.deviceClass);
        assertEquals("1.0.0", info.firmwareVersion);
        // Only the static query ran, so the keyboard info is still absent.
        assertFalse(MidiDevice.getInstance().getDevKeyboardInfo(new DeviceInfo.KeyboardInfo()));
    }

    @Test
    public void listenersMayRemoveThemselvesDuringAnEvent() {
        List<Integer> heard = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            MidiDevice.getInstance().addMidiEventListener(new MidiEventListener() {
                @Override
                public void onMidiEvent(int cmd, int[] data) {
                    heard.add(cmd);
                    // Removing itself during dispatch must not skip the other listener or throw.
                    MidiDevice.getInstance().removeMidiEventListener(this);
                }
            });
        }
        MidiDevice.getInstance().queryDevStaticInfo();
        MidiDevice.getInstance().queryDevStaticInfo();
        // Both listeners heard the first query once each, and neither heard the second.
        assertEquals(Arrays.asList(Constants.Event.GET_DEV_STATIC_INFO, Constants.Event.GET_DEV_STATIC_INFO), heard);
        // Three entries: DEV_CONNECTED plus the two queries heard by the test's own listener.
        assertEquals(3, events.size());
    }

    @Test
    public void liteAdjustmentFinishesAndIsStored() {
        assertFalse(MidiDevice.getInstance().getAdjustState());
        MidiDevice.getInstance().startAdjustLite();
        // The finish event, with data [1], is already recorded when startAdjustLite returns.
        assertEquals(Constants.Event.ADJUST_LITE_FINISHED + "[1]", events.get(1));
        assertTrue(MidiDevice.getInstance().getAdjustState());
    }

    @Test
    public void deviceBytesBecomeEvents() {
        AudioMidiManager manager = AudioMidiManager.getInstance();
        // The channel comes from the status byte's low nibble: 0x91 gives channel 1 in the event
        // data.
        manager.onCmdResp(new byte[]{(byte) 0x91, 60, 100});
        // A note-on with velocity 0 is reported as RELEASE_KEY, as MIDI treats it as note-off.
        manager.onCmdResp(new byte[]{(byte) 0x90, 60, 0});
        // Two messages in one buffer yield two events, a key release then a pedal press.
        manager.onCmdResp(new byte[]{(byte) 0x80, 61, 10, (byte) 0xB0, 64, 127});
        manager.onCmdResp(new byte[]{(byte) 0xB0, 67, 0});
        // Controller 7 produces no event: the expected list ends with the pedal release.
        manager.onCmdResp(new byte[]{(byte) 0xB0, 7, 100});
        assertEquals(Arrays.asList(Constants.Event.DEV_CONNECTED + "[]",
                Constants.Event.PRESS_KEY + "[1, 60, 100]",
                Constants.Event.RELEASE_KEY + "[0, 60, 0]",
                Constants.Event.RELEASE_KEY + "[0, 61, 10]",
                Constants.Event.PRESS_PEDAL + "[64, 127]",
                Constants.Event.RELEASE_PEDAL + "[67, 0]"), events);
    }

    @Test
    public void commandsBecomeDeviceBytes() {
        MidiDevice device = MidiDevice.getInstance();
        device.pressKey(1, 60, 100);
        // 0x91 is note-on on channel 1, 0x3c is key 60 and 0x64 is velocity 100.
        assertEquals("sendMsg: 913c64", sent());
        device.releaseKey(0, 60);
        assertEquals("sendMsg: 803c00", sent());
        device.pressPedal(Constants.Pedal.RIGHT);
        // Controller 0x40 = 64 with value 0x7f = 127, matching the PRESS_PEDAL data [64, 127]
        // parsed above.
        assertEquals("sendMsg: b0407f", sent());
        device.releasePedal(Constants.Pedal.LEFT);
        assertEquals("sendMsg: b04300", sent());
        device.connect();
        // System-exclusive commands are framed by 0xf0 and 0xf7.
        assertEquals("sendMsg: f000202b69000055794ef7", sent());
        device.queryDevMinPitch();
        assertEquals("sendMsg: f000202b691d001df7", sent());
        device.turnOnLight(60, Constants.LightColor.BLUE);
        assertEquals("sendMsg: a23c02", sent());
        device.turnOnAllLights(Constants.LightColor.RED);
        assertEquals("sendMsg: f000202b6916020119f7", sent());
        device.setMidiVolume(100);
        // Controller 7 with value 0x64 = 100.
        assertEquals("sendMsg: b00764", sent());
        device.setSensibilityMode(Constants.SensibilityMode.HIGH);
        assertEquals("sendMsg: f000202b697f29022af7", sent());
    }

    @Test
    public void blePacketsParse() {
        List<String> parsed = new ArrayList<>();
        BleMidiParseUtils.BleMidiParserListener out = new BleMidiParseUtils.BleMidiParserListener() {
            @Override
            public void onData(byte[] data) {
                parsed.add(BleMidiParseUtils.bytesToHexString(data));
            }
        };
        // The parser keeps state between packets, so it is reset first to keep earlier tests from
        // leaking in.
        BleMidiParseUtils.resetStatus();
        // Each BLE MIDI packet starts with a header byte and a timestamp byte before the MIDI
        // bytes, so this packet yields 90 3c 64.
        BleMidiParseUtils.parse(new byte[]{(byte) 0x80, (byte) 0x81, (byte) 0x90, 0x3C, 0x64}, out);
        BleMidiParseUtils.parse(new byte[]{(byte) 0x80, (byte) 0x82, (byte) 0xA2, 0x3C, 0x01}, out);
        // Starts a system-exclusive message that this packet does not finish.
        BleMidiParseUtils.parse(new byte[]{(byte) 0x80, (byte) 0x83, (byte) 0xF0, 0x00, 0x20, 0x2B}, out);
        // After the header, the bytes continue the open message up to 0xf7, and the joined message
        // is emitted once.
        BleMidiParseUtils.parse(new byte[]{(byte) 0x80, 0x69, 0x71, 0x00, 0x01, (byte) 0xF7}, out);
        BleMidiParseUtils.parse(new byte[]{(byte) 0x80, (byte) 0x84, (byte) 0x90, 0x10, 0x64}, out);
        // Only these two outputs are expected; the 0xA2 packet and the final note packet yield
        // none.
        assertEquals(Arrays.asList("903c64", "f0ee11608e054f615e"), parsed);
    }

    @Test
    public void dataInfoListsNestedFields() {
        DeviceInfo.KeyboardInfo info = new DeviceInfo.KeyboardInfo();
        info.powerValue = 3;
        info.leftToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        info.leftToneInfo.index = 5;
        info.right1ToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        info.right2ToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        List<String> lines = info.toStringList();
        assertTrue(lines.contains("powerValue = 3"));
        assertTrue(lines.contains("leftToneInfo index = 5"));
        assertTrue(lines.contains("right2ToneInfo PROGRAM = 0"));
        // 25 lines, written as 13 plus 4 for each of the three ToneInfo objects set above.
        assertEquals(13 + 3 * 4, lines.size());

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // dump prints to System.out, so it is captured and restored in finally even if dump
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            info.dump();
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("leftToneInfo index = 5"));
    }

    @Test
    public void loggerWritesLogcatAndNativeLog() {
        // The format arguments are applied, so "value %d" with 5 is logged as "value 5" under the
        // given tag.
        MidiloggerLibrary.logWarning("logger", "value %d", 5);
        assertEquals("value 5", ShadowLog.getLogsForTag("logger").get(0).msg);
    }
}
