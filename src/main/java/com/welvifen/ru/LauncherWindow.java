/*
 * Hides the status and navigation bars. On API 30 and later it uses WindowInsetsController,
 * letting a swipe show the bars for a moment. Earlier versions use the deprecated system UI flags
 * with sticky immersive mode. Both paths let content lay out under the bars.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Full-screen immersive window for the launcher, with the system bars hidden. */
final class LauncherWindow {
    private LauncherWindow() {
    }

    @SuppressWarnings("deprecation")
    static void immersive(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            // Lets content draw where the bars were instead of being inset by them.
            window.setDecorFitsSystemWindows(false);
            // getDecorView installs the decor, which the insets controller needs before
            // setContentView has run.
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            // With no controller the bars simply stay visible; nothing else is tried.
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // The LAYOUT flags keep the layout size fixed while bars appear and hide;
            // IMMERSIVE_STICKY brings them back only briefly after a swipe.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
