package com.welvifen.ru;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void startsFromTheManifest() {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(activity.getWindow().getDecorView() != null);
    }
}
