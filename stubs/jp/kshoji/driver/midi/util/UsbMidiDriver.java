/*
 * Stand-in for the USB MIDI driver: finds the attached USB devices with a USB-MIDI streaming
 * interface (audio class, subclass 3), opens them and announces an input device for each bulk IN
 * endpoint and an output device for each bulk OUT endpoint; hot-plug broadcasts attach and detach.
 */
package jp.kshoji.driver.midi.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

/**
 * Registers the broadcast receiver before scanning the devices already attached. Attaching,
 * detaching, the attach and detach callbacks, and resume or suspend all run under the driver's
 * lock. A device without permission is attached only after the permission broadcast reports a
 * grant. close detaches every connected device: each input is stopped before its detach callback,
 * and the connection is closed last.
 */
public abstract class UsbMidiDriver {
    private static final String ACTION_USB_PERMISSION = "jp.kshoji.driver.midi.USB_PERMISSION";
    private static final int MIDI_STREAMING_SUBCLASS = 3;

    private final Context context;
    private final UsbManager usbManager;
    private final Map<UsbDevice, UsbDeviceConnection> connections = new HashMap<>();
    private final List<MidiInputDevice> inputs = new ArrayList<>();
    private final List<MidiOutputDevice> outputs = new ArrayList<>();
    private boolean opened;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                detachDevice(device);
            } else if (!ACTION_USB_PERMISSION.equals(intent.getAction())
                    || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                attachDevice(device);
            }
        }
    };

    public UsbMidiDriver(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public abstract void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiData(MidiInputDevice input, int cable, byte[] data);

    public synchronized void open() {
        if (opened || usbManager == null) {
            return;
        }
        opened = true;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filter);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            attachDevice(device);
        }
    }

    public synchronized void close() {
        if (!opened) {
            return;
        }
        opened = false;
        context.unregisterReceiver(usbReceiver);
        for (UsbDevice device : new ArrayList<>(connections.keySet())) {
            detachDevice(device);
        }
    }

    public synchronized void resume() {
        for (MidiInputDevice input : inputs) {
            input.resume();
        }
        for (MidiOutputDevice output : outputs) {
            output.resume();
        }
    }

    public synchronized void suspend() {
        for (MidiInputDevice input : inputs) {
            input.suspend();
        }
        for (MidiOutputDevice output : outputs) {
            output.suspend();
        }
    }

    private synchronized void attachDevice(UsbDevice device) {
        if (!opened || connections.containsKey(device)) {
            return;
        }
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_MUTABLE));
            return;
        }
        UsbDeviceConnection connection = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO
                    || usbInterface.getInterfaceSubclass() != MIDI_STREAMING_SUBCLASS) {
                continue;
            }
            if (connection == null) {
                connection = usbManager.openDevice(device);
                if (connection == null) {
                    return;
                }
                connections.put(device, connection);
            }
            connection.claimInterface(usbInterface, true);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    MidiInputDevice input = new MidiInputDevice(device, connection, endpoint);
                    inputs.add(input);
                    onMidiInputDeviceAttached(input);
                    input.start();
                } else {
                    MidiOutputDevice output = new MidiOutputDevice(device, connection, endpoint);
                    outputs.add(output);
                    onMidiOutputDeviceAttached(output);
                }
            }
        }
    }

    private synchronized void detachDevice(UsbDevice device) {
        UsbDeviceConnection connection = connections.remove(device);
        if (connection == null) {
            return;
        }
        for (MidiInputDevice input : new ArrayList<>(inputs)) {
            if (input.usbDevice.equals(device)) {
                inputs.remove(input);
                input.stop();
                onMidiInputDeviceDetached(input);
            }
        }
        for (MidiOutputDevice output : new ArrayList<>(outputs)) {
            if (output.usbDevice.equals(device)) {
                outputs.remove(output);
                onMidiOutputDeviceDetached(output);
            }
        }
        connection.close();
    }
}
