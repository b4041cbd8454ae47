/*
 * Drives the launcher through content updates against a stub server that LauncherHost starts with
 * options such as --fail, --missing or --schema. Each test then checks what landed under the app's
 * files directory, the stats file the update writes, and the log lines and dialogs the player
 * sees. Every test resets the device and gets a fresh served client tree in device(), and stop()
 * shuts the server down. The field client is the served tree, while files() points into the
 * installed copy: change() alters what the server offers, and writing through files() alters what
 * is already installed.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.estsoft.cabal.androidtv.j;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/** Content updates from the launcher's start against the stub update server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentUpdateTest {
    private final LauncherHost host = new LauncherHost();
    private File client;

    @Before
    public void device() throws Exception {
        LauncherHost.device();
        client = LauncherHost.client();
    }

    @After
    public void stop() throws Exception {
        LauncherHost.stopServer();
    }

    /** Cuts a run off once its journal is written, where the commit reports it is installing. */
    static final StreamingUpdate.Listener CUT_AFTER_JOURNAL = new StreamingUpdate.Listener() {
        @Override public void changed(long downloaded, long total, long checked, long checkTotal, long files,
                long totalFiles, double speed, boolean done) { }
        // Throwing here aborts the run from inside the commit, so transaction.json stays on disk
        // while installed files still hold the older release; the staging test relies on this to
        // check the replay on the next start.
        @Override public void installing(long current, long total) {
            throw new IllegalStateException("CUT");
        }
    };

    static JSONObject json(File file) throws Exception {
        // Reads the whole file as UTF-8 before parsing. A missing or half-written file throws,
        // which the full-check test catches while it polls.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private boolean playable() throws Exception {
        // Waits up to 60 s for the play label to be drawn and for the update worker to have ended,
        // so later assertions that read installed files and stats do not race the worker.
        return LauncherHost.waitUntil(60_000, () -> host.draw().contains("ИГРАТЬ") && LauncherHost.workerEnded());
    }

    private File files(String path) {
        return new File(host.activity.getFilesDir(), path);
    }

    @Test
    public void firstUpdateInstallsTheClientThenPlayStartsTheGame() throws Exception {
        // The launcher opens before any server runs, so its first attempt has to fail.
        host.open(1920, 1080);
        // With no server yet the run fails; Retry, once it is up, runs the update while the main
        // thread runs one task at a time, so each screen the run posts is drawn.
        assertTrue(LauncherHost.waitUntil(20_000, () -> dialogText().endsWith("Код: NETWORK_OR_STORAGE")));
        LauncherHost.server(client, "--game-version", "7");
        LauncherHost.button("Повторить");
        boolean installingShown = false;
        // Pumps the main looper one task at a time, sleeping 10 ms whenever it is idle so the
        // worker can post more, and draws after every task. Idling the looper in bulk could run
        // past the short-lived installing screen. The loop gives up after 30 s.
        for (long end = System.currentTimeMillis() + 30_000; !installingShown && System.currentTimeMillis() < end; ) {
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            installingShown = host.draw().contains("Установка файлов: 10 из 10");
        }
        assertTrue(installingShown);
        assertTrue(playable());
        assertTrue(json(files(".reborn/active-state.json")).getBoolean("confirmed"));
        // The signed manifest, its signature, the verification index, a bundle part, the interface
        // and shader assets, and the native library for the ABI the tests run on must all be
        // installed.
        for (String path : List.of(".launcher/active-manifest.json", ".launcher/active-manifest.sig",
                ".launcher/verification-index.bin", "data/bundle/part2.dat", "cegui/layouts/login.layout",
                "shader/basic.glsl", LauncherHost.machineAbi() + "/libmain.so")) {
            assertTrue(path, files(path).isFile());
        }
        // Only this machine's ABI directory is installed: on x86_64 the arm64-v8a directory must
        // be absent, and on any other machine the x86_64 one.
        assertFalse(files(LauncherHost.machineAbi().equals("x86_64") ? "arm64-v8a" : "x86_64").exists());
        // PreparedClient's record counts the same 10 files that the stats below attribute to the
        // mirrors.
        assertEquals(10, PreparedClient.read(host.activity).files);
        JSONObject stats = stats();
        // Blobs named on the primary host come from the mirrors; the three parts sharing a digest
        // prefix come as one bundle.
        assertEquals(0, stats.getInt("primaryDownloadFiles"));
        assertEquals(10, stats.getInt("mirrorDownloadFiles"));
        assertEquals(1, stats.getInt("bundleDownloads"));
        // Play finishes the launcher and starts the game Activity; the static version checked last
        // must equal the 7 given with --game-version.
        host.tap("main_play");
        assertTrue(LauncherHost.waitUntil(10_000, () -> host.activity.isFinishing()));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.estsoft.cabal.androidtv.CabalActivity", started.getComponent().getClassName());
        assertEquals(7, j.version);
    }

    @Test
    public void aFailingMirrorFallsBackToTheNextOne() throws Exception {
        // Mirrors 1 and 3 are made to fail, so all 10 files must come from mirrors 2 and 4, with
        // at least one fallback counted.
        LauncherHost.server(client, "--fail", "mirror1.content.launcher.updates.example",
                "--fail", "mirror3.content.launcher.updates.example");
        host.open(1920, 1080);
        assertTrue(playable());
        JSONObject stats = stats();
        assertEquals(0, stats.getInt("mirror1DownloadFiles") + stats.getInt("mirror3DownloadFiles"));
        assertEquals(10, stats.getInt("mirror2DownloadFiles") + stats.getInt("mirror4DownloadFiles"));
        assertTrue(stats.getInt("mirrorFallbacks") > 0);
        assertNotNull(PreparedClient.read(host.activity));
    }

    private boolean logged(String message) {
        // Matches by prefix on the launcher's log tag, so messages with trailing details such as
        // counts still match.
        return ShadowLog.getLogsForTag("NevarethLauncher").stream().anyMatch(item -> item.msg.startsWith(message));
    }

    private JSONObject stats() throws Exception {
        return json(files(".launcher/verification-stats.json"));
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog has been shown yet, so waitUntil can poll before
        // the first error appears without a null check.
        return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private void change(String path, String text) throws Exception {
        // Writes into the served client tree, not the installed copy, so the next release the
        // server offers differs from what the device holds.
        Files.writeString(new File(client, path).toPath(), text);
    }

    @Test
    public void theReceiptStartsAtOnceAndOnlyAChangedReleaseIsDownloaded() throws Exception {
        LauncherHost.server(client);
        host.open(1920, 1080);
        assertTrue(playable());
        // A second host opens while the first install is on disk. It must report ready at once and
        // then find the release unchanged in the background.
        new LauncherHost().open(1920, 1080);
        assertTrue(logged("INSTANT_READY files=10"));
        assertTrue(LauncherHost.waitUntil(20_000, () -> logged("BACKGROUND_RELEASE_UNCHANGED")));
        change("data/config/client.ini", "[client]\nchannel=next\n");
        LauncherHost.server(client);
        // Clearing the log makes sure the next INSTANT_READY comes from this open, not from the
        // earlier one.
        ShadowLog.clear();
        host.open(1920, 1080);
        assertTrue(logged("INSTANT_READY files=10"));
        assertTrue(LauncherHost.waitUntil(30_000, () -> logged("VERIFICATION_READY")));
        // Only the changed client.ini is downloaded, the other 9 files count as unchanged without
        // a stat, and the new text ends up installed.
        assertEquals(1, stats().getInt("downloadFiles"));
        assertEquals(9, stats().getInt("unchangedWithoutStat"));
        assertEquals("[client]\nchannel=next\n", Files.readString(files("data/config/client.ini").toPath()));
    }

    @Test
    public void theFullCheckFromSettingsReplacesAnAlteredFile() throws Exception {
        LauncherHost.server(client);
        host.open(1920, 1080);
        assertTrue(playable());
        // Alters the installed shader while the served copy stays as it was, so the full check
        // must find exactly one file to fetch.
        Files.writeString(files("shader/basic.glsl").toPath(), "altered");
        host.tap("settings");
        LauncherHost.button("Полная проверка");
        // Polls the stats file for fullCheck. The file may be missing or mid-write while the check
        // runs, so any read or parse failure counts as not yet.
        assertTrue(LauncherHost.waitUntil(30_000, () -> {
            try {
                return stats().getBoolean("fullCheck");
            } catch (Exception notYet) {
                return false;
            }
        }));
        assertEquals(1, stats().getInt("downloadFiles"));
        assertEquals(Files.readString(new File(client, "shader/basic.glsl").toPath()),
                Files.readString(files("shader/basic.glsl").toPath()));
    }

    @Test
    public void aStagedFileIsReusedAndACutOffCommitIsReplayed() throws Exception {
        LauncherHost.server(client);
        host.open(1920, 1080);
        assertTrue(playable());
        // A listener that ignores every progress call, used where a run must complete.
        StreamingUpdate.Listener quiet = (a, b, c, d, e, f, g, h) -> { };
        // A release cut off once its files are all staged, before its journal, leaves its new
        // client.ini staged. Robolectric's clock stands still in the run, so each notice moves it
        // past the 80 ms throttle and the listener sees every file end.
        change("data/config/client.ini", "[client]\nrelease=b\n");
        change("shader/basic.glsl", "release b");
        LauncherHost.server(client);
        StreamingUpdate.Listener cutWhenStaged = (d, t, ch, ct, f, tf, s, done) -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(80));
            // f reaching tf is the moment the last file is staged, so the throw lands before the
            // journal is written, as the next assertion confirms.
            if (f == tf) throw new IllegalStateException("CUT");
        };
        assertThrows(IllegalStateException.class, () -> new StreamingUpdate(host.activity, cutWhenStaged).run());
        assertFalse(files(".launcher/transaction.json").exists());
        // The next release keeps that client.ini: it is moved from the older staging, not fetched.
        change("shader/basic.glsl", "release c");
        LauncherHost.server(client);
        new StreamingUpdate(host.activity, quiet).run();
        assertEquals(1, stats().getInt("reusedStagingFiles"));
        assertEquals("[client]\nrelease=b\n", Files.readString(files("data/config/client.ini").toPath()));
        // A run cut off once its journal is written is replayed by the next start.
        change("shader/basic.glsl", "release d");
        LauncherHost.server(client);
        assertThrows(IllegalStateException.class, () -> new StreamingUpdate(host.activity, CUT_AFTER_JOURNAL).run());
        // The journal remains while the installed shader still holds release c, so the commit had
        // not touched that file yet.
        assertTrue(files(".launcher/transaction.json").isFile());
        assertEquals("release c", Files.readString(files("shader/basic.glsl").toPath()));
        // Opening the launcher replays the journal: afterwards it is gone and release d is
        // installed.
        host.open(1920, 1080);
        assertTrue(playable());
        assertFalse(files(".launcher/transaction.json").exists());
        assertEquals("release d", Files.readString(files("shader/basic.glsl").toPath()));
    }

    @Test
    public void errorsReachThePlayerAndRetryRunsAgain() throws Exception {
        LauncherHost.server(client);
        // Registers the root filesystem with 100 blocks and none free or available, so the space
        // check fails and the dialog states the required size.
        ShadowStatFs.registerStats("/", 100, 0, 0);
        host.open(1920, 1080);
        assertTrue(LauncherHost.waitUntil(20_000, () -> dialogText().equals(
                "Недостаточно места: Нужно 268,45 МБ, свободно 0,00 МБ. Освободите ещё 268,45 МБ.")));
        // Resets the device so storage is normal again for the remaining failures.
        LauncherHost.device();
        // Each server start brings in one failure and Retry runs again. The codes appear in turn:
        // a bad manifest signature, a 404 for a missing file, and an incomplete client once the
        // native library is gone from the served tree.
        LauncherHost.server(client, "--bad-signature", "manifest");
        host.open(1920, 1080);
        assertTrue(LauncherHost.waitUntil(20_000, () -> dialogText().endsWith("Код: MANIFEST_SIGNATURE")));
        LauncherHost.server(client, "--missing", "data/config/client.ini");
        LauncherHost.button("Повторить");
        assertTrue(LauncherHost.waitUntil(20_000, () -> dialogText().endsWith("Код: HTTP_404")));
        Files.delete(new File(client, LauncherHost.machineAbi() + "/libmain.so").toPath());
        LauncherHost.server(client);
        LauncherHost.button("Повторить");
        assertTrue(LauncherHost.waitUntil(20_000, () -> dialogText().endsWith("Код: INCOMPLETE_CLIENT")));
        // A fresh served tree restores the deleted library, so the final Retry succeeds.
        client = LauncherHost.client();
        LauncherHost.server(client);
        LauncherHost.button("Повторить");
        assertTrue(playable());
    }

    @Test
    public void schemaOnePackagesInstallThenTheNextRunChecksTheFilesInPlace() throws Exception {
        // A server serving schema 1 at game version 3 must still install the listed files, and the
        // next open must reach play again.
        LauncherHost.server(client, "--schema", "1", "--game-version", "3");
        host.open(1920, 1080);
        assertTrue(playable());
        for (String path : List.of("data/bundle/part1.dat", "cegui/layouts/login.layout", "shader/basic.glsl",
                LauncherHost.machineAbi() + "/libmain.so")) {
            assertTrue(path, files(path).isFile());
        }
        host.open(1920, 1080);
        assertTrue(playable());
        // Changing an installed file under schema 1 is refused with a code that asks for a current
        // manifest, rather than the file being repaired.
        Files.writeString(files("data/bundle/part1.dat").toPath(), "changed on disk");
        host.open(1920, 1080);
        assertTrue(LauncherHost.waitUntil(20_000,
                () -> dialogText().endsWith("Код: LEGACY_CONTENT_CHANGED_REQUIRES_CURRENT_MANIFEST")));
    }
}
