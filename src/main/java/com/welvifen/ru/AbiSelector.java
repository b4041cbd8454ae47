package com.welvifen.ru;

import android.os.Build;

import org.json.JSONObject;

/** Picks the engine build for this device. */
final class AbiSelector {
    private AbiSelector() {
    }

    /** The device's first arm64-v8a or x86_64 ABI, in its own order, that engines holds. */
    static String select(JSONObject engines) {
        for (String abi : Build.SUPPORTED_ABIS) {
            if ((abi.equals("arm64-v8a") || abi.equals("x86_64")) && engines.has(abi)) return abi;
        }
        throw new IllegalStateException("UNSUPPORTED_ABI");
    }
}
