package com.clj.fastble.scan;

/**
 * Stand-in for FastBle's scan rule (FastBle is not served here): the names a device must have
 * (fuzzy: contain) and how long a scan lasts.
 */
public class BleScanRuleConfig {
    private String[] names = {};
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    /** True when the rule names nothing, or when name is or (fuzzy) contains one of its names. */
    public boolean matches(String name) {
        if (names.length == 0) {
            return true;
        }
        for (String n : names) {
            if (name != null && (fuzzy ? name.contains(n) : name.equals(n))) {
                return true;
            }
        }
        return false;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.names = names;
            return this;
        }

        /** FastBle reconnects a scanned device by itself when set; the SDK connects by MAC instead. */
        public Builder setAutoConnect(boolean autoConnect) {
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
