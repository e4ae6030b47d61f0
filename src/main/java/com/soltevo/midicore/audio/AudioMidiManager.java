/*
 * Connection manager that presents the audio engine as a single, always valid connection of type
 * AUDIO. The constructor records the newest instance in sInstance and registers it as the
 * AudioEngine callback; startAudioDevice and stopAudioDevice attach and detach the lazily created
 * AudioConnection, and the recording methods drive the engine. Bytes sent on that connection are
 * parsed by AudioMidiParseUtils with sInstance as the listener. Its command responses, feature
 * lists and raw event lists are handed to the base manager's receive methods on the same
 * connection. Engine errors and close requests detach the connection, and errors and model-load
 * failures are shown as toasts on the main thread.
 */
package com.soltevo.midicore.audio;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.internal.BaseConnectionMgr;
import com.soltevo.midicore.internal.Connection;
import com.pelnonor.audio.rt.AudioEngine;
import com.pelnonor.audio.rt.config.AudioConfig;
import com.pelnonor.audio.rt.data.AudioMidiEvent;
import com.pelnonor.audio.rt.record.AudioRecorder;
import com.pelnonor.audio.rt.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioMidiManager extends BaseConnectionMgr implements AudioMidiParseUtils.AudioMidiCmdListener, AudioEngine.Callback {
    private static final String TAG = "AudioMidiManager";

    // =============================================================================================
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Constants
    // =============================================================================================
    private static final int MAX_AUDIO_DEVICE_CONNECTION_COUNT = 1;

    // =============================================================================================
    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  Constants
    // =============================================================================================

    public interface OnRecordFileListener {
        void onRecordFile(String filePath);
    }

    public interface OnWarningListener {
        void onWarning();
    }

    /**
     * Null until the first manager is constructed; each later construction replaces it.
     */
    private static AudioMidiManager sInstance = null;

    private AudioConnection audioConnection;

    private Context context;

    private AudioRecorder.RecordType recordType;
    private OnRecordFileListener recordFileListener;
    private OnWarningListener warningListener;

    public static AudioMidiManager getInstance() {
        return sInstance;
    }

    public AudioMidiManager(Context context) {
        super(context);

        this.context = context;

        // The shared instance is replaced here, before engine init, and both getInstance and
        // AudioConnection.sendMsg read it.
        sInstance = this;

        // Registers this manager as the engine callback, so recording, error, warning and
        // model-load events arrive in the methods below.
        AudioEngine.getInstance().init(this, this.context);
    }

    // =============================================================================================
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Override from BaseConnectionMgr
    // =============================================================================================

    @Override
    public void open() {
    }

    @Override
    public void close() {
        // Releases the engine only; the connection object is kept.
        AudioEngine.getInstance().release();
    }

    @Override
    public int getConnectionCount() {
        // Always one, because the engine is treated as a single connection.
        return MAX_AUDIO_DEVICE_CONNECTION_COUNT;
    }

    @Override
    public Connection getConnection(int index) {
        // The index is ignored: every index returns the same connection, created on first use.
        initConnection();
        return audioConnection;
    }

    // =============================================================================================
    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  Override from BaseConnectionMgr
    // =============================================================================================

    // =============================================================================================
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Override from AudioMidiCmdListener
    // =============================================================================================

    @Override
    public void onCmdResp(byte[] data) {
        // Command responses arrive as raw bytes on the audio connection.
        receiveMidiData(audioConnection, data);
    }

    @Override
    public void onAudioMidiData(Object feature) {
        Log.w(TAG, "onAudioMidiData: " + feature);

        // Only an ArrayList is accepted here, and any other object, including other List types, is
        // dropped. The cast does not check the element types.
        if (feature instanceof ArrayList) {
            receiveAudioMidiData(audioConnection, (List<AudioMidiEvent>) feature);
        }
    }

    @Override
    public void onRawAudioMidiData(Object rawMidi) {
        // Any List is accepted here, unlike the ArrayList check above.
        if (rawMidi instanceof List) {
            receiveRawAudioMidiData(audioConnection, (List<AudioMidiEvent>) rawMidi);
        }
    }

    @Override
    public void onClose() {
        // A close request from the parser detaches the audio connection.
        detach(audioConnection);
    }

    // =============================================================================================
    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  Override from AudioMidiCmdListener
    // =============================================================================================

    // =============================================================================================
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Override from AudioEngine.Callback
    // =============================================================================================

    @Override
    public void onStartRecord() {

    }

    @Override
    public void onStopRecord() {

    }

    @Override
    public void onRecordFile(String path) {
        // A null or empty path is ignored, and the listener is optional.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Log.d(TAG, "audio convert file: " + path);

        if (recordFileListener != null) {
            recordFileListener.onRecordFile(path);
        }
    }

    @Override
    public void onError(String msg) {
        Log.w(TAG, "onError");

        // The toast is posted to the main thread, while the detach below runs at once on the
        // calling thread, so it happens before the toast appears.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(context, msg);
            }
        });

        detach(audioConnection);
    }

    @Override
    public void onModelLoadResult(boolean result) {
        Log.d(TAG, "init model result: " + result);

        // The runnable is posted for every result but shows a toast only when loading failed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!result) {
                    ToastUtils.show(context,
                            "\u58f0\u97f3\u6a21\u5757\u52a0\u8f7d\u5931\u8d25");
                }
            }
        });
    }

    @Override
    public void onWarning(int type, String msg) {
        // The warning type and message are not passed on; the listener only learns that a warning
        // happened.
        if (warningListener != null) {
            warningListener.onWarning();
        }
    }

    // =============================================================================================
    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  Override from AudioEngine.Callback
    // =============================================================================================

    // =============================================================================================
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Private Methods
    // =============================================================================================

    private void initConnection() {
        // Lazy creation, so getConnection, startAudioDevice and startRecord all share one object.
        if (audioConnection == null) {
            audioConnection = new AudioConnection();
        }
    }

    // =============================================================================================
    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  Private Methods
    // =============================================================================================

    private void runOnUiThread(Runnable runnable) {
        // A new Handler is built on the main looper for each call, and post returns before the
        // runnable runs.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(runnable);
    }

    private boolean isAudioRecording() {
        return AudioEngine.getInstance().isRecording();
    }

    public void startAudioDevice() {
        initConnection();
        // Creates the connection if needed and hands it to the base manager's attach.
        attach(audioConnection);
    }

    public void stopAudioDevice() {
        detach(audioConnection);
    }

    public void startRecord() {
        // Defaults to RT_MODE with a bpm of 0.
        startRecord(AudioRecorder.RecordType.RT_MODE, 0);
    }

    public void startRecord(int bpm) {
        startRecord(AudioRecorder.RecordType.RT_MODE, bpm);
    }

    public void startRecord(AudioRecorder.RecordType type, int bpm) {
        initConnection();
        // Creating the connection first gives callbacks that pass audioConnection a real object
        // even when startAudioDevice was never called. Any running session then stops with the
        // previous type before recordType is replaced.
        stopRecord();

        recordType = type;

        AudioEngine.getInstance().startRecord(recordType, bpm);
    }

    public void stopRecord() {
        // Uses the type of the last started recording; before any start it is null, but the engine
        // is reached only while a recording is running.
        stopRecord(recordType);
    }

    public void stopRecord(AudioRecorder.RecordType type) {
        if (isAudioRecording()) {
            AudioEngine.getInstance().stopRecord(type);
        }
    }

    public void setRecordFileListener(OnRecordFileListener recordFileListener) {
        this.recordFileListener = recordFileListener;
    }

    public void setWarningListener(OnWarningListener warningListener) {
        this.warningListener = warningListener;
    }

    public void initComponentData(boolean withPiano) {
        AudioEngine.getInstance().initComponentData(withPiano);
    }

    public void setExpectedMidi(List<AudioMidiEvent> expectedMidi) {
        AudioEngine.getInstance().setExpectedMidi(expectedMidi);
    }

    public void clearExpectedMidi(List<AudioMidiEvent> expectedMidi) {
        AudioEngine.getInstance().clearExpectedMidi(expectedMidi);
    }

    public void setConfig(AudioConfig config) {
        AudioEngine.getInstance().setConfig(config);
    }

    public AudioConfig getConfig() {
        return AudioEngine.getInstance().getConfig();
    }

    private static class AudioConnection implements Connection {
        /**
         * Never set to false in this file, so the audio connection always reports valid.
         */
        boolean validated = true;

        @Override
        public boolean isValidated() {
            return this.validated;
        }

        @Override
        public int getType() {
            // MidiDevice treats the audio connection as the one that yields to any other attach.
            return Constants.ConnectType.AUDIO;
        }

        @Override
        public void resume() {
        }

        @Override
        public void suspend() {
        }

        @Override
        public void sendMsg(byte[] data) {
            // Logs the outgoing bytes as a hex string before parsing.
            Log.w(TAG, "sendMsg: " + AudioMidiParseUtils.bytesToHexString(data));

            // The nested class holds no outer reference, so the newest manager in sInstance is
            // passed as the command listener.
            AudioMidiParseUtils.parseSendMsg(data, sInstance);
        }
    }

}
