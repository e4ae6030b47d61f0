/*
 * Manages a single Bluetooth LE MIDI link for the connection framework in BaseConnectionMgr. init
 * or startScan lazily builds the central provider, a BleConnection and the provider callbacks. The
 * callbacks then record the input and output halves of a device, in both the manager and the
 * BleConnection, as those halves attach or detach. The connection is attached, reported and its
 * address saved only once both halves are present. It is detached, with one reconnect to the saved
 * address tried, only once both halves are gone. close tears everything down, after which init
 * must run again before scanning, connecting or sending has any effect.
 */
package com.soltevo.midicore.ble;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.internal.BaseConnectionMgr;
import com.soltevo.midicore.internal.Connection;
import com.pelnonor.midilogger.MidiloggerLibrary;

import jp.kshoji.blemidi.central.BleMidiCentralProvider;
import jp.kshoji.blemidi.config.BleConfig;
import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;
import jp.kshoji.blemidi.listener.OnBleMidiDataListener;
import jp.kshoji.blemidi.listener.OnBleMidiDeviceEventListener;
import jp.kshoji.blemidi.listener.OnBleWriteErrorListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.blemidi.util.BleUtils;

public class BleMidiManager extends BaseConnectionMgr {

    /**
     * Created only by setupCentralProvider and nulled by reset. Every public method that uses it
     * checks for null first, so calls made before init or after close do nothing.
     */
    private BleMidiCentralProvider bleMidiCentralProvider;
    private static BleMidiManager sInstance = null;

    /**
     * Reported as the connection count. getConnection ignores its index and returns the one
     * BleConnection, which is null before init and after close.
     */
    private static final int MAX_BLE_DEVICE_CONNECTION_COUNT = 1;
    /**
     * Caps tryReconnect at one attempt. A call to disconnect, or an attach that supplies an
     * address, resets the count.
     */
    private static final int MAX_RECONNECT_TIMES = 1;

    /**
     * Manager-level copies of the attached halves, kept alongside the BleConnection fields and
     * passed to the provider when disconnecting.
     */
    private MidiInputDevice midiInputDevice;
    private MidiOutputDevice midiOutputDevice;

    private BleConnection bleConnection;

    private MidiDeviceEvents.MidiDeviceEventListener midiDeviceEventListener;

    /**
     * Set true once both halves are attached, and false as soon as either half detaches.
     */
    private boolean isConnected;

    /**
     * reconnect records whether the last disconnect was system-initiated and so may be retried;
     * reconnectTimes counts attempts made since then.
     */
    private boolean reconnect = false;
    private int reconnectTimes = 0;


    /**
     * Shared by all instances. getConfig fills in a default on first read, and
     * setupCentralProvider replaces any existing value with its own scan period.
     */
    private static BleConfig sBleConfig = null;

    public static BleConfig getConfig() {
        if (null == sBleConfig) {
            setConfig(BleConfig.createDefault());
        }
        return sBleConfig;
    }

    public static void setConfig(BleConfig config) {
        sBleConfig = config;
    }


    @Override
    public void open() {

    }

    @Override
    public void suspend() {

    }

    @Override
    public void resume() {

    }

    /**
     * Terminates the provider and drops all connection state; a later init builds a fresh provider
     * and BleConnection.
     */
    @Override
    public void close() {
        reset();
    }

    @Override
    public int getConnectionCount() {
        return MAX_BLE_DEVICE_CONNECTION_COUNT;
    }

    @Override
    public Connection getConnection(int index) {
        return bleConnection;
    }

    /**
     * The one Connection this manager exposes. Its device fields are written only by the attach
     * and detach callbacks, and outgoing messages go through the output half.
     */
    private static class BleConnection implements Connection {

        MidiOutputDevice outputDevice = null;
        MidiInputDevice inputDevice = null;
        /**
         * Starts true and nothing in this file changes it, so isValidated reports true for every
         * BleConnection.
         */
        boolean validated = true;

        @Override
        public int getType() {
            return Constants.ConnectType.BLUETOOTH;
        }

        @Override
        public boolean isValidated() {
            return validated;
        }

