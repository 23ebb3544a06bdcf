package com.brameza.xuepay.util;

/**
 * The lock settings' store; the screen holds one and reads nothing from it yet.
 */
public class SettingsStore {
}
