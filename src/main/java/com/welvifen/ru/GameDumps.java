/*
 * Collects records of native crashes in the game process, turns them into JSON reports and posts
 * them to a diagnostics endpoint. On the game side, gameThread persists the policy, loads the
 * native library, writes a timestamped identity file and schedules a periodic job. About 2.5 s
 * later, gameReady arms the native handler with a .site file path. drain runs only on the single
 * worker thread, whether reached through upload, job or manual. It prunes expired files, derives
 * one report per crash record, posts the reports and leaves .ack or .rejected markers. The static
 * flags are guarded by the class lock that the synchronized methods share.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Plain native crash diagnostics for closed beta testers. */
public final class GameDumps {
    /**
     * Milliseconds in seven days (7 × 24 × 60 × 60 × 1000 = 604,800,000); used as the retention
     * window and as the extra grace period for .who files.
     */
    static final long WEEK = 7L * 24L * 60L * 60L * 1000L;
    /**
     * JobScheduler id; schedule looks up a pending job by this id so that repeated calls leave the
     * existing job in place.
     */
    private static final int JOB = 5129042;
    /**
     * A single thread means that two drain passes never overlap, so the directory scans and
     * uploads cannot race each other.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set while an upload-triggered drain is queued or running, and cleared in its finally block,
     * so bursts of upload calls collapse into one pass.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();
    /**
     * Matches identity file names built from stem: a 13-digit millisecond time, the pid and the
     * version code, for example "<millis>_1234_42.who".
     */
    private static final Pattern WHO = Pattern.compile(
            "(\\d{13})_(\\d{1,9})_(\\d{1,7})\\.who");

    /**
     * Becomes true only after the native library loads; initialize reads it to decide whether
     * consent can be passed to native code yet.
     */
    private static volatile boolean loaded;
    /**
     * Set by gameThread; identity and gameReady do nothing until it is true.
     */
    private static volatile boolean threadStarted;
    /**
     * Set once arm succeeds, so gameReady installs the handler at most once per process.
     */
    private static boolean armed;
    /**
     * The .site file handed to the native handler; drain's pruning skips it even when it is old.
     */
    private static File activeSite;
    /**
     * Last login written to a .who file; an identical login is not written again.
     */
    private static String lastIdentity;

    static boolean enabled(Context c) {
        return true;
    }

    /**
     * Holds the policy flags, the since time, the salt used for report ids, the pending manual id
     * and the last accepted receipt.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("native_game_dumps", Context.MODE_PRIVATE);
    }

    /**
     * Lives under the no-backup files directory, so crash markers and reports are excluded from
     * device backups.
     */
    static File dir(Context c) {
        return new File(c.getNoBackupFilesDir(), "native-game-dumps");
    }

    static native boolean arm(String site);

    static native void prepareThread();

    static native void allow(boolean consent);

    /**
     * listFiles returns null for a missing or unreadable directory; returning an empty array lets
     * callers loop without a null check.
     */
    private static File[] files(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Russian unless the launcher language preference is exactly "en"; an absent preference counts
     * as Russian.
     */
    private static boolean ru(Context c) {
        return !"en".equals(c.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("language", "ru"));
    }

    private static String title(Context c) {
        return ru(c) ? "Отправлять дампы сбоев игры"
                : "Send game crash dumps";
    }

    /**
     * Falls back to 0 when the package lookup fails; the value becomes the third part of every
     * stem.
     */
    static int version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses the Discord identity store only when the last provider is exactly "discord", otherwise
     * the VK one. It returns the id only if it is 1–32 characters of letters, digits, dot,
     * underscore or hyphen, and otherwise an empty string.
     */
    static String account(Context c) {
        boolean discord = "discord".equals(c.getSharedPreferences("cabal_login_provider",
                Context.MODE_PRIVATE).getString("last", "vk"));
        String name = discord ? "cabal_discord_identity" : "cabal_vk_identity";
        String value = c.getSharedPreferences(name, Context.MODE_PRIVATE)
                .getString("game_user_id", "");
        return value != null && value.matches("[A-Za-z0-9._-]{1,32}") ? value : "";
    }

    /**
     * Launcher-side path: persists the policy, schedules the job and queues a drain, but never
     * loads the native library.
     */
    static void launcher(Activity a) {
        initialize(a);
        schedule(a);
        upload(a);
    }

    /**
     * Fills the dialog with an explanation and, if a report was ever accepted, its selectable
     * receipt id. The padding is 16 dp, so a density of 2.75 gives 44 px.
     */
    static void settings(Activity a, AlertDialog.Builder b) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
        box.setPadding(pad, 0, pad, 0);

        TextView info = new TextView(a);
        info.setText(ru(a)
                ? "Диагностика сбоев включена автоматически для ЗБТ. На игровой сервер отправляются время, техническая причина, стек, модель устройства и игровой аккаунт. Переписка и содержимое памяти не отправляются."
                : "Crash diagnostics are automatically enabled for the closed beta. Time, technical cause, stack, device model and game account are sent to the game server. Chat and memory contents are not sent.");
        box.addView(info);

        String receipt = prefs(a).getString("receipt", "");
        if (!receipt.isEmpty()) {
            TextView rid = new TextView(a);
            rid.setPadding(0, pad / 2, 0, 0);
            rid.setTextIsSelectable(true);
            rid.setText((ru(a) ? "Последний принятый отчёт: " : "Last accepted report: ") + receipt);
            box.addView(rid);
        }
        b.setView(box);
    }

