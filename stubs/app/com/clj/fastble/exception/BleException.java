package com.clj.fastble.exception;

/**
 * Stand-in for FastBle's BleException (FastBle is not served here).
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