        /**
         * Drops the message while no output half is attached. Once one is set, data must be
         * non-null, because its length is read before sending.
         */
        @Override
        public void sendMsg(byte[] data) {
            if (null == outputDevice) {
                log("blemidi", "sendMsg:outputDevice is null?ignore!!! ==================== ");
                return;
            }

            //判断是否为系统独占指令
            if (data.length > 6) {
                // Packs data[0..4] the same way as the prefix constant: (byte) 0xF0 is -16, and
                // -16 + 0x100 = 0xF0 lands in bits 32 to 39, while the other bytes are ORed in as
                // signed values.
                long prefix = (((long)(0x100 + data[0]))<<32)
                        |(((long)data[1]) << 24)
                        |(((long) data[2]) << 16)
                        | (((long)data[3]) << 8)
                        | data[4];

                if (prefix == MIDI_SYSTEM_EXCLUSIVE_PREFIX) {
                    outputDevice.transferData(data);
                    return;
                }
            }

            outputDevice.transferData(data);
        }

        @Override
        public void suspend() {

        }

        @Override
        public void resume() {

        }
    }

    public static BleMidiManager getInstance() {
        return sInstance;
    }


    private static final long MIDI_SYSTEM_EXCLUSIVE_PREFIX = 0xF000202B69L;

    /**
     * Delegates to the BleConnection, which exists only between init and close.
     */
    public void sendMsg(byte[] data) {
        if (null == bleConnection) {
            log("blemidi", "sendMidiData not send!!!");
            return;
        }
        bleConnection.sendMsg(data);
    }

    public BleMidiManager(Context context) {
        super(context);
        // Publishes this manager as the static instance before init has run, so getInstance can
        // return a manager whose provider is still null.
        sInstance = this;
    }

    private String getSavedConnectedAddress() {
        return BleUtils.getSavedConnectedAddress(context);
    }

    /**
     * Terminates the provider and clears its five listener slots, then returns every connection
     * field to its pre-init value, including the reconnect flag and counter.
     */
    private void reset() {
        if (null != bleMidiCentralProvider) {
            bleMidiCentralProvider.terminate();
            bleMidiCentralProvider.setOnMidiDeviceAttachedListener(null);
            bleMidiCentralProvider.setOnMidiDeviceDetachedListener(null);
            bleMidiCentralProvider.setOnBleMidiDeviceEventListener(null);
            bleMidiCentralProvider.setOnBleMidiDataListener(null);
            bleMidiCentralProvider.setOnBleWriteErrorListener(null);
        }

        bleMidiCentralProvider = null;
        bleConnection = null;
        midiInputDevice = null;
        midiOutputDevice = null;
        isConnected = false;
        reconnectTimes = 0;
        reconnect = false;
    }

