/*
 * Stand-in for the game's process crashing, in a JVM of its own that runs this class through
 * JUnitCore under Robolectric: its crash folder is the launcher's (one app, one storage), the
 * player is signed in, the game's Activity starts (and with it GameDumps.gameThread), gameReady
 * arms the crash library after its 2.5 s, then the game crashes on a write to address 0.
 * Usage: java -Dgame.dumps=DIR -Dgame.login=LOGIN ... org.junit.runner.JUnitCore com.welvifen.ru.CrashingGame
 */
package com.welvifen.ru;

import android.content.Context;

import com.estsoft.cabal.androidtv.CabalActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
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
        File dir = GameDumps.dir(app);
        dir.getParentFile().mkdirs();
        Files.createSymbolicLink(dir.toPath(), Path.of(System.getProperty("game.dumps")));
        app.getSharedPreferences("cabal_vk_identity", Context.MODE_PRIVATE).edit()
                .putString("game_user_id", System.getProperty("game.login")).commit();
        Robolectric.buildActivity(CabalActivity.class).setup();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        unsafe.putAddress(0L, 0L);
    }
}
