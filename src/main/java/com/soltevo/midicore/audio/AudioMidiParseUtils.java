/*
 * Turns key events from an audio-side MIDI source into three-byte note messages, and answers a
 * small set of System Exclusive requests with fixed replies. parseAudioMidiEvent and
 * parseAudioRawMidiEvent each build one message per event and pass it, with the event's timestamp,
 * through the private onData guard to an AudioMidiParserListener. parseSendMsg checks an outgoing
 * message against a five-byte prefix and reads a command from the bytes after it. For a known
 * command it calls the AudioMidiCmdListener synchronously with a canned response, then returns. No
 * state is kept between calls.
 */
package com.soltevo.midicore.audio;

import android.util.Log;

import com.pelnonor.audio.rt.data.AudioMidiEvent;

import java.util.List;

public class AudioMidiParseUtils {
    /**
     * Callback for the note messages built by the parse methods; each call gets a newly allocated
     * array, so an implementation may keep it.
     */
    public abstract static class AudioMidiParserListener {
        /**
         * implement this method to receive MIDI messages
         *
         * @param data   data
         * @param stamp time stamp
         */
        public abstract void onData(byte[] data, long stamp);
    }
    private static final String TAG = "AudioMidiParseUtils";

    public static final int MIDI_CMD_LIGHT = 0xA2; //点亮键盘
    public static final int MIDI_CMD_PRESSED = 0x90;
    public static final int MIDI_CMD_RELEASED = 0x80;

    /**
     * Writes each byte as two lowercase hex digits and pads values below 0x10 with a leading zero,
     * so {0x0F, (byte) 0xA0} gives "0fa0". Null or empty input returns null.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; ++i) {
            // Masking with 0xFF turns a negative byte such as -96 into 160, so toHexString yields
            // "a0" instead of a sign-extended eight-digit value.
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
     * Logs every message, then forwards it only when a listener is set and the array is non-null
     * and non-empty.
     */
    private static void onData(AudioMidiParserListener listener, byte[] data, long time) {
        Log.w(TAG, "onData[" + bytesToHexString(data) + "]");
        if (null != listener && null != data && data.length > 0) {
            listener.onData(data, time);
        }
    }

    /**
     * Each event becomes a note-on with status 0x90. A release (any pressState other than 1) is
     * sent as a note-on with velocity 0, which MIDI receivers treat as note-off, rather than as a
     * 0x80 message.
     */
    public static void parseAudioMidiEvent(List<AudioMidiEvent> events, AudioMidiParserListener listener) {
        for (AudioMidiEvent evt : events) {
            boolean isPressed = (1 == evt.pressState);
            byte[] msg = new byte[3];
            msg[0] = (byte) MIDI_CMD_PRESSED;
            msg[1] = evt.note;
            msg[2] = (isPressed ? evt.velocity : 0);
            onData(listener, msg, evt.timestamp);
        }
    }

    /**
     * Same mapping as parseAudioMidiEvent, except the status byte is 0x91: the note-on status with
     * the channel nibble set to 1, so these notes arrive on a different channel from the other
     * method's.
     */
    public static void parseAudioRawMidiEvent(List<AudioMidiEvent> events, AudioMidiParserListener listener) {
        for (AudioMidiEvent evt : events) {
            boolean isPressed = (1 == evt.pressState);
            byte[] msg = new byte[3];
            msg[0] = (byte) 0x91;
            msg[1] = evt.note;
            msg[2] = (isPressed ? evt.velocity : 0);
            onData(listener, msg, evt.timestamp);
        }
    }


    /**
     * Receives the canned reply built by parseSendMsg; it is invoked on the caller's thread before
     * parseSendMsg returns.
     */
    public interface AudioMidiCmdListener {
        /**
         * implement this method to receive MIDI message response
         *
         * @param data data
         */
        void onCmdResp(byte[] data);
    }

    /**
     * Four-byte command values compared against data[5..8] of messages longer than nine bytes.
     * Connect is bytes 00 00 55 79, and disconnect differs only in data[6] being 01.
     */
    public static final long SYSEX_CMD_DISCONNECT = 0x00015579L;
    public static final long SYSEX_CMD_CONNECT = 0x00005579L;
    public static final long SYSEX_CMD_CONNECT_RSP = 0x00005579L;
    public static final long SYSEX_CMD_DISCONNECT_RSP = 0x00005579L;

    /**
     * Two-byte command values compared against data[5] and data[6] of nine-byte messages;
     * parseSendMsg checks only QUERY_DEV_STATIC_INFO (bytes 01 00) and LITE_ADJUST (bytes 41 01).
     */
    public static final int SYSEX_CMD_AUTO_SHUTDOWN_TIME = 0x1500;
    public static final int SYSEX_CMD_QUERY_KEY_CONFIG_INFO = 0x1D01;
    public static final int SYSEX_CMD_EFFECT_CONFIG_INFO = 0x2B01;
    public static final int SYSEX_CMD_MIDI_IN_VOLUME = 0x0901;
    public static final int SYSEX_CMD_POWER_OFF_INFO = 0x2B00;
    public static final int SYSEX_CMD_QUERY_MIN_PITCH = 0x1D00;
    public static final int SYSEX_CMD_QUERY_DEV_STATIC_INFO = 0x0100;
    public static final int SYSEX_CMD_QUERY_DEV_CONFIG_INFO = 0x0101;
    public static final int SYSEX_CMD_TEMPOS_CONFIG_INFO = 0x2B03;
    public static final int SYSEX_CMD_LIGHT_ALL = 0x1602;
    public static final int SYSEX_CMD_LITE_ADJUST = 0x4101; // 联机UI 灯光调节标识

