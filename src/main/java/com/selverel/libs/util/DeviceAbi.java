package com.selverel.libs.util;

import android.os.Build;

/** The device's primary ABI, the suffix of the native libraries built for it ("foo-arm64-v8a"). */
public class DeviceAbi {
    public static String getAbiName() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }

    public static String getAbi() {
        return getAbiName();
    }
}
