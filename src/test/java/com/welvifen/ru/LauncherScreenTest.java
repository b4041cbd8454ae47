/*
 * Drives the launcher screen through LauncherHost. open lays the scene out at a window size and
 * derives the scale from the 3840 by 2160 layout, and tap converts layout units to pixels so taps
 * can aim at controls by their layout position. The tests then read drawn texts, single pixels,
 * dialogs and started Activities to check the intro, the language menu, settings, back handling,
 * links, touch cancelling, the play button and the progress text.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher screen as the Activity joins ModernLauncher and LauncherScene. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreenTest {
    private LauncherHost host;
    private Activity activity;
    private LauncherScene scene;
    private float scale, extra;

    /** Opens the Activity in a window of the given size and plays the intro to its end. */
    private void open(int width, int height) throws Exception {
        host = new LauncherHost().open(width, height);
        activity = host.activity;
        scene = host.scene;
        // scale fits the 3840 by 2160 layout inside the window, and extra is the layout width left
        // over beside it. At 1920 by 1080, scale is 0.5 and extra is 0; at 2400 by 1080, scale
        // stays 0.5 and extra is 2400 / 0.5 - 3840 = 960 units.
        scale = Math.min(width / 3840f, height / 2160f);
        extra = Math.max(0, width / scale - 3840);
    }

    private List<String> draw() {
        return host.draw();
    }

    /** Taps at a point given in layout units, right of the responsive band where shifted is set. */
    private void tap(float x, float y, boolean shifted) {
        // At 2400 by 1080, a shifted tap at x 3100 lands at (3100 + 960) * 0.5 = 2030 px, and an
        // unshifted one at 1550 px.
        host.tapAt((x + (shifted ? extra : 0)) * scale, y * scale);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void opensWithIntroThenDrawsTheScreen() throws Exception {
        // Built directly, the Activity's first scene still has its intro running after one draw,
        // whereas open yields a scene whose intro has ended.
        Activity opened = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LauncherScene first = (LauncherScene) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
        first.layout(0, 0, 1920, 1080);
        first.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
        assertTrue(first.introActive());
        open(1920, 1080);
        assertFalse(scene.introActive());
        List<String> texts = draw();
        assertTrue(texts.toString(), texts.contains("Лаунчер") && texts.contains("ЗАГРУЗКА")
                && texts.contains("Настройки") && texts.contains("Новости"));
        // Half the bytes are downloaded, and idling 2 s lets the bar animate to its target before
        // the pixels are read.
        scene.progress(500, 1000, 500, 1000, 1, 2, 0, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Bitmap bitmap = host.bitmap();
        draw();
        // The download bar's fill reaches about half its width; the part past it stays background.
        assertEquals(0xFFD6781E, bitmap.getPixel(Math.round(1000 * scale), Math.round(1780 * scale)));
        assertEquals(0xFF0E1828, bitmap.getPixel(Math.round(2700 * scale), Math.round(1780 * scale)));
        // Saves the rendered screen as a PNG in the temp directory.
        host.png(new File(System.getProperty("java.io.tmpdir"), "launcher-screen.png"));
    }

    @Test
    public void languageMenuSwitchesAndTheChoicePersists() throws Exception {
        open(1920, 1080);
        // The first tap opens the language menu; the second, at layout y 377, picks the entry that
        // sets English.
        tap(3560, 140, true);
        tap(3560, 200 + 12 + 110 + 55, true);
        assertEquals("en", scene.language());
        // The choice is saved under the key language in the launcher preferences, and a new open
        // restores it.
        assertEquals("en", activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("language", ""));
        assertTrue(draw().contains("Language: EN"));
        open(1920, 1080);
        assertEquals("en", scene.language());
    }

    @Test
    public void settingsOpensItsDialog() throws Exception {
        open(1920, 1080);
        tap(3100, 140, true);
        assertTrue(dialog().isShowing());
        assertEquals("Настройки", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void backClosesTheMenuFirstThenAsksToQuit() throws Exception {
        open(1920, 1080);
        // With the menu open, the first back only closes it, so closing it again returns false and
        // the Activity keeps running; the second back asks whether to quit.
        scene.toggleLanguageMenu();
        ModernLauncher.back(activity);
        assertFalse(scene.closeLanguageMenu());
        assertFalse(activity.isFinishing());
        ModernLauncher.back(activity);
        assertEquals("Выйти из лаунчера?", shadowOf(dialog()).getMessage().toString());
        // Confirming and then draining the main looper finishes the Activity.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // With no scene (its assets could not be read), back after the error dialog closes it.
        Activity failed = Robolectric.buildActivity(NoAssets.class).setup().get();
        ModernLauncher.attach(failed);
        assertEquals("Launcher assets could not be loaded / Не удалось загрузить интерфейс",
                shadowOf(dialog()).getMessage().toString());
        dialog().cancel();
        ModernLauncher.back(failed);
        assertTrue(failed.isFinishing());
    }

    /** An Activity whose app assets can't be read. */
    public static class NoAssets extends Activity {
        @Override public AssetManager getAssets() {
            throw new IllegalStateException("assets");
        }
    }

    @Test
    public void anEnabledLinkOpensAndTheNullLinkDoesNothing() throws Exception {
        open(1920, 1080);
        // Layout point (400, 480) lies left of the band, so it is not shifted, and it opens the
        // news link; (400, 640) hits the entry with no link and starts nothing.
        tap(400, 480, false);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://launcher.example/news", view.getDataString());
        tap(400, 640, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hitTestingFollowsTheResponsiveBandAndCancelsOnSlideOff() throws Exception {
        open(2400, 1080);
        // Right of the band the controls move by the extra width; their old place is empty.
        AlertDialog before = dialog();
        // At 2400 px wide the settings control has moved 960 units right, so its unshifted spot
        // opens no dialog.
        tap(3100, 140, false);
        assertSame(before, dialog());
        long now = SystemClock.uptimeMillis();
        float x = (3100 + extra) * scale, y = 140 * scale;
        // Pressing on settings, sliding off to y 900 and back, then releasing still opens nothing:
        // leaving the control cancels the press for good.
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 900 * scale, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertSame(before, dialog());
        tap(3100, 140, true);
        assertEquals("Настройки", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void playShowsOnlyWhenReadyAndNoApkStateBlocksIt() throws Exception {
        open(1920, 1080);
        // All 2 of 2 files are done, yet the apk_required state keeps the loading label and shows
        // the launcher-update notice; clearing the state brings the play label.
        scene.progress(0, 0, 0, 0, 2, 2, 0, true);
        scene.apkState("apk_required");
        List<String> texts = draw();
        assertTrue(texts.contains("ЗАГРУЗКА") && !texts.contains("ИГРАТЬ"));
        assertTrue(texts.contains("Для игры нужна новая версия лаунчера."));
        scene.apkState(null);
        texts = draw();
        assertTrue(texts.contains("ИГРАТЬ") && !texts.contains("ЗАГРУЗКА"));
    }

    @Test
    public void textPlaceholdersAndSizeUnits() throws Exception {
        open(1920, 1080);
        scene.apkState(null);
        // 1.5 MB of 3 MB is 50%, and 2,500,000 bytes per second shows as 2.5 MB/s. The check line
        // shows 3 of 7 files, 50% from 10 of 20 bytes checked, and those byte counts round to 0.00
        // GB.
        scene.progress(1_500_000, 3_000_000, 10, 20, 3, 7, 2_500_000, false);
        List<String> texts = draw();
        assertTrue(texts.toString(), texts.contains("Загрузка 50% · 1.50 МБ / 3.00 МБ · 2.5 МБ/с"));
        assertTrue(texts.toString(), texts.contains("Проверено 3 из 7 · 50% · 0.00 / 0.00 ГБ"));
        scene.language("en");
        // In English, 999 bytes stay in B while 2.5e9 shows as 2.50 GB, the percent is 0, and with
        // nothing to check the check line reads Checking for updates....
        scene.progress(999, 2_500_000_000L, 0, 0, 0, 0, 0, false);
        texts = draw();
        assertTrue(texts.toString(), texts.contains("Download 0% · 999 B / 2.50 GB · 0.0 MB/s"));
        assertTrue(texts.toString(), texts.contains("Checking for updates..."));
        scene.installing(2, 5);
        assertTrue(draw().contains("Installing files: 2 of 5"));
    }
}