    /**
     * Must run after initConnection, because every callback writes through bleConnection and would
     * skip those updates while it is null.
     */
    private void initListeners() {
        bleMidiCentralProvider.setOnMidiDeviceAttachedListener(new OnMidiDeviceAttachedListener() {
            @Override
            public void onMidiOutputDeviceAttached(final MidiOutputDevice midiOutputDevice) {
                log("blemidi", "onMidiOutputDeviceAttached![" + midiOutputDevice + "]");
                BleMidiManager.this.midiOutputDevice = midiOutputDevice;
                if (bleConnection != null) {
                    bleConnection.outputDevice = midiOutputDevice;
                }
                // Input and output attach in separate callbacks, and checkAttached acts only once
                // both halves are set.
                checkAttached(midiOutputDevice.getDeviceAddress());
            }

            @Override
            public void onMidiInputDeviceAttached(final MidiInputDevice midiInputDevice) {
                log("blemidi", "onMidiInputDeviceAttached![" + midiInputDevice + "]");
                BleMidiManager.this.midiInputDevice = midiInputDevice;
                if (bleConnection != null) {
                    bleConnection.inputDevice = midiInputDevice;
                }
                checkAttached(midiInputDevice.getDeviceAddress());
            }
        });

        bleMidiCentralProvider.setOnMidiDeviceDetachedListener(new OnMidiDeviceDetachedListener() {
            @Override
            public void onMidiInputDeviceDetached(final MidiInputDevice midiInputDevice, boolean systemDisconnect) {
                log("blemidi", "onMidiInputDeviceDetached![" + BleMidiManager.this.midiInputDevice + "]");
                BleMidiManager.this.midiInputDevice = null;
                if (bleConnection != null) {
                    bleConnection.inputDevice = null;
                }
                checkDetached(systemDisconnect);
            }

            @Override
            public void onMidiOutputDeviceDetached(final MidiOutputDevice midiOutputDevice, boolean systemDisconnect) {
                log("blemidi", "onMidiOutputDeviceDetached![" + BleMidiManager.this.midiOutputDevice + "]");
                BleMidiManager.this.midiOutputDevice = null;
                if (bleConnection != null) {
                    bleConnection.outputDevice = null;
                }

                checkDetached(systemDisconnect);
            }

            // Calls disconnect first. With systemDisconnect false this clears the saved address,
            // so the tryReconnect reached through checkDetached returns at once. With true the
            // address is kept and, if both halves are already gone, one attempt is made.
            @Override
            public void onMidiDeviceDisconnect(String address, boolean systemDisconnect) {
                disconnect(systemDisconnect);
                checkDetached(systemDisconnect);
            }
        });

        bleMidiCentralProvider.setOnBleMidiDataListener(new OnBleMidiDataListener() {
            @Override
            public void onMidiData(MidiInputDevice sender, final byte[] data) {
                if (midiDeviceEventListener != null) {
                    midiDeviceEventListener.onMidiData(data);
                }
                receiveMidiData(bleConnection, data);
            }
        });

        bleMidiCentralProvider.setOnBleWriteErrorListener(new OnBleWriteErrorListener() {
            @Override
            public void onWriteError() {
                log("blemidi", "onWriteError: ");
                MidiloggerLibrary.logTag("BLE", "onWriteError!!!");
                disconnect(true);
            }
        });
    }

    /**
     * Once both halves are attached, marks the manager connected, notifies the listener and
     * attaches bleConnection. A non-null address also clears the reconnect state and is saved for
     * later reconnects.
     */
    private void checkAttached(String address) {
        if (bleConnection != null) {
            if (bleConnection.inputDevice != null && bleConnection.outputDevice != null) {
                isConnected = true;
                if (midiDeviceEventListener != null) {
                    midiDeviceEventListener.onDeviceAttached();
                }
                attach(bleConnection);

                if (address != null) {
                    this.reconnect = false;
                    this.reconnectTimes = 0;
                    saveConnectedAddress(address);
                }
            }
        }
    }

    /**
     * isConnected drops on the first half to detach. The listener call, detach and tryReconnect
     * run only once both halves are null, and each further call while both stay null repeats them.
     */
    private void checkDetached(boolean systemDisconnect) {
        isConnected = false;
        if (bleConnection != null) {
            if (bleConnection.inputDevice == null && bleConnection.outputDevice == null) {
                log("blemidi", "checkDetached: times[" + reconnectTimes + "]reconnect[" + reconnect + "]system[" + systemDisconnect + "]");

                if (midiDeviceEventListener != null) {
                    midiDeviceEventListener.onDeviceDetached();
                }
                detach(bleConnection);
                tryReconnect(systemDisconnect);
            }
        }
    }

    private void saveConnectedAddress(String address) {
        BleUtils.saveConnectedBleDevice(context, address);
    }

    /**
     * Builds the provider only when BleUtils reports that scanning is possible. Returns whether a
     * provider now exists, so a second call after success returns true without rebuilding.
     */
    public boolean init() {
        if (null == bleMidiCentralProvider) {
            if (BleUtils.canScanBleDevice(context)) {
                setupCentralProvider(context);
            }
        }
        return (null != bleMidiCentralProvider);
    }

    private void initConnection() {
        bleConnection = new BleConnection();
    }

