/*
 * Groups int codes into nested holder classes so callers can pass plain ints for connection types,
 * events, commands and device settings. Codes from different groups overlap: 0 is Event.NONE,
 * Command.CONNECT, PianoTone.RIGHT1 and AutoShutdownTime.NEVER. A receiver therefore must know
 * which group an int belongs to, and nothing here checks that. The only deliberate overlap is
 * between the connection events and ConnectState, which share the values 100 to 103.
 */
package com.soltevo.midicore;

public final class Constants {
    /**
     * ConnectType codes start at 1000, above every other code in this class (the next highest is
     * DeviceClass.SND at 121), so a connect type can't be mistaken for an event, state or command
     * value.
     */
    public static final class ConnectType {
        public static final int UNKNOWN = 1000;
        public static final int USB = 1001;
        public static final int BLUETOOTH = 1002;
        public static final int AUDIO = 1003;
    }

    /**
     * Codes 0 to 17 are consecutive. The numbering then jumps to 100, leaving 18 to 99 unassigned,
     * so a new non-connection event can take 18 without clashing.
     */
    public static final class Event {
        public static final int NONE = 0;                       // 无
        public static final int FINISH_CONNECT_DEVICE = 1;      // 结束连接
        public static final int GET_DEV_STATIC_INFO = 2;        // 获取设备基本信息
        public static final int GET_DEV_KEYBOARD_INFO = 3;      // 获取键盘信息
        public static final int GET_DEV_AUTO_SHUTDOWN_TIME = 4; // 获取自动断电时间
        public static final int GET_DEV_EFFECT_INFO = 5;        // 获取效果信息
        public static final int GET_DEV_TEMPOS_INFO = 6;        // 获取节拍信息
        public static final int PRESS_KEY = 7;                  // 按键消息
        public static final int RELEASE_KEY = 8;                // 松键消息
        public static final int PRESS_PEDAL = 9;                // 踩踏板消息
        public static final int RELEASE_PEDAL = 10;             // 松踏板消息
        public static final int GET_DEV_FEATURE_INFO = 11;      // 获取设备特征信息
        public static final int GET_DEV_MIN_PITCH = 12;         // 获取设备最小音信息
        public static final int GET_DEV_VOLUME_INFO = 13;       // 获取音量信息
        public static final int ADJUST_LITE_FINISHED = 14;      // 校耳结束
        public static final int GET_SENSIBILITY_MODE = 15;      // 按键灵敏度
        public static final int GET_ADJUST_STATE = 16;      // 查询校耳状态
        public static final int NOTE_EVENT_WITH_TIME = 17;      // 带时间的note数据

        /**
         * These four values equal ConnectState.DISCONNECT through ConnectState.TIMEOUT one for
         * one, so an event code in this range can be compared directly with a connection state.
         * Changing one side alone breaks that equality.
         */
        public static final int DEV_DISCONNECT = 100;           // 断开连接
        public static final int DEV_CONNECTING = 101;           // 正在连接
        public static final int DEV_CONNECTED = 102;            // 连接成功
        public static final int DEV_TIMEOUT = 103;              // 连接超时
    }

    /**
     * Mirrors Event.DEV_DISCONNECT through Event.DEV_TIMEOUT value for value; keep both groups in
     * step.
     */
    public static final class ConnectState {
        public static final int DISCONNECT = 100;   // 断开连接
        public static final int CONNECTING = 101;   // 正在连接
        public static final int CONNECTED = 102;    // 连接成功
        public static final int TIMEOUT = 103;      // 连接超时
    }

    /**
     * Command codes run from 0 to 46 with no gaps or duplicates, so a new command can be appended
     * at 47. They are not aligned with Event numbers: QUERY_DEV_KEYBOARD_INFO is 5 while
     * GET_DEV_KEYBOARD_INFO is 3. A reply's event code can't be worked out from the command that
     * asked for it.
     */
    public static final class Command {
        public static final int CONNECT = 0;                    // 连接
        public static final int DISCONNECT = 1;                 // 断开连接
        public static final int QUERY_DEV_STATIC_INFO = 2;      // 查询设备基本信息
        public static final int QUERY_DEV_MIN_PITCH = 3;        // 查询最低音
        public static final int QUERY_DEV_FEATURE_INFO = 4;     // 查询设备特征信息
        public static final int QUERY_DEV_KEYBOARD_INFO = 5;    // 查询设备键盘信息
        public static final int QUERY_DEV_AUTO_SHUTDOWN_TIME = 6;   // 查询自动关机时间
        public static final int QUERY_DEV_EFFECT_INFO = 7;      // 查询设备效果信息
        public static final int QUERY_DEV_TEMPOS_INFO = 8;      // 查询设备节拍信息

