/*
 * Stand-in for the BLE MIDI stack's settings.
 */
package jp.kshoji.blemidi.config;

public class BleConfig {
    private static final int DEFAULT_SCAN_PERIOD = 10 * 1000;

    private final int scanPeriod;

    private BleConfig(int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public static BleConfig createDefault() {
        return new Builder().build();
    }

    public int getScanPeriod() {
        return scanPeriod;
    }

    public static class Builder {
        private int scanPeriod = DEFAULT_SCAN_PERIOD;

        public Builder setScanPeriod(int scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        /** The stand-in has no debug output to switch. */
        public Builder setDebugMode(boolean debugMode) {
            return this;
        }

        public BleConfig build() {
            return new BleConfig(scanPeriod);
        }
    }
}
