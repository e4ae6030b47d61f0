/*
 * Central singleton that loads the native midicore library, picks one current MIDI connection from
 * the USB, BLE and audio managers, and routes traffic between that connection and native code.
 * init builds the three managers, registers one shared ConnectionEventListener on each and then
 * opens them. That listener decides which attached connection becomes current, feeds its incoming
 * bytes to native code (BLE bytes first through BleMidiParseUtils), and reports attach and detach
 * to native code. Device commands go through performCommandEx into the native performCommand,
 * sendMidi writes raw bytes to the current connection, and app listeners in mEventListeners
 * receive events through onMidiEvent under midiLock.
 */
package com.soltevo.midicore;

import android.content.Context;
import android.util.Log;

import com.soltevo.midicore.audio.AudioMidiManager;
import com.soltevo.midicore.audio.AudioMidiParseUtils;
import com.soltevo.midicore.ble.BleMidiManager;
import com.soltevo.midicore.ble.BleMidiParseUtils;
import com.soltevo.midicore.internal.BaseConnectionMgr;
import com.soltevo.midicore.internal.Connection;
import com.soltevo.midicore.internal.ConnectionEventListener;
import com.soltevo.midicore.internal.KshojUSBConnectionMgr;
import com.pelnonor.audio.rt.data.AudioMidiEvent;
import com.pelnonor.midilogger.MidiloggerLibrary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MidiDevice {
    /**
     * Created during class initialization, before the static block below loads the native library,
     * so the constructor must not call any native method.
     */
    private static final MidiDevice ourInstance = new MidiDevice();

    // 默认连接
    private Connection connection = null;
    /**
     * Empty until init runs and again after destroy; init treats a non-empty list as proof that it
     * already ran.
     */
    private ArrayList<BaseConnectionMgr> connectionMgrs = null;

    /**
     * Each message the BLE parser completes is passed to native code with a duration of 0.
     */
    private BleMidiParseUtils.BleMidiParserListener bleMidiParseListener = new BleMidiParseUtils.BleMidiParserListener() {
        @Override
        public void onData(byte[] data) {
            onNativeReceiveMidiData(data, 0);
        }
    };

    /**
     * The audio parser supplies a duration with each decoded message, and it is passed to native
     * code unchanged.
     */
    private AudioMidiParseUtils.AudioMidiParserListener audioMidiParseListener = new AudioMidiParseUtils.AudioMidiParserListener() {
        @Override
        public void onData(byte[] data, long duration) {
            onNativeReceiveMidiData(data, duration);
        }
    };

    /**
     * Guards mEventListeners. The lock is reentrant, so a listener may add or remove listeners from
     * inside onMidiEvent on the same thread; delivery iterates over a copy of the set.
     */
    private Lock midiLock = new ReentrantLock();

    // 注册midi监听
    private Set<MidiEventListener> mEventListeners = new HashSet<>();

    static {
        // Must succeed before any native method in this class is called; if the library cannot be
        // loaded, System.loadLibrary throws UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary("midicore");
    }

    public static MidiDevice getInstance() {
        return ourInstance;
    }

    private MidiDevice() {
        connectionMgrs = new ArrayList<>(3);
    }

    // 检查连接是否有效
    private boolean isDevValidated() {
        // Reads the field once into a local, so a concurrent detach cannot null it between the
        // check and the call; with no connection the device counts as valid.
        Connection connection = this.connection;
        return connection == null || connection.isValidated();
    }

    /**
     * Delivers one event to every listener registered when it arrives, while holding the lock.
     * HashSet gives no defined delivery order.
     */
    private void onMidiEvent(int cmd, int[] data) {

        midiLock.lock();
        try {
            for (MidiEventListener listener : new ArrayList<>(mEventListeners)) {
                // If a listener throws, the remaining listeners are skipped for this event, and
                // the finally block still releases the lock.
                listener.onMidiEvent(cmd, data);
            }
        }finally {
            midiLock.unlock();
        }
    }

    /**
     * Each argument is narrowed to a signed byte and then widened back to int, so 127 stays 127,
     * 200 arrives as -56 and 256 as 0. With no arguments, an empty array is passed.
     */
    private void performCommandEx(int cmd, int...args) {
        int[] txt = new int[args.length];
        for (int i=0; i<args.length; i++) {
            txt[i] = (byte) args[i];
        }
        performCommand(cmd, txt);
    }

    private void logTag(String tag, String msg) {
        MidiloggerLibrary.logWarning(tag, msg);
    }

    // 初始化函数，用户负责调用
    // 观察建立连接、断开连接
    public void init(final Context context) {
        // A null context makes init a silent no-op.
        if(null == context) {
            return;
        }

        // A second init does nothing until destroy has cleared the list.
        if(connectionMgrs.size() > 0) {
            return;
        }

        ConnectionEventListener connectionEventListener = new ConnectionEventListener() {
            // Only the first attached connection becomes current, and later attaches are ignored
            // while it lasts. The exception is a current audio connection, which yields to any
            // newly attached one.
            @Override
            public void onAttached(BaseConnectionMgr mgr, Connection connection) {
                // 音频连接让位于其他连接
                if (getConnectType() == Constants.ConnectType.AUDIO) {
                    // The type is checked on the old connection. Recording stops and native code
                    // is told of a detach before the field is replaced, so native code sees the
                    // detach before the next attach.
                    AudioMidiManager.getInstance().stopRecord();

                    MidiDevice.this.connection = null;
                    onNativeDetached();
                }

                if (MidiDevice.this.connection == null) {
                    // Set before the BLE check below, because that check reads the type through
                    // this field.
                    MidiDevice.this.connection = connection;

                    // The shared parser state is reset so nothing from an earlier BLE session
                    // carries into this one.
                    if (getConnectType() == Constants.ConnectType.BLUETOOTH) {
                        BleMidiParseUtils.resetStatus();
                    }

                    onNativeAttached();
                }
            }

            @Override
            public void onDetached(BaseConnectionMgr mgr, Connection connection) {

                // A detach for any connection other than the current one is ignored.
                if (MidiDevice.this.connection == connection) {
                    // The type must be read before the field is cleared; once it is cleared,
                    // getConnectType returns UNKNOWN and the BLE reset would be skipped.
                    if (getConnectType() == Constants.ConnectType.BLUETOOTH) {
                        BleMidiParseUtils.resetStatus();
                    }

                    MidiDevice.this.connection = null;
                    onNativeDetached();
                }
            }

            @Override
            public void onMidiData(BaseConnectionMgr mgr, Connection connection, byte[] data) {

                // Bytes from connections that are not current are dropped.
                if (MidiDevice.this.connection == connection) {
                    if (getConnectType() == Constants.ConnectType.BLUETOOTH) {
                        // BLE packets go through the parser, which calls bleMidiParseListener once
                        // per decoded message; every other connection type sends its bytes
                        // straight to native code with a duration of 0.
                        BleMidiParseUtils.parse(data, bleMidiParseListener);
                    } else {
                        onNativeReceiveMidiData(data, 0);
                    }
                }
            }

            @Override
            public void onAudioMidiData(BaseConnectionMgr mgr, Connection connection, List<AudioMidiEvent> feature) {
                // Audio feature lists are parsed without the current-connection check used for raw
                // bytes; decoded messages reach native code through audioMidiParseListener with
                // their durations.
                AudioMidiParseUtils.parseAudioMidiEvent(feature, audioMidiParseListener);

            }

            @Override
            public void onRawMidiData(BaseConnectionMgr mgr, Connection connection, List<AudioMidiEvent> rawMidi) {
                // Raw MIDI event lists from the audio engine take the same parser path.
                AudioMidiParseUtils.parseAudioRawMidiEvent(rawMidi, audioMidiParseListener);
            }
        };

        // Managers are added in the order USB, BLE, audio, and the later loops over connectionMgrs
        // use that order.
        KshojUSBConnectionMgr usbMgr = new KshojUSBConnectionMgr(context);
        usbMgr.addMidiEventListener(connectionEventListener);
        connectionMgrs.add(usbMgr);

        BleMidiManager bleMidiManager = new BleMidiManager(context);
        bleMidiManager.addMidiEventListener(connectionEventListener);
        connectionMgrs.add(bleMidiManager);

        AudioMidiManager audioMidiManager = new AudioMidiManager(context);
        audioMidiManager.addMidiEventListener(connectionEventListener);
        connectionMgrs.add(audioMidiManager);

        // Every manager has the listener before any is opened, so an attach reported while a
        // manager opens is not missed.
        for(BaseConnectionMgr mgr : connectionMgrs) {
            mgr.open();
        }
    }

    // 销毁函数，用户负责调用
    public void destroy() {
        // Closing and then clearing the list lets a later init build fresh managers.
        for(BaseConnectionMgr mgr : connectionMgrs) {
            mgr.close();
        }
        connectionMgrs.clear();
        connection = null;
    }

    // 暂停所有接收事件
    public void suspend() {
        // suspend and resume only forward to existing managers, so before init they do nothing.
        for(BaseConnectionMgr mgr : connectionMgrs) {
            mgr.suspend();
        }
    }

    // 事件继续
    public void resume() {
        for(BaseConnectionMgr mgr : connectionMgrs) {
            mgr.resume();
        }
    }

    public void addConnectionEventListener(ConnectionEventListener ml) {
        // Reaches only the managers that exist at call time: before init nothing is registered,
        // and after destroy and a new init the listener must be added again.
        for(BaseConnectionMgr mgr : connectionMgrs) {
            mgr.addMidiEventListener(ml);
        }
    }

    public void removeConnectionEventListener(ConnectionEventListener ml) {
        for(BaseConnectionMgr mgr : connectionMgrs) {
            mgr.removeMidiEventListener(ml);
        }
    }

    // 添加事件监听
    public void addMidiEventListener(MidiEventListener ml) {
        Log.w("MidiDevice", "addMidiEventListener: " + ml);

        // A null listener is ignored, and adding the same listener twice stores it once because
        // the set removes duplicates.
        if (ml != null) {
            midiLock.lock();
            try {
                mEventListeners.add(ml);
            }finally {
                midiLock.unlock();
            }
        }
    }

    // 移除事件监听
    public void removeMidiEventListener(MidiEventListener ml) {
        Log.w("MidiDevice", "removeMidiEventListener: " + ml);

        midiLock.lock();
        try {
            // Removing a null or unregistered listener leaves the set unchanged.
            mEventListeners.remove(ml);
        }finally {
            midiLock.unlock();
        }
    }

    // 发送msg
    public void sendMidi(byte[] data) {
        // The field is read once into a local, as in isDevValidated; with no current connection
        // the data is silently dropped.
        Connection connection = this.connection;
        if (connection != null) {
            connection.sendMsg(data);
        }
    }

    public void sendMidiEx(byte... args) {
        // The varargs are copied into a fresh array, so the connection never receives the caller's
        // array.
        byte[] array = new byte[args.length];

        for (int i=0; i<args.length; i++) {
            array[i] = args[i];
        }

        sendMidi(array);
    }

    // 建立连接
    private native void onNativeAttached();
    // 断开连接
    private native void onNativeDetached();

    /**
     * The duration is 0 for BLE and direct byte input and comes from the parser for audio input.
     */
    private native void onNativeReceiveMidiData(byte[] data, long duration);

    public interface SensibilityMode {
        int HIGH = 2;
        int LOW = 0;
        int STANDARD = 1;
    }

    public native int getDevMinPitch();
    public void queryDevMinPitch() {
        // Query methods only send a command with no arguments through performCommandEx; each
        // native get method is a separate call.
        performCommandEx(Constants.Command.QUERY_DEV_MIN_PITCH);
    }

    public native boolean getDevStaticInfo(DeviceInfo.StaticInfo msg);
    public void queryDevStaticInfo() {
        performCommandEx(Constants.Command.QUERY_DEV_STATIC_INFO);
    }

    public native boolean getDevFeatureInfo(DeviceInfo.FeatureInfo msg);
    public void queryDevFeatureInfo() {
        performCommandEx(Constants.Command.QUERY_DEV_FEATURE_INFO);
    }

    public native boolean getDevKeyboardInfo(DeviceInfo.KeyboardInfo msg);
    public void queryDevKeyboardInfo() {
        performCommandEx(Constants.Command.QUERY_DEV_KEYBOARD_INFO);
    }

    public void queryDevAutoShotdownTime() {
        performCommandEx(Constants.Command.QUERY_DEV_AUTO_SHUTDOWN_TIME);
    }

    public void queryDevEffectInfo() {
        performCommandEx(Constants.Command.QUERY_DEV_EFFECT_INFO);
    }
    public native boolean getDevEffectInfo(DeviceInfo.EffectInfo msg);

    public native boolean getDevTemposInfo(DeviceInfo.TemposInfo msg);
    public void queryDevTemposInfo() {
        performCommandEx(Constants.Command.QUERY_DEV_TEMPOS_INFO);
    }

    public void queryDevVolumeInfo() {
        performCommandEx(Constants.Command.QUERY_DEV_VOLUME_INFO);
    }
    public native boolean getDevVolumeInfo(DeviceInfo.DeviceVolumeInfo msg);

    /**
     * Separate from getConnectType, which looks only at the Java connection field.
     */
    public native int getConnectState();

    // 未连接时返回1000
    public int getConnectType() {
        // Returns the current connection's own type, or UNKNOWN when there is none; an AUDIO
        // result is what makes onAttached give way to a new connection.
        Connection connection = this.connection;
        if (connection != null) {
            return connection.getType();
        }
        return Constants.ConnectType.UNKNOWN;
    }

    public native int getDevAutoShutdownTimeType();

    public native int getSensibilityMode();

    public native boolean isAdjustType();

    public native boolean isPause();

    public native boolean hasSpeaker();

    public native boolean isValidated();

    public void connect() {
        // connect and disconnect only send device commands; they never change which connection is
        // current.
        performCommandEx(Constants.Command.CONNECT);
    }
    public void disconnect() {
        performCommandEx(Constants.Command.DISCONNECT);
    }

    public void turnOnLight(int channel, int tone) {
        // The channel and tone are each narrowed to one signed byte before they are sent.
        performCommandEx(Constants.Command.TURN_ON_LIGHT, channel, tone);
    }
    public void turnOffLight(int channel) {
        performCommandEx(Constants.Command.TURN_OFF_LIGHT, channel);
    }
    public void turnOnAllLights(int tone) {
        performCommandEx(Constants.Command.TURN_ON_ALL_LIGHTS, tone);
    }
    public void turnOffAllLights(boolean all) {
        // Booleans here and in the setters below go out as 1 for true and 0 for false.
        performCommandEx(Constants.Command.TURN_OFF_ALL_LIGHTS, all ? 1 : 0);
    }
    public void pressKey(int channel, int key, int velocity) {
        performCommandEx(Constants.Command.PRESS_KEY, channel, key, velocity);
    }
    public void releaseKey(int channel, int key) {
        performCommandEx(Constants.Command.RELEASE_KEY, channel, key);
    }
    public void pressPedal(int index) {
        performCommandEx(Constants.Command.SET_PEDAL_ON, index);
    }
    public void releasePedal(int index) {
        performCommandEx(Constants.Command.SET_PEDAL_OFF, index);
    }

    public void setToneVolume(int tone, int volume) {
        performCommandEx(Constants.Command.SET_TONE_VOLUME, tone, volume);
    }
    public void switchTone(int tone, boolean open) {
        performCommandEx(Constants.Command.SET_TONE_SWITCH, tone, open ? 1 : 0);
    }
    public void setSeparator(int value) {
        performCommandEx(Constants.Command.SET_SEPARATOR, value);
    }
    public void switchGlobalEffect(boolean open) {
        performCommandEx(Constants.Command.SET_GLOBAL_EFFECT, open ? 1 : 0);
    }
    public void switchPowerResponse(boolean enabled) {
        performCommandEx(Constants.Command.SET_POWER_RESPONSE, enabled ? 1 : 0);
    }
    public void setPowerValue(int value) {
        performCommandEx(Constants.Command.SET_POWER_VALUE, value);
    }
    public void setReverbDepth(int value) {
        performCommandEx(Constants.Command.SET_REVERB_DEPTH, value);
    }
    public void setChorusDepth(int value) {
        performCommandEx(Constants.Command.SET_CHORUS_DEPTH, value);
    }
    public void setMovePitch(int value) {
        performCommandEx(Constants.Command.SET_MOVE_PITCH, value);
    }
    public void setTone(int pianoSound, int ctrl2, int ctrl3, int ctrl4) {
        // The four values are sent in argument order, each narrowed to a byte.
        performCommandEx(Constants.Command.SET_TONE_SELECT, pianoSound, ctrl2, ctrl3, ctrl4);
    }
    public void switchPianoSound(boolean open) {
        performCommandEx(Constants.Command.SWITCH_PIANO_SOUND, open ? 1 : 0);
    }
    public void setAutoShutdownTime(int value) {
        performCommandEx(Constants.Command.SET_AUTO_SHUTDOWN_TIME, value);
    }
    public void setPowerCurve(int value) {
        performCommandEx(Constants.Command.SET_POWER_CURVE, value);
    }
    public void setReverbType(int value) {
        performCommandEx(Constants.Command.SET_REVERB_TYPE, value);
    }
    public void setChorusType(int value) {
        performCommandEx(Constants.Command.SET_CHORUS_TYPE, value);
    }
    public void setPauseState(boolean pause) {
        performCommandEx(Constants.Command.PAUSE, pause ? 1 : 0);
    }
    public void resetTone() {
        performCommandEx(Constants.Command.RESET_TONE);
    }
    public void turnOffAllSound() {
        performCommandEx(Constants.Command.TURN_OFF_ALL_SOUND);
    }
    public void turnOffAllControllers() {
        performCommandEx(Constants.Command.TURN_OFF_ALL_CONTROLLERS);
    }
    // 设置音量
    public void setMidiVolume(int value) {
        performCommandEx(Constants.Command.SET_MIDI_VOLUME, value);
    }
    public void turnOnAllCachedLights() {
        performCommandEx(Constants.Command.TURN_ON_ALL_CACHED_LIGHTS);
    }
    // 设置麦克风增益量
    public void setMicInVolume(int value) {
        performCommandEx(Constants.Command.SET_MIC_IN_VOLUME, value);
    }

    public void cancelAdjustLite() {
        performCommandEx(Constants.Command.CANCEL_ADJUST_LITE);
    }

    public native boolean getAdjustState();

    public void queryAdjustState() {
        performCommandEx(Constants.Command.QUERY_ADJUST_STATE);
    }

    public void resetAdjustState() {
        performCommandEx(Constants.Command.RESET_ADJUST_STATE);
    }

    private native void performCommand(int cmd, int[] txt);

    public void saveThresholdValue() {
        performCommandEx(Constants.Command.SAVE_THRESHOLD_VALUE);
    }

    public void setSensibilityMode(Constants.SensibilityMode mode) {
        // A null mode throws NullPointerException before any command is sent.
        performCommandEx(Constants.Command.SET_SENSIBILITY_MODE, mode.value);
    }

    public void querySensibilityMode() {
        performCommandEx(Constants.Command.QUERY_SENSIBILITY_MODE);
    }

    public void startAdjustLite() {
        performCommandEx(Constants.Command.START_ADJUST_LITE);
    }

}
