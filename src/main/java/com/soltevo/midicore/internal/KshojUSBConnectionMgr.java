/*
 * Manages USB MIDI devices through the kshoji UsbMidiDriver, pairing an input device and an output
 * device in one connection slot. The driver callbacks fill or clear the two halves of a slot. A
 * slot is announced through attach only when both halves are set, and detach is announced as soon
 * as either half goes. The slot leaves the list once both halves are empty. Data from an input
 * device goes through receiveMidiData to the slot that holds it, while open, close, resume and
 * suspend go to the driver.
 */
package com.soltevo.midicore.internal;

import android.content.Context;

import com.soltevo.midicore.Constants;

import java.util.ArrayList;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

/**
 * Encapsulation of USB midi devices
 */
public class KshojUSBConnectionMgr extends BaseConnectionMgr {
	/**
	 * Encapsulation of USB connections
	 */
	private static class KshojUSBConnection implements Connection {
		/**
		 * Either half may be null while a device pair is only partly attached or partly detached.
		 */
		MidiOutputDevice odev = null;
		MidiInputDevice idev = null;
		/**
		 * Set only when an output device enters the slot, from whether its USB vendor ID equals
		 * VALID_VENDOR_ID.
		 */
		boolean validated = false;

		@Override
		public int getType() {
			return Constants.ConnectType.USB;
		}

		@Override
		public boolean isValidated() {
			return validated;
		}
		
		@Override
		public void resume() {
			idev.resume();
			odev.resume();
		}

		@Override
		public void sendMsg(byte[] data) {
			// Messages starting with F0 00 20 2B 69 are sent as SysEx
			long sysExStatus = 0xF000202B69L;
			// Packs the first five bytes into one long. With F0 00 20 2B 69, data[0] is -16, so
			// adding 256 gives 0xF0, which shifted 32 bits and ORed with 0x20 << 16, 0x2B << 8 and
			// 0x69 gives 0xF000202B69. Bytes 1 to 4 are sign-extended, so only values below 0x80
			// can match, and the message must be at least seven bytes long.
			if (data.length > 6
					&& ((long) (data[0] + 256) << 32 |
					data[1] << 24 |
					data[2] << 16 |
					data[3] << 8 |
					data[4]) == sysExStatus) {

					// Both kinds of send use cable 0.
					odev.sendMidiSystemExclusive(0, data);

			} else {
				odev.sendMidiSystemCommonMessage(0, data);
			}
		}

		@Override
		public void suspend() {
			idev.suspend();
			odev.suspend();
		}

	}
	
	/**
	 * Slots kept in the order they were created; callbacks and getConnection use indices into this
	 * list, and a removal shifts later indices down.
	 */
	private ArrayList<KshojUSBConnection> connections = new ArrayList<KshojUSBConnection>(2);
	
	private UsbMidiDriver usbMidiDriver = null;

	private static final int VALID_VENDOR_ID = 0xA67;
	
	/**
	 * Constructor
	 */
	public KshojUSBConnectionMgr(Context context) {
		super(context);
		// The driver subclass routes its device callbacks into this manager's pairing logic.
		usbMidiDriver = new UsbMidiDriver(context) {
			
			@Override
			public void onMidiData(MidiInputDevice input, int cable, byte[] data) {
				// Lookup is by object identity; data from a device not held in any slot is
				// dropped.
				KshojUSBConnection connection = findConnection(input);
				if (connection != null) {
					receiveMidiData(connection, data);
				}
			}

			// Registers the driver itself as the device's event listener, so its data arrives in
			// onMidiData above, then places the device in a slot.
			@Override
			public void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice) {
				// 设置内部MIDI事件监听器
				midiInputDevice.setMidiEventListener(this);

				// 连接处理
				KshojUSBConnection connection = makeConnection(midiInputDevice);
				checkConnectionAttach(connection);
			}

			@Override
			public void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice) {
				// 处理设备拔出时 detach listener
				midiInputDevice.setMidiEventListener(null);

				// 破坏连接
				int index = breakConnection(midiInputDevice);
				// -1 means the device was in no slot, and nothing is announced.
				if (index != -1) {
					// Listeners hear detach even while the output half is still present; the slot
					// stays listed until both halves are gone.
					detach(connections.get(index));
					checkReleaseConnection(index);
				}
			}

