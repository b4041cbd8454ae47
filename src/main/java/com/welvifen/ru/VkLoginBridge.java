/*
 * Holds static, process-wide state that links the game's activity to VkLoginActivity and delivers
 * login outcomes to the game's native code. login opens the login screen or reports a silent login
 * without a session as cancelled. bootstrap schedules at most one delayed silent login per
 * process. The login screen reports back through completed and closed, which set a pending result
 * or a cancellation flag. onGameResume later delivers that outcome by reflection and clears it.
 * The game activity is held weakly and replaced on every public entry.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class VkLoginBridge {
    private static WeakReference<Activity> game = new WeakReference<>(null);
    /**
     * Verified result waiting for onGameResume; cleared when delivered.
     */
    private static JSONObject pending;
    /**
     * True from the launch of the login screen until completed or closed runs, blocking a second
     * launch.
     */
    private static boolean opening;
    private static boolean cancelled;
    /**
     * Set by every login call and never reset, so bootstrap fires at most once per process.
     */
    private static boolean bootstrapAttempted;
    private static boolean bootstrapScheduled;

    private VkLoginBridge() {
    }

    public static boolean hasSavedSession(Activity activity) {
        boolean hasSession = VkLoginActivity.hasSession(activity);
        Log.i("CABAL-VK", "Saved provider session available=" + hasSession);
        return hasSession;
    }

    /**
     * A non-interactive call with no stored session does not open the screen and delivers an empty
     * cancellation at once.
     */
    public static void login(Activity activity, boolean interactive) {
        game = new WeakReference<>(activity);
        activity.runOnUiThread(() -> {
            bootstrapScheduled = false;
            if (opening) {
                return;
            }
            bootstrapAttempted = true;
            Log.i("CABAL-VK", "Login requested interactive=" + interactive);
            if (!interactive && !VkLoginActivity.hasSession(activity)) {
                // A silent login without a saved session is reported to the game as cancelled.
                cancelled = true;
                onGameResume(activity);
                return;
            }
            opening = true;
            activity.startActivity(new Intent(activity, VkLoginActivity.class));
        });
    }

    public static void bootstrap(Activity activity) {
        game = new WeakReference<>(activity);
        activity.runOnUiThread(() -> {
            if (bootstrapAttempted || bootstrapScheduled || opening
                    || activity.isDestroyed() || activity.isFinishing()
                    || !VkLoginActivity.hasSession(activity)) {
                return;
            }
            // Delay the silent login attempt and re-check the state before it runs.
            bootstrapScheduled = true;
            // After 1500 ms the conditions are checked again, since a login or logout may have
            // happened meanwhile.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                bootstrapScheduled = false;
                if (!bootstrapAttempted && !activity.isDestroyed()
                        && !activity.isFinishing() && !opening
                        && VkLoginActivity.hasSession(activity)) {
                    login(activity, false);
                }
            }, 1_500L);
        });
    }

    /**
     * Returns false without storing the result when the game activity is gone, so the result is
     * dropped and the caller relaunches the app.
     */
    static boolean completed(JSONObject result) {
        Log.i("CABAL-VK", "Verified game ticket received");
        opening = false;
        cancelled = false;
        Activity activity = game.get();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return false;
        }
        pending = result;
        return true;
    }

    /**
     * On success completed has already cleared cancelled, so only failed closes set it.
     */
    static void closed(boolean succeeded) {
        opening = false;
        // A login screen closed without success is reported as a cancellation.
        if (!succeeded) {
            cancelled = true;
        }
    }

    /**
     * Delivers at most one outcome per pending state. If cancelled is set, an empty cancellation
     * is sent and any pending result is discarded.
     */
    public static void onGameResume(Activity activity) {
        game = new WeakReference<>(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject result = pending;
            // While the activity is finishing, pending and cancelled are kept for a later resume.
            if (activity.isFinishing() || (result == null && !cancelled)) {
                return;
            }
            pending = null;

            boolean bridgeCancelled = cancelled;
            cancelled = false;
            String accountId = bridgeCancelled ? "" : result.optString("game_user_id");
            String ticket = bridgeCancelled ? "" : result.optString("game_ticket");
            // Repeats accept's checks; a result that fails them is dropped without notice.
            if (!bridgeCancelled
                    && (!accountId.matches("[A-Za-z0-9._-]{1,32}")
                    || !ticket.matches("[a-f0-9]{32}"))) {
                return;
            }

            // A cancellation passes empty provider, account and ticket strings; a success passes
            // the fixed provider string "google".
            try {
                // Delivers the login result to the game's native code.
                Class.forName("com.estsoft.cabal.androidtv.CabalJNI")
                        .getMethod("CallVoidFuncSSS", String.class, String.class, String.class, String.class)
                        .invoke(null, "LoginEGMP", bridgeCancelled ? "" : "google", accountId, ticket);
                Log.i("CABAL-VK", "Native login callback delivered success=" + !bridgeCancelled);
            } catch (Exception error) {
                Toast.makeText(activity, "Не удалось передать результат входа в игру", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Local credentials are cleared before the native call, so a failed notification still leaves
     * the account signed out locally.
     */
    public static void logout(Activity activity) {
        activity.runOnUiThread(() -> {
            bootstrapScheduled = false;
            try {
                VkLoginActivity.clearSession(activity);
                // Tell the game's native code that the account is signed out.
                Class.forName("com.estsoft.cabal.androidtv.CabalJNI")
                        .getMethod("CallVoidFuncS", String.class, String.class)
                        .invoke(null, "GooglePlaySyncResult", "signout");
            } catch (Exception ignored) {
                // Local credentials are already deleted; native notification is best effort.
            }
        });
    }

    /**
     * Returns "" when no game activity is known or when only an account link was recorded.
     */
    public static String accountId() {
        Activity activity = game.get();
        if (activity == null) {
            return "";
        }
        return activity.getSharedPreferences("cabal_vk_identity", Context.MODE_PRIVATE)
                .getString("game_user_id", "");
    }
}
