package com.garmera.spo2_bt_usb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