        public static final int TURN_ON_LIGHT = 9;
        public static final int TURN_OFF_LIGHT = 10;
        public static final int TURN_ON_ALL_LIGHTS = 11;        // 点亮所有灯
        public static final int TURN_OFF_ALL_LIGHTS = 12;       // 熄灭所有灯
        public static final int PRESS_KEY = 13;                 // 按键
        public static final int RELEASE_KEY = 14;               // 释放按键
        public static final int SET_PEDAL_ON = 15;              // 踩踏板
        public static final int SET_PEDAL_OFF = 16;             // 释放踏板
        public static final int SET_TONE_VOLUME = 17;           // 设置音量
        public static final int SET_TONE_SWITCH = 18;           // 设置开关
        public static final int SET_SEPARATOR = 19;             // 设置分隔点
        public static final int SET_GLOBAL_EFFECT = 20;         // 设置全局效果
        public static final int SET_POWER_RESPONSE = 21;        // 设置力度响应
        public static final int SET_POWER_VALUE = 22;           // 设置力度响应值
        public static final int SET_REVERB_DEPTH = 23;          // 设置混响深度
        public static final int SET_CHORUS_DEPTH = 24;          // 设置合唱深度
        public static final int SET_MOVE_PITCH = 25;            // 设置偏移
        public static final int SET_TONE_SELECT = 26;           // 设置音色选择
        public static final int SWITCH_PIANO_SOUND = 27;        // 切换钢琴音色
        public static final int SET_AUTO_SHUTDOWN_TIME = 28;    // 设置自动关机时间
        public static final int SET_POWER_CURVE = 29;           // 设置力度曲线
        public static final int SET_REVERB_TYPE = 30;           // 设置混响类型
        public static final int SET_CHORUS_TYPE = 31;           // 设置合唱类型
        public static final int PAUSE = 32;                     // 暂停操作
        public static final int RESET_TONE = 33;
        public static final int TURN_OFF_ALL_SOUND = 34;
        public static final int TURN_OFF_ALL_CONTROLLERS = 35;      // 关闭所有控制器
        public static final int SET_MIDI_VOLUME = 36;           // 设置MIDI音量
        public static final int TURN_ON_ALL_CACHED_LIGHTS = 37; // 点亮已经缓存的灯
        public static final int QUERY_DEV_VOLUME_INFO = 38;     // 查询音量信息
        public static final int SET_MIC_IN_VOLUME = 39;         // 设置麦克风输入音量
        public static final int SAVE_THRESHOLD_VALUE = 40;      // 保存阈值
        public static final int SET_SENSIBILITY_MODE = 41;      // 设置灵敏度
        public static final int QUERY_SENSIBILITY_MODE = 42;    // 查询灵敏度
        public static final int START_ADJUST_LITE = 43;         // 开始校耳
        public static final int CANCEL_ADJUST_LITE = 44;        // 取消校耳
        public static final int QUERY_ADJUST_STATE = 45;        // 查询校耳状态
        public static final int RESET_ADJUST_STATE = 46;        // 重置校耳状态

    }

    /**
     * Zero-based tone slots in the order right 1, right 2, left, which matches the order of the
     * names alone and not the left/right1/right2 field order in KeyboardInfo.
     */
    public static final class PianoTone {
        public static final int RIGHT1 = 0;
        public static final int RIGHT2 = 1;
        public static final int LEFT = 2;
    }

    /**
     * These are selector codes, not durations: HALF_HOUR is 1, not 30, and ONE_HOUR is 2.
     */
    public static final class AutoShutdownTime {
        public static final int NEVER = 0;
        public static final int HALF_HOUR = 1;
        public static final int ONE_HOUR = 2;
    }

    /**
     * Colours start at 1, so 0 is not a colour in this set.
     */
    public static final class LightColor {
        public static final int RED = 1;
        public static final int BLUE = 2;
        public static final int PURPLE = 3;
    }

    /**
     * TOP through TOM are consecutive from 0x21 to 0x26 (33 to 38), while SND at 0x79 (121) stands
     * apart from that run. StaticInfo.deviceClass is an int that holds values of this kind.
     */
    public static final class DeviceClass {
        public static final int TOP = 0x21;
        public static final int TOK = 0x22;
        public static final int TAP = 0x23;
        public static final int TON = 0x24;
        public static final int TOL = 0x25;
        public static final int TOM = 0x26;
        public static final int SND = 0x79;
    }

    /**
     * Declared as RIGHT, LEFT, MIDDLE, but numerically MIDDLE (66) lies between RIGHT (64) and
     * LEFT (67). Use the names rather than declaration order.
     */
    public static final class Pedal {
        public static final int RIGHT = 64;
        public static final int LEFT = 67;
        public static final int MIDDLE = 66;
    }

    /**
     * value holds the numeric code. For LOW, STANDARD and HIGH it is 0, 1 and 2, the same as
     * ordinal(), but reading value keeps the code fixed if constants are reordered.
     */
    public static enum SensibilityMode {
        LOW(0),                 // 低灵敏度
        STANDARD(1),            // 标准灵敏度
        HIGH(2);                // 高灵敏度
        public int value;

        SensibilityMode(int mode) {
            this.value = mode;
        }
    };
}
