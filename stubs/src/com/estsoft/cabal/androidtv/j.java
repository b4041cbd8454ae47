/* Stand-in for the game's launcher entry class: it records the client version it is given. */
package com.estsoft.cabal.androidtv;

import android.util.Log;

public final class j {
    private static final j INSTANCE = new j();
    public static volatile int version = -1;

    public static j e() {
        return INSTANCE;
    }

    public void p(int clientVersion) {
        version = clientVersion;
        Log.i("CabalStandIn", "j.p version=" + clientVersion);
    }
}
