/*
 * Stand-in for the game's Activity: it logs that the game started and starts the launcher's crash
 * capture for its thread (GameDumps.gameThread), as the game does; loadEngine is its loader's
 * step, which has the launcher restore and verify files/<abi>/libmain.so before the engine runs.
 */
package com.estsoft.cabal.androidtv;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.welvifen.ru.GameDumps;
import com.welvifen.ru.RaidEngineRestore;

import java.io.File;

public final class CabalActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Log.i("CabalStandIn", "CabalActivity started version=" + j.version);
        GameDumps.gameThread(this);
    }

    /** Loads the engine for the device's first ABI through the launcher's restore, as the game does. */
    public static void loadEngine(Context context) {
        File engine = new File(context.getFilesDir(), Build.SUPPORTED_ABIS[0] + "/libmain.so");
        RaidEngineRestore.load(context, engine.getPath());
        Log.i("CabalStandIn", "engine loaded " + engine);
    }
}
