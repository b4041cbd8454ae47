/*
 * Detects a game launch that never confirmed its release, using three JSON files under
 * files/.reborn. begin() writes a launch marker before the game starts. On the next start,
 * rollbackIfPreviousLaunchFailed() compares that marker with active-state.json; if the same
 * release is not marked confirmed, it asks the installer to roll back and records the release id
 * in failed-release.json. failedReleaseId() and clearFailedRelease() read and drop that quarantine
 * record.
 */
package com.welvifen.ru;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Watches game launches: a launch is marked before the game starts, and a marked release that was
 * never confirmed counts as a failed launch, which is rolled back and quarantined.
 */
final class HealthMonitor {
    private final TransactionalInstaller installer;
    private final File launch;
    private final File quarantine;
    private final File state;

    HealthMonitor(Context context, TransactionalInstaller installer) throws Exception {
        this.installer = installer;
        File control = new File(context.getFilesDir().getCanonicalFile(), ".reborn");
        launch = new File(control, "launch-health.json");
        quarantine = new File(control, "failed-release.json");
        state = new File(control, "active-state.json");
    }

    void begin(String releaseId) throws Exception {
        AtomicFiles.writeJson(launch, new JSONObject().put("releaseId", releaseId)
                .put("startedAt", System.currentTimeMillis()));
    }

    String rollbackIfPreviousLaunchFailed() throws Exception {
        // No marker means no launch is pending a verdict.
        if (!launch.isFile()) return "";
        String releaseId = read(launch).optString("releaseId", "");
        JSONObject active = state.isFile() ? read(state) : new JSONObject();
        // A marker for a release other than the active one also counts as unconfirmed.
        boolean confirmed = releaseId.equals(active.optString("releaseId"))
                && active.optBoolean("confirmed", false);
        // A marker without a release id is dropped with no rollback.
        if (confirmed || releaseId.isEmpty()) {
            launch.delete();
            return "";
        }
        // The rollback runs before the quarantine write and the marker deletion, so if it throws,
        // the marker stays and the next start tries again.
        installer.rollbackLast("launch-failed");
        AtomicFiles.writeJson(quarantine, new JSONObject().put("releaseId", releaseId));
        launch.delete();
        return releaseId;
    }

    String failedReleaseId() {
        try {
            // A missing or unreadable quarantine file reads as no failed release.
            return quarantine.isFile() ? read(quarantine).optString("releaseId", "") : "";
        } catch (Exception error) {
            return "";
        }
    }

    void clearFailedRelease() {
        quarantine.delete();
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(AtomicFiles.readBytes(file, 65_536),
                StandardCharsets.UTF_8));
    }
}
