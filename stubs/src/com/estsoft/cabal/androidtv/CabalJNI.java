/* Stand-in for the game's JNI bridge: it records and logs every call the launcher makes. */
package com.estsoft.cabal.androidtv;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CabalJNI {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void CallVoidFuncS(String function, String value) {
        record(function + "(" + value + ")");
    }

    public static void CallVoidFuncSSS(String function, String first, String second, String third) {
        record(function + "(" + first + "," + second + "," + third + ")");
    }

    private static void record(String call) {
        calls.add(call);
        Log.i("CabalStandIn", "CabalJNI." + call);
    }
}
