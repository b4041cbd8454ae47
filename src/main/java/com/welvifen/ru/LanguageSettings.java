/*
 * Installs a language resource pack from the app's assets into the app's files directory, then
 * stores the language preference and applies the matching locale before the game is started.
 * installResources reads a manifest and checks each target file's current hash against the hashes
 * it accepts. It then extracts the zip into a staging directory with size and hash checks, copies
 * the files into place with one-time backups, deletes compiled .cbl caches and rewrites the
 * package index. A complete.json marker in the hidden directory named by ID makes later installs
 * return at once, and launchDirect checks that marker to choose between preparing on the calling
 * thread or on a worker thread. prepare is synchronized, so two calls cannot run an install at the
 * same time.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LanguageSettings {
    /**
     * SharedPreferences file that holds the "Language" value and the MIGRATION flag.
     */
    private static final String PREFS = "AdjustFunnelPrefs";
    /**
     * Preference key; once it is true, prepare keeps the stored language choice instead of forcing
     * "8".
     */
    private static final String MIGRATION = "language-ru-en-20261010-r1";
    /**
     * Must equal the manifest's "id", and also names the hidden install directory under
     * getFilesDir().
     */
    private static final String ID = "language-ru-en-20261010-r3";

    private LanguageSettings() {}

    /**
     * The order is prepareDirectLaunch, then prepare, then launchGameDirect, then finish. When the
     * marker exists, install returns early, so everything runs on the calling thread.
     */
    public static void launchDirect(Activity activity) {
        if (new File(contextDirectory(activity), "complete.json").isFile()) {
            try {
                UpdateManager manager = new UpdateManager(activity);
                manager.prepareDirectLaunch();
                prepare(activity);
                manager.launchGameDirect(activity);
                activity.finish();
            } catch (Exception error) { showLaunchError(activity, error); }
            return;
        }
        // A first install reads assets and hashes files, so it runs off the calling thread, and
        // every UI call is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                UpdateManager manager = new UpdateManager(activity);
                manager.prepareDirectLaunch();
                prepare(activity);
                activity.runOnUiThread(() -> {
                    try { manager.launchGameDirect(activity); activity.finish(); }
                    catch (Exception error) { showLaunchError(activity, error); }
                });
            } catch (Exception error) {
                Log.e("CabruLanguage", "Preparation failed", error);
                activity.runOnUiThread(() -> showLaunchError(activity, error));
            }
        }, "CabruLanguagePrepare").start();
    }

    /**
     * Resolves to the same directory as `base` in installResources, though without canonicalizing
     * getFilesDir().
     */
    private static File contextDirectory(Context context) {
        return new File(context.getFilesDir(), "." + ID);
    }

    private static void showLaunchError(Activity activity, Exception error) {
        Log.e("CabruLanguage", "Launch failed", error);
        // The message is a fixed bilingual string, and pressing OK finishes the activity.
        new AlertDialog.Builder(activity).setMessage(
                "\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u00b7\u0420\u00b0\u0420\u0457\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u0451\u0420\u0456\u0421\u0402\u0421\u0453 / Unable to start game")
                .setPositiveButton(android.R.string.ok, (di, i) -> activity.finish()).show();
    }

    public static String selected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Anything other than exactly "2" maps to "8", including a missing value; for example, a
        // stored "5" returns "8".
        return "2".equals(prefs.getString("Language", "8")) ? "2" : "8";
    }

    public static synchronized void prepare(Context context) {
        try {
            installResources(context);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // On the first run the flag is false, so "8" is forced whatever was stored; later runs
            // keep the stored value, normalized by selected.
            String language = prefs.getBoolean(MIGRATION, false) ? selected(context) : "8";
            // commit writes synchronously and returns false on failure, which stops the method
            // before the locale is changed.
            if (!prefs.edit().putString("Language", language).putBoolean(MIGRATION, true).commit()) {
                throw new IllegalStateException("Cannot save language");
            }
            // "8" selects Russian, and any other value ("2") selects English.
            Locale locale = "8".equals(language) ? new Locale("ru") : Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            Log.i("CabruLanguage", "READY language=" + language);
        } catch (Exception error) {
            // Every failure, including SecurityException from the install, reaches the caller as
            // IllegalStateException with the original as its cause.
            throw new IllegalStateException("Language resources could not be prepared", error);
        }
    }

    private static File target(File root, String path) throws Exception {
        // Allows only paths under the two language directories plus two exact layout files.
        if (!(path.startsWith("data/language/english/") || path.startsWith("data/language/russian/")
                || path.equals("cegui/layouts/connecting_ui.layout")
                || path.equals("cegui/layouts/root.layout"))) throw new SecurityException("Unexpected language path");
        // getCanonicalFile resolves ".." and symlinks, so "data/language/russian/../../../../etc"
        // passes the prefix test but resolves outside root and is rejected.
        File target = new File(root, path).getCanonicalFile();
        // Adding the separator rejects root itself, as well as sibling directories whose names
        // start with root's name.
        if (!target.getPath().startsWith(root.getCanonicalPath() + File.separator)) throw new SecurityException("Invalid path");
        return target;
    }

    private static void installResources(Context context) throws Exception {
        // Canonicalized so that the prefix comparison in target matches canonical child paths.
        File filesRoot = context.getFilesDir().getCanonicalFile();
        File base = new File(filesRoot, "." + ID);
        File complete = new File(base, "complete.json");
        // The marker is written last, so an install that was cut short runs again from the start.
        if (complete.isFile()) return;

        JSONObject manifest;
        try (InputStream input = context.getAssets().open("reborn/language/manifest.json")) {
            // The manifest is read with a 1 MiB limit passed to readBytes.
            manifest = new JSONObject(new String(AtomicFiles.readBytes(input, 1024 * 1024), StandardCharsets.UTF_8));
        }
        if (manifest.getInt("schema") != 1 || !ID.equals(manifest.getString("id"))) {
            throw new SecurityException("Unknown language bundle");
        }
        JSONObject files = manifest.getJSONObject("files");
        // A TreeMap keeps paths sorted, so the copy phase and the index both work in path order.
        TreeMap<String, JSONObject> expected = new TreeMap<>();
        for (Iterator<String> keys = files.keys(); keys.hasNext(); ) {
            String path = keys.next();
            JSONObject record = files.getJSONObject(path);
            File target = target(filesRoot, path);
            if (!Hashing.isSha256(record.getString("sha256"))) throw new SecurityException("Invalid hash");
            // An existing file must already match the new hash, the beforeSha256 hash or the
            // upgradeSha256 hash. A missing file is allowed only when the record has no
            // beforeSha256.
            if (target.exists()) {
                String current = Hashing.sha256(target);
                if (!current.equals(record.getString("sha256"))
                        && !current.equals(record.optString("beforeSha256"))
                        && !current.equals(record.optString("upgradeSha256"))) {
                    throw new SecurityException("Unrecognized language resource: " + path);
                }
            } else if (record.has("beforeSha256")) throw new SecurityException("Missing language resource: " + path);
            expected.put(path, record);
        }

        File staging = new File(base, "staging");
        TreeMap<String, Boolean> seen = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("reborn/language/resources.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String path = entry.getName();
                JSONObject record = expected.get(path);
                // Rejects directories, names not in the manifest, and repeated names, since
                // seen.put returns non-null for a path already seen.
                if (entry.isDirectory() || record == null || seen.put(path, true) != null) {
                    throw new SecurityException("Unexpected archive member");
                }
                File destination = target(staging, path);
                AtomicFiles.ensureDirectory(destination.getParentFile());
                // The byte count grows as data streams in, and going past the manifest size aborts
                // before the extra chunk is written.
                long size = 0, expectedSize = record.getLong("size");
                try (FileOutputStream out = new FileOutputStream(destination, false)) {
                    byte[] buffer = new byte[1024 * 1024];
                    for (int read; (read = zip.read(buffer)) >= 0; ) {
                        size += read;
                        if (size > expectedSize) throw new SecurityException("Oversized resource");
                        out.write(buffer, 0, read);
                    }
                    // Forces the staged bytes to storage before they are hashed and copied.
                    out.getFD().sync();
                }
                // The equality test catches entries that are too short, and the hash is computed
                // from the file on disk.
                if (size != expectedSize || !Hashing.sha256(destination).equals(record.getString("sha256"))) {
                    throw new SecurityException("Language resource checksum mismatch");
                }
            }
        }
        // Every manifest path must appear in the archive, because extra and repeated entries were
        // already rejected above.
        if (!seen.keySet().equals(expected.keySet())) throw new SecurityException("Incomplete archive");

        // Runs only after every staged file has been verified. An existing backup is never
        // overwritten, so a rerun keeps the first copy of the original.
        for (String path : expected.keySet()) {
            File target = target(filesRoot, path);
            File backup = target(new File(base, "backup"), path);
            if (target.isFile() && !backup.exists()) AtomicFiles.copy(target, backup);
            AtomicFiles.copy(target(staging, path), target);
        }

        // Compiled language caches are backed up and removed so the game rebuilds them.
        for (String language : new String[] { "english", "russian" }) {
            File directory = new File(filesRoot, "data/language/" + language);
            // listFiles returns null when the directory is missing or unreadable, and that
            // language is then skipped.
            File[] cache = directory.listFiles((dir, name) -> name.endsWith(".cbl"));
            if (cache == null) continue;
            for (File item : cache) {
                File backup = new File(base, "cache-backup/" + language + "/" + item.getName());
                if (!backup.exists()) AtomicFiles.copy(item, backup);
                // Each cache file is backed up once before it is deleted, and a failed delete
                // stops the install before the marker is written.
                if (!item.delete()) throw new IllegalStateException("Cannot invalidate language cache");
            }
        }
        // Runs before the marker is written, so a failure here repeats the whole install; the
        // earlier steps tolerate a repeat because the new hash is accepted and backups are kept.
        updateIndex(filesRoot, base, expected);
        AtomicFiles.writeJson(complete, new JSONObject().put("id", ID).put("files", expected.size()));
        Log.i("CabruLanguage", "INSTALLED files=" + expected.size());
    }

    /**
     * Does nothing when there is no index. It removes .cbl entries under the two language
     * directories, rejects duplicate paths, and inserts or updates size and sha256 for each
     * installed file. It then recomputes fileCount, totalSize and treeSha256.
     */
    private static void updateIndex(File filesRoot, File base, TreeMap<String, JSONObject> expected) throws Exception {
        File indexFile = new File(filesRoot, "_reborn/package-index.json");
        if (!indexFile.exists()) return;
        JSONObject index = new JSONObject(new String(AtomicFiles.readBytes(indexFile, 32 * 1024 * 1024), StandardCharsets.UTF_8));
        File backup = new File(base, "package-index.before.json");
        if (!backup.exists()) AtomicFiles.copy(indexFile, backup);
        TreeMap<String, JSONObject> files = new TreeMap<>();
        JSONArray existing = index.getJSONArray("files");
        for (int i = 0; i < existing.length(); i++) {
            JSONObject item = existing.getJSONObject(i);
            String path = item.getString("path");
            // An item is dropped only when it is both under a language directory and ends in .cbl.
            if (!(path.startsWith("data/language/english/") || path.startsWith("data/language/russian/"))
                    || !path.endsWith(".cbl")) {
                if (files.put(path, item) != null) throw new SecurityException("Duplicate index path");
            }
        }
        for (String path : expected.keySet()) {
            JSONObject updated = expected.get(path), record = files.get(path);
            // Existing records keep their other fields, while a new record starts with only its
            // path.
            if (record == null) record = new JSONObject().put("path", path);
            record.put("size", updated.getLong("size")).put("sha256", updated.getString("sha256"));
            files.put(path, record);
        }
        JSONArray ordered = new JSONArray();
        MessageDigest parent = MessageDigest.getInstance("SHA-256");
        long total = 0;
        // Tree hash over "path\0size\0<raw sha256>\n" for every record in path order.
        for (JSONObject record : files.values()) {
            String path = record.getString("path"), hash = record.getString("sha256");
            long size = record.getLong("size");
            if (size < 0 || !Hashing.isSha256(hash)) throw new SecurityException("Invalid index record");
            // addExact throws ArithmeticException on overflow, which prepare then wraps.
            total = Math.addExact(total, size);
            ordered.put(record);
            parent.update(path.getBytes(StandardCharsets.UTF_8)); parent.update((byte) 0);
            parent.update(Long.toString(size).getBytes(StandardCharsets.US_ASCII)); parent.update((byte) 0);
            // Turns the 64-character hex string into its 32 raw bytes, two hex digits per byte.
            for (int i = 0; i < hash.length(); i += 2) parent.update((byte) Integer.parseInt(hash.substring(i, i + 2), 16));
            parent.update((byte) '\n');
        }
        StringBuilder tree = new StringBuilder();
        // Masking with 255 makes each byte unsigned, so %02x prints two lowercase hex digits; for
        // example, -1 prints as "ff".
        for (byte value : parent.digest()) tree.append(String.format(Locale.ROOT, "%02x", value & 255));
        index.put("files", ordered).put("fileCount", ordered.length()).put("totalSize", total)
                .put("treeSha256", tree.toString());
        // Writes the rebuilt index over the original, and its first version was saved earlier as
        // package-index.before.json.
        AtomicFiles.writeJson(indexFile, index);
    }
}
