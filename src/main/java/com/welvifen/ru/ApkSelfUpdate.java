/*
 * Looks for a newer build of this app in a signed remote manifest, offers it in a dialog, then
 * downloads and verifies the package and hands it to the system installer through ApkFileProvider.
 * check runs discover on a worker thread, and a newer version leads to offerWhenReady, download,
 * validateApk, readyToInstall and install. The activity must pass its activity results to result.
 * Worker threads report back only through post on the main-thread handler. Each flow captures an
 * operation number, so results from a flow that has since been replaced or cancelled are dropped.
 * The closed, cancelled, connection, transfer and worker fields let close and cancel stop whatever
 * is running.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;

import org.json.JSONObject;

final class ApkSelfUpdate {
    /**
     * Supplied by the owner. While it returns false, the offer is postponed and install refuses to
     * start.
     */
    interface Gate { boolean canShow(); }
    /**
     * The manifest's signature is fetched from this same address with ".sig" appended.
     */
    private static final String FEED =
            "https://apk-feed.launcher.updates.example/apk/current/manifest.json";
    /**
     * Request codes that result matches against when the activity passes back its results.
     */
    static final int INSTALL = 8601;
    static final int PERMISSION = 8602;

    private final Activity activity;
    private final LauncherScene scene;
    private final Gate gate;
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Per-language fallback messages from the assets, used by text when the scene has no
     * translation for a key.
     */
    private final JSONObject bundled;
    private Dialog dialog;
    private TextView details;
    private ProgressBar progress;
    /**
     * Manifest shown in the latest offer; download reads it, so it must be set before the update
     * button is pressed.
     */
    private JSONObject offered;
    private ApkDownload transfer;
    /**
     * Volatile so that close and cancel on the main thread can disconnect a read that is blocked
     * on the worker thread.
     */
    private volatile HttpURLConnection connection;
    private Thread worker;
    /**
     * Time of the last progress post, used to limit progress updates to one every 150 ms.
     */
    private long lastProgress;
    /**
     * closed stays set after close; cancelled is cleared at the start of each check and download.
     * checkpoint throws while either is set.
     */
    private volatile boolean closed, cancelled;
    /**
     * Raised by check, download and cancel; a posted result runs only if this still equals the
     * value captured when its flow began.
     */
    private volatile int operation;
    /**
     * busy spans a download and an install that has started. versionAllowed is true only after a
     * check that found no newer version.
     */
    private boolean busy, versionAllowed;
    /**
     * Kept as one instance so that check can remove a pending retry before it starts.
     */
    private final Runnable retryCheck = () -> check(false);

    ApkSelfUpdate(Activity activity, LauncherScene scene, Gate gate) throws Exception {
        this.activity = activity;
        this.scene = scene;
        this.gate = gate;
        try (InputStream in = activity.getAssets().open("launcher/texts.json")) {
            // Reads at most 2 MiB. The constructor throws if the asset is missing or has no
            // "messages" object.
            bundled = new JSONObject(new String(AtomicFiles.readBytes(in, 2_097_152L), "UTF-8"))
                    .getJSONObject("messages");
        }
    }

    boolean busy() { return busy; }
    boolean canPlay() { return versionAllowed && !busy; }
    /**
     * A null state means the installed version is current and play is allowed; any other key
     * blocks canPlay and goes to the scene for display.
     */
    private void versionState(String state) { versionAllowed = state == null; scene.apkState(state); }
    String checkLabel() { return text("apk_check"); }
    private String text(String key) {
        // When scene.message gives back the key itself, the key counts as untranslated and the
        // bundled table for the scene language is used instead, with the key as the last fallback.
        String value = scene.message(key);
        return value.equals(key) ? bundled.optJSONObject(scene.language()).optString(key, key) : value;
    }
    /**
     * Runs the task on the main thread, and drops it if the updater was closed or the activity is
     * finishing by the time it runs.
     */
    private void post(Runnable task) { handler.post(() -> {
        if (!closed && !activity.isFinishing()) task.run();
    }); }
    /**
     * Discards the task if check, download or cancel has raised operation since the flow captured
     * expected.
     */
    private void post(int expected, Runnable task) { post(() -> {if (operation == expected) task.run();}); }
    /**
     * Called between blocking steps on worker threads, so that close and cancel take effect at the
     * next step as an InterruptedIOException.
     */
    private void checkpoint() throws IOException {
        if (closed || cancelled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("APK_CANCELLED");
    }

    /**
     * After this, check and download return at once. Pending posts and retries are removed and any
     * running transfer, connection and worker is stopped.
     */
    void close() {
        closed = true;
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        if (transfer != null) transfer.cancel();
        if (connection != null) connection.disconnect();
        if (worker != null) worker.interrupt();
        if (dialog != null) dialog.dismiss();
    }

    private long installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
    }
    /**
     * Redirects are disabled, so any status other than 200, a 3xx included, fails with APK_HTTP.
     * The connection times out after 15 seconds and a read after 30 seconds, and the request asks
     * for an unencoded body.
     */
    private HttpURLConnection open(String url) throws Exception {
        checkpoint();
        SignedManifest.requireTrustedUrl(url);
        HttpURLConnection response =
                (HttpURLConnection) new URL(url).openConnection();
        connection = response;
        response.setInstanceFollowRedirects(false);
        response.setConnectTimeout(15_000);
        response.setReadTimeout(30_000);
        response.setRequestProperty("Accept-Encoding", "identity");
        if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
            response.disconnect();
            throw new IOException("APK_HTTP");
        }
        return response;
    }
    private byte[] fetch(String url, int max) throws Exception {
        HttpURLConnection response = open(url);
        // Reads at most max bytes. The finally block clears connection so that a later cancel does
        // not disconnect a request that has finished.
        try (InputStream input = response.getInputStream()) {
            return AtomicFiles.readBytes(input, max);
        } finally {
            response.disconnect();
            connection = null;
        }
    }
    /**
     * Verifies an EdDSA signature, built on SHA-512, over the raw manifest bytes exactly as
     * received. The public key is the DER asset read as X.509, and the signature text is Base64.
     */
    private void verifySignature(byte[] manifest, byte[] signatureText)
            throws Exception {
        byte[] key;
        try (InputStream input = activity.getAssets()
                .open("reborn/update_public_key.der")) {
            key = AtomicFiles.readBytes(input, 65_536);
        }
        EdDSAEngine verifier = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        verifier.initVerify(new EdDSAPublicKey(
                new X509EncodedKeySpec(key)));
        if (!verifier.verifyOneShot(manifest, Base64.decode(signatureText, Base64.DEFAULT)))
            throw new SecurityException("APK_SIGNATURE");
    }
    /**
     * Returns the verified manifest when it offers a newer build, installable on this device and
     * signed with a certificate the installed app has. Returns null when the installed version is
     * already current.
     */
    private JSONObject discover() throws Exception {
        byte[] manifest = null;
        // The signature is fetched before the manifest, so a pair fetched across a change of the
        // feed can fail to verify. Up to three attempts fetch both again, and only the third
        // failure is thrown.
        for (int attempt = 0; attempt < 3; attempt++) {
            byte[] signatureText = fetch(FEED + ".sig", 4096);
            manifest = fetch(FEED, 65_536);
            try { verifySignature(manifest, signatureText); break; }
            catch (SecurityException exception) {
                if (attempt == 2) throw exception;
            }
        }
        // Parsing happens only after the signature matched, so every field read below comes from
        // signed bytes.
        JSONObject update = new JSONObject(new String(manifest, "UTF-8"));
        if (update.getInt("schema") != 1) throw new SecurityException("APK_SCHEMA");
        ApkUpdatePolicy.metadata(update.getString("packageName"),
                activity.getPackageName(), update.getLong("versionCode"),
                update.getLong("size"), update.getString("sha256"),
                update.getString("url"), update.getInt("minSdk"));
        String certificate = update.getString("certificateSha256");
        if (!certificate.matches("[0-9a-f]{64}"))
            throw new SecurityException("APK_CERTIFICATE");
        // Not newer: a staged package whose version is not above the installed one is deleted, and
        // null means up to date. For example, installed 42 and manifest 42 return null.
        if (update.getLong("versionCode") <= installed()) {
            File stale = ApkFileProvider.file(activity);
            if (stale.isFile()) {
                PackageInfo staged = activity.getPackageManager()
                        .getPackageArchiveInfo(stale.getPath(), 0);
                if (staged != null && staged.getLongVersionCode() <= installed())
                    stale.delete();
            }
            return null;
        }
        // The manifest's certificate digest must be one of the installed app's signer digests, so
        // an update signed by another certificate is rejected before any download.
        PackageInfo installed = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        Set<String> installedCertificates = certificates(installed);
        if (!installedCertificates.contains(certificate))
            throw new SecurityException("APK_CERTIFICATE");
        if (update.getInt("minSdk") > Build.VERSION.SDK_INT)
            throw new IOException("APK_ANDROID_VERSION");
        return update;
    }
    /**
     * Does nothing while closed, busy or while a worker thread is alive, so at most one check or
     * download runs at a time. visible decides whether dialogs report the outcome, and the
     * automatic retry passes false.
     */
    void check(boolean visible) {
        if (closed || busy || (worker != null && worker.isAlive())) return;
        handler.removeCallbacks(retryCheck);
        cancelled = false;
        versionState("apk_checking");
        final int expected = ++operation;
        if (visible) showInfo(text("apk_checking"));
        worker = new Thread(() -> {
            try {
                JSONObject update = discover();
                post(expected, () -> {
                    // A null update clears the block on play; a newer version keeps play blocked
                    // until it is installed.
                    versionState(update == null ? null : "apk_required");
                    if (update == null) {
                        if (visible) showInfo(text("apk_current"));
                    } else {
                    if (visible && dialog != null) dialog.dismiss();
                    offerWhenReady(update, expected);
                    }});
            } catch (Exception exception) {
                // Any failure, including a bad signature or a network error, blocks play and
                // schedules a silent retry after 10 seconds. The next check removes that retry
                // before starting, so retries do not pile up.
                Log.w("NevarethLauncher", "APK_UPDATE_CHECK_FAILED", exception);
                post(expected, () -> {
                    versionState("apk_check_blocked");
                    if (visible) showInfo(text("apk_check_failed"));
                    handler.postDelayed(retryCheck, 10_000);
                });
            }
        }, "NevarethApkCheck");
        worker.start();
    }
    /**
     * Polls every 300 ms until the gate allows a dialog and the activity has window focus. It
     * stops once closed or when a newer operation has replaced this one.
     */
    private void offerWhenReady(JSONObject update, int expected) {
        if (closed || operation != expected) return;
        if (!gate.canShow() || !activity.hasWindowFocus()) {
            handler.postDelayed(() -> offerWhenReady(update, expected), 300);
            return;
        }
        offered = update;
        // The size is shown in decimal megabytes: 52,428,800 bytes prints as "52.4 MB".
        String message = text("apk_available")
                .replace("{version}", update.optString("versionName"))
                + "\n" + text("apk_required") + "\n"
                + String.format(Locale.ROOT, "%.1f MB", update.optLong("size") / 1_000_000.0);
        JSONObject notes = update.optJSONObject("notes");
        if (notes != null && !notes.optString(scene.language(), "").isEmpty())
            message += "\n\n" + notes.optString(scene.language());
        show(message, text("apk_update"), this::download, text("apk_later"), () -> {}, false);
    }
    /**
     * Collects the SHA-256 hex digest of each signer certificate, taken from signingInfo when
     * present and otherwise from the signatures array. Missing info or no signers throws, so an
     * empty set is never returned.
     */
    private static Set<String> certificates(PackageInfo info) throws Exception {
        if (info == null) throw new SecurityException("APK_CERTIFICATE_INFO");
        Signature[] signatures = info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length == 0)
            throw new SecurityException("APK_CERTIFICATE_INFO");
        Set<String> digests = new HashSet<>();
        for (Signature signature : signatures)
            digests.add(StreamingUpdate.hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        return digests;
    }
    /**
     * Checks size, then hashes the file in 1 MiB chunks with a cancellation check on each chunk,
     * then compares the parsed archive's package, version and signers with the manifest and the
     * installed app. Checking the size first skips hashing a file that cannot match.
     */
    private void validateApk(File file, JSONObject expected) throws Exception {
        if (file.length() != expected.getLong("size"))
            throw new SecurityException("APK_SIZE");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1_048_576];
            for (int read; (read = input.read(buffer)) != -1;) {
                checkpoint();
                digest.update(buffer, 0, read);
            }
        }
        if (!StreamingUpdate.hex(digest.digest()).equals(expected.getString("sha256")))
            throw new SecurityException("APK_HASH");
        PackageManager packages = activity.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(
                file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        // A null result means the archive could not be parsed. A minSdk above this device also
        // rejects the package.
        if (archive == null || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new SecurityException("APK_PARSE");
        ApkUpdatePolicy.archive(activity.getPackageName(), archive.packageName,
                expected.getLong("versionCode"), archive.getLongVersionCode(),
                installed.getLongVersionCode(), certificates(installed),
                certificates(archive), expected.getString("certificateSha256"));
        // The version name must match the manifest exactly, in addition to the version code
        // checked by the policy.
        if (!expected.getString("versionName").equals(archive.versionName))
            throw new SecurityException("APK_VERSION");
    }
    /**
     * Same one-worker guard as check, and offered must also be set. The dialog shows a progress
     * bar, and backing out of it cancels the download.
     */
    private void download() {
        if (closed || busy || offered == null || (worker != null && worker.isAlive())) return;
        busy = true; cancelled = false; lastProgress = 0;
        final int expected = ++operation;
        show(text("apk_downloading"), null, null, text("apk_cancel"), this::cancel, true);
        JSONObject update = offered;
        ApkDownload download = transfer = new ApkDownload();
        worker = new Thread(() -> {
            File apk = ApkFileProvider.file(activity);
            // The partial file is named after the expected hash, so bytes left from a different
            // release are never counted as already downloaded.
            File staging = new File(apk.getParentFile(),
                    update.optString("sha256") + ".partial.apk");
            try {
                AtomicFiles.ensureDirectory(apk.getParentFile());
                boolean installedReady = false;
                // A ready file that still passes validation is used as it is. If validation fails,
                // downloading goes ahead, unless the failure came from a cancel, which checkpoint
                // throws again.
                if (apk.isFile()) {
                    try { validateApk(apk, update); installedReady = true; }
                    catch (Exception cached) { checkpoint(); }
                }
                if (!installedReady) {
                long needed = update.getLong("size");
                long available = new android.os.StatFs(apk.getParent())
                        .getAvailableBytes();
                // For a 100,000,000-byte package with 40,000,000 bytes already staged, at least
                // 60,000,000 + 33,554,432 bytes must be free.
                long already = Math.min(needed, staging.length());
                // Keep 32 MB of headroom beyond the bytes still to download.
                if (available < needed - already + 32L * 1_048_576)
                    throw new IOException("APK_STORAGE");
                SignedManifest.requireTrustedUrl(update.getString("url"));
                download.fetch(update.getString("url"), staging, needed,
                        (done, size, speed) -> downloadProgress(expected, done, size, speed));
                post(expected, () -> { if (details != null)
                    details.setText(text("apk_verifying")); });
                // The staged copy is validated before it replaces the ready file, so the ready
                // file is replaced here only by a package that passed validation.
                validateApk(staging, update); checkpoint();
                if (apk.exists() && !apk.delete()) throw new IOException("APK_STORAGE");
                if (!staging.renameTo(apk)) throw new IOException("APK_STORAGE");
                }
                checkpoint();
                post(expected, this::readyToInstall);
            } catch (Exception exception) {
                // Only a hash mismatch removes the partial file; other failures keep it, so a
                // retry can count those bytes.
                if ("APK_HASH".equals(exception.getMessage()) && staging.exists()) staging.delete();
                Log.w("NevarethLauncher", "APK_UPDATE_DOWNLOAD_FAILED", exception);
                // A user cancel suppresses the failure dialog. Any other failure offers a retry
                // together with the error code.
                post(expected, () -> {
                    busy = false;
                    if (!cancelled)
                        show(text("apk_download_failed") + "\n"
                                        + errorCode(exception),
                                text("apk_retry"), this::download,
                                text("apk_later"), () -> {}, false);});
            }
        }, "NevarethApkDownload");
        worker.start();
    }
    /**
     * Messages made of "APK_" and 1 to 60 upper-case letters, digits or underscores are shown as
     * they are, so "APK_STORAGE" stays APK_STORAGE. Otherwise a socket timeout gives APK_TIMEOUT
     * and anything else gives the generic code.
     */
    private static String errorCode(Exception exception) {
        String message = exception.getMessage();
        if (message != null && message.matches("APK_[A-Z_0-9]{1,60}"))
            return message;
        if (exception instanceof java.net.SocketTimeoutException)
            return "APK_TIMEOUT";
        return "APK_NETWORK_OR_STORAGE";
    }
    /**
     * Posts at most one update every 150 ms, but always posts the call where done equals size. The
     * bar runs from 0 to 1000: 25,000,000 of 100,000,000 bytes sets it to 250 and shows 25%.
     */
    private void downloadProgress(int expected, long done, long size, double speed) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastProgress < 150 && done != size) return;
        lastProgress = now;
        post(expected, () -> {
            if (progress != null) progress.setProgress((int) (1000L * done / size));
            if (details != null) details.setText(text("apk_downloading") + "\n"
                    + String.format(Locale.ROOT, "%.2f / %.2f MB (%d%%) · %.2f MB/s",
                    done / 1_000_000.0, size / 1_000_000.0, done * 100 / size, speed / 1_000_000));
        });
    }
    /**
     * Raising operation first drops any result the stopped worker still posts, and cancelled makes
     * the worker's checkpoints throw.
     */
    private void cancel() {
        operation++; cancelled = true;
        if (transfer != null) transfer.cancel();
        if (connection != null) connection.disconnect();
        if (worker != null) worker.interrupt();
        busy = false;
    }
    /**
     * Reached after a successful download and on return from the permission settings screen. Does
     * nothing if the last download was cancelled.
     */
    private void readyToInstall() {
        if (cancelled) return;
        busy = false;
        show(text("apk_ready"), text("apk_install"), this::install, text("apk_later"), () -> {}, false);
    }
    /**
     * Refuses while the gate is closed. Without permission to install unknown apps, it offers the
     * settings screen instead, whose return comes back through result as PERMISSION.
     */
    private void install() {
        try {
            if (!gate.canShow()) { showInfo(text("apk_wait_game")); return; }
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                show(text("apk_permission"), text("apk_allow"), () -> {
                    try { activity.startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())), PERMISSION);
                    } catch (Exception fallback) { showInfo(text("apk_permission")); }
                }, text("apk_later"), () -> {}, false); return;
            }
            Uri uri = ApkFileProvider.uri(activity);
            // The intent grants temporary read access to the provider's address. The ClipData
            // repeats the same URI so that the grant covers it there too.
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.setClipData(ClipData.newRawUri("APK", uri));
            // busy stays set until result receives the INSTALL outcome, which keeps canPlay false
            // while the installer is open.
            busy = true;
            activity.startActivityForResult(intent, INSTALL);
        } catch (Exception exception) { busy = false; showInfo(text("apk_install_failed")); }
    }
    /**
     * PERMISSION shows the ready prompt again, and its install button checks the permission again.
     * INSTALL clears busy and reports whether the installer returned success.
     */
    void result(int request, int resultCode) {
        if (request == PERMISSION) readyToInstall();
        if (request == INSTALL) {
            busy = false;
            showInfo(text(resultCode == Activity.RESULT_OK ? "apk_installed" : "apk_install_cancelled"));
        }
    }
    private void showInfo(String message) { show(message, text("close"), () -> {}, null, null, false); }
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Replaces any open dialog, so only one updater dialog is shown at a time. details and
     * progress are reassigned here, which is where the progress and verifying updates write. A
     * null label leaves that button out.
     */
    private void show(String message, String primary, Runnable action, String secondary,
                      Runnable secondaryAction, boolean cancelable) {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(18), dp(24), dp(18));
        root.setBackgroundColor(Color.rgb(15, 25, 39));
        TextView title = new TextView(activity); title.setText(text("apk_title"));
        title.setTextSize(22); title.setTextColor(Color.WHITE); root.addView(title);
        details = new TextView(activity); details.setText(message); details.setTextSize(16);
        details.setTextColor(Color.rgb(218, 227, 239)); details.setPadding(0, dp(14), 0, dp(14));
        root.addView(details); progress = null;
        if (cancelable) {
            progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(1000); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(12)));
        }
        LinearLayout buttons = new LinearLayout(activity); buttons.setGravity(Gravity.END);
        root.addView(buttons);
        // Each button closes the dialog before running its action, so an action that calls show
        // opens its dialog after the old one is gone.
        if (secondary != null) addButton(buttons, secondary, () -> { dialog.dismiss(); secondaryAction.run(); });
        if (primary != null) addButton(buttons, primary, () -> { dialog.dismiss(); action.run(); });
        dialog.setOnCancelListener(d -> { if (cancelable) cancel(); });
        dialog.setContentView(root); dialog.show();
        Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is 90% of the screen, capped at 600 dp.
        window.setLayout(Math.min(dp(600), (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    private void addButton(LinearLayout row, String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.rgb(39, 61, 91)));
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = dp(12); row.addView(button, params);
    }
}