    static synchronized void initialize(Context c) {
        Context app = c.getApplicationContext();
        // Runs its body only until required_policy 1 is committed; every later call returns here.
        if (prefs(app).getInt("required_policy", 0) == 1) return;
        // since is set a week back, so drain's lower bound max(now − WEEK, since) still admits
        // crashes from the week before the first run.
        SharedPreferences.Editor editor = prefs(app).edit()
                .putBoolean("enabled", true)
                .putInt("required_policy", 1)
                .putLong("since", System.currentTimeMillis() - WEEK);
        // The salt is created only if absent, so report ids derived from it stay stable for the
        // same crash file.
        if (!prefs(app).contains("salt")) {
            editor.putString("salt", UUID.randomUUID().toString());
        }
        // On a failed commit nothing is treated as persisted; the next call retries, and consent
        // is not passed to native code.
        if (!editor.commit()) return;
        // If the library is not loaded yet, load passes consent when it succeeds.
        if (loaded) allow(true);
    }

    /**
     * User-requested report. The id saved in manual_pending is reused while its .json still
     * exists, so repeated requests before an upload do not create extra reports.
     */
    static void manual(Context c, Receipt receipt) {
        Context app = c.getApplicationContext();
        initialize(app);
        schedule(app);
        worker.execute(() -> {
            String id = "";
            boolean ok = false;
            try {
                id = prefs(app).getString("manual_pending", "");
                if (id.isEmpty() || !(new File(dir(app), id + ".json")).isFile()) {
                    JSONObject report = GameExitHistory.describe(app);
                    id = report.getString("id");
                    saveReport(app, report);
                    prefs(app).edit().putString("manual_pending", id).commit();
                }
                drain(app);
                // The report counts as sent only if drain wrote its .ack marker.
                ok = (new File(dir(app), id + ".ack")).isFile();
            } catch (IOException | JSONException | RuntimeException ignored) {
            }
            // Runs on the worker thread. The id is passed when it was sent or is still queued as
            // .json, and an empty string otherwise.
            receipt.done(ok || (new File(dir(app), id + ".json")).isFile() ? id : "", ok);
        });
    }

    interface Receipt {
        void done(String id, boolean sent);
    }

