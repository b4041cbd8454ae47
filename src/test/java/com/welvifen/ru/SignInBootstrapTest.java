/*
 * Checks that the game's start-up bootstrap resumes a saved VK session through the login service's
 * resume call, without starting a new browser sign-in. A first sign-in through VkLoginActivity and
 * the simulated browser stores the session. The call log and the server log are then cleared, so
 * the assertions see only what the bootstrap and the following resume produce.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.estsoft.cabal.androidtv.CabalActivity;
import com.estsoft.cabal.androidtv.CabalJNI;

import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The game's bootstrap at start, in a process where no login has run yet (its own fork). */
@RunWith(RobolectricTestRunner.class)
public class SignInBootstrapTest {
    @After
    public void stop() throws Exception {
        LauncherHost.stopServer();
    }

    @Test
    public void bootstrapResumesASavedSessionWithoutTheBrowser() throws Exception {
        LauncherHost.device();
        LauncherHost.server(LauncherHost.client());
        Activity game = Robolectric.buildActivity(CabalActivity.class).setup().get();
        game.startActivity(new Intent(game, VkLoginActivity.class));
        // Completes the first sign-in, so that a session exists before the bootstrap runs.
        LauncherHost.browser(game, UnaryOperator.identity());
        CabalJNI.calls.clear();
        LauncherHost.serverLog.clear();
        SocialLoginBridge.bootstrap(game);
        // Runs the work the bootstrap posted for up to two seconds of main-looper time, before the
        // browser step and the resume that delivers the login call.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        LauncherHost.browser(game, UnaryOperator.identity());
        SocialLoginBridge.onGameResume(game);
        ShadowLooper.idleMainLooper();
        // The first call after clearing must be a login with a vk account id and a 32-hex ticket,
        // and the server must have seen resume but not start.
        assertTrue(CabalJNI.calls.toString(), CabalJNI.calls.get(0).matches("LoginEGMP\\(google,vk[0-9]+,[0-9a-f]{32}\\)"));
        assertTrue(LauncherHost.serverLog.contains("REQUEST POST login-service.example/auth/v1/resume"));
        assertTrue(LauncherHost.serverLog.stream().noneMatch(line -> line.endsWith("/auth/v1/start")));
    }
}
