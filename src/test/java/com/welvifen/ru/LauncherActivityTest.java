/*
 * Checks the app manifest through the package manager. The launch intent opens LauncherActivity,
 * which stays open after setup, and the game Activity is declared. The two browsable sign-in
 * redirect URIs resolve to VkLoginActivity and DiscordLoginActivity.
 */
package com.welvifen.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void theManifestStartsTheLauncherAndTheGameAndRoutesTheSignInRedirects() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.welvifen.ru");
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        assertTrue(!activity.isFinishing());
        String game = "com.estsoft.cabal.androidtv.CabalActivity";
        // Resolving by explicit class name succeeds only if the manifest declares the game
        // Activity.
        assertEquals(game, context.getPackageManager().resolveActivity(
                new Intent().setClassName(context, game), 0).activityInfo.name);
        // Each redirect carries the BROWSABLE category, as Android adds for links a browser opens,
        // so the match also proves the filters accept browser launches.
        assertEquals(VkLoginActivity.class.getName(), context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("vk00000000://vk.ru/blank.html?code=1"))
                        .addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
        assertEquals(DiscordLoginActivity.class.getName(), context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("nevarethdiscord://oauth/callback?code=1"))
                        .addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
    }
}
