/* Stand-in for the game's Activity: it only logs that the game started. */
package com.estsoft.cabal.androidtv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public final class CabalActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Log.i("CabalStandIn", "CabalActivity started version=" + j.version);
    }
}
