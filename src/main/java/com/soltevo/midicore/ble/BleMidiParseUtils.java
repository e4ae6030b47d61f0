/*
 * Turns BLE-MIDI packet bytes into complete MIDI messages with a state machine that reads one byte
 * at a time. Its state lives in static fields, so parsing carries across packets and all callers
 * share one parser. parse takes the lock on sysData and picks the starting state from the packet
 * header. It then feeds each byte to parseMidiEvent, which moves between waiting for a timestamp,
 * waiting for a status byte, collecting data bytes and collecting SysEx. Only note-on for
 * 0x90–0x92, control change 0xB0 with pedal controllers, 0xC0–0xDF, 0xF1, 0xF3 and SysEx reach the
 * listener through onData; resetStatus puts the machine back at its start state.
 */
package com.soltevo.midicore.ble;

import android.util.Log;

import com.soltevo.midicore.Constants;

import java.util.ArrayList;

public class BleMidiParseUtils {
    private static final String TAG = "BleMidiParseUtils";
    /**
     * Parser states; the two-digit values name the message byte expected next, e.g. 31 and 32 are
     * the second and third bytes of a three-byte message.
     */
    private static final int MIDI_STATE_TIMESTAMP = 0;
    private static final int MIDI_STATE_WAIT = 1;
    private static final int MIDI_STATE_SIGNAL_2BYTES_2 = 21;
    private static final int MIDI_STATE_SIGNAL_3BYTES_2 = 31;
    private static final int MIDI_STATE_SIGNAL_3BYTES_3 = 32;
    private static final int MIDI_STATE_SIGNAL_SYSEX = 41;
    /**
     * Marks that no timestamp byte has been seen since the last message ended.
     */
    private static final int TIMESTAMP_UNKNOWN = -1;

    /**
     * Bytes of the SysEx in progress, starting with 0xF0. The list is also the lock that parse and
     * resetStatus synchronize on, and this class never reassigns it.
     */
    private static ArrayList<Byte> sysData = new ArrayList<Byte>();
    /**
     * Buffer for short messages, with the status at index 0 and data bytes at 1 and 2. The
     * listener gets this same array every time, so a listener that keeps it sees it overwritten by
     * later messages. For a two-byte message, the third element holds whatever an earlier message
     * left there.
     */
    private static byte[] parsedData = new byte[3];
    private static int midiState = MIDI_STATE_TIMESTAMP;
    private static int timestamp = TIMESTAMP_UNKNOWN;
    /**
     * Status byte of the message being collected; later states check it to decide whether and how
     * to emit.
     */
    private static int midiEventKind = 0;

    /**
     * Renders each byte as two lowercase hex digits with no separator, e.g. {0x0A, 0xF0} gives
     * "0af0"; null or empty input returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Logs every message, then passes it on only if there is a listener and the array is
     * non-empty.
     */
    private static void onData(BleMidiParserListener listener, byte[] data) {
        Log.w(TAG, "onData[" + bytesToHexString(data) + "]");
        if (listener != null && data != null && data.length > 0)
            listener.onData(data);
    }

    /**
     * Entry point for one BLE packet; the whole packet is parsed under the lock, so bytes from
     * concurrent callers never interleave in the shared state.
     */
    public static void parse(byte[] data, BleMidiParserListener listener) {
        synchronized (sysData) {
            Log.w(TAG, "parse[" + bytesToHexString(data) + "][" + midiState + "]");
            // Packets shorter than two bytes are ignored without touching the state.
            if (data.length < 2)
                return;
            int startIndex = 0;
            // Both leading bytes having the top bit set is read as a header byte followed by a
            // timestamp byte.
            boolean isBleChunkEnd = ((data[0] & 0x80) == 0x80) && ((data[1] & 0x80) == 0x80);
            if (isBleChunkEnd && data.length > 2) {
                // Such packets are discarded whole when the third byte has every bit of 0xA2 set,
                // e.g. 0xE3 & 0xA2 = 0xA2.
                int third = data[2] & 0xA2;
                if (third == 0xA2) {
                    Log.w(TAG, "Ble skip a2 command");
                    return;
                }
            }
            // A packet without the header-plus-timestamp pair skips timestamp parsing and starts
            // by waiting for a status byte. During SysEx, a packet whose first byte alone has the
            // top bit set has that byte skipped, so it is not stored as SysEx data.
            if (!isBleChunkEnd && midiState == MIDI_STATE_TIMESTAMP) {
                midiState = MIDI_STATE_WAIT;
            } else if (!isBleChunkEnd && (data[0] & 0x80) == 0x80 && midiState == MIDI_STATE_SIGNAL_SYSEX) {
                // beginning byte chunk in a SYSEX
                startIndex = 1;
            }
            // Header and timestamp bytes also go through the state machine, which consumes them in
            // the timestamp state.
            for (int i = startIndex; i < data.length; i++) {
                byte value = data[i];
                parseMidiEvent(value, listener);
            }

        }
    }

