/*
 * Drives the three entry points into the game under Robolectric against a local update server, and
 * checks what each one leaves on disk and in preferences. Every test starts from the state
 * installed() builds: a device, a server offering game version 5, and a launcher whose background
 * worker has ended and whose Play label is drawn. started() judges a launch by three conditions:
 * the source activity finishes, the next activity it started is the game activity, and the version
 * field reads 5. withAssets() simulates a damaged install by packing chosen assets into a new apk
 * with aapt and serving them through a wrapped context.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.estsoft.cabal.androidtv.CabalActivity;
import com.estsoft.cabal.androidtv.j;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The three ways into the game: Play, the game's direct launch, and its engine loader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /**
     * Holds the launcher activity, and every files() path resolves against that activity's files
     * directory.
     */
    private final LauncherHost host = new LauncherHost();

    @Before
    public void installed() throws Exception {
        LauncherHost.device();
        LauncherHost.server(LauncherHost.client(), "--game-version", "5");
        host.open(1920, 1080);
        // Waits up to a minute for both the label and the end of the worker, so no test starts
        // against a client that is still installing.
        assertTrue(LauncherHost.waitUntil(60_000, () -> host.draw().contains("ИГРАТЬ") && LauncherHost.workerEnded()));
        // Reset so that started() can only see 5 if the launch under test sets the field again.
        j.version = -1;
    }

    @After
    public void stop() throws Exception {
        // installed() starts a new server for each test, so each one is stopped here.
        LauncherHost.stopServer();
    }

    private File files(String path) {
        // Resolves relative paths under the launcher's private files directory, where the
        // installed client lives.
        return new File(host.activity.getFilesDir(), path);
    }

    private Context context() {
        return host.activity;
    }

    /** The app with some of its assets replaced, as a damaged install would carry them. */
    private Context withAssets(java.util.Map<String, byte[]> replaced) throws Exception {
        // Writes each replaced asset at its relative path in a temporary folder, creating parent
        // folders as needed, and that folder becomes the asset root of the new package.
        java.nio.file.Path folder = Files.createTempDirectory("assets");
        for (var asset : replaced.entrySet()) {
            java.nio.file.Path path = folder.resolve(asset.getKey());
            Files.createDirectories(path.getParent());
            Files.write(path, asset.getValue());
        }
        File apk = new File(folder.toFile(), "app.apk");
        // aapt needs the app manifest and the framework resources to build a package, and
        // inheritIO shows its output in the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-A",
                folder.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        // A non-zero exit fails the test here, before any code reads assets from an apk that was
        // never built.
        assertEquals(0, aapt.waitFor());
        // The AssetManager constructor and addAssetPath are hidden platform API, so both are
        // reached through reflection.
        android.content.res.AssetManager assets = android.content.res.AssetManager.class.getDeclaredConstructor().newInstance();
        android.content.res.AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is overridden, so code under test reads the damaged assets but still
        // finds the real install, preferences and files directory through the launcher activity.
        return new android.content.ContextWrapper(context()) {
            @Override public android.content.res.AssetManager getAssets() {
                return assets;
            }
        };
    }

    private byte[] asset(String name) throws Exception {
        // Reads a whole asset from the real app, so an unchanged asset can be copied into a
        // damaged package next to a changed one.
        return context().getAssets().open(name).readAllBytes();
    }

    private boolean started(Activity from) throws Exception {
        // Gives the source activity up to 10 seconds to finish before the intent and the version
        // are checked.
        return LauncherHost.waitUntil(10_000, from::isFinishing)
                && CabalActivity.class.getName().equals(shadowOf(from).getNextStartedActivity().getComponent().getClassName())
                && j.version == 5;
    }

    @Test
    public void playSetsTheStoredLanguageAndAFailedLaunchLetsPlayBeTriedAgain() throws Exception {
        // The stored language value is 2, and the final locale check shows that this launch ends
        // in English.
        context().getSharedPreferences("AdjustFunnelPrefs", 0).edit().putString("Language", "2").commit();
        File state = files(".reborn/active-state.json");
        File aside = new File(state.getPath() + ".aside");
        // With the active state file moved aside, the first Play tap must fail with the
        // launch-failure dialog while the launcher stays open.
        assertTrue(state.renameTo(aside));
        host.tap("main_play");
        assertTrue(LauncherHost.waitUntil(10_000, () -> LauncherHost.dialogText().contains("Не удалось запустить игру.")));
        assertFalse(host.activity.isFinishing());
        // The file is put back before the dialog is dismissed, so the second tap succeeding proves
        // that a failed launch does not leave Play unusable.
        assertTrue(aside.renameTo(state));
        LauncherHost.button("OK");
        host.tap("main_play");
        assertTrue(started(host.activity));
        assertEquals(Locale.ENGLISH, Locale.getDefault());
    }

    @Test
    public void playRestoresActiveFilesMovedAsideIntoFailed() throws Exception {
        // Imitates an earlier failed launch that moved the data, UI, shader and engine roots into
        // a failed folder, which Play must move back before it starts the game.
        File failed = files(".reborn/failed/1000-launch");
        failed.mkdirs();
        for (String root : new String[] {"data", "cegui", "shader", LauncherHost.machineAbi()}) {
            assertTrue(files(root).renameTo(new File(failed, root)));
        }
        host.tap("main_play");
        assertTrue(started(host.activity));
        assertTrue(files("data/config/client.ini").isFile() && files(LauncherHost.machineAbi() + "/libmain.so").isFile());
    }

    @Test
    public void launchDirectInstallsTheLanguageBundleOnceAndKeepsTheChoiceAfterwards() throws Exception {
        // A stray compiled strings file in the Russian language folder, which the bundle install
        // must move into the bundle's cache backup.
        Files.writeString(files("data/language/russian/strings.cbl").toPath(), "compiled by the game");
        files("_reborn").mkdirs();
        // Index records for client.ini, with its real size and digest, and for the strings file;
        // after the install the strings record must be gone.
        JSONArray records = new JSONArray()
                .put(new JSONObject().put("path", "data/config/client.ini").put("size", files("data/config/client.ini").length())
                        .put("sha256", Hashing.sha256(files("data/config/client.ini"))))
                .put(new JSONObject().put("path", "data/language/russian/strings.cbl").put("size", 20)
                        .put("sha256", "0".repeat(64)));
        Files.writeString(files("_reborn/package-index.json").toPath(), new JSONObject().put("schema", 1)
                .put("kind", "common").put("files", records).toString());
        context().getSharedPreferences("AdjustFunnelPrefs", 0).edit().putString("Language", "2").commit();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LanguageSettings.launchDirect(game);
        assertTrue(started(game));
        // complete.json in the bundle folder marks the bundle install as done, and the second run
        // relies on it to skip the install.
        File bundle = files(".language-ru-en-20261010-r3");
        assertTrue(new File(bundle, "complete.json").isFile());
        // The first run rewrites the stored language value from 2 to 8.
        assertEquals("8", context().getSharedPreferences("AdjustFunnelPrefs", 0).getString("Language", ""));
        assertFalse(files("data/language/russian/strings.cbl").exists());
        assertTrue(new File(bundle, "cache-backup/russian/strings.cbl").isFile());
        // The root layout is patched to name the DejaVuSans font, and the original is kept under
        // the bundle's backup folder.
        assertTrue(Files.readString(files("cegui/layouts/root.layout").toPath()).contains("DejaVuSans"));
        assertTrue(new File(bundle, "backup/cegui/layouts/root.layout").isFile());
        // The rewritten index carries the patched layout's new digest and no longer lists the
        // moved strings file.
        PackageIndex index = new PackageIndex(Files.readAllBytes(files("_reborn/package-index.json").toPath()), "common", null);
        assertEquals(Hashing.sha256(files("cegui/layouts/connecting_ui.layout")),
                index.records.get("cegui/layouts/connecting_ui.layout").sha256);
        assertFalse(index.records.containsKey("data/language/russian/strings.cbl"));
        // The second run keeps the player's choice.
        context().getSharedPreferences("AdjustFunnelPrefs", 0).edit().putString("Language", "2").commit();
        // Reset again so that the second started() check needs a fresh launch.
        j.version = -1;
        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        LanguageSettings.launchDirect(again);
        assertTrue(started(again));
        // With the bundle already complete, the stored 2 is left as the player set it, yet the
        // locale still ends up English.
        assertEquals("2", LanguageSettings.selected(context()));
        assertEquals(Locale.ENGLISH, Locale.getDefault());
    }

    @Test
    public void launchDirectRefusesAnUnrecognisedLanguageFileAndShowsItsDialog() throws Exception {
        // A hand-edited English strings file must make launchDirect refuse, show its dialog, and
        // leave the file and the bundle untouched.
        Files.writeString(files("data/language/english/strings.enc").toPath(), "edited by hand");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LanguageSettings.launchDirect(game);
        assertTrue(LauncherHost.waitUntil(10_000, () -> LauncherHost.dialogText().contains("/ Unable to start game")));
        assertFalse(files(".language-ru-en-20261010-r3/complete.json").exists());
        assertEquals("edited by hand", Files.readString(files("data/language/english/strings.enc").toPath()));
        // An archive member the manifest does not list stops the install before any file changes.
        Files.writeString(files("data/language/english/strings.enc").toPath(), "LANG=en\nplay=Play\nquit=Quit\n");
        // Copies each member of the shipped archive as it is, then appends one member that the
        // manifest does not list.
        java.io.ByteArrayOutputStream archive = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(archive);
             java.util.zip.ZipInputStream original = new java.util.zip.ZipInputStream(
                     context().getAssets().open("reborn/language/resources.zip"))) {
            for (java.util.zip.ZipEntry entry; (entry = original.getNextEntry()) != null; ) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                zip.write(original.readAllBytes());
            }
            zip.putNextEntry(new java.util.zip.ZipEntry("data/language/english/extra.enc"));
            zip.write(1);
        }
        // The damaged package holds only the real manifest and the altered archive, so the extra
        // member is the one mismatch.
        Context damaged = withAssets(java.util.Map.of("reborn/language/manifest.json", asset("reborn/language/manifest.json"),
                "reborn/language/resources.zip", archive.toByteArray()));
        // prepare wraps the failure, and the specific reason is the message of the exception's
        // cause.
        assertEquals("Unexpected archive member", assertThrows(IllegalStateException.class,
                () -> LanguageSettings.prepare(damaged)).getCause().getMessage());
        // No completion marker and an unpatched root layout show that the install stopped before
        // any file changed.
        assertFalse(files(".language-ru-en-20261010-r3/complete.json").exists());
        assertFalse(Files.readString(files("cegui/layouts/root.layout").toPath()).contains("DejaVuSans"));
    }

    @Test
    public void theEngineLoaderRestoresThePinnedEngineAndRefusesOthers() throws Exception {
        String abi = LauncherHost.machineAbi();
        File engine = files(abi + "/libmain.so");
        byte[] source = Files.readAllBytes(engine.toPath());
        // A path that is not the engine in its ABI folder is refused.
        assertThrows(IllegalStateException.class, () -> RaidEngineRestore.load(context(), files("data/libmain.so").getPath()));
        // An engine whose content matches no pinned source is refused and left byte for byte as it
        // was.
        Files.writeString(engine.toPath(), "unknown engine");
        assertThrows(IllegalStateException.class, () -> RaidEngineRestore.load(context(), engine.getPath()));
        assertEquals("unknown engine", Files.readString(engine.toPath()));
        // Puts the real engine back so that the truncation case below starts from a known source.
        Files.write(engine.toPath(), source);
        // A truncated engine asset is refused and the engine on disk stays as it was.
        byte[] target = asset("reborn/raid-restore/" + abi + "/libmain.so");
        // The engine restore asset is cut to half its length, and the pin file is copied unchanged
        // beside it.
        Context damaged = withAssets(java.util.Map.of("reborn/raid-restore.json", asset("reborn/raid-restore.json"),
                "reborn/raid-restore/" + abi + "/libmain.so", java.util.Arrays.copyOf(target, target.length / 2)));
        assertEquals("Truncated engine asset", assertThrows(IllegalStateException.class,
                () -> RaidEngineRestore.load(damaged, engine.getPath())).getCause().getMessage());
        // The refused truncated load must leave the engine on disk identical to the source.
        assertTrue(java.util.Arrays.equals(source, Files.readAllBytes(engine.toPath())));
        // A normal load with the real assets must replace the engine with the pinned target.
        CabalActivity.loadEngine(context());
        JSONObject pin = new JSONObject(new String(context().getAssets().open("reborn/raid-restore.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONObject("abis").getJSONObject(abi);
        assertEquals(pin.getString("targetSha256"), Hashing.sha256(engine));
        File restore = files(".raid-restore-20261004/" + abi);
        // The replaced engine is kept under a name built from the first entry of the pin's
        // sourceSha256 array.
        assertTrue(new File(restore, "libmain." + pin.getJSONArray("sourceSha256").getString(0) + ".so").isFile());
        // loaded.json records that the restored code was mapped and lists at least one mapping.
        JSONObject loaded = new JSONObject(Files.readString(new File(restore, "loaded.json").toPath()));
        assertTrue(loaded.getBoolean("restoredCodeMapped"));
        assertNotEquals(0, loaded.getJSONArray("mappings").length());
    }
}
