/*
 * Stand-in for the device that hosts the launcher: Robolectric runs the app, and this class does
 * the device's part (its ABI), drives the screen as a player's finger would, starts the stub
 * server and writes PNGs of the screen. Run alone it is the start command:
 *   mvn -B test -Dtest=LauncherHost -Dsteps=tap:main_play
 * which starts the stub server on the sample client, opens the launcher Activity with native
 * graphics on a 1920x1080 display, lets the update run to its end, writes
 * target/host/screen-0.png, prints the app's log, then does each step (tap:ID, back, button:TEXT,
 * wait:SECONDS), printing the showing dialog's texts and writing a PNG after each.
 */
package com.welvifen.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherHost {
    private static Process server;
    /** What the stub server printed, its requests among it. */
    static final List<String> serverLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    Activity activity;
    LauncherScene scene;
    private Bitmap bitmap;
    private LauncherViewport viewport;
    private JSONObject layout;

    /** This machine's ABI as the device reports it. */
    static String machineAbi() {
        return System.getProperty("os.arch").matches("aarch64|arm64") ? "arm64-v8a" : "x86_64";
    }

    /**
     * The device's part: its ABI, this process's own pid, 4 GB of free storage, a media player that
     * plays anything, a key store.
     */
    static void device() throws Exception {
        org.robolectric.shadows.ShadowProcess.setPid((int) ProcessHandle.current().pid());
        stubs.AndroidKeyStoreProvider.install();
        httpsAsOnTheDevice();
        android.content.pm.PackageInfo installed = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager()).getInternalMutablePackageInfo("com.welvifen.ru");
        installed.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(signer())};
        installed.signingInfo = null;
        ShadowBuild.setSupportedAbis(new String[] {machineAbi()});
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
    }

    private static boolean httpsInstalled;

    /**
     * HTTPS goes through the device's own HttpURLConnection (Android's OkHttp in android-all), not
     * the JVM's, which answers a 401 to a streamed POST with an exception where a device returns it.
     */
    private static synchronized void httpsAsOnTheDevice() {
        if (httpsInstalled) return;
        httpsInstalled = true;
        try {
            java.net.URL.setURLStreamHandlerFactory(protocol ->
                    protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) {
            // Set once per JVM.
        }
    }

    /** The certificate the stub signs its APKs with, which the installed app is signed with too. */
    static byte[] signer() throws Exception {
        return stubs.StubServer.apkCertificate(Path.of("stubs")).getEncoded();
    }

    /**
     * The package manager's part, which Robolectric does not parse: registers what the APK holds
     * (from aapt's dump of it, and the stub's signer) for each path the app will parse it at.
     */
    static void registerApk(File apk, File... paths) throws Exception {
        Process dump = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
        String badging = new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        dump.waitFor();
        java.util.regex.Matcher fields = java.util.regex.Pattern.compile(
                "package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
        java.util.regex.Matcher sdk = java.util.regex.Pattern.compile("sdkVersion:'(\\d+)'").matcher(badging);
        if (!fields.find() || !sdk.find()) throw new IllegalStateException(badging);
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = fields.group(1);
        info.setLongVersionCode(Long.parseLong(fields.group(2)));
        info.versionName = fields.group(3);
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.minSdkVersion = Integer.parseInt(sdk.group(1));
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(signer())};
        for (File path : paths) {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .setPackageArchiveInfo(path.getPath(), info);
        }
    }

    /** An APK as the stub server makes them, with this versionCode. */
    static File builtApk(int versionCode) throws Exception {
        File apk = File.createTempFile("built", ".apk");
        Files.write(apk.toPath(), stubs.StubServer.makeApk(Path.of("stubs"), versionCode));
        return apk;
    }

    /** A fresh copy of the sample client in stubs/client, for a server to publish. */
    static File client() throws Exception {
        Path source = Path.of("stubs/client"), target = Files.createTempDirectory("client");
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : walk.toList()) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(copy);
                else Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target.toFile();
    }

    /** Starts the stub server (stopping one that runs) and waits until it listens. */
    static synchronized void server(File client, String... options) throws Exception {
        stopServer();
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                "stubs.StubServer", "--client", client.getPath()));
        command.addAll(List.of(options));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(),
                StandardCharsets.UTF_8));
        boolean ready = false;
        for (String line; !ready && (line = output.readLine()) != null; ) {
            System.out.println("[stub] " + line);
            ready = line.startsWith("STUB_SERVER_READY");
        }
        if (!ready) throw new IllegalStateException("The stub server did not start");
        Thread drain = new Thread(() -> output.lines().forEach(line -> {
            serverLog.add(line);
            System.out.println("[stub] " + line);
        }));
        drain.setDaemon(true);
        drain.start();
    }

    static synchronized void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** Opens the launcher Activity on a display of this size and plays the intro to its end. */
    LauncherHost open(int width, int height) throws Exception {
        org.robolectric.RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().windowFocusChanged(true).get();
        scene = (LauncherScene) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        layout = LauncherScene.json(activity, "layout.json");
        viewport = new LauncherViewport(layout);
        viewport.resize(width, height, 0, 0, 0, 0);
        draw();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        draw();
        return this;
    }

    /** Draws a frame and returns the texts it drew. */
    List<String> draw() {
        List<String> texts = new ArrayList<>();
        scene.draw(new Canvas(bitmap) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    Bitmap bitmap() {
        return bitmap;
    }

    /** Taps the middle of a control, as the layout places it on this screen. */
    void tap(String id) throws Exception {
        JSONArray controls = layout.getJSONArray("controls");
        for (int index = 0; index < controls.length(); index++) {
            JSONObject control = controls.getJSONObject(index);
            if (!control.getString("id").equals(id)) continue;
            JSONArray r = control.getJSONArray("rect");
            RectF rect = viewport.rect((float) r.getDouble(0), (float) r.getDouble(1),
                    (float) r.getDouble(2), (float) r.getDouble(3));
            tapAt(viewport.left + rect.centerX() * viewport.scale, viewport.top + rect.centerY() * viewport.scale);
            return;
        }
        throw new IllegalArgumentException("No control " + id);
    }

    void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses the button with this text on the newest dialog. */
    static void button(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        } else if (dialog != null && click(dialog.getWindow().getDecorView(), text)) {
            return;
        }
        throw new IllegalArgumentException("No button " + text);
    }

    /** The texts the newest dialog shows, joined by "|". */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return String.join("|", texts);
    }

    private static void collect(android.view.View view, List<String> texts) {
        if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), texts);
            }
        }
    }

    private static boolean click(android.view.View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                if (click(((ViewGroup) view).getChildAt(index), text)) return true;
            }
        }
        return false;
    }

    /**
     * Whether the launcher's update worker has ended; it frees the update lock after Play shows,
     * and the main thread then runs its last post, which clears busy.
     */
    static boolean workerEnded() {
        boolean ended = Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("NevarethDownloadAndInflate"));
        if (ended) ShadowLooper.idleMainLooper();
        return ended;
    }

    /** Lets the main thread run while the app's workers do their part, until the condition holds. */
    static boolean waitUntil(long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * The browser's part: starts the sign-in screen the game asked for, follows the authorize page
     * it opens to the stub's redirect and delivers that redirect back to the screen, changed by
     * redirect first (the identity for a real browser).
     */
    static void browser(Activity game,
            java.util.function.UnaryOperator<String> redirect) throws Exception {
        Intent screen = shadowOf(game).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, screen).setup();
        Activity login = controller.get();
        Intent[] view = new Intent[1];
        waitUntil(10_000, () -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) view[0] = next;
            return view[0] != null || login.isFinishing();
        });
        if (view[0] == null) return;
        controller.pause();
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(view[0].getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String location = page.getResponseCode() == 302 ? page.getHeaderField("Location") : null;
        page.disconnect();
        if (location != null) controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(redirect.apply(location))));
        controller.resume();
        waitUntil(10_000, login::isFinishing);
    }

    void png(File file) throws Exception {
        draw();
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        device();
        server(client());
        try {
            open(1920, 1080);
            boolean ready = waitUntil(120_000, () -> {
                List<String> texts = draw();
                return (texts.contains("ИГРАТЬ") || texts.contains("PLAY")) && workerEnded();
            });
            System.out.println("HOST update finished, ready=" + ready);
            png(new File("target/host/screen-0.png"));
            String steps = System.getProperty("steps", "");
            int number = 0;
            for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                String[] parts = step.split(":", 2);
                switch (parts[0]) {
                    case "tap" -> tap(parts[1]);
                    case "back" -> ModernLauncher.back(activity);
                    case "button" -> button(parts[1]);
                    case "wait" -> waitUntil((long) (Double.parseDouble(parts[1]) * 1000), () -> false);
                    default -> throw new IllegalArgumentException("Unknown step " + step);
                }
                waitUntil(1000, () -> false);
                Intent started = shadowOf(activity).getNextStartedActivity();
                String dialog = dialogText();
                System.out.println("HOST step " + step + " started=" + (started == null ? "-" : started)
                        + " finishing=" + activity.isFinishing() + (dialog.isEmpty() ? "" : " dialog=" + dialog));
                // The game's stand-in Activity is started as the system would start it.
                if (started != null && started.getComponent() != null && started.getComponent()
                        .getClassName().equals("com.estsoft.cabal.androidtv.CabalActivity")) {
                    Activity game = Robolectric.buildActivity(com.estsoft.cabal.androidtv.CabalActivity.class,
                            started).setup().get();
                    com.estsoft.cabal.androidtv.CabalActivity.loadEngine(game);
                }
                png(new File("target/host/screen-" + ++number + ".png"));
            }
        } finally {
            stopServer();
        }
    }
}
