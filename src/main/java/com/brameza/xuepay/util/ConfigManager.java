package com.brameza.xuepay.util;

/**
 * The local cache of this device: its id and the cached files.
 */
public interface ConfigManager {

    /** Deletes the cached files. */
    void clear();

    /** This device's id, made once and kept. */
    String getDeviceId();
}