    /**
     * MIDI 消息转换
     */
    private static void parseMidiEvent(byte value, BleMidiParserListener listener) {
        int status = value & 0xff;

        // Timestamp state: the first high-bit byte is stored whole, and the second combines with
        // it and moves on to waiting for a status byte.
        if (midiState == MIDI_STATE_TIMESTAMP) {
            sysData.clear();
            if ((value & 0x80) == 0x80) {
                // 首个 bit 为 1，则下个 byte 为消息类型
                if (timestamp == TIMESTAMP_UNKNOWN) {
                    timestamp = status;
                } else {
                    // Joins the low six bits of the first byte with the low seven bits of the
                    // second, e.g. 0x8A then 0x85 gives (0x0A << 7) | 0x05 = 1285; the value is
                    // never passed to the listener.
                    timestamp = ((timestamp & 0x3f) << 7) | (status & 0x7f);
                    midiState = MIDI_STATE_WAIT;
                }
            } else {
                // 非正常状态，未收到 timestamp
                midiState = MIDI_STATE_WAIT;
                timestamp = TIMESTAMP_UNKNOWN;
            }
            // A data byte seen in this state is dropped, not reparsed as part of a message.
            return;
        }

        // Status state: a recognised status byte records itself and picks the next state. Anything
        // else, data bytes included, leaves the parser waiting, so running status is not followed.
        if (midiState == MIDI_STATE_WAIT) {
            // 等待消息类型
            if ((status & 0xf0) == 0x80 || (status & 0xf0) == 0x90 ||
                    (status & 0xf0) == 0xa0 || (status & 0xf0) == 0xb0) {
                // Of the 0x80–0xBF range only these four statuses start a message; 0x80 or 0xA0,
                // for example, falls out of the switch and keeps waiting.
                switch (status) {
                    case 0x90:
                    case 0x91:
                    case 0x92:
                    case 0xb0:
                        // 3 byte 消息，仅接受 0x90~0x92 与 0xb0
                        parsedData[0] = (byte) status;
                        midiEventKind = status;
                        midiState = MIDI_STATE_SIGNAL_3BYTES_2;
                        return;
                }
            } else if ((status & 0xf0) == 0xc0 || (status & 0xf0) == 0xd0) {
                // 0xc0 ~ 0xdf，为 2 byte 消息
                parsedData[0] = (byte) status;
                midiEventKind = status;
                midiState = MIDI_STATE_SIGNAL_2BYTES_2;
                return;

            } else if ((status & 0xf0) == 0xf0) {
                // 0xf0~ 0xff，为系统消息
                switch (status) {
                    case 0xf0:
                        // 0xf0为 SYSEX
                        sysData.clear();
                        sysData.add((byte) status);
                        midiState = MIDI_STATE_SIGNAL_SYSEX;
                        return;

                    case 0xf1:
                    case 0xf3:
                        // 0xf1/0xf3, 为 2 byte 系统消息
                        parsedData[0] = (byte) status;
                        midiEventKind = status;
                        midiState = MIDI_STATE_SIGNAL_2BYTES_2;
                        return;

                    case 0xf2:
                        // 0xf2，为 3 byte 系统消息
                        parsedData[0] = (byte) status;
                        midiEventKind = status;
                        midiState = MIDI_STATE_SIGNAL_3BYTES_2;
                        return;

                    // These one-byte system messages are consumed without reaching the listener.
                    case 0xf6:
                    case 0xf8:
                    case 0xfa:
                    case 0xfb:
                    case 0xfc:
                    case 0xfe:
                    case 0xff:
                        // 单 byte 系统消息，回到等待 timestamp
                        midiState = MIDI_STATE_TIMESTAMP;
                        return;
                }
            }

            // 未收到有效消息类型，继续等待消息类型
            midiState = MIDI_STATE_WAIT;
            // Returning here skips the reset at the end, so no timestamp is expected before the
            // next status byte.
            return;
        }

        // The second byte completes a two-byte message; afterwards the reset at the end expects a
        // timestamp again.
        if (midiState == MIDI_STATE_SIGNAL_2BYTES_2) {
            if ((midiEventKind & 0xf0) == 0xc0 || (midiEventKind & 0xf0) == 0xd0) {
                // 0xc0 ~ 0xdf，为 2 byte 消息，收到第 2 个 byte
                parsedData[1] = (byte) status;
                onData(listener, parsedData);
            } else if ((midiEventKind & 0xf0) == 0xf0) {
                switch (midiEventKind) {
                    case 0xf1:
                    case 0xf3:
                        // 0xf1/0xf3, 为系统消息，sys 有 2 byte, 收到第 2 个 byte
                        parsedData[1] = (byte) status;
                        onData(listener, parsedData);
                        break;
                }
            }

        } else if (midiState == MIDI_STATE_SIGNAL_3BYTES_2) {
            // 等待第 2 个 byte
            if ((midiEventKind & 0xf0) == 0x80 || (midiEventKind & 0xf0) == 0x90 ||
                    (midiEventKind & 0xf0) == 0xa0 || (midiEventKind & 0xf0) == 0xb0 ||
                    (midiEventKind & 0xf0) == 0xe0 || (midiEventKind & 0xf0) == 0xf0) {
                // 0xF2 also reaches this state but matches no case, so it is discarded through the
                // reset below.
                switch (midiEventKind) {
                    case 0x90:
                    case 0x91:
                    case 0x92:
                        // Note numbers outside 21–108, e.g. 20, break out, and the message is
                        // dropped by the reset at the end.
                        if (status >= 21 && status <= 108) {
                            // A0~C8
                            parsedData[1] = (byte) status;
                            midiState = MIDI_STATE_SIGNAL_3BYTES_3;
                            return;
                        }
                        break;
                    case 0xb0:
                        // Only the pedal controllers are passed on. Others discard the message.
                        switch (status) {
                            // Controller numbers come from Constants.Pedal; any other controller
                            // drops the message.
                            case Constants.Pedal.RIGHT:
                            case Constants.Pedal.MIDDLE:
                            case Constants.Pedal.LEFT:
                                parsedData[1] = (byte) status;
                                midiState = MIDI_STATE_SIGNAL_3BYTES_3;
                                return;
                            default:
                                break;
                        }

                        break;
                }
            }

        } else if (midiState == MIDI_STATE_SIGNAL_3BYTES_3) {
            // 等待第 3 个 byte
            if ((midiEventKind & 0xf0) == 0x80 || (midiEventKind & 0xf0) == 0x90 ||
                    (midiEventKind & 0xf0) == 0xa0 || (midiEventKind & 0xf0) == 0xb0 ||
                    (midiEventKind & 0xf0) == 0xe0 || (midiEventKind & 0xf0) == 0xf0) {
                // 3 Byte 消息，收到第 3 个 byte
                parsedData[2] = (byte) status;
                // Emits the status and both data bytes; only note-on and pedal messages get here,
                // since the second-byte state rejects all others.
                onData(listener, parsedData);
            }

        } else if (midiState == MIDI_STATE_SIGNAL_SYSEX) {
            // 等待 SYSEX 后续数据
            if (status != 0xf7) {
                // Every byte other than 0xF7 is appended, whether or not its high bit is set.
                sysData.add((byte) status);
                return;

            } else {
                // SYSEX 接收结束
                sysData.add((byte) status);

                // 返回包含 0xf0 与 0xf7 的完整字节数组
                byte[] realData = new byte[sysData.size()];

                // Copies the boxed list into a new primitive array, so SysEx listeners get an
                // array of their own.
                for (int i = 0; i < sysData.size(); i++) {
                    realData[i] = sysData.get(i);
                }
                onData(listener, realData);
                sysData.clear();
            }
        }
        // Any byte that completes or rejects a message ends here, and the parser then expects a
        // timestamp for the next message.
        timestamp = TIMESTAMP_UNKNOWN;
        midiState = MIDI_STATE_TIMESTAMP;
    }

    /**
     * Caller must hold the sysData lock. parsedData and midiEventKind are left as they are; each
     * is set again by the next status byte before it is read.
     */
    private static void resetData() {
        sysData.clear();
        timestamp = TIMESTAMP_UNKNOWN;
        midiState = MIDI_STATE_TIMESTAMP;
    }

    /**
     * Taken under the same lock as parse, so a reset never lands in the middle of a packet.
     */
    public static void resetStatus() {
        synchronized (sysData) {
            resetData();
        }
    }

    /**
     * For short messages the array passed in is the shared buffer; for SysEx it is a new array.
     */
    public abstract static class BleMidiParserListener {
        public abstract void onData(byte[] data);
    }
}
