/*
 * Stand-in for the audio engine, whose trained audio-to-MIDI model is not rebuilt. It records the
 * microphone, takes the strongest frequency of each loud block (native spectrum of audio-rt) as the
 * note heard, and reports notes, warnings, errors and the recorded WAV file to its callback.
 */
package com.pelnonor.audio.rt;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pelnonor.audio.rt.component.recorder.jni.TfSpec;
import com.pelnonor.audio.rt.config.AudioConfig;
import com.pelnonor.audio.rt.data.AudioMidiEvent;
import com.pelnonor.audio.rt.record.AudioRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AudioEngine {
    public interface Callback {
        void onAudioMidiData(Object feature);

        void onRawAudioMidiData(Object rawMidi);

        void onClose();

        void onStartRecord();

        void onStopRecord();

        void onRecordFile(String path);

        void onError(String msg);

        void onModelLoadResult(boolean result);

        void onWarning(int type, String msg);
    }

    public static final int WARNING_CLIPPING = 1;

    private static final AudioEngine instance = new AudioEngine();

    private Callback callback;
    private Context context;
    private AudioConfig config = new AudioConfig();
    private volatile boolean recording;
    private Thread recordThread;
    private ByteArrayOutputStream recorded;

    public static AudioEngine getInstance() {
        return instance;
    }

    public void init(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
        boolean loaded;
        // The loaded result passed to onModelLoadResult only tells whether the native spectrum
        // reset ran without throwing; no trained model is read here, unlike the engine, which
        // loads its audio-to-MIDI model.
        try {
            TfSpec.reset();
            loaded = true;
        } catch (Throwable e) {
            loaded = false;
        }
        callback.onModelLoadResult(loaded);
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecord(AudioRecorder.RecordType type, int bpm) {
        if (recording) {
            return;
        }
        final AudioConfig config = this.config;
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, config.blockSize * 4);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("state " + record.getState());
            }
            record.startRecording();
        } catch (RuntimeException e) {
            callback.onError("microphone cannot be opened: " + e.getMessage());
            return;
        }
        recorded = new ByteArrayOutputStream();
        recording = true;
        callback.onStartRecord();
        recordThread = new Thread(() -> recordLoop(record, config), "AudioEngine");
        recordThread.start();
    }

    private void recordLoop(AudioRecord record, AudioConfig config) {
        short[] samples = new short[config.blockSize];
        float[] block = new float[config.blockSize];
        int bins = config.blockSize / 2 + 1;
        float[] spec = new float[bins];
        int[] shape = new int[2];
        int note = -1;
        long start = System.currentTimeMillis();
        while (recording) {
            int read = 0;
            while (recording && read < samples.length) {
                int n = record.read(samples, read, samples.length - read);
                if (n < 0) {
                    recording = false;
                    record.release();
                    callback.onError("microphone read failed: " + n);
                    return;
                }
                read += n;
            }
            if (read < samples.length) {
                break;
            }
            ByteBuffer bytes = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
            boolean clipped = false;
            double sum = 0;
            for (int i = 0; i < read; i++) {
                bytes.putShort(samples[i]);
                clipped |= samples[i] == Short.MAX_VALUE || samples[i] == Short.MIN_VALUE;
                block[i] = samples[i] / 32768f;
                sum += block[i] * block[i];
            }
            recorded.write(bytes.array(), 0, bytes.capacity());
            if (clipped) {
                callback.onWarning(WARNING_CLIPPING, "the input clips");
            }
            int heard = -1;
            double rms = Math.sqrt(sum / read);
            if (rms >= config.silenceThreshold && TfSpec.getSpec(block, read, spec, spec.length, shape) > 0) {
                int peak = 1;
                for (int k = 1; k < bins; k++) {
                    if (spec[k] > spec[peak]) {
                        peak = k;
                    }
                }
                double frequency = peak * (double) config.sampleRate / config.blockSize;
                heard = (int) Math.round(69 + 12 * Math.log(frequency / 440) / Math.log(2));
            }
            if (heard != note) {
                changeNote(note, heard, (int) Math.min(127, Math.max(1, rms * 254)), System.currentTimeMillis() - start);
                note = heard;
            }
        }
        if (note != -1) {
            changeNote(note, -1, 0, System.currentTimeMillis() - start);
        }
        record.stop();
        record.release();
    }

    /**
     * Reports the release of note and the press of heard, each unless it is -1.
     */
    private void changeNote(int note, int heard, int velocity, long time) {
        ArrayList<AudioMidiEvent> events = new ArrayList<>();
        if (note != -1) {
            events.add(new AudioMidiEvent(note, 0, 0, time));
        }
        if (heard != -1) {
            events.add(new AudioMidiEvent(heard, velocity, 1, time));
        }
        callback.onAudioMidiData(events);
        callback.onRawAudioMidiData(events);
    }

    public void stopRecord(AudioRecorder.RecordType type) {
        if (!endRecording()) {
            return;
        }
        callback.onStopRecord();
        File file = new File(context.getFilesDir(), "record_" + System.currentTimeMillis() + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] pcm = recorded.toByteArray();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(config.sampleRate)
                    .putInt(config.sampleRate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(pcm.length);
            out.write(header.array());
            out.write(pcm);
        } catch (IOException e) {
            callback.onError("record file cannot be written: " + e.getMessage());
            return;
        }
        callback.onRecordFile(file.getAbsolutePath());
    }

    /**
     * Stops the recording thread; false if nothing was recording.
     */
    private boolean endRecording() {
        Thread thread = recordThread;
        recording = false;
        recordThread = null;
        if (thread == null) {
            return false;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public void release() {
        endRecording();
        if (callback != null) {
            callback.onClose();
        }
    }

    // The model's inputs: the stand-in has no model that would use them.
    public void initComponentData(boolean withPiano) {
    }

    public void setExpectedMidi(List<AudioMidiEvent> expectedMidi) {
    }

    public void clearExpectedMidi(List<AudioMidiEvent> expectedMidi) {
    }

    public void setConfig(AudioConfig config) {
        this.config = config;
    }

    public AudioConfig getConfig() {
        return config;
    }
}
