/*
 * Stand-in for the game's process crashing, in a JVM of its own that runs this class through
 * JUnitCore under Robolectric: its app storage is the launcher's (one app, one storage: the crash
 * folder and the preferences, GameDumps' salt among them), the player is signed in, the game's
 * Activity starts (and with it GameDumps.gameThread, which sends what is queued), gameReady arms
 * the crash library after its 2.5 s, then, once that sending ends, the game crashes on a write to
 * address 0.
 * Usage: java -Dgame.data=LAUNCHER_DATA_DIR -Dgame.login=LOGIN ... org.junit.runner.JUnitCore com.welvifen.ru.CrashingGame
 */
package com.welvifen.ru;

import android.content.Context;

import com.estsoft.cabal.androidtv.CabalActivity;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CrashingGame {
    @Test
    public void crash() throws Exception {
        LauncherHost.device();
        Context app = RuntimeEnvironment.getApplication();
        Path data = app.getDataDir().toPath();
        Files.deleteIfExists(data);
        Files.createSymbolicLink(data, Path.of(System.getProperty("game.data")));
        app.getSharedPreferences("cabal_vk_identity", Context.MODE_PRIVATE).edit()
                .putString("game_user_id", System.getProperty("game.login")).commit();
        Robolectric.buildActivity(CabalActivity.class).setup();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // The game plays on until GameDumps' worker has sent what earlier crashes left queued.
        Field worker = GameDumps.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).submit(() -> { }).get();
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        unsafe.putAddress(0L, 0L);
    }
}
