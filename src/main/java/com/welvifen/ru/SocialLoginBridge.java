/*
 * Routes the game's login, logout, session and account-id requests to either the Discord or the VK
 * flow, chosen by a stored "last" preference that defaults to VK. Static flags shared on the main
 * thread record whether a Discord screen is open, whether any login was tried, and whether an
 * automatic login is pending, so a delayed bootstrap does not race a manual login. completed and
 * closed clear the Discord-open flag when that screen reports back, and onGameResume stores the
 * game activity that accountId reads.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Keeps the identity providers mutually exclusive and hands Discord into the game lifecycle. */
public final class SocialLoginBridge {
    private static WeakReference<Activity> game = new WeakReference<>(null);
    /**
     * Set by manual login, silent login and logout; once true, bootstrap does not start an
     * automatic Discord login.
     */
    private static boolean bootstrapAttempted;
    private static boolean bootstrapScheduled;
    /**
     * True from starting the Discord screen until completed or closed runs, and blocks a second
     * launch meanwhile.
     */
    private static boolean discordOpening;

    private SocialLoginBridge() {}

    private static boolean discord(Context context) {
        return "discord".equals(context.getSharedPreferences("cabal_login_provider", Context.MODE_PRIVATE)
                .getString("last", "vk"));
    }

    public static void login(Activity activity, String provider) {
        GameDumps.gameReady(activity);
        // Any provider other than these two is reported as a failed login, and the game resumes
        // without opening anything.
        if (!"google".equals(provider) && !"facebook".equals(provider)) {
            VkLoginBridge.closed(false);
            onGameResume(activity);
            return;
        }
        activity.runOnUiThread(() -> {
            if (discordOpening) return;
            bootstrapAttempted = true;
            // The game's "facebook" button opens Discord, "google" opens VK.
            boolean discord = "facebook".equals(provider);
            // commit writes synchronously, so later discord() reads in loginLast and bootstrap see
            // this choice.
            activity.getSharedPreferences("cabal_login_provider", Context.MODE_PRIVATE).edit()
                    .putString("last", discord ? "discord" : "vk").commit();
            if (discord) openDiscord(activity, true); else VkLoginBridge.login(activity, true);
        });
    }

    public static void loginLast(Activity activity) {
        GameDumps.gameReady(activity);
        activity.runOnUiThread(() -> {
            bootstrapAttempted = true;
            if (discord(activity)) {
                openDiscord(activity, false);
            } else {
                VkLoginBridge.login(activity, false);
            }
        });
    }

    private static void openDiscord(Activity activity, boolean chooseAccount) {
        if (discordOpening || activity.isDestroyed() || activity.isFinishing()) return;
        VkLoginBridge.onGameResume(activity);
        // A silent login with no stored Discord session is reported as failed at once instead of
        // opening a login screen.
        if (!chooseAccount && !DiscordLoginActivity.hasSession(activity)) {
            VkLoginBridge.closed(false);
            VkLoginBridge.onGameResume(activity);
            return;
        }
        // The flag is raised before startActivity; if the launch throws, closed(false) lowers it
        // so later logins are not blocked.
        discordOpening = true;
        try {
            activity.startActivity(new Intent(activity, DiscordLoginActivity.class)
                    .putExtra("choose_account", chooseAccount));
        } catch (Exception e) {
            closed(false);
            VkLoginBridge.onGameResume(activity);
        }
    }

    public static boolean hasSavedSession(Activity activity) {
        GameDumps.gameReady(activity);
        return discord(activity) ? DiscordLoginActivity.hasSession(activity) : VkLoginBridge.hasSavedSession(activity);
    }

    public static void onGameResume(Activity activity) {
        game = new WeakReference<>(activity);
        VkLoginBridge.onGameResume(activity);
    }

    public static void bootstrap(Activity activity) {
        if (!discord(activity)) {
            VkLoginBridge.bootstrap(activity);
            return;
        }
        activity.runOnUiThread(() -> {
            // Example: with a saved Discord session and no user action, one login starts after
            // 1500 ms; if the user taps a login button within that delay, bootstrapAttempted
            // becomes true and the delayed task does nothing. Provider, session and activity state
            // are checked again when it fires because they can change during the wait.
            if (bootstrapAttempted || bootstrapScheduled || discordOpening || !hasSavedSession(activity)) return;
            bootstrapScheduled = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                bootstrapScheduled = false;
                if (!bootstrapAttempted && !discordOpening && !activity.isDestroyed()
                        && !activity.isFinishing() && discord(activity) && hasSavedSession(activity)) {
                    loginLast(activity);
                }
            }, 1500L);
        });
    }

    static boolean completed(JSONObject result) {
        discordOpening = false;
        return VkLoginBridge.completed(result);
    }

    static void closed(boolean succeeded) {
        discordOpening = false;
        VkLoginBridge.closed(succeeded);
    }

    public static void logout(Activity activity) {
        activity.runOnUiThread(() -> {
            bootstrapAttempted = true;
            if (!discord(activity)) {
                VkLoginBridge.logout(activity);
                return;
            }
            // After the session is cleared the game is told through a reflective static call with
            // a sign-out message; any failure to find or invoke it is ignored.
            DiscordLoginActivity.clearSession(activity);
            try {
                Class.forName("com.estsoft.cabal.androidtv.CabalJNI")
                        .getMethod("CallVoidFuncS", String.class, String.class)
                        .invoke(null, "GooglePlaySyncResult", "signout");
            } catch (Exception ignored) {}
        });
    }

    public static String accountId() {
        Activity activity = game.get();
        // Empty until onGameResume has stored an activity, or once that activity has been
        // collected.
        if (activity == null) return "";
        String id = discord(activity) ? activity.getSharedPreferences("cabal_discord_identity", Context.MODE_PRIVATE)
                .getString("game_user_id", "") : VkLoginBridge.accountId();
        GameDumps.gameReady(activity);
        GameDumps.identity(activity, id);
        return id;
    }
}
