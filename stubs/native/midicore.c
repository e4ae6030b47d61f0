/*
 * Stand-in for the native "midicore" library of MidiDevice (JNI), which is not in the project.
 * It keeps the connection state, turns MidiDevice's command codes (Constants.Command) into the bytes
 * of the device dialect that AudioMidiParseUtils answers, and turns device bytes into
 * Constants.Event reports through MidiDevice.onMidiEvent.
 *
 * SysEx frames: F0 00 20 2B 69 <payload> <checksum> F7, the checksum being the payload's sum & 0x7F.
 * Commands with no code of their own in the files carry 7F <command> <arguments> as payload.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

enum { DISCONNECT = 100, CONNECTING = 101, CONNECTED = 102 };
enum { EV_GET_DEV_STATIC_INFO = 2, EV_PRESS_KEY = 7, EV_RELEASE_KEY = 8, EV_PRESS_PEDAL = 9,
       EV_RELEASE_PEDAL = 10, EV_ADJUST_LITE_FINISHED = 14, EV_DEV_DISCONNECT = 100,
       EV_DEV_CONNECTED = 102 };

static const unsigned char PREFIX[] = {0xF0, 0x00, 0x20, 0x2B, 0x69};

static int state = DISCONNECT;
static int adjusted = 0;
static int has_static_info = 0;
static unsigned char static_info[64];

static void log_tag(JNIEnv *env, jobject thiz, const char *msg) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "logTag",
                                      "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring tag = (*env)->NewStringUTF(env, "midicore");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, thiz, m, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

static void send_bytes(JNIEnv *env, jobject thiz, const unsigned char *bytes, int len) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "sendMidi", "([B)V");
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    (*env)->CallVoidMethod(env, thiz, m, array);
    (*env)->DeleteLocalRef(env, array);
}

static void send_sysex(JNIEnv *env, jobject thiz, const unsigned char *payload, int len) {
    unsigned char frame[48];
    int n = sizeof(PREFIX), sum = 0;
    memcpy(frame, PREFIX, n);
    for (int i = 0; i < len; i++) {
        frame[n++] = payload[i] & 0x7F;
        sum += payload[i] & 0x7F;
    }
    frame[n++] = sum & 0x7F;
    frame[n++] = 0xF7;
    send_bytes(env, thiz, frame, n);
}

static void report(JNIEnv *env, jobject thiz, int cmd, const int *data, int len) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onMidiEvent", "(I[I)V");
    jintArray array = (*env)->NewIntArray(env, len);
    (*env)->SetIntArrayRegion(env, array, 0, len, (const jint *) data);
    (*env)->CallVoidMethod(env, thiz, m, cmd, array);
    (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void JNICALL Java_com_soltevo_midicore_MidiDevice_onNativeAttached(JNIEnv *env, jobject thiz) {
    static const unsigned char connect[] = {0x00, 0x00, 0x55, 0x79};
    state = CONNECTING;
    log_tag(env, thiz, "attached: connect request");
    send_sysex(env, thiz, connect, sizeof(connect));
}

JNIEXPORT void JNICALL Java_com_soltevo_midicore_MidiDevice_onNativeDetached(JNIEnv *env, jobject thiz) {
    state = DISCONNECT;
    adjusted = 0;
    has_static_info = 0;
    report(env, thiz, EV_DEV_DISCONNECT, NULL, 0);
}

static void on_sysex(JNIEnv *env, jobject thiz, const unsigned char *b, int len) {
    if (len < 8 || memcmp(b, PREFIX, sizeof(PREFIX)) != 0) {
        return;
    }
    jmethodID validated = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "isDevValidated", "()Z");
    switch (b[5]) {
    case 0x40: /* connect reply */
        if (!(*env)->CallBooleanMethod(env, thiz, validated)) {
            log_tag(env, thiz, "connect reply from a device that is not validated");
            return;
        }
        state = CONNECTED;
        report(env, thiz, EV_DEV_CONNECTED, NULL, 0);
        break;
    case 0x41: /* static info reply */
        if (len > (int) sizeof(static_info) || len < 12 + b[11] + 23) {
            return;
        }
        memcpy(static_info, b, len);
        has_static_info = 1;
        report(env, thiz, EV_GET_DEV_STATIC_INFO, NULL, 0);
        break;
    case 0x71: { /* lite adjustment reply */
        adjusted = b[7] == 1;
        int data[] = {adjusted};
        report(env, thiz, EV_ADJUST_LITE_FINISHED, data, 1);
        break;
    }
    }
}