    /**
     * The file name comes from the report's own id field, so the file matches the .ack or
     * .rejected marker drain later writes for it.
     */
    static void saveReport(Context c, JSONObject report) throws IOException, JSONException {
        File dir = dir(c);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("directory");
        }
        write(new File(dir, report.getString("id") + ".json"), report.toString());
    }

    /**
     * Periodic 15-minute job requiring any network connection. Scheduler errors are swallowed, so
     * a failure here never reaches the game thread.
     */
    private static void schedule(Context c) {
        try {
            JobScheduler scheduler = c.getSystemService(JobScheduler.class);
            if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(c,
                            GameDumpJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15L * 60L * 1000L)
                    .build());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A LinkageError leaves loaded false, so the next call tries loading again. Once loaded, the
     * library gets the native consent if the policy is already persisted, as initialize gives it
     * only to a library that is loaded.
     */
    private static synchronized boolean load(Context c) {
        if (!loaded) {
            try {
                System.loadLibrary("nev_game_crash");
                loaded = true;
                if (prefs(c).getInt("required_policy", 0) == 1) allow(true);
            } catch (LinkageError e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entry point on the game thread. initialize runs before load so that load sees the persisted
     * policy and passes consent. threadStarted is set before identity, otherwise identity would
     * skip writing. Arming is deferred 2500 ms to the main looper.
     */
    public static void gameThread(Context c) {
        if (c == null || !enabled(c)) return;
        Context app = c.getApplicationContext();
        try {
            initialize(app);
            if (load(app)) prepareThread();
            threadStarted = true;
            identity(app, account(app));
            schedule(app);
            upload(app);
            new Handler(Looper.getMainLooper()).postDelayed(() -> gameReady(app), 2500L);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Refreshes the identity first, because the account can change after login, then arms once. On
     * API 30+ the site name is stored as the process state summary so androidStack can match the
     * system exit record to this site file.
     */
    static synchronized void gameReady(Context c) {
        if (!threadStarted || !enabled(c)) return;
        try {
            identity(c, account(c));
            if (armed || !load(c)) return;
            File dir = dir(c);
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            activeSite = new File(dir, stem(c) + ".site");
            armed = arm(activeSite.getAbsolutePath());
            if (armed && Build.VERSION.SDK_INT >= 30) {
                c.getSystemService(ActivityManager.class).setProcessStateSummary(
                        activeSite.getName().getBytes(StandardCharsets.US_ASCII));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * For pid 1234 and version 42 this gives "<millis>_1234_42"; the pid and version parts are
     * what findLogin and androidStack parse back.
     */
    private static String stem(Context c) {
        return System.currentTimeMillis() + "_" + android.os.Process.myPid()
                + "_" + version(c);
    }

    /**
     * Each distinct login gets a new timestamped .who file, so findLogin can choose the one in
     * effect when a crash happened. An invalid login is stored as an empty string. lastIdentity
     * changes only after a successful write, so a failed write is retried.
     */
    static synchronized void identity(Context c, String login) {
        if (!enabled(c) || !threadStarted) return;
        String value = login != null && login.matches("[A-Za-z0-9._-]{1,32}")
                ? login : "";
        if (value.equals(lastIdentity)) return;
        try {
            File dir = dir(c);
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            write(new File(dir, stem(c) + ".who"), value);
            lastIdentity = value;
        } catch (IOException ignored) {
        }
    }

    /**
     * AtomicFile writes to a separate file and renames it on finishWrite, so readers never see
     * partial content; failWrite discards the attempt.
     */
    private static void write(File file, String text) throws IOException {
        AtomicFile dest = new AtomicFile(file);
        FileOutputStream out = dest.startWrite();
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            dest.finishWrite(out);
        } catch (IOException e) {
            dest.failWrite(out);
            throw e;
        }
    }

    /**
     * Throws once the total would pass limit bytes; with a limit of 64, a 70-byte file fails on
     * the first chunk.
     */
    private static String read(File file, int limit) throws IOException {
        try (InputStream input = new AtomicFile(file).openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = input.read(buffer)) != -1; ) {
                if (output.size() + n > limit) throw new IOException("size");
                output.write(buffer, 0, n);
            }
            return output.toString("UTF-8");
        }
    }

    static void upload(Context c) {
        // compareAndSet lets only one caller queue a drain; others return while it is pending or
        // running.
        if (!enabled(c) || !queued.compareAndSet(false, true)) return;
        Context app = c.getApplicationContext();
        worker.execute(() -> {
            try {
                drain(app);
            } finally {
                queued.set(false);
            }
        });
    }

    /**
     * Returns the Future so the caller can cancel it. An interrupting cancel stops drain at its
     * next isInterrupted check, and done runs either way.
     */
    static Future<?> job(Context c, Runnable done) {
        return worker.submit(() -> {
            try {
                drain(c);
            } finally {
                done.run();
            }
        });
    }

    /**
     * Picks, among .who files for the dump's pid, the latest one written no later than 999 ms
     * after the crash. With a crash at T, files at T−5000 and T+500 are both eligible and T+500
     * wins, while T+1500 is excluded.
     */
    private static String findLogin(File[] owners, GameDumpFile dump) throws IOException {
        File match = null;
        long best = -1L;
        for (File owner : owners) {
            Matcher m = WHO.matcher(owner.getName());
            if (!m.matches() || Integer.parseInt(m.group(2)) != dump.pid) continue;
            long at = Long.parseLong(m.group(1));
            if (at <= dump.at + 999L && at > best) {
                best = at;
                match = owner;
            }
        }
        if (match == null) return "";
        Matcher m = WHO.matcher(match.getName());
        // matches() sets group values; this cannot fail after the loop's match.
        m.matches();
        // Fills a missing version code from the identity file's name.
        if (dump.apk == 0) {
            dump.apk = Integer.parseInt(m.group(3));
        }
        String value = read(match, 64);
        return value.matches("[A-Za-z0-9._-]{1,32}") ? value : "";
    }

    /**
     * Order: persist the policy, let GameExitHistory queue new records, prune, build reports from
     * crash records, then post every .json.
     */
    static void drain(Context c) {
        Context app = c.getApplicationContext();
        if (!enabled(app)) return;
        initialize(app);
        File dir = dir(app);
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        GameExitHistory.queueNew(app);
        long now = System.currentTimeMillis();
        // Because since was set a week before initialization, this normally equals now − WEEK; if
        // since is absent, the bound becomes now and every older record is skipped.
        long oldest = Math.max(now - WEEK,
                prefs(app).getLong("since", now));
        File[] all = files(dir);
        // Non-.who files older than the bound are deleted, except the active site file. .who files
        // survive one extra week so findLogin can still match crashes near the window's edge.
        for (File old : all) {
            if ((old.lastModified() < oldest && !old.getName().endsWith(".who"))
                    && !old.equals(activeSite)) {
                old.delete();
            } else if (old.getName().endsWith(".who") && old.lastModified() < oldest - WEEK) {
                old.delete();
            }
        }
        // Engine crash records are read from two folders under the files directory; signal-site
        // records come from the dump directory.
        File[] sources = {new File(app.getFilesDir(), "crash_pending"),
                new File(app.getFilesDir(), "crash_sent"), dir};

        for (File source : sources) {
            for (File item : files(source)) {
                if (!enabled(app) || Thread.currentThread().isInterrupted()) return;
                boolean engine = GameDumpFile.ENGINE.matcher(item.getName()).matches();
                // The dump directory contributes only SITE-named files and the other sources only
                // ENGINE-named ones.
                if (source.equals(dir)) {
                    if (!GameDumpFile.SITE.matcher(item.getName()).matches()) continue;
                } else if (!engine) {
                    continue;
                }
                // Files changed in the last 3 s are skipped as possibly still being written, and
                // so are files outside the window.
                if (item.lastModified() < oldest || item.lastModified() > now - 3000L) {
                    continue;
                }
                try {
                    String salt = prefs(app).getString("salt", "");
                    if (salt.isEmpty()) return;
                    // A name-based UUID of salt|filename, so the same file always yields the same
                    // id and an existing .ack, .json or .rejected marker stops it from being
                    // processed again.
                    String id = UUID.nameUUIDFromBytes((salt + '|' + item.getName())
                            .getBytes(StandardCharsets.UTF_8)).toString();
                    File receipt = new File(dir, id + ".ack");
                    File report = new File(dir, id + ".json");
                    if (receipt.exists() || report.exists() || (new File(dir,
                            id + ".rejected")).exists()) continue;
                    GameDumpFile dump = GameDumpFile.read(item);
                    String collector = engine ? "engine" : "signal_site";
                    // On API 31+, a site record is replaced by the system's native crash trace
                    // when that trace yields more frames.
                    if (!engine && Build.VERSION.SDK_INT >= 31) {
                        GameDumpFile nativeDump = androidStack(app, item, dump);
                        if (nativeDump != null) {
                            dump = nativeDump;
                            collector = "android_stack";
                        }
                    }
                    if (dump == null) continue;
                    // Wall-clock process start: with now 1,000,000, elapsed 500,000 and start at
                    // 400,000 this gives 900,000; records of this pid from then on belong to the
                    // running process.
                    long started = now - SystemClock.elapsedRealtime()
                            + android.os.Process.getStartElapsedRealtime();
                    // Also dropped: times more than 60 s in the future, and site records whose
                    // process lived on past the signal.
                    if (dump.at < oldest || dump.at > now + 60000L
                            || (dump.pid == android.os.Process.myPid()
                            && dump.at >= started - 1000L)
                            || (!engine && survivedSignal(app, dump))) continue;
                    // SUPPORTED_ABIS[0] is the device's preferred ABI.
                    write(report, dump.json(id, findLogin(all, dump), collector,
                            Build.SUPPORTED_ABIS[0]).toString());
                } catch (IOException | JSONException | RuntimeException ignored) {
                }
            }
        }

        // Upload pass. 200/201 writes an .ack and the receipt, and deletes the report. 400/409/413
        // writes a .rejected marker holding the status, which stops the id from being rebuilt. Any
        // other status, or any I/O error, ends the pass and keeps the report for the next run.
        for (File report : files(dir)) {
            if (!enabled(app) || Thread.currentThread().isInterrupted()) return;
            if (!report.getName().endsWith(".json")) continue;
            try {
                String text = read(report, 16384);
                JSONObject dump = new JSONObject(text);
                if (dump.getLong("at") < oldest) {
                    report.delete();
                    continue;
                }
                String id = dump.getString("id");
                int status = post(text, id);
                if (status == 200 || status == 201) {
                    // Re-check in case diagnostics were disabled during the upload.
                    if (!enabled(app)) return;
                    write(new File(dir, id + ".ack"), "");
                    prefs(app).edit().putString("receipt", id).commit();
                    report.delete();
                } else if (status == 400 || status == 409 || status == 413) {
                    write(new File(dir, id + ".rejected"), String.valueOf(status));
                    report.delete();
                } else {
                    return;
                }
            } catch (IOException ignored) {
                return;
            } catch (JSONException ignored) {
                report.delete();
            }
        }
    }

    /**
     * Parses the pid and version from the site name and skips the current pid. It looks at up to 8
     * exit records for that pid and accepts a native crash whose state summary equals the site
     * name, which gameReady stored. It returns null, so the caller keeps its record, unless the
     * trace has more frames than the fallback.
     */
    private static GameDumpFile androidStack(Context c, File site,
                                              GameDumpFile fallback) {
        Matcher m = GameDumpFile.SITE.matcher(site.getName());
        if (!m.matches()) return null;
        int pid = Integer.parseInt(m.group(2));
        if (pid == android.os.Process.myPid()) return null;
        byte[] marker = site.getName().getBytes(StandardCharsets.US_ASCII);
        try {
            for (ApplicationExitInfo item : c.getSystemService(ActivityManager.class)
                    .getHistoricalProcessExitReasons(c.getPackageName(), pid, 8)) {
                if (item.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE
                        || !Arrays.equals(marker, item.getProcessStateSummary())) {
                    continue;
                }
                GameDumpFile dump = fallback == null ? new GameDumpFile() : fallback;
                dump.pid = pid;
                dump.apk = Integer.parseInt(m.group(3));
                // Without a fallback, the crash time comes from the exit record.
                if (fallback == null) dump.at = item.getTimestamp();
                try (InputStream trace = item.getTraceInputStream()) {
                    if (trace == null) return null;
                    List<String> frames = NativeCrashFrames.read(trace, dump);
                    if (frames.size() <= dump.frames.size()) return null;
                    dump.frames.clear();
                    dump.frames.addAll(frames);
                }
                return dump;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Returns true when the first returned exit record not older than dump.at − 1000 is more than
     * 60 s after the dump. A record at T+120000 gives true, one at T+2000 gives false. Below API
     * 30, with no record or on error, it returns false.
     */
    private static boolean survivedSignal(Context c, GameDumpFile dump) {
        if (Build.VERSION.SDK_INT < 30) return false;
        try {
            ActivityManager am = c.getSystemService(ActivityManager.class);
            for (ApplicationExitInfo item : am.getHistoricalProcessExitReasons(
                    c.getPackageName(), dump.pid, 16)) {
                if (item.getTimestamp() < dump.at - 1000L) continue;
                return item.getTimestamp() > dump.at + 60000L;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    private static int post(String body, String expected) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(
                "https://launcher.example/diagnostics/v1/crash")
                .openConnection();
        try {
            // Redirects are not followed, so the body is only ever posted to this endpoint.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(5500);
            con.setReadTimeout(8000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = con.getOutputStream()) {
                output.write(data);
            }
            int status = con.getResponseCode();
            // A success status counts only when X-Report-ID echoes the id; otherwise the
            // IOException stops drain before any .ack is written.
            if ((status == 200 || status == 201)
                    && !expected.equals(con.getHeaderField("X-Report-ID"))) {
                throw new IOException("Missing receipt");
            }
            return status;
        } finally {
            con.disconnect();
        }
    }
}