    /**
     * A constructor exception is printed and swallowed, leaving the provider null and making init
     * return false. On success the BleConnection is created before the listeners that write into
     * it. The static config is then replaced with a 10 * 1000 scan period and debug mode off,
     * overriding any config set earlier.
     */
    private void setupCentralProvider(Context context) {
        try {
            if (bleMidiCentralProvider == null) {
                //中央模块还没有实例化的话，就进行实例化
                bleMidiCentralProvider = new BleMidiCentralProvider(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bleMidiCentralProvider != null) {

            initConnection();

            initListeners();

            setConfig(new BleConfig.Builder()
                    .setScanPeriod(10 * 1000)
                    .setDebugMode(false)
                    .build());
        }
    }

    /**
     * Writes each message to the Android log under the given tag, and to the MIDI logger under the
     * fixed tag BLE.
     */
    private static void log(String tab, String sur) {
        Log.w(tab, sur);
        MidiloggerLibrary.logTag("BLE", sur);
    }

    /**
     * Runs init first, so the scan period comes from the config that setupCentralProvider
     * installed (10 * 1000), unless setConfig was called after init.
     */
    public void startScan() {
        if (init()) {
            bleMidiCentralProvider.startScanDevice(getConfig().getScanPeriod());
        }
    }

    public void stopScan() {
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.stopScanDevice();
        }
    }

    /**
     * Does nothing before init has built the provider.
     */
    public void setAutoConnect() {
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.setAutoConnect(true);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Passed straight to the provider and ignored before init. reset clears this listener, so it
     * must be registered again after close and a new init.
     */
    public void setOnBleMidiDeviceEventListener(OnBleMidiDeviceEventListener listener) {
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.setOnBleMidiDeviceEventListener(listener);
        }
    }

    public void connect(String device) {
        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.connect(device);
        }
    }

    /**
     * Reports only whether Bluetooth is enabled; init bases its decision on
     * BleUtils.canScanBleDevice.
     */
    public boolean canScanBle() {
        return BleUtils.isBluetoothEnabled(context);
    }

    /**
     * A user-requested disconnect is not system-initiated, so the saved address is cleared and no
     * reconnect follows.
     */
    public void disconnect() {
        disconnect(false);

    }

    /**
     * The provider gets the manager's current halves, either of which may be null. reconnect is
     * set to systemDisconnect and the counter is zeroed, so the next detach can try one reconnect,
     * but only after a system disconnect.
     */
    public void disconnect(boolean systemDisconnect) {
        log("blemidi", "disconnect:" + systemDisconnect);

        if (!systemDisconnect) { //非异常断开，清除保存的设备，否则会自动重连该设备
            BleUtils.clearSavedConnectedBleDevice(context);
        }

        if (bleMidiCentralProvider != null) {
            bleMidiCentralProvider.disconnect(midiInputDevice, midiOutputDevice, systemDisconnect);
        }
        this.reconnect = systemDisconnect;
        reconnectTimes = 0;
    }

    /**
     * Gives up and clears state when an attempt was already made or no address is saved;
     * otherwise, after a system disconnect, it counts the attempt and asks the provider to
     * reconnect. Example: after disconnect(true) the count is 0, so the first detach makes attempt
     * 1. The next tryReconnect before any attach that resets the count finds 1 >=
     * MAX_RECONNECT_TIMES, resets it to 0 and stops.
     */
    private void tryReconnect(boolean system) {
        log("blemidi", "start tryReconnect: system[" + system + "]times[" + reconnectTimes + "]saved[" + getSavedConnectedAddress() + "]");
        this.reconnect = system;

        if (reconnectTimes >= MAX_RECONNECT_TIMES || TextUtils.isEmpty(getSavedConnectedAddress())) {
            reconnectTimes = 0;
            this.reconnect = false;
            return;
        }

        if (this.reconnect) {
            reconnectTimes++;
            log("blemidi", "tryReconnect: " + reconnectTimes);
            if (bleMidiCentralProvider != null) {
                bleMidiCentralProvider.tryReconnect(getSavedConnectedAddress());
            }
        }
    }

    /**
     * Read on every data, attach and detach callback; setting null stops those notifications.
     */
    public void setMidiDevEventListener(MidiDeviceEvents.MidiDeviceEventListener listener) {
        midiDeviceEventListener = listener;
    }
}
