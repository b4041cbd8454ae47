/*
 * Exercises the sign-in bridges as the game calls them. login opens a browser flow, the simulated
 * browser returns through a redirect, and resume() brings the game to the front so the bridge
 * delivers its result as the last recorded JNI call. A successful sign-in ends in a LoginEGMP call
 * that carries an account id and a 32-hex ticket. Every refusal ends in LoginEGMP with three empty
 * fields. start() gives each test a fresh game activity and server and clears both logs, so the
 * assertions see only that test's traffic.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.estsoft.cabal.androidtv.CabalActivity;
import com.estsoft.cabal.androidtv.CabalJNI;

import java.security.KeyStore;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** VK and Discord sign-in as the game calls it through the bridges. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The first field is always the literal google; %s is filled with the account pattern, vk plus
     * digits for VK or dc plus lowercase letters and digits for Discord.
     */
    private static final String TICKET = "LoginEGMP\\(google,%s,[0-9a-f]{32}\\)";
    private Activity game;

    @Before
    public void start() throws Exception {
        LauncherHost.device();
        LauncherHost.server(LauncherHost.client());
        game = Robolectric.buildActivity(CabalActivity.class).setup().get();
        CabalJNI.calls.clear();
        LauncherHost.serverLog.clear();
    }

    @After
    public void stop() throws Exception {
        LauncherHost.stopServer();
    }

    /** The game comes back to the front; returns the last call it then received. */
    private String resume() {
        SocialLoginBridge.onGameResume(game);
        ShadowLooper.idleMainLooper();
        // Returns an empty string when nothing arrived, so a test can assert that the bridge
        // stayed silent.
        return CabalJNI.calls.isEmpty() ? "" : CabalJNI.calls.get(CabalJNI.calls.size() - 1);
    }

    private String signIn(String provider, UnaryOperator<String> redirect) throws Exception {
        // The provider name the game passes selects the flow: here google leads to vk ids and
        // facebook leads to dc ids.
        SocialLoginBridge.login(game, provider);
        // The redirect operator is given to the simulated browser, which badRedirectsAreRefused
        // uses to tamper with the returned URL.
        LauncherHost.browser(game, redirect);
        return resume();
    }

    private boolean requested(String call) {
        // Matches the method and the exact address, so a call counts only if that endpoint was
        // posted to.
        return LauncherHost.serverLog.stream().anyMatch(line -> line.equals("REQUEST POST " + call));
    }

    @Test
    public void vkSignInHandsTheTicketToTheGame() throws Exception {
        String call = signIn("google", UnaryOperator.identity());
        assertTrue(call, call.matches(String.format(TICKET, "vk[0-9]+")));
        // The id inside the ticket call is the same one the bridge now reports as its account id.
        assertTrue(call.contains("," + SocialLoginBridge.accountId() + ","));
        String stored = game.getSharedPreferences("cabal_vk_secure", Context.MODE_PRIVATE).getString("session", "");
        // The stored session has two base64 parts joined by a colon;
        // aVersionTwoSessionIsReadThroughTheLegacyReader decrypts them as IV and ciphertext.
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
    }

    @Test
    public void discordSignInHandsTheTicketToTheGame() throws Exception {
        String call = signIn("facebook", UnaryOperator.identity());
        assertTrue(call, call.matches(String.format(TICKET, "dc[0-9a-z]+")));
        assertEquals(call.split(",")[1], SocialLoginBridge.accountId());
        assertTrue(SocialLoginBridge.hasSavedSession(game));
    }

    @Test
    public void loginLastResumesASavedSessionAndFallsBackToTheBrowserWhenItExpiredOrCantBeRead() throws Exception {
        SocialLoginBridge.loginLast(game);
        // With nothing saved, loginLast ends in the empty login call.
        assertEquals("LoginEGMP(,,)", resume());
        String first = signIn("google", UnaryOperator.identity());
        // Cleared so that the start check below covers only the resumed sign-in.
        LauncherHost.serverLog.clear();
        SocialLoginBridge.loginLast(game);
        LauncherHost.browser(game, UnaryOperator.identity());
        String resumed = resume();
        // The resumed session signs in to the same account without a new start call.
        assertEquals(first.split(",")[1], resumed.split(",")[1]);
        assertFalse(requested("login-service.example/auth/v1/start"));
        // A new server knows no session: login_required sends the player to the browser again.
        LauncherHost.server(LauncherHost.client());
        SocialLoginBridge.loginLast(game);
        LauncherHost.browser(game, UnaryOperator.identity());
        String again = resume();
        assertTrue(again + LauncherHost.serverLog, again.matches(String.format(TICKET, "vk[0-9]+")));
        assertTrue(requested("login-service.example/auth/v1/start"));
        // A session whose key is lost can't be read: it is dropped and the browser signs in again.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Deleting the VK key alias makes the stored session unreadable.
        store.deleteEntry("cabal_vk_session_v1");
        SocialLoginBridge.loginLast(game);
        LauncherHost.browser(game, UnaryOperator.identity());
        assertTrue(resume().matches(String.format(TICKET, "vk[0-9]+")));
        signIn("facebook", UnaryOperator.identity());
        // The Discord session is checked the same way under its own key alias.
        store.deleteEntry("cabal_discord_session_v1");
        SocialLoginBridge.loginLast(game);
        LauncherHost.browser(game, UnaryOperator.identity());
        assertTrue(resume().matches(String.format(TICKET, "dc[0-9a-z]+")));
    }

    @Test
    public void logoutClearsTheSessionsAndTellsTheGame() throws Exception {
        signIn("google", UnaryOperator.identity());
        SocialLoginBridge.logout(game);
        assertFalse(SocialLoginBridge.hasSavedSession(game));
        assertEquals("", SocialLoginBridge.accountId());
        // Logout tells the game that the user signed out.
        assertTrue(CabalJNI.calls.contains("GooglePlaySyncResult(signout)"));
        // The logout request is checked with waitUntil, since it is not assumed to have arrived by
        // the time logout returns.
        assertTrue(LauncherHost.waitUntil(5_000, () -> requested("login-service.example/auth/v1/logout")));
    }

    @Test
    public void aVersionTwoSessionIsReadThroughTheLegacyReader() throws Exception {
        // Decrypts the stored v1 session with its keystore key to get the raw token, then
        // re-encrypts it under a new alias and stores it in the form v2:alias:iv:ciphertext.
        String first = signIn("google", UnaryOperator.identity());
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String[] parts = game.getSharedPreferences("cabal_vk_secure", Context.MODE_PRIVATE)
                .getString("session", "").split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, store.getKey("cabal_vk_session_v1", null),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        byte[] token = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        // The alias suffix is 32 hex characters long.
        String alias = "cabal_vk_session_v2_" + "0123456789abcdef".repeat(2);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT).build());
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        game.getSharedPreferences("cabal_vk_secure", Context.MODE_PRIVATE).edit().putString("session",
                "v2:" + alias + ":" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                        + Base64.encodeToString(cipher.doFinal(token), Base64.NO_WRAP)).commit();
        SocialLoginBridge.loginLast(game);
        LauncherHost.browser(game, UnaryOperator.identity());
        // loginLast must read the v2 form and resume the same account as the first sign-in.
        assertEquals(first.split(",")[1], resume().split(",")[1]);
    }

    @Test
    public void anUnlinkedVkAccountIsKeptWithoutAGameLogin() throws Exception {
        // With --vk-unlinked the sign-in succeeds, but no game login is made: the VK user id is
        // stored and the account id stays empty.
        LauncherHost.server(LauncherHost.client(), "--vk-unlinked");
        assertEquals("LoginEGMP(,,)", signIn("google", UnaryOperator.identity()));
        assertTrue(game.getSharedPreferences("cabal_vk_identity", Context.MODE_PRIVATE)
                .getString("vk_user_id", "").matches("[0-9]+"));
        assertEquals("", SocialLoginBridge.accountId());
    }

    @Test
    public void badRedirectsAreRefused() throws Exception {
        // Each rewrite changes one part of the redirect, which is the vk-prefixed part, the host,
        // the page or the state value, and each must end in the empty login call.
        for (UnaryOperator<String> bad : java.util.List.<UnaryOperator<String>>of(
                url -> url.replace("vk00000000:", "vk11111111:"),
                url -> url.replace("//vk.ru/", "//vk.com/"),
                url -> url.replace("/blank.html", "/other.html"),
                url -> url.replaceFirst("state=[0-9a-f]+", "state=forged"))) {
            assertEquals("LoginEGMP(,,)", signIn("google", bad));
        }
        // A Discord redirect that carries a second code parameter is refused as well.
        assertEquals("LoginEGMP(,,)", signIn("facebook", url -> url + "&code=again"));
        // Neither finish endpoint is reached, so every refusal happens before any code is
        // exchanged with a server.
        assertFalse(requested("login-service.example/auth/v1/finish"));
        assertFalse(requested("game-server.example/auth/v1/discord/finish"));
    }

    @Test
    public void ticketsOfTheWrongShapeAreDropped() throws Exception {
        SocialLoginBridge.onGameResume(game);
        // A user id containing a space and an exclamation mark is dropped even with a 32-character
        // ticket.
        VkLoginBridge.completed(new JSONObject().put("status", "ok").put("game_user_id", "bad id!")
                .put("game_ticket", "0".repeat(32)));
        assertEquals("", resume());
        // A valid id with a three-letter uppercase ticket is dropped as well; in both cases
        // nothing reaches the game.
        VkLoginBridge.completed(new JSONObject().put("status", "ok").put("game_user_id", "vk1")
                .put("game_ticket", "XYZ"));
        assertEquals("", resume());
    }

    @Test
    public void aSecondLoginWhileOneOpensIsIgnoredAndOtherProvidersCloseAtOnce() throws Exception {
        SocialLoginBridge.login(game, "google");
        // A second login while the first browser flow is opening starts no second activity.
        SocialLoginBridge.login(game, "google");
        assertTrue(shadowOf(game).getNextStartedActivity() != null);
        assertNull(shadowOf(game).getNextStartedActivity());
        // Closing the VK flow clears the pending login, so the next login is accepted.
        VkLoginBridge.closed(false);
        CabalJNI.calls.clear();
        // An unsupported provider such as apple ends in the empty login call.
        SocialLoginBridge.login(game, "apple");
        assertEquals("LoginEGMP(,,)", resume());
    }
}
