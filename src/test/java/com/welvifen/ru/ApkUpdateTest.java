/*
 * Robolectric tests of the launcher's self-update. Each test opens LauncherActivity through the
 * LauncherHost helper against a local feed server and presses dialog buttons by their labels. It
 * then checks dialog text, the server's request log, staged files and started intents. Every test
 * gets a fresh device setup, client directory and temporary APK, and the server is stopped
 * afterwards. The last two tests call the content providers and ApkUpdatePolicy directly.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's own update, from its start against the stub feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApkUpdateTest {
    /**
     * Holds the activity under test, which staged() and the providers' file paths depend on.
     */
    private final LauncherHost host = new LauncherHost();
    private File client, apk;

    @Before
    public void device() throws Exception {
        LauncherHost.device();
        client = LauncherHost.client();
        // Passed to the server as --apk-out; its digest also names the partial download file.
        apk = File.createTempFile("offered", ".apk");
    }

    @After
    public void stop() throws Exception {
        LauncherHost.stopServer();
    }

    private static String dialog() {
        return LauncherHost.dialogText();
    }

    private boolean dialogShows(String text) throws Exception {
        // Polls for up to 30 seconds, since the feed check and download run asynchronously.
        return LauncherHost.waitUntil(30_000, () -> dialog().contains(text));
    }

    private File staged(String name) {
        // Staged files sit beside ApkFileProvider's ready file; mkdirs makes sure that directory
        // exists before a test writes into it.
        ApkFileProvider.file(host.activity).getParentFile().mkdirs();
        return new File(ApkFileProvider.file(host.activity).getParentFile(), name);
    }

    /** Starts the launcher against a feed that offers versionCode 2 and waits for the offer. */
    private void offered(String... options) throws Exception {
        // The server offers versionCode 2, and extra options such as --slow-apk are appended.
        List<String> arguments = new java.util.ArrayList<>(List.of("--apk-version", "2", "--apk-out", apk.getPath()));
        arguments.addAll(List.of(options));
        LauncherHost.server(client, arguments.toArray(new String[0]));
        host.open(1920, 1080);
        // The partial file name is the offered APK's SHA-256 plus ".partial.apk"; tests that touch
        // partial files rebuild the same name.
        LauncherHost.registerApk(apk, ApkFileProvider.file(host.activity),
                staged(Hashing.sha256(apk) + ".partial.apk"));
        assertTrue(dialogShows("Доступна версия 1.2."));
    }

    private boolean requestedApk() {
        // Any request under the version-2 release path means the APK itself was downloaded.
        return LauncherHost.serverLog.stream().anyMatch(line -> line.contains("/apk/releases/2/"));
    }

    @Test
    public void anUpToDateFeedLetsPlayThroughAndDeletesAStaleStagedApk() throws Exception {
        LauncherHost.server(client);
        host.open(1920, 1080);
        assertTrue(LauncherHost.waitUntil(30_000, () -> host.draw().contains("ИГРАТЬ")));
        File stale = staged("ready.apk");
        Files.writeString(stale.toPath(), "old");
        // Registers a built version-1 APK, so the feed counts as up to date and the stale
        // "ready.apk" must be removed.
        LauncherHost.registerApk(LauncherHost.builtApk(1), stale);
        host.tap("settings");
        LauncherHost.button("Проверить лаунчер");
        assertTrue(dialogShows("Установлена последняя версия лаунчера."));
        assertFalse(stale.exists());
        assertTrue(host.draw().contains("ИГРАТЬ"));
    }

    @Test
    public void aNewerVersionBlocksPlayAndIsOfferedWithItsNotes() throws Exception {
        offered();
        String offer = dialog();
        assertTrue(offer, offer.contains("Для игры нужна новая версия лаунчера.") && offer.contains(" MB")
                && offer.contains("Исправления версии 1.2"));
        List<String> texts = host.draw();
        // While an update is required, the home screen shows the blocking message and no play
        // label.
        assertTrue(texts.contains("Для игры нужна новая версия лаунчера.") && !texts.contains("ИГРАТЬ"));
    }

    @Test
    public void aFeedWhoseSignatureFailsThreeTimesBlocksPlayAndIsCheckedAgainAfterTenSeconds() throws Exception {
        LauncherHost.server(client, "--bad-signature", "feed");
        host.open(1920, 1080);
        assertTrue(LauncherHost.waitUntil(20_000, () -> host.draw().contains("Проверка лаунчера не удалась, повтор через 10 с.")));
        // The signature file must have been fetched at least three times before the retry message
        // appears.
        assertTrue(LauncherHost.serverLog.stream().filter(line -> line.endsWith("/apk/current/manifest.json.sig")).count() >= 3);
        LauncherHost.server(client);
        // With a good server back, idling the main looper for 10 seconds fires the scheduled
        // recheck.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(LauncherHost.waitUntil(30_000, () -> host.draw().contains("ИГРАТЬ")));
    }

    @Test
    public void aCancelledDownloadKeepsItsBytesResumesAndIsInstalledWithTheGrant() throws Exception {
        // A slow APK stream leaves time to cancel while bytes are still arriving.
        offered("--slow-apk");
        File partial = staged(Hashing.sha256(apk) + ".partial.apk");
        LauncherHost.button("Обновить");
        assertTrue(LauncherHost.waitUntil(10_000, () -> partial.length() > 0));
        LauncherHost.button("Отмена");
        // A condition that never holds turns waitUntil into a fixed 500 ms pause for the cancel to
        // settle.
        LauncherHost.waitUntil(500, () -> false);
        long kept = partial.length();
        // The cancelled download must leave some bytes, but fewer than the whole APK.
        assertTrue(kept > 0 && kept < apk.length());
        host.tap("settings");
        LauncherHost.button("Проверить лаунчер");
        assertTrue(dialogShows("Доступна версия 1.2."));
        LauncherHost.button("Обновить");
        assertTrue(dialogShows("Обновление загружено и проверено."));
        // The resumed request asks for "bytes=<kept>-", the format ApkDownload.fetch sends.
        assertTrue(LauncherHost.serverLog.stream().anyMatch(line -> line.endsWith("bytes=" + kept + "-")));
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Denying install permission first makes the install button lead to the unknown-sources
        // settings screen.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        LauncherHost.button("Установить");
        LauncherHost.button("Разрешить");
        Intent settings = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Simulates coming back from settings with the permission now granted.
        ModernLauncher.activityResult(host.activity, ApkSelfUpdate.PERMISSION, Activity.RESULT_OK);
        LauncherHost.button("Установить");
        Intent install = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(ApkFileProvider.uri(host.activity), install.getData());
        // The install intent must grant read access to the provider URI, since the installer reads
        // the APK through it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ModernLauncher.activityResult(host.activity, ApkSelfUpdate.INSTALL, Activity.RESULT_CANCELED);
        assertTrue(dialogShows("Установка отменена."));
        // A cancelled install leaves the verified ready file at full length.
        assertEquals(bytes.length, ApkFileProvider.file(host.activity).length());
    }

    @Test
    public void aStagedApkIsUsedWithoutDownloadingAndAFailedDownloadKeepsItsPartialFile() throws Exception {
        offered();
        // A complete "ready.apk" already staged must be used without any APK request.
        Files.copy(apk.toPath(), staged("ready.apk").toPath());
        LauncherHost.button("Обновить");
        assertTrue(dialogShows("Обновление загружено и проверено."));
        assertFalse(requestedApk());
        LauncherHost.button("Позже");
        // Removing the ready file forces a download, and a 100-byte partial is seeded to be
        // resumed.
        Files.delete(ApkFileProvider.file(host.activity).toPath());
        File partial = staged(Hashing.sha256(apk) + ".partial.apk");
        Files.write(partial.toPath(), new byte[100]);
        host.tap("settings");
        LauncherHost.button("Проверить лаунчер");
        assertTrue(dialogShows("Доступна версия 1.2."));
        // With the server gone, the download fails and the partial must keep its 100 bytes.
        LauncherHost.stopServer();
        LauncherHost.button("Обновить");
        assertTrue(dialogShows("Не удалось загрузить обновление.\nAPK_NETWORK_OR_STORAGE"));
        assertEquals(100, partial.length());
    }

    @Test
    public void aHashMismatchDeletesThePartialFileAndShortStorageRefuses() throws Exception {
        offered();
        File partial = staged(Hashing.sha256(apk) + ".partial.apk");
        // A zero-filled partial of full length counts as complete, so it goes straight to hashing,
        // fails, and is deleted.
        Files.write(partial.toPath(), new byte[(int) apk.length()]);
        LauncherHost.button("Обновить");
        assertTrue(dialogShows("APK_HASH"));
        assertFalse(partial.exists());
        // Registers tiny filesystem stats (10 blocks, 1 free, 1 available) so the retry is refused
        // for lack of space.
        ShadowStatFs.registerStats("/", 10, 1, 1);
        LauncherHost.button("Повторить");
        assertTrue(dialogShows("APK_STORAGE"));
    }

    @Test
    public void anApkThatDoesNotMatchTheFeedIsRefused() throws Exception {
        offered();
        File other = LauncherHost.builtApk(3);
        // A version-3 build served under the offered name must be rejected on identity, not on its
        // hash.
        LauncherHost.registerApk(other, staged(Hashing.sha256(apk) + ".partial.apk"));
        LauncherHost.button("Обновить");
        assertTrue(dialogShows("APK_IDENTITY"));
    }

    @Test
    public void theProvidersServeOnlyTheirOneApkReadOnly() throws Exception {
        // A bare Activity with both providers registered by authority, with no launcher running.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(ApkFileProvider.class, "com.welvifen.ru.launcher.apk");
        Robolectric.setupContentProvider(UpdateApkProvider.class, "com.welvifen.ru.reborn.update-apk");
        ContentResolver resolver = activity.getContentResolver();
        File ready = ApkFileProvider.file(activity);
        ready.getParentFile().mkdirs();
        Files.writeString(ready.toPath(), "apk bytes");
        try (Cursor row = resolver.query(ApkFileProvider.uri(activity), null, null, null, null)) {
            row.moveToFirst();
            assertEquals("CABAL_Nevareth_Launcher.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size 9 is the length of the "apk bytes" written above.
            assertEquals(9, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        resolver.openFileDescriptor(ApkFileProvider.uri(activity), "r").close();
        // Write mode and any path other than the provider's one URI are refused.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(ApkFileProvider.uri(activity), "w"));
        assertThrows(SecurityException.class, () -> resolver.query(
                Uri.parse("content://com.welvifen.ru.launcher.apk/other"), null, null, null, null));
        File cache = new File(activity.getCacheDir(), "reborn-launcher");
        cache.mkdirs();
        Files.writeString(new File(cache, "CABAL_RU_CBT_2.apk").toPath(), "update");
        // A symlink to the ready file, an unknown name and a missing file must all be refused,
        // along with "rw" mode on a real one.
        Files.createSymbolicLink(new File(cache, "CABAL_RU_CBT_3.apk").toPath(), ready.toPath());
        String base = "content://com.welvifen.ru.reborn.update-apk/";
        try (Cursor row = resolver.query(Uri.parse(base + "CABAL_RU_CBT_2.apk"), null, null, null, null)) {
            row.moveToFirst();
            assertEquals(6, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        resolver.openFileDescriptor(Uri.parse(base + "CABAL_RU_CBT_2.apk"), "r").close();
        for (String refused : List.of("CABAL_RU_CBT_3.apk", "other.apk", "CABAL_RU_CBT_4.apk")) {
            assertThrows(java.io.FileNotFoundException.class,
                    () -> resolver.openFileDescriptor(Uri.parse(base + refused), "r"));
        }
        assertThrows(java.io.FileNotFoundException.class,
                () -> resolver.openFileDescriptor(Uri.parse(base + "CABAL_RU_CBT_2.apk"), "rw"));
    }

    @Test
    public void policyRulesAndErrorCodes() throws Exception {
        String sha = "a".repeat(64), url = "https://apk-feed.launcher.updates.example/apk/releases/2/CABAL_Nevareth_Launcher.apk";
        // A valid baseline; each call below changes one field: package, version, a huge size,
        // uppercase hash, another host, or a query string.
        ApkUpdatePolicy.metadata("p", "p", 2, 10, sha, url, 28);
        for (Runnable bad : List.<Runnable>of(
                () -> metadata("q", 2, 10, sha, url),
                () -> metadata("p", 3, 10, sha, url),
                () -> metadata("p", 2, 2_000_000_000L, sha, url),
                () -> metadata("p", 2, 10, "A".repeat(64), url),
                () -> metadata("p", 2, 10, sha, url.replace("apk-feed.", "other.")),
                () -> metadata("p", 2, 10, sha, url + "?x=1"))) {
            // Every bad field must fail the same way, with SecurityException and the message
            // APK_METADATA.
            assertEquals("APK_METADATA", assertThrows(SecurityException.class, bad::run).getMessage());
        }
        Set<String> signers = Set.of(sha);
        // Valid archive baseline; the three calls below each change one argument (the fifth
        // number, the second signer set, the final digest) and must be refused.
        ApkUpdatePolicy.archive("p", "p", 2, 2, 1, signers, signers, sha);
        assertThrows(SecurityException.class, () -> ApkUpdatePolicy.archive("p", "p", 2, 2, 2, signers, signers, sha));
        assertThrows(SecurityException.class, () -> ApkUpdatePolicy.archive("p", "p", 2, 2, 1, signers, Set.of("b".repeat(64)), sha));
        assertThrows(SecurityException.class, () -> ApkUpdatePolicy.archive("p", "p", 2, 2, 1, signers, signers, "b".repeat(64)));
    }

    /**
     * Rethrows SecurityException unchanged and wraps any other exception, so the lambdas above can
     * call it as plain Runnables.
     */
    private static void metadata(String pkg, long version, long size, String sha, String url) {
        try {
            ApkUpdatePolicy.metadata(pkg, "p", version, size, sha, url, 28);
        } catch (SecurityException refused) {
            throw refused;
        } catch (Exception other) {
            throw new IllegalStateException(other);
        }
    }
}
