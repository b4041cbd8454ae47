/*
 * Converts the system's historical process exit records for this package into JSON reports saved
 * through GameDumps. queueNew keeps an "exit_seen" timestamp in GameDumps.prefs and saves only
 * records newer than it, deriving each report id from the stored salt, pid and timestamp. describe
 * builds a one-off report with a random id from the newest record, or from the launcher's present
 * state. Both paths fill the same report shape from base().
 */
package com.welvifen.ru;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the system's exit records of this app (API 30+) into reports queued in GameDumps.dir, in
 * the shape GameDumpFile.json writes; each record is queued once.
 */
final class GameExitHistory {
    private GameExitHistory() {
    }

    static void queueNew(Context c) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30.
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            SharedPreferences prefs = GameDumps.prefs(c);
            long seen = prefs.getLong("exit_seen", 0L);
            String salt = prefs.getString("salt", "");
            long newest = seen;
            for (ApplicationExitInfo item : exits(c)) {
                // Records at or before the marker were handled by an earlier call.
                if (item.getTimestamp() <= seen) continue;
                // A name-based UUID is deterministic, so the same salt, pid and timestamp always
                // give the same id, and re-saving a record does not create a second id.
                String id = UUID.nameUUIDFromBytes((salt + "|exit|" + item.getPid() + "|"
                        + item.getTimestamp()).getBytes(StandardCharsets.UTF_8)).toString();
                GameDumps.saveReport(c, report(c, item, id));
                newest = Math.max(newest, item.getTimestamp());
            }
            // Written only after every new record is saved; if a save throws, the marker stays
            // where it was and the same records come back next time with the same ids.
            prefs.edit().putLong("exit_seen", newest).commit();
        } catch (Exception ignored) {
            // Exit history is best effort: the next drain tries again.
        }
    }

    /** A report of the newest exit record, or of the launcher's present state when there is none. */
    static JSONObject describe(Context c) throws JSONException {
        String id = UUID.randomUUID().toString();
        if (Build.VERSION.SDK_INT >= 30) {
            List<ApplicationExitInfo> exits = exits(c);
            // The platform returns records most recent first, so index 0 is the newest exit.
            if (!exits.isEmpty()) return report(c, exits.get(0), id);
        }
        return base(c, id, System.currentTimeMillis(), "manual", 0, "launcher");
    }

    private static List<ApplicationExitInfo> exits(Context c) {
        // A pid of 0 and a maximum of 0 ask for records of every process of the package, with no
        // limit on the count.
        return c.getSystemService(ActivityManager.class)
                .getHistoricalProcessExitReasons(c.getPackageName(), 0, 0);
    }

    private static JSONObject report(Context c, ApplicationExitInfo item, String id)
            throws JSONException {
        // The reason becomes, e.g., "exit_" plus the numeric reason code, and the process name
        // fills the stage field.
        JSONObject report = base(c, id, item.getTimestamp(), "exit_" + item.getReason(),
                item.getStatus(), item.getProcessName());
        report.getJSONObject("dump").put("source", "exit_history")
                .put("pid", item.getPid())
                .put("description", item.getDescription() == null ? "" : item.getDescription());
        return report;
    }

    private static JSONObject base(Context c, String id, long at, String reason, int status,
            String stage) throws JSONException {
        // Null stage and model become "" and "unknown"; frames start empty and dump starts as an
        // empty object for report() to fill.
        return new JSONObject().put("id", id).put("at", at).put("reason", reason)
                .put("status", status).put("apk", GameDumps.version(c))
                .put("stage", stage == null ? "" : stage).put("login", GameDumps.account(c))
                .put("sdk", Build.VERSION.SDK_INT)
                .put("model", Build.MODEL == null ? "unknown" : Build.MODEL)
                .put("abi", Build.SUPPORTED_ABIS[0]).put("frames", new JSONArray())
                .put("dump", new JSONObject());
    }
}
