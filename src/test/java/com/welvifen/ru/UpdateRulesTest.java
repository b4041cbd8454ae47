/*
 * Tests the rules that guard a content update. The manifest's file list is validated first, each
 * fetched blob must match its size and digest, and a leftover journal must agree with the
 * manifest. The file also covers rollback and interrupted-install recovery on both install paths:
 * schema-1 StreamingUpdate with StreamTransaction, and UpdateManager with TransactionalInstaller.
 * It then checks the mirror order, the progress and rate arithmetic, and the verification index
 * the update relies on. runWith is the shared harness: it edits the published manifest and returns
 * the exception the update run must throw.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the content update rests on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * The application context, whose files directory is where every update in these tests
     * installs.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A listener with eight parameters that ignores all progress reports.
     */
    private final StreamingUpdate.Listener quiet = (a, b, c, d, e, f, g, h) -> { };

    @After
    public void stop() throws Exception {
        LauncherHost.stopServer();
    }

    /** Publishes the sample client's manifest after edit has changed its file list. */
    private Exception runWith(java.util.function.Consumer<JSONArray> edit) throws Exception {
        LauncherHost.device();
        File client = LauncherHost.client();
        LauncherHost.server(client);
        JSONObject manifest;
        // Fetches the manifest the server publishes for the sample client, so the edit starts from
        // valid content.
        try (var input = new URL("https://launcher.updates.example/updates/test/manifest.json").openStream()) {
            manifest = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        edit.accept(manifest.getJSONArray("files"));
        File edited = File.createTempFile("manifest", ".json");
        Files.writeString(edited.toPath(), manifest.toString());
        // Restarts the server with the edited file as its manifest.
        LauncherHost.server(client, "--manifest", edited.getPath());
        // Returns the exception, so each caller can check its message or its type.
        return assertThrows(Exception.class, () -> new StreamingUpdate(context, quiet).run());
    }

    private static void set(JSONArray files, int index, String key, Object value) {
        try {
            files.getJSONObject(index).put(key, value);
        } catch (Exception error) {
            // Rethrows as unchecked, since the Consumer passed to runWith cannot throw a checked
            // JSON exception.
            throw new IllegalStateException(error);
        }
    }

    @Test
    public void theInventoryIsCheckedBeforeAnythingIsFetched() throws Exception {
        // A path outside the content roots fails as CONTENT_ROOT, and a traversal path fails as a
        // SecurityException.
        assertEquals("CONTENT_ROOT", runWith(files -> set(files, 0, "path", "lib/evil.so")).getMessage());
        assertTrue(runWith(files -> set(files, 0, "path", "data/../../evil")) instanceof SecurityException);
        // An engine path in the file list and a malformed digest both fail as INVENTORY.
        assertEquals("INVENTORY", runWith(files -> set(files, 1, "path", "arm64-v8a/libmain.so")).getMessage());
        assertEquals("INVENTORY", runWith(files -> set(files, 0, "sha256", "ABC")).getMessage());
        // No active state was written, so the failed checks left nothing installed.
        assertFalse(new File(context.getFilesDir(), ".reborn/active-state.json").exists());
    }

    @Test
    public void aDownloadedBlobMustHaveItsSizeAndDigest() throws Exception {
        // Changing entry 2's digest or size after publication makes its fetched blob fail the
        // matching check, FILE_CHECKSUM or UNPACKED_SIZE.
        assertEquals("FILE_CHECKSUM", runWith(files -> set(files, 2, "sha256",
                "0000000000000000000000000000000000000000000000000000000000000000")).getMessage());
        assertEquals("UNPACKED_SIZE", runWith(files -> set(files, 2, "size", 3)).getMessage());
    }

    @Test
    public void theJournalMustMatchTheSignedManifest() throws Exception {
        LauncherHost.device();
        LauncherHost.server(LauncherHost.client());
        // CUT_AFTER_JOURNAL stops the run after the journal is written, which leaves the journal
        // on disk for the next run.
        assertThrows(IllegalStateException.class, () -> new StreamingUpdate(context, ContentUpdateTest.CUT_AFTER_JOURNAL).run());
        File journal = new File(context.getFilesDir(), ".launcher/transaction.json");
        JSONObject tampered = new JSONObject(Files.readString(journal.toPath()));
        // Setting the first file's size to 1 makes the journal disagree with the manifest, so the
        // next run must refuse with JOURNAL_MANIFEST.
        tampered.getJSONArray("files").getJSONObject(0).put("size", 1);
        Files.writeString(journal.toPath(), tampered.toString());
        assertEquals("JOURNAL_MANIFEST", assertThrows(SecurityException.class,
                () -> new StreamingUpdate(context, quiet).run()).getMessage());
    }

    @Test
    public void aRollbackAfterAReleaseWithoutResourcesKeepsTheResources() throws Throwable {
        LauncherHost.device();
        // A status sink that ignores messages and progress.
        UpdateManager.Status status = new UpdateManager.Status() {
            @Override public void set(String message) { }
            @Override public void progress(long done, long total) { }
        };
        // Schema-1 packages install through StreamTransaction, UpdateManager's through
        // TransactionalInstaller.
        for (boolean legacy : new boolean[] {true, false}) {
            // Each install path starts from an empty files directory.
            AtomicFiles.deleteTree(context.getFilesDir());
            File client = LauncherHost.client(), part = new File(context.getFilesDir(), "data/bundle/part1.dat");
            ThrowingRunnable install = legacy ? () -> new StreamingUpdate(context, quiet).run()
                    : () -> new UpdateManager(context).checkAndInstall(status, false);
            LauncherHost.server(client, "--schema", "1");
            install.run();
            // Changing part1 in the client makes the second release differ from the first.
            Files.writeString(new File(client, "data/bundle/part1.dat").toPath(), "b");
            // The second release is published without resource trees.
            LauncherHost.server(client, "--schema", "1", "--no-resources");
            install.run();
            assertEquals("b", Files.readString(part.toPath()));
            // Rolling back must bring part1 back to the first release's content while the UI and
            // shader trees stay in place.
            assertTrue(legacy ? new StreamTransaction(context).rollbackLast("manual") : new UpdateManager(context).rollbackLast());
            assertFalse(Files.readString(part.toPath()).equals("b"));
            assertTrue(new File(context.getFilesDir(), "cegui/layouts/login.layout").isFile()
                    && new File(context.getFilesDir(), "shader/basic.glsl").isFile());
        }
    }

    @Test
    public void anInstallCutBetweenAMoveAndItsFlagIsUndoneAndARerunKeepsWhatCameBack() throws Throwable {
        LauncherHost.device();
        LauncherHost.server(LauncherHost.client(), "--schema", "1");
        new StreamingUpdate(context, quiet).run();
        // The rollback folder, the staging folder and the journal below are the places an install
        // of release b uses.
        File files = context.getFilesDir(), control = new File(files, ".reborn");
        File rollback = new File(control, "rollback/1-b"), staging = new File(control, "staging/b");
        File journalFile = new File(control, "install-journal.json");
        String abi = LauncherHost.machineAbi();
        // The same journal states are replayed against each recoverer in turn.
        for (ThrowingRunnable recover : List.<ThrowingRunnable>of(
                () -> new StreamTransaction(context).recoverInterruptedInstall(),
                () -> new TransactionalInstaller(context).recoverInterruptedInstall())) {
            // Release b's install moved the old data and engine aside and its data live, and was
            // cut off before it wrote newDataActivated.
            rollback.mkdirs();
            // Moves the live data and engine into rollback, as the cut-off install would have
            // done.
            assertTrue(new File(files, "data").renameTo(new File(rollback, "data"))
                    && new File(files, abi).renameTo(new File(rollback, abi)));
            // An empty new data folder and a staging engine folder stand for what the install had
            // activated before the cut.
            assertTrue(new File(files, "data").mkdir() && new File(staging, abi).mkdirs());
            // Only the old-moved flags are set, so recovery must undo the moves.
            JSONObject journal = new JSONObject().put("releaseId", "b").put("abi", abi)
                    .put("staging", staging.getPath()).put("rollback", rollback.getPath())
                    .put("oldDataMoved", true).put("oldEngineMoved", true).put("previousManifest", true);
            Files.writeString(journalFile.toPath(), journal.toString());
            recover.run();
            // The old data is back after the undo.
            assertTrue(new File(files, "data/bundle/part1.dat").isFile());
            // The whole journal again, as a crash after its undo had brought the old trees back
            // leaves it: the next recovery keeps them.
            JSONObject roots = new JSONObject().put("cegui", true).put("shader", true);
            // The journal now records every step through the start of manifest activation, and the
            // recovery must keep the old trees that are already back.
            journal.put("newDataActivated", true).put("newEngineActivated", true)
                    .put("oldResourcesMoved", roots).put("newResourcesActivated", roots)
                    .put("manifestActivationStarted", true);
            Files.writeString(journalFile.toPath(), journal.toString());
            recover.run();
            for (String path : List.of("data/bundle/part1.dat", abi + "/libmain.so", "cegui/layouts/login.layout",
                    "shader/basic.glsl", ".reborn/active-manifest.json", ".reborn/active-state.json")) {
                assertTrue(path, new File(files, path).isFile());
            }
            // Recovery must delete the journal once it finishes.
            assertFalse(journalFile.exists());
            // Removed so that the second recoverer starts without the first one's failed folder.
            AtomicFiles.deleteTree(new File(control, "failed"));
        }
    }

    @Test
    public void mirrorsComeInTheWorkersOrderAndAFailedOneWaitsItsCooldown() {
        // An injected clock starting at 1,000 ms lets the test move time forward without waiting.
        AtomicLong clock = new AtomicLong(1_000);
        ContentMirrors mirrors = new ContentMirrors(clock::get);
        String blob = ContentMirrors.PRIMARY + "a".repeat(64) + ".gz";
        String[] first = mirrors.candidates(blob);
        // A primary blob URL is rewritten to the mirrors in the order 1, 3, 4, 2, and the primary
        // itself is not among the candidates.
        assertArrayEquals(new String[] {ContentMirrors.MIRROR1 + "a".repeat(64) + ".gz",
                ContentMirrors.MIRROR3 + "a".repeat(64) + ".gz", ContentMirrors.MIRROR4 + "a".repeat(64) + ".gz",
                ContentMirrors.MIRROR2 + "a".repeat(64) + ".gz"}, first);
        // Failing the bundle form of the first mirror's URL marks that mirror for blobs too, so it
        // drops to last place.
        mirrors.failed(first[0].replace("/blobs/", "/bundles/").replace(".gz", ".bin"));
        assertEquals(first[0], mirrors.candidates(blob)[3]);
        // Once COOLDOWN_MS has passed, the failed mirror returns to first place.
        clock.addAndGet(ContentMirrors.COOLDOWN_MS);
        assertEquals(first[0], mirrors.candidates(blob)[0]);
        // A bundle URL maps to the mirror's bundles path.
        assertEquals(ContentMirrors.MIRROR1.replace("/blobs/", "/bundles/") + "b".repeat(64) + ".bin",
                mirrors.candidates(ContentMirrors.BUNDLES + "b".repeat(64) + ".bin")[0]);
        // A URL under no known prefix comes back as its only candidate.
        assertArrayEquals(new String[] {"https://launcher.updates.example/x.gz"},
                mirrors.candidates("https://launcher.updates.example/x.gz"));
    }

    @Test
    public void progressAndRateFigures() {
        // Traced: checked(130) is 130−100=30; checked(200) is 100, capped at 50; checked(90) is
        // below 100 and gives 0; files(9) is 9−5=4, capped at 2.
        UpdateProgress progress = new UpdateProgress(100, 5, 50, 2);
        assertEquals(30, progress.checked(130));
        assertEquals(50, progress.checked(200));
        assertEquals(0, progress.checked(90));
        assertEquals(2, progress.files(9));
        // All-zero arguments are rejected.
        assertThrows(IllegalArgumentException.class, () -> new UpdateProgress(0, 0, 0, 0));
        TransferRate rate = new TransferRate();
        // With nothing added, the rate is 0.
        assertEquals(0.0, rate.speed(500), 0);
        rate.add(1_000, 0);
        rate.add(1_000, 1_500);
        // 2,000 bytes over 2 s of activity; the 1 s floor holds just after the start.
        assertEquals(1_000.0, rate.speed(2_000), 0.001);
        // By 7,000 ms the samples are too old to count, so the rate falls to 0.
        assertEquals(0.0, rate.speed(7_000), 0);
        TransferRate start = new TransferRate();
        start.add(3_000, 200);
        // A single sample of 3,000 bytes read at 400 ms is divided by the 1 s floor, which gives
        // 3,000 bytes per second.
        assertEquals(3_000.0, start.speed(400), 0.001);
    }

    @Test
    public void theVerificationIndexIsReusedWhileStampsHoldAndDiscardedWhole() throws Exception {
        File file = new File(context.getFilesDir(), "data/a.dat"), saved = new File(context.getFilesDir(), "index.bin");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "one");
        VerificationIndex index = new VerificationIndex();
        // An entry matches only when the path, the hash and the file stamp all agree.
        index.verified("data/a.dat", "hash", VerificationIndex.stamp(file));
        index.save(saved);
        VerificationIndex loaded = new VerificationIndex();
        loaded.load(saved);
        assertTrue(loaded.matches("data/a.dat", "hash", VerificationIndex.stamp(file)));
        assertFalse(loaded.matches("data/a.dat", "other", VerificationIndex.stamp(file)));
        // Longer content changes the stamp, so the saved entry no longer matches.
        Files.writeString(file.toPath(), "longer");
        assertFalse(loaded.matches("data/a.dat", "hash", VerificationIndex.stamp(file)));
        // Appending a byte corrupts the saved index.
        Files.write(saved.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
        VerificationIndex discarded = new VerificationIndex();
        discarded.verified("data/b.dat", "hash", new long[7]);
        // Loading a corrupt file discards the whole index, including the entry added before the
        // load.
        discarded.load(saved);
        assertFalse(discarded.matches("data/b.dat", "hash", new long[7]));
    }
}
