/*
 * Feeds a synthetic sine tone through Robolectric's AudioRecord source into the audio connection
 * and checks the notes, WAV file, warnings and error handling that come out. Events are stored as
 * the command, plus ":" and data[1] when the data has more than one value, so key events read cmd
 * + ":" + key. Tests poll with await because the recorder delivers events on another thread.
 */
package com.soltevo.midicore.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnonor.audio.rt.component.recorder.jni.TfSpec;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio connection on the stand-in engine, recording from Robolectric's AudioRecord source.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMidiManagerTest {
    /**
     * Sample rate of the synthetic source; the WAV header and the spectrum bin math below both
     * depend on it.
     */
    private static final int RATE = 16000;

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Data of one value or none adds nothing, so a disconnect is stored as the bare command.
     */
    private final MidiEventListener listener = (cmd, data) -> events.add(cmd + (data.length > 1 ? ":" + data[1] : ""));
    /**
     * Shared across reads, so the sine keeps its phase from one buffer to the next; it starts at 0
     * in each test instance.
     */
    private final AtomicInteger position = new AtomicInteger();
    private volatile short amplitude = 8000;
    /**
     * 3 × 2048 = 6144 samples, about 0.38 s at 16 kHz, after which the source returns silence.
     */
    private volatile int toneSamples = 3 * 2048;

    private final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            for (int i = 0; i < size; i++) {
                int n = position.getAndIncrement();
                buffer[offset + i] = n < toneSamples ? sample(n) : 0;
            }
            return size;
        }
    };

    private short sample(int n) {
        // 440 Hz is MIDI key 69 in standard tuning; the result is rounded and clamped to the short
        // range, so full-scale amplitude cannot wrap.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                Math.round(amplitude * Math.sin(2 * Math.PI * 440 * n / RATE))));
    }

    @Before
    public void connectAudio() {
        ShadowAudioRecord.setSource(source);
        MidiDevice.getInstance().addMidiEventListener(listener);
        AudioMidiManager.getInstance().startAudioDevice();
    }

    @After
    public void tearDown() {
        AudioMidiManager.getInstance().stopRecord();
        ShadowAudioRecord.clearSource();
        MidiDevice.getInstance().removeMidiEventListener(listener);
        MidiDevice.getInstance().destroy();
    }

    private void await(String event) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s and returns silently on timeout, leaving the asserts that
        // follow to fail.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void toneIsHeardAsNoteAndRecordedToWav() throws Exception {
        String[] file = new String[1];
        AudioMidiManager.getInstance().setRecordFileListener(path -> file[0] = path);
        AudioMidiManager.getInstance().startRecord();

        // The tone gives a press of key 69, and the silence after it gives the release.
        await(Constants.Event.RELEASE_KEY + ":69");
        assertTrue(events.contains(Constants.Event.PRESS_KEY + ":69"));
        assertTrue(events.indexOf(Constants.Event.PRESS_KEY + ":69") < events.indexOf(Constants.Event.RELEASE_KEY + ":69"));

        AudioMidiManager.getInstance().stopRecord();
        assertNotNull(file[0]);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file[0]))).order(ByteOrder.LITTLE_ENDIAN);
        // The WAV header is read little-endian, so the bytes RIFF read as this int.
        assertEquals(0x46464952, wav.getInt(0)); // "RIFF"
        // The sample-rate field sits at byte offset 24 of the 44-byte header.
        assertEquals(RATE, wav.getInt(24));
        // The data size at offset 40 must equal everything after the 44-byte header.
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // Two bytes per sample, so offset 44 + 200 is sample 100; it matching the source shows
        // recording began at source sample 0.
        assertEquals(sample(100), wav.getShort(44 + 200));

        // An endless tone keeps the key held, so the release asserted below can only come from
        // stopRecord.
        toneSamples = Integer.MAX_VALUE;
        events.clear();
        AudioMidiManager.getInstance().startRecord();
        await(Constants.Event.PRESS_KEY + ":69");
        AudioMidiManager.getInstance().stopRecord();
        // Stopping while the key is held must end with a release of it.
        assertEquals(Constants.Event.RELEASE_KEY + ":69", events.get(events.size() - 1));
    }

    @Test
    public void clippedBlockWarns() throws InterruptedException {
        // Full-scale amplitude makes every peak hit the short limit, which the warning listener is
        // expected to report.
        amplitude = Short.MAX_VALUE;
        toneSamples = Integer.MAX_VALUE;
        AtomicInteger warnings = new AtomicInteger();
        AudioMidiManager.getInstance().setWarningListener(warnings::incrementAndGet);
        AudioMidiManager.getInstance().startRecord();
        for (int i = 0; i < 500 && warnings.get() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(warnings.get() > 0);
    }

    @Test
    public void microphoneErrorToastsAndDetaches() throws InterruptedException {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                // A negative count is an AudioRecord error result, so every read fails.
                return -3;
            }
        });
        AudioMidiManager.getInstance().startRecord();
        await(Constants.Event.DEV_DISCONNECT + "");
        assertEquals(Constants.ConnectType.UNKNOWN, MidiDevice.getInstance().getConnectType());
        // The toast is posted to the main looper, so pending main-thread work is run before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("microphone read failed"));
    }

    @Test
    public void spectrumPeaksAtToneBin() {
        // A 1000 Hz sine over 2048 samples at 16 kHz.
        float[] audio = new float[2048];
        for (int n = 0; n < audio.length; n++) {
            audio[n] = (float) Math.sin(2 * Math.PI * 1000 * n / RATE);
        }
        // 2048 / 2 + 1 = 1025 bins; shape reports one frame of 1025.
        float[] spec = new float[1025];
        int[] shape = new int[2];
        assertEquals(1025, TfSpec.getSpec(audio, audio.length, spec, spec.length, shape));
        assertArrayEquals(new int[]{1, 1025}, shape);
        int peak = 0;
        for (int k = 0; k < spec.length; k++) {
            peak = spec[k] > spec[peak] ? k : peak;
        }
        // Bins are 16000 / 2048 = 7.8125 Hz wide, and 1000 / 7.8125 = 128; the strict > above
        // keeps the first maximum on ties.
        assertEquals(128, peak);
        assertEquals(2048, TfSpec.scalePitch(audio, audio.length, new float[2048]));
    }
}