    /**
     * The five leading bytes every handled message must start with, packed into one long with
     * data[0] in bits 32 to 39.
     */
    private static final long MIDI_SYSTEM_EXCLUSIVE_PREFIX = 0xF000202B69L;

    public static void parseSendMsg(byte[] data, AudioMidiCmdListener listener) {
        Log.w(TAG, "data[" + bytesToHexString(data));
        if (data.length < 5) {
            return;
        }
        // data[0] is a signed byte, so 0xF0 reads as -16; adding 0x100 gives 240 = 0xF0 before the
        // shift. The other four bytes are ORed in as signed ints, so they match only while each is
        // below 0x80, as all four prefix bytes are.
        long prefix = (((long)(0x100 + data[0]))<<32)
                |(((long)data[1]) << 24)
                |(((long) data[2]) << 16)
                | (((long)data[3]) << 8)
                | data[4];
        if (prefix != MIDI_SYSTEM_EXCLUSIVE_PREFIX) {
            return;
        }

        // Every message longer than nine bytes is resolved in this branch and returns, so the
        // branch below sees only messages of exactly nine bytes.
        if (data.length > 9) {
            //确保长度，防止数组索引越界
            long cmd = (((long) ((data[5]))) << 24)
                    | ((long) (data[6]) << 16)
                    | ((long) (data[7]) << 8)
                    | ((data[8]));

            // A connect request is answered with a fixed eleven-byte reply that starts with the
            // same five prefix bytes and ends with 0xF7.
            if (cmd == SYSEX_CMD_CONNECT) {
                // connect request
                Log.w(TAG, "parseSendMsg: connect cmd!");
                byte[] data2 = new byte[]{(byte) 0xF0, 0, 0x20, 0x2B, 0x69, 0x40, 0, 0x61, 0x33, (byte) 0x81, (byte) 0xF7};
                if (null != listener) {
                    listener.onCmdResp(data2);
                }
                return;
            } else if (cmd == SYSEX_CMD_DISCONNECT) {
                //discon
                Log.w(TAG, "parseSendMsg: disconnect cmd! no resp!");
                return;
            } else {
                // A disconnect gets no reply, and any other four-byte command is logged and
                // dropped.
                Log.w(TAG, "parseSendMsg: ignore command!len[" + data.length +"]");
                return;
            }
        }

        // In a nine-byte message the command is the two bytes after the prefix; for example,
        // data[5] = 0x01 and data[6] = 0x00 give 0x0100, the static-info query.
        if (data.length > 8) {
            //确保长度，防止数组索引越界
            int cmd = ((data[5]) << 8) | data[6];
            Log.w(TAG, "equal?" + (cmd == SYSEX_CMD_QUERY_DEV_STATIC_INFO));
            // The static-info query gets a fixed reply, framed by the same prefix and a closing
            // 0xF7, and passed to the listener as built.
            if (cmd == SYSEX_CMD_QUERY_DEV_STATIC_INFO) {
                //查询键盘信息
                Log.w(TAG, "SYSEX_CMD_QUERY_DEV_STATIC_INFO");
                byte[] dtaResp = new byte[]{(byte) 0xF0, 0, 0x20, 0x2B, 0x69, 0x41, 0, 0, 0x79, 0, 0, 0x10, 0x54, 0x48, 0x45, 0x4F, 0x4E, 0x45, 0x50, 0x49, 0x41, 0x4E, 0x4F, 0x2D, 0x53, 0x4E, 0x44, 0, 1, 0, 0, 4, 2, 0, 1, 2, 1, 1, 9, 0, 1, 3, 1, 15, 15, 15, 15, 15, 15, 1, 0, 0, 0, 0, 0, 0, (byte) 0x86, (byte) 0xF7};
                if (null != listener) {
                    listener.onCmdResp(dtaResp);
                }
                return;
            } else if (cmd == SYSEX_CMD_LITE_ADJUST) {
                // The light-adjust command (bytes 41 01) gets a fixed ten-byte acknowledgement
                // with the same framing.
                byte[] dtaResp = new byte[]{(byte) 0xF0, 0, 0x20, 0x2B, 0x69, 0x71, 0, 1, (byte) 0x86, (byte) 0xF7};
                if (null != listener) {
                    listener.onCmdResp(dtaResp);
                }
                Log.w(TAG, "SYSEX_CMD_LITE_ADJUST");
                return;
            }

            Log.e(TAG, "sendMidiSystemExclusive: unknown System Exclusive command!!len[" + data.length + "]");
            return;
        }

        // Reached only by prefixed messages of five to eight bytes, which are too short to hold a
        // command.
        Log.w(TAG, "ignore mid System Exclusive command!!len[" + data.length + "]");
    }
}