			// validated is decided here, and if the input half is already in the slot, this call
			// is what fires attach.
			@Override
			public void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice) {

			    // 添加连接
                KshojUSBConnection connection = makeConnection(midiOutputDevice);

                // 检查厂商ID
                connection.validated = (midiOutputDevice.usbDevice.getVendorId() == VALID_VENDOR_ID);

                // 检查连接
				checkConnectionAttach(connection);
			}

			@Override
			public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {
				// 尝试拆分连接中的Output设备
				int index = breakConnection(midiOutputDevice);
				if (index != -1) {
					KshojUSBConnection connection = connections.get(index);
					detach(connection);
					checkReleaseConnection(index);
				}
			}

		};
	}
	
	/**
	 * Destroying old connections
	 */
	private int breakConnection(MidiInputDevice midiInputDevice) {
		// Finds the first slot holding this exact input device, clears only that half and returns
		// the slot's index.
		int i = 0;
		for (KshojUSBConnection connection : connections) {
			if (connection.idev == midiInputDevice) {
				connection.idev = null;
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Broken connections
	 */
	private int breakConnection(MidiOutputDevice midiOutputDevice) {
		int i = 0;
		for (KshojUSBConnection connection : connections) {
			if (connection.odev == midiOutputDevice) {
				connection.odev = null;
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * 检查连接属性
	 */
	private void checkConnectionAttach(KshojUSBConnection connection) {
		if (connection.idev != null && connection.odev != null) {
			attach(connection);
		}
	}
	
	/**
	 * Check the connection status
	 */
	private void checkReleaseConnection(int index) {
		// The index is still current because breakConnection produced it just before, with no
		// change to the list in between.
		KshojUSBConnection connection = connections.get(index);
		if (connection.idev == null && connection.odev == null) {
			connections.remove(index);
		}
	}
	
	/**
	 * Turn off MIDI Drivers
	 */
	@Override
	public void close() {
		usbMidiDriver.close();
	}
	
	/**
	 * Find the corresponding connection according to the input device
	 */
	private KshojUSBConnection findConnection(MidiInputDevice input) {
		for (KshojUSBConnection connection : connections) {
			if (connection.idev == input) {
				return connection;
			}
		}
		return null;
	}
	
	@Override
	public final Connection getConnection(int index) {
		// An index out of range gives null rather than throwing.
		if (index >= 0 && index < connections.size()) {
			return connections.get(index);
		}
		return null;
	}
	
	@Override
	public int getConnectionCount() {
		return connections.size();
	}
	
	/**
	 * Finding Input Connections Reuse: Broken connections, non-new output connections
	 */
	private KshojUSBConnection makeConnection(MidiInputDevice midiInputDevice) {
		// Fills the first slot that lacks an input, which may hold a lone output, so devices pair
		// in attach order. For example, an output attached first creates slot 0, and a later input
		// joins slot 0 and completes it. A new slot is added only when every slot already has an
		// input.
		for (KshojUSBConnection connection : connections) {
			if (connection.idev == null) {
				connection.idev = midiInputDevice;
				return connection;
			}
		}
		KshojUSBConnection connection = new KshojUSBConnection();
		connection.idev = midiInputDevice;
		connections.add(connection);
		return connection;
	}
	
	/**
	 * Finding Output Connections Reuse: Broken Connections, Non-New Input Connections
	 */
	private KshojUSBConnection makeConnection(MidiOutputDevice midiOutputDevice) {
		for (KshojUSBConnection connection : connections) {
			if (connection.odev == null) {
				connection.odev = midiOutputDevice;
				return connection;
			}
		}
		KshojUSBConnection connection = new KshojUSBConnection();
		connection.odev = midiOutputDevice;
		connections.add(connection);
		return connection;
	}
	
	/**
	 * Open MIDI Driver
	 */
	@Override
	public void open() {
		usbMidiDriver.open();
	}

	/**
	 * Overrides the base loop over connections and hands resume to the driver instead.
	 */
	@Override
	public void resume() {
		usbMidiDriver.resume();
	}

	/**
	 * Likewise hands suspend to the driver instead of looping over connections.
	 */
	@Override
	public void suspend() {
		usbMidiDriver.suspend();
	}
}