JNIEXPORT void JNICALL Java_com_soltevo_midicore_MidiDevice_onNativeReceiveMidiData(JNIEnv *env, jobject thiz,
                                                                                   jbyteArray array, jlong duration) {
    int len = (*env)->GetArrayLength(env, array);
    unsigned char b[512];
    if (len > (int) sizeof(b)) {
        len = sizeof(b);
    }
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) b);
    for (int i = 0; i < len;) {
        int status = b[i];
        if (status == 0xF0) {
            int end = i;
            while (end < len && b[end] != 0xF7) {
                end++;
            }
            on_sysex(env, thiz, b + i, end - i + 1);
            i = end + 1;
        } else if ((status & 0xE0) == 0x80 && i + 2 < len) { /* 0x8n and 0x9n */
            int data[] = {status & 0x0F, b[i + 1], b[i + 2]};
            int press = (status & 0xF0) == 0x90 && b[i + 2] > 0;
            report(env, thiz, press ? EV_PRESS_KEY : EV_RELEASE_KEY, data, 3);
            i += 3;
        } else if ((status & 0xF0) == 0xB0 && i + 2 < len) {
            int cc = b[i + 1];
            if (cc == 64 || cc == 66 || cc == 67) {
                int data[] = {cc, b[i + 2]};
                report(env, thiz, b[i + 2] >= 64 ? EV_PRESS_PEDAL : EV_RELEASE_PEDAL, data, 2);
            }
            i += 3;
        } else {
            i++;
        }
    }
}

JNIEXPORT void JNICALL Java_com_soltevo_midicore_MidiDevice_performCommand(JNIEnv *env, jobject thiz,
                                                                          jint cmd, jintArray args) {
    int n = (*env)->GetArrayLength(env, args);
    jint a[8] = {0};
    (*env)->GetIntArrayRegion(env, args, 0, n < 8 ? n : 8, a);
    unsigned char p[12];
    switch (cmd) {
    case 0: case 1: /* connect, disconnect */
        p[0] = 0x00; p[1] = cmd; p[2] = 0x55; p[3] = 0x79;
        send_sysex(env, thiz, p, 4);
        return;
    case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 38: case 43: {
        /* queries and the start of the lite adjustment: two-byte codes */
        static const int codes[][2] = {{2, 0x0100}, {3, 0x1D00}, {4, 0x0101}, {5, 0x1D01}, {6, 0x1500},
                                       {7, 0x2B01}, {8, 0x2B03}, {38, 0x0901}, {43, 0x4101}};
        for (unsigned i = 0; i < sizeof(codes) / sizeof(codes[0]); i++) {
            if (codes[i][0] == cmd) {
                p[0] = codes[i][1] >> 8; p[1] = codes[i][1] & 0xFF;
            }
        }
        send_sysex(env, thiz, p, 2);
        return;
    }
    case 9: case 10: /* light on (key, colour), light off (key) */
        p[0] = 0xA2; p[1] = a[0] & 0x7F; p[2] = cmd == 9 ? a[1] & 0x7F : 0;
        send_bytes(env, thiz, p, 3);
        return;
    case 11: /* all lights (colour) */
        p[0] = 0x16; p[1] = 0x02; p[2] = a[0];
        send_sysex(env, thiz, p, 3);
        return;
    case 13: case 14: /* key on (channel, key, velocity), key off (channel, key) */
        p[0] = (cmd == 13 ? 0x90 : 0x80) | (a[0] & 0x0F); p[1] = a[1] & 0x7F; p[2] = cmd == 13 ? a[2] & 0x7F : 0;
        send_bytes(env, thiz, p, 3);
        return;
    case 15: case 16: /* pedal (controller 64, 66 or 67) down, up */
        p[0] = 0xB0; p[1] = a[0] & 0x7F; p[2] = cmd == 15 ? 0x7F : 0;
        send_bytes(env, thiz, p, 3);
        return;
    case 34: case 35: case 36: /* all sound off, reset all controllers, channel volume */
        p[0] = 0xB0; p[1] = cmd == 34 ? 0x78 : cmd == 35 ? 0x79 : 0x07; p[2] = cmd == 36 ? a[0] & 0x7F : 0;
        send_bytes(env, thiz, p, 3);
        return;
    default:
        p[0] = 0x7F; p[1] = cmd;
        for (int i = 0; i < n && i < 8; i++) {
            p[2 + i] = a[i];
        }
        send_sysex(env, thiz, p, 2 + (n < 8 ? n : 8));
    }
}

