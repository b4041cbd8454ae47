/*
 * Drives a launcher screen tied to one Activity: attach builds the scene, starts a content update
 * and an APK self-update check, and back, activityResult and detach pass Activity events to the
 * instance kept in a static map. start shows either an instantly playable prepared client or a
 * progress bar, then runs StreamingUpdate on a worker thread whose listener callbacks are posted
 * to the UI thread. A generation counter, checked together with the destroyed and launching flags,
 * makes callbacks from a superseded run do nothing. Pressing play cancels all update work, sets
 * the locale and launches the game directly, then finishes the Activity.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

public final class ModernLauncher {
    /**
     * Maps each Activity to its launcher so the static entry points can find it; entries are added
     * by attach and removed by detach.
     */
    private static final Map<Activity, ModernLauncher> instances = new WeakHashMap<>();

    private final Activity activity;
    private LauncherScene scene;
    private ApkSelfUpdate apkUpdater;
    private volatile StreamingUpdate updater;
    private Thread worker;
    /**
     * The flags are volatile because the worker thread and the UI thread both read and write them;
     * ready means the play button may act, and busy means an update run owns the screen.
     */
    private volatile boolean ready;
    private volatile boolean busy;
    private volatile boolean launching;
    private volatile boolean destroyed;
    // Bumped on every restart so callbacks from an older run are ignored.
    private volatile int generation;

    private ModernLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * The instance is registered before any setup, so it stays in the map even when setup throws.
     * The scene must exist before start, which draws progress into it. The APK updater is created
     * after start, and play stays blocked until it exists. Its gate lambda allows APK prompts only
     * while the launcher is alive, not launching and not showing the intro. Any failure shows a
     * bilingual dialog whose OK button finishes the Activity.
     */
    public static void attach(Activity owner) {
        ModernLauncher launcher = new ModernLauncher(owner);
        instances.put(owner, launcher);
        owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        LauncherWindow.immersive(owner);
        owner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        try {
            launcher.scene = new LauncherScene(owner, launcher::action);
            launcher.scene.apkState("apk_checking");
            owner.setContentView(launcher.scene);
            launcher.start();
            launcher.apkUpdater = new ApkSelfUpdate(owner, launcher.scene,
                    () -> !launcher.destroyed && !launcher.launching && !launcher.scene.introActive());
            launcher.apkUpdater.check(false);
            GameDumps.launcher(owner);
        } catch (Exception error) {
            Log.e("NevarethLauncher", "Initialization failed", error);
            new AlertDialog.Builder(owner)
                    .setMessage("Launcher assets could not be loaded / Не удалось загрузить интерфейс")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> owner.finish())
                    .show();
        }
    }

    /**
     * destroyed is set first so that UI callbacks already queued see it and drop their work. The
     * updater is then cancelled, the worker interrupted and the APK updater closed. Nothing
     * happens for an Activity that was never attached.
     */
    public static void detach(Activity owner) {
        ModernLauncher launcher = instances.remove(owner);
        if (launcher == null) {
            return;
        }
        launcher.destroyed = true;
        if (launcher.updater != null) {
            launcher.updater.cancel();
        }
        if (launcher.worker != null) {
            launcher.worker.interrupt();
        }
        if (launcher.apkUpdater != null) {
            launcher.apkUpdater.close();
        }
    }

    public static void activityResult(Activity owner, int request, int result) {
        ModernLauncher launcher = instances.get(owner);
        if (launcher != null && launcher.apkUpdater != null) {
            launcher.apkUpdater.result(request, result);
        }
    }

    /**
     * With no instance or scene, or while the intro plays, back closes the Activity at once. An
     * open language menu takes the press. Otherwise a yes/no quit dialog asks first.
     */
    public static void back(Activity owner) {
        ModernLauncher launcher = instances.get(owner);
        if (launcher == null || launcher.scene == null || launcher.scene.introActive()) {
            owner.finish();
        } else if (!launcher.scene.closeLanguageMenu()) {
            new AlertDialog.Builder(owner)
                    .setMessage(launcher.scene.message("quit"))
                    .setPositiveButton(launcher.scene.message("yes"), (dialog, which) -> owner.finish())
                    .setNegativeButton(launcher.scene.message("no"), null)
                    .show();
        }
    }

    private void start() {
        start(false);
    }

    /**
     * Calls made while a run is busy, after destroy or during launch are ignored, so a second tap
     * cannot start a parallel update. forceFull skips the prepared-client shortcut and is also
     * passed on to StreamingUpdate.
     */
    private void start(boolean forceFull) {
        if (busy || destroyed || launching) {
            return;
        }
        // Every callback created below captures run and compares it with generation, so only the
        // newest run may touch the UI.
        final int run = ++generation;
        if (updater != null) {
            updater.cancel();
        }
        if (worker != null) {
            worker.interrupt();
        }
        PreparedClient.Ready preparedState = forceFull ? null : PreparedClient.read(activity);
        // A readable prepared state makes the client playable right away with busy false, while
        // the worker still checks for a newer release in the background. Without one, busy is set
        // and progress starts from zero.
        busy = preparedState == null;
        ready = preparedState != null;
        if (preparedState != null) {
            scene.prepared(preparedState);
            Log.i("NevarethLauncher", "INSTANT_READY files=" + preparedState.files);
        } else {
            scene.progress(0L, 0L, 0L, 0L, 0L, 0L, 0.0, false);
        }
        // Keep-screen-on is cleared either in the catch below or in the worker's finally, and the
        // finally clears it only for the current run.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final StreamingUpdate streamingUpdater;
        try {
            streamingUpdater = updater = new StreamingUpdate(activity,
                    new StreamingUpdate.Listener() {
                        @Override
                        public void changed(final long downloaded, final long total, final long checked,
                                final long checkTotal, final long files, final long totalFiles,
                                final double speed, final boolean complete) {
                            activity.runOnUiThread(() -> {
                                if (!destroyed && !launching && generation == run) {
                                    // ready follows the updater's complete flag, so play unlocks
                                    // only when a run reports completion.
                                    ready = complete;
                                    scene.progress(downloaded, total, checked, checkTotal, files, totalFiles, speed, complete);
                                }
                            });
                        }

                        @Override
                        public void installing(final long current, final long total) {
                            activity.runOnUiThread(() -> {
                                if (!destroyed && !launching && generation == run) {
                                    scene.installing(current, total);
                                }
                            });
                        }
                    },
                    forceFull);
        } catch (Exception error) {
            // If the updater cannot be built, the error dialog appears only when nothing is
            // playable. A prepared client stays usable without a prompt, and Retry calls start
            // again.
            busy = false;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.e("NevarethLauncher", "Updater initialization failed", error);
            if (!ready) {
                new AlertDialog.Builder(activity).setTitle(preparationTitle(error))
                        .setMessage(preparationMessage(error))
                        .setPositiveButton(scene.message("retry"), (dialog, which) -> start(forceFull)).show();
            }
            return;
        }
        final PreparedClient.Ready capturedPreparedState = preparedState;
        worker = new Thread(() -> {
            try {
                if (destroyed || launching || generation != run) {
                    return;
                }
                // When the release is unchanged the worker exits. The finally still clears busy,
                // and the UI stays in its ready state.
                if (capturedPreparedState != null && streamingUpdater.releaseUnchanged(capturedPreparedState)) {
                    Log.i("NevarethLauncher", "BACKGROUND_RELEASE_UNCHANGED");
                    return;
                }
                if (capturedPreparedState != null) {
                    // Switch the UI from "ready" back to progress before updating in the background.
                    java.util.concurrent.FutureTask<Boolean> switchTask = new java.util.concurrent.FutureTask<>(() -> {
                        if (destroyed || launching || generation != run) {
                            return false;
                        }
                        busy = true;
                        ready = false;
                        scene.progress(0L, 0L, 0L, 0L, 0L, 0L, 0.0, false);
                        return true;
                    });
                    activity.runOnUiThread(switchTask);
                    if (!switchTask.get()) {
                        return;
                    }
                }
                streamingUpdater.run();
            } catch (Exception error) {
                Log.e("NevarethLauncher", "Preparation failed", error);
                activity.runOnUiThread(() -> {
                    if (!destroyed && !launching && generation == run && !ready) {
                        new AlertDialog.Builder(activity).setTitle(preparationTitle(error))
                                .setMessage(preparationMessage(error))
                                .setPositiveButton(scene.message("retry"), (dialog, which) -> start(forceFull))
                                .setNegativeButton(scene.message("close"), null).show();
                    }
                });
            } finally {
                // The finally runs even after the early returns above. The generation check stops
                // an old worker from clearing busy for a newer run that has already started.
                activity.runOnUiThread(() -> {
                    if (generation == run) {
                        busy = false;
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        }, "NevarethDownloadAndInflate");
        worker.start();
    }

    /**
     * The message takes priority over the exception type when it looks like a code: 1–80
     * characters of uppercase letters, digits or underscores. For example, an IOException with
     * message "disk full" fails the pattern and yields NETWORK_OR_STORAGE, and one whose message
     * fits the pattern is returned as it is.
     */
    private static String code(Exception error) {
        String message = error.getMessage();
        if (message != null && message.matches("[A-Z_0-9]{1,80}")) {
            return message;
        }
        if (error instanceof SecurityException) {
            return "VERIFICATION";
        }
        if (error instanceof java.io.IOException) {
            return "NETWORK_OR_STORAGE";
        }
        return "PREPARATION";
    }

    private String preparationTitle(Exception error) {
        return scene.message(error instanceof StorageSpace.Shortage ? "storage_title" : "error");
    }

    /**
     * A storage shortage is formatted with the scene's language tag as its Locale and with
     * localized GB/MB labels. Every other error gets the generic body followed by its code.
     */
    private String preparationMessage(Exception error) {
        if (error instanceof StorageSpace.Shortage) {
            return ((StorageSpace.Shortage) error).format(scene.message("storage_body"),
                    java.util.Locale.forLanguageTag(scene.language()),
                    scene.message("storage_gb"), scene.message("storage_mb"));
        }
        return scene.message("error_body") + code(error);
    }

    /**
     * Dispatches scene button ids. Any exception is logged and swallowed, so a failing action
     * cannot crash the Activity.
     */
    private void action(final String id) {
        try {
            if (id.equals("language")) {
                scene.toggleLanguageMenu();
                return;
            }
            if (id.equals("settings")) {
                AlertDialog.Builder settings = new AlertDialog.Builder(activity)
                        .setTitle(scene.message("settings"))
                        .setMessage(scene.message(ready ? "ready" : "busy"))
                        .setNegativeButton(scene.message("close"), null);
                // A full check is offered only when no run is busy, and it restarts with
                // forceFull. GameDumps may add its own items to the builder before it is shown.
                if (!busy) {
                    settings.setPositiveButton(scene.message("full_check"), (dialog, which) -> start(true));
                }
                GameDumps.settings(activity, settings);
                if (apkUpdater != null) {
                    settings.setNeutralButton(apkUpdater.checkLabel(),
                            (dialog, which) -> apkUpdater.check(true));
                }
                settings.show();
                return;
            }
            // Play needs a finished client, no running update, and approval from the APK updater.
            if (id.equals("main_play") && ready && !busy && apkUpdater != null && apkUpdater.canPlay()) {
                // The flags and generation change before anything is cancelled, so progress
                // callbacks still queued from the update are dropped instead of overwriting the
                // launch state.
                ready = false;
                launching = true;
                generation++;
                if (updater != null) {
                    updater.cancel();
                }
                if (worker != null) {
                    worker.interrupt();
                }
                if (apkUpdater != null) {
                    apkUpdater.close();
                }
                // Launch preparation and the locale change run off the UI thread. Only
                // launchGameDirect and finish are posted back to it.
                new Thread(() -> {
                    try {
                        UpdateManager launchManager = new UpdateManager(activity);
                        launchManager.prepareDirectLaunch();
                        if (!new File(activity.getFilesDir(), ".launcher/active-manifest.json").isFile()) {
                            LanguageSettings.prepare(activity);
                        }
                        // A stored Language of "2" selects English. Any other value, including the
                        // default "8" used when nothing is stored, selects Russian.
                        java.util.Locale gameLocale = "2".equals(activity.getSharedPreferences("AdjustFunnelPrefs", 0)
                                .getString("Language", "8")) ? java.util.Locale.ENGLISH : new java.util.Locale("ru");
                        java.util.Locale.setDefault(gameLocale);
                        // Both the JVM default locale and the Activity's resource configuration
                        // are changed before the game starts.
                        android.content.res.Configuration configuration = new android.content.res.Configuration(
                                activity.getResources().getConfiguration());
                        configuration.setLocale(gameLocale);
                        activity.getResources().updateConfiguration(configuration,
                                activity.getResources().getDisplayMetrics());
                        activity.runOnUiThread(() -> {
                            try {
                                launchManager.launchGameDirect(activity);
                                activity.finish();
                            } catch (Exception launchError) {
                                launchError(launchError);
                            }
                        });
                    } catch (Exception launchError) {
                        activity.runOnUiThread(() -> launchError(launchError));
                    }
                }, "NevarethGameStart").start();
                return;
            }
            // Any other id is treated as a link. A null link, the literal text "null" or an empty
            // string does nothing, and anything else opens with ACTION_VIEW.
            String link = scene.link(id);
            if (link == null || link.equals("null") || link.isEmpty()) {
                return;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception error) {
            Log.e("NevarethLauncher", "Action failed", error);
        }
    }

    /**
     * Restores launching to false and ready to true so play can be tried again. generation stays
     * bumped, so the cancelled update's callbacks remain ignored. The dialog is skipped when the
     * Activity is already gone.
     */
    private void launchError(Exception error) {
        launching = false;
        ready = true;
        Log.e("NevarethLauncher", "Game launch failed", error);
        if (!destroyed) {
            new AlertDialog.Builder(activity)
                    .setMessage(scene.message("launch_error"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
