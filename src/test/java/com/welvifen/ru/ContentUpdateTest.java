package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.estsoft.cabal.androidtv.j;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

    static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private boolean playable() throws Exception {
        return LauncherHost.waitUntil(60_000, () -> host.draw().contains("ИГРАТЬ"));
    }

    private File files(String path) {
        return new File(host.activity.getFilesDir(), path);
    }

    @Test
    public void firstUpdateInstallsTheClientThenPlayStartsTheGame() throws Exception {
        LauncherHost.server(client, "--game-version", "7");
        host.open(1920, 1080);
        assertTrue(playable());
        assertTrue(json(files(".reborn/active-state.json")).getBoolean("confirmed"));
        for (String path : List.of(".launcher/active-manifest.json", ".launcher/active-manifest.sig",
                ".launcher/verification-index.bin", "data/bundle/part2.dat", "cegui/layouts/login.layout",
                "shader/basic.glsl", LauncherHost.machineAbi() + "/libmain.so")) {
            assertTrue(path, files(path).isFile());
        }
        assertFalse(files(LauncherHost.machineAbi().equals("x86_64") ? "arm64-v8a" : "x86_64").exists());
        assertEquals(7, PreparedClient.read(host.activity).files);
        JSONObject stats = json(files(".launcher/verification-stats.json"));
        // Blobs named on the primary host come from the mirrors; the three parts sharing a digest
        // prefix come as one bundle.
        assertEquals(0, stats.getInt("primaryDownloadFiles"));
        assertEquals(7, stats.getInt("mirrorDownloadFiles"));
        assertEquals(1, stats.getInt("bundleDownloads"));
        host.tap("main_play");
        assertTrue(LauncherHost.waitUntil(10_000, () -> host.activity.isFinishing()));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.estsoft.cabal.androidtv.CabalActivity", started.getComponent().getClassName());
        assertEquals(7, j.version);
    }

    @Test
    public void aFailingMirrorFallsBackToTheNextOne() throws Exception {
        LauncherHost.server(client, "--fail", "mirror1.content.launcher.updates.example",
                "--fail", "mirror3.content.launcher.updates.example");
        host.open(1920, 1080);
        assertTrue(playable());
        JSONObject stats = json(files(".launcher/verification-stats.json"));
        assertEquals(0, stats.getInt("mirror1DownloadFiles") + stats.getInt("mirror3DownloadFiles"));
        assertEquals(7, stats.getInt("mirror2DownloadFiles") + stats.getInt("mirror4DownloadFiles"));
        assertTrue(stats.getInt("mirrorFallbacks") > 0);
        assertNotNull(PreparedClient.read(host.activity));
    }
}
