/*
 * Thin Activity that forwards creation, destruction, back presses and activity results to the
 * static ModernLauncher, passing itself so the launcher can act on it.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The app's launcher Activity: it hands its events to ModernLauncher. */
public final class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ModernLauncher.attach(this);
    }

    @Override protected void onDestroy() {
        // Detached before super.onDestroy, while the Activity is still intact.
        ModernLauncher.detach(this);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        ModernLauncher.back(this);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the request and result codes are forwarded; the returned Intent is not passed on.
        ModernLauncher.activityResult(this, request, result);
    }
}