static void set_string(JNIEnv *env, jobject obj, const char *field, const char *value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;");
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, obj, f, s);
    (*env)->DeleteLocalRef(env, s);
}

static void set_version(JNIEnv *env, jobject obj, const char *field, int at) {
    char text[16];
    snprintf(text, sizeof(text), "%d.%d.%d", static_info[at], static_info[at + 1], static_info[at + 2]);
    set_string(env, obj, field, text);
}

/* Static info reply: 8 class, 11 name length, 12.. name, then firmware, hardware, boot loader and
 * sound bank versions (three bytes each) and the flag. */
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_getDevStaticInfo(JNIEnv *env, jobject thiz, jobject msg) {
    if (!has_static_info || msg == NULL) {
        return JNI_FALSE;
    }
    char name[17] = {0};
    int len = static_info[11] < 16 ? static_info[11] : 16;
    memcpy(name, static_info + 12, len);
    set_string(env, msg, "deviceName", name);
    jclass c = (*env)->GetObjectClass(env, msg);
    (*env)->SetIntField(env, msg, (*env)->GetFieldID(env, c, "deviceClass", "I"), static_info[8]);
    int at = 12 + static_info[11];
    set_version(env, msg, "firmwareVersion", at);
    set_version(env, msg, "hardwareVersion", at + 3);
    set_version(env, msg, "bootLoaderVersion", at + 6);
    set_version(env, msg, "soundbankVersion", at + 9);
    (*env)->SetIntField(env, msg, (*env)->GetFieldID(env, c, "flag", "I"), static_info[at + 21]);
    return JNI_TRUE;
}

/* No reply of the device fills these here. */
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_getDevFeatureInfo(JNIEnv *e, jobject t, jobject m) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_getDevKeyboardInfo(JNIEnv *e, jobject t, jobject m) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_getDevEffectInfo(JNIEnv *e, jobject t, jobject m) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_getDevTemposInfo(JNIEnv *e, jobject t, jobject m) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_getDevVolumeInfo(JNIEnv *e, jobject t, jobject m) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_soltevo_midicore_MidiDevice_getDevMinPitch(JNIEnv *e, jobject t) { return 0; }
JNIEXPORT jint JNICALL Java_com_soltevo_midicore_MidiDevice_getDevAutoShutdownTimeType(JNIEnv *e, jobject t) { return 0; }
JNIEXPORT jint JNICALL Java_com_soltevo_midicore_MidiDevice_getSensibilityMode(JNIEnv *e, jobject t) { return 1; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_isAdjustType(JNIEnv *e, jobject t) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_isPause(JNIEnv *e, jobject t) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_hasSpeaker(JNIEnv *e, jobject t) { return JNI_FALSE; }

JNIEXPORT jint JNICALL Java_com_soltevo_midicore_MidiDevice_getConnectState(JNIEnv *e, jobject t) { return state; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_isValidated(JNIEnv *e, jobject t) { return state == CONNECTED; }
JNIEXPORT jboolean JNICALL Java_com_soltevo_midicore_MidiDevice_getAdjustState(JNIEnv *e, jobject t) { return adjusted; }
