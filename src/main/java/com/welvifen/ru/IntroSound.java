/*
 * Plays one intro audio asset through a single MediaPlayer. start() is called every frame, but the
 * started flag allows only one attempt. close() stops and releases the player and does nothing
 * once the player is gone.
 */
package com.welvifen.ru;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/** Plays the intro's audio asset (under assets/launcher/) once, at the intro's volume. */
final class IntroSound {
    private final Context context;
    private final String audio;
    private final float volume;
    private MediaPlayer player;
    private boolean started;

    IntroSound(Context context, String audio, float volume) {
        this.context = context;
        // A null name becomes "", which makes every start() return at once.
        this.audio = audio == null ? "" : audio;
        this.volume = volume;
    }

    /** Called on every intro frame; only the first call plays, and a failure only logs. */
    void start(long now) {
        if (started || audio.isEmpty()) return;
        // Set before the attempt, so an asset that fails to open is not retried on every frame.
        started = true;
        try (AssetFileDescriptor file = context.getAssets().openFd("launcher/" + audio)) {
            player = new MediaPlayer();
            // The offset and length select the asset's bytes inside the descriptor openFd
            // returned.
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
            Log.i("NevarethLauncher", "INTRO_SOUND_STARTED at=" + now);
        } catch (Exception error) {
            Log.w("NevarethLauncher", "Intro sound failed", error);
            close();
        }
    }

    void close() {
        if (player == null) return;
        try {
            // stop() can throw IllegalStateException in some player states; ignoring it lets
            // release() still free the player.
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
        player = null;
    }
}
