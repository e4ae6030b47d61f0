/*
 * Defines plain data holders for device readings, each extending DataInfo. DataInfo turns an
 * object's declared fields into "name = value" lines by reflection. Fields whose type prints as a
 * listed base type are written directly. A non-null field of any other class type is walked
 * recursively with the field name as its prefix, so a filled KeyboardInfo yields lines such as
 * "leftToneInfo index = 0". dump() prints the same lines that toStringList() returns.
 */
package com.soltevo.midicore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class DeviceInfo {

    public abstract static class DataInfo {

        /**
         * Entries must match Field.getGenericType().toString() exactly. Primitives print as bare
         * names like "int", while classes print as "class " followed by the full name.
         */
        private static final String[] baseTypes = {"int", "boolean", "float", "double", "short", "long", "byte", "char", "class java.lang.String", "class java.lang.Boolean", "class java.lang.Byte", "class java.lang.Short", "class java.lang.Long", "class java.lang.Integer", "class java.lang.Float", "class java.lang.Double", "class java.lang.Character"};

        /**
         * dataObject must be non-null, since getClass() on null throws NullPointerException. Only
         * fields declared on the object's own class are read; getDeclaredFields() leaves out
         * superclass fields.
         */
        public static void toStringList(String prefix, Object dataObject, List<String> stringList) throws IllegalAccessException {
            Class objClass = dataObject.getClass();
            Field[] fields = objClass.getDeclaredFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                // Without this, field.get below throws IllegalAccessException for private or
                // otherwise inaccessible fields.
                field.setAccessible(true);//开通私有变量的权限
                String typeName = field.getGenericType().toString();//获取该成员变量的类型
                // 判断该参数的类型为baseTypes，将该参数的变量名和数值添加到list中
                int i = 0;
                // When no entry matches, the loop ends with i equal to baseTypes.length, which the
                // test below reads as "not a base type".
                for (; i < baseTypes.length; i++) {
                    if (typeName.equals(baseTypes[i]))
                        break;
                }
                // 获取字段的值
                Object value = field.get(dataObject);

                if (i < baseTypes.length) {
                    String str = value != null ? value.toString() : null;
                    // A null prefix gives "keyCount = 88". A prefix gives "leftToneInfo index =
                    // 0". A null String field shows as "name = null".
                    stringList.add(String.format("%s%s = %s", prefix == null ? "" : prefix + " ", fieldName, str));

                } else {
                    // Parameterized types such as List<String> and interface types print without a
                    // leading "class", so they are skipped. Array fields print as "class [I" and
                    // are walked, but an array class declares no fields and adds no lines. The
                    // recursion passes only this field's name as the prefix, so from two levels
                    // down the outer name is dropped.
                    if (value != null && typeName.split(" ")[0].equals("class")) {    // 判断该参数的类型为自定义类型，则递归调用函数获取参数对应的值
                        // A null nested object has no fields to list and is skipped.
                        toStringList(fieldName, value, stringList);
                    }
                }
            }
        }

        /**
         * 转储此对象
         */
        public void dump() {
            // Built fresh on each call.
            List<String> stringList = toStringList();

            for (String s : stringList) {
                System.out.println(s);
            }
        }

        /**
         * If reflection throws partway through, the stack trace is printed and the lines gathered
         * before the failure are returned, not an empty list.
         */
        public List<String> toStringList() {
            List<String> stringList = new ArrayList<>();

            try {
                toStringList(null, this, stringList);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return stringList;
        }
    }


    public static class DeviceVolumeInfo extends DataInfo {
        public int systemVolume;
        public int auxInVolume;
        public int usbAudioInVolume;
        public int micInVolume;
    }

    public static class FeatureInfo extends DataInfo {
        public int keyCount;
        public int pedalCount;
        public int knobCount;
        public int bendSoundCount;
        public int rightHandToneCount;
        public int leftHandToneCount;
        public int drumCount;
        public int percusionCount;
        public int toneCount;
        public int metronomeTypeCount;
        public int minTempo;
        public int maxTempo;
        public int powerCurveCount;
    }

    public static class TemposInfo extends DataInfo {
        public int temposType;
        public boolean temposSwitch;
    }

    public static class EffectInfo extends DataInfo {
        public boolean globalEffectSwitch;
        public int reverberationDepth;
        public int chorusDepth;
        public int reverberationType;
        public int chorusType;
    }

    public static class KeyboardInfo extends DataInfo {
        public boolean powerResponseSwitch;
        public int powerCurveType;
        public int powerValue;
        public boolean keyboardMuteSwitch;
        public boolean leftToneSwitch;
        public int leftToneVolumn;
        public boolean right1ToneSwitch;
        public int right1ToneVolumn;
        public boolean right2ToneSwitch;
        public int right2ToneVolumn;
        public int movePitch;
        public int separationPoint;
        public int mainPitch;

        /**
         * These stay null until assigned, and toStringList skips null nested objects, so an
         * unfilled KeyboardInfo lists no tone lines.
         */
        public ToneInfo leftToneInfo;
        public ToneInfo right1ToneInfo;
        public ToneInfo right2ToneInfo;

        /**
         * ToneInfo does not extend DataInfo, so it is only listed as part of a KeyboardInfo, under
         * that field's name as the prefix.
         */
        public static class ToneInfo {
            public int index;
            public int MSB;
            public int LSB;
            public int PROGRAM;
        }
    }

    /**
     * Every String here prints as "null" until it is set. deviceClass and flag print as 0 by
     * default.
     */
    public static class StaticInfo extends DataInfo {
        public String deviceName;
        public String serialNumber;
        public String soundbankVersion;
        public String autoShutdownType;
        public String bootLoaderVersion;
        public String firmwareVersion;
        public String hardwareVersion;
        public String deviceID;
        public String batch;
        public String date;
        public String md5Str;
        public int deviceClass;
        public int flag;
    }
}
