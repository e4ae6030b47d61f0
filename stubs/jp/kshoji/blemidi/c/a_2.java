/*
 * Stand-in for the BLE MIDI stack's settings.
 */
package jp.kshoji.blemidi.c;

public class a_2 {
    private static final int DEFAULT_SCAN_PERIOD = 10 * 1000;

    private final int scanPeriod;

    private a_2(int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public static a_2 createDefault() {
        return new a_3().build();
    }

    public int getScanPeriod() {
        return scanPeriod;
    }

    public static class a_3 {
        private int scanPeriod = DEFAULT_SCAN_PERIOD;

        public a_3 setScanPeriod(int scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        /** The stand-in has no debug output to switch. */
        public a_3 setDebugMode(boolean debugMode) {
            return this;
        }

        public a_2 build() {
            return new a_2(scanPeriod);
        }
    }
}
