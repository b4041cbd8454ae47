/*
 * Parses one crash record file into report fields and renders them as JSON for upload. The file
 * name selects the format: ".crash" files are text reports of key=value lines whose pid and tid
 * must match the name, and ".site" files are fixed 200-byte little-endian records. Files that fail
 * the checks give null. json() combines the parsed fields with device model, SDK level and
 * caller-supplied id, login, source and fallback ABI.
 */
package com.welvifen.ru;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameDumpFile {
    /**
     * The groups are seconds, pid and tid: "123456789_12_34.crash" gives at = 123456789000 ms, pid
     * 12 and tid 34.
     */
    static final Pattern ENGINE = Pattern.compile("(\\d{9,11})_(\\d{1,9})_(\\d{1,9})\\.crash");
    /**
     * The groups are a 13-digit millisecond time, pid and apk number.
     */
    static final Pattern SITE = Pattern.compile("(\\d{13})_(\\d{1,9})_(\\d{1,7})\\.site");
    /**
     * A module name of up to 80 characters, or "[vdso]", followed by a hex offset, as in
     * "libgame.so+0x1a2b".
     */
    private static final Pattern FRAME = Pattern.compile("(?:[A-Za-z0-9_.-]{1,80}|\\[vdso\\])\\+0x[0-9a-fA-F]{1,16}");
    long at;
    int pid;
    int tid;
    int signal;
    int code;
    int apk;
    int character;
    int world;
    int dungeon;
    String abi = "";
    final ArrayList<String> frames = new ArrayList<>();
    static GameDumpFile read(File file) throws IOException {
        GameDumpFile result = new GameDumpFile();
        Matcher engine = ENGINE.matcher(file.getName());
        if (engine.matches()) {
            result.at = Long.parseLong(engine.group(1)) * 1000L;
            result.pid = Integer.parseInt(engine.group(2));
            result.tid = Integer.parseInt(engine.group(3));
            // Only the first 32768 bytes are read; the rest of the file is ignored.
            byte[] buffer = new byte[32768]; int length = 0;
            try (InputStream input = new FileInputStream(file)) {
                while (length < buffer.length) {
                    int read = input.read(buffer, length, buffer.length - length);
                    if (read <= 0) break; length += read;
                }
            }
            String[] lines = new String(buffer, 0, length, StandardCharsets.UTF_8).split("\\r?\\n");
            if (lines.length == 0 || !lines[0].equals("logtype=WCLOG_CM_RPT")) return null;
            boolean pidOk = false, tidOk = false;
            for (String line : lines) {
                // Parsing stops at the first line that is not key=value or is longer than 200
                // characters; "=x" also stops it because its separator is at 0.
                int separator = line.indexOf('='); if (separator <= 0 || line.length() > 200) break;
                String name = line.substring(0, separator); String value = line.substring(separator + 1);
                if (name.equals("recent") || name.equals("gfxlog")) break;
                switch (name) {
                    // The pid and tid inside the file must equal those in its name; a non-numeric
                    // value throws NumberFormatException out of read.
                    case "pid": pidOk = result.pid == Integer.parseInt(value); break;
                    case "tid": tidOk = result.tid == Integer.parseInt(value); break;
                    case "signo": result.signal = Integer.parseInt(value); break;
                    case "si_code": result.code = Integer.parseInt(value); break;
                    case "charid": result.character = positive(value); break;
                    case "wid": result.world = positive(value); break;
                    case "dgid": result.dungeon = positive(value); break;
                    // Any other ABI is left empty so that json uses the caller's fallback.
                    case "abi": if (value.matches("arm64-v8a|x86_64")) result.abi = value; break;
                    default:
                        // Names pc0 to pc99 are accepted, keeping at most 48 frames that match
                        // FRAME.
                        if (name.matches("pc[0-9]{1,2}") && result.frames.size() < 48 && FRAME.matcher(value).matches())
                            result.frames.add(value.replace("[vdso]", "vdso"));
                }
            }
            // Signals outside 1 to 64, or a missing pid or tid line, reject the file.
            return pidOk && tidOk && result.signal > 0 && result.signal < 65 ? result : null;
        }
        Matcher site = SITE.matcher(file.getName());
        // The layout is a 4-byte magic, three ints for signal, code and tid, an 8-byte time, then
        // two frames of an 80-byte NUL-padded name plus an 8-byte offset: 16 + 8 + 2 × 88 = 200.
        if (!site.matches() || file.length() != 200) return null;
        result.pid = Integer.parseInt(site.group(2)); result.apk = Integer.parseInt(site.group(3));
        byte[] record = new byte[200];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) { input.readFully(record); }
        ByteBuffer bytes = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
        // Record signature selects the ABI
        int magic = bytes.getInt();
        if (magic == 0x3256434E) result.abi = "arm64-v8a";
        else if (magic == 0x3156434E) result.abi = "x86_64";
        else return null;
        result.signal = bytes.getInt(); result.code = bytes.getInt(); result.tid = bytes.getInt();
        result.at = bytes.getLong();
        for (int frameIndex = 0; frameIndex < 2; frameIndex++) {
            byte[] nameBytes = new byte[80]; bytes.get(nameBytes);
            // The name ends at the first NUL, or after all 80 bytes.
            int length = 0; while (length < nameBytes.length && nameBytes[length] != 0) length++;
            String frame = new String(nameBytes, 0, length, StandardCharsets.US_ASCII)
                    + "+0x" + Long.toHexString(bytes.getLong());
            if (FRAME.matcher(frame).matches()) result.frames.add(frame.replace("[vdso]", "vdso"));
        }
        // The record's time may be at most 1000 ms earlier than the time in the file name.
        return result.signal > 0 && result.signal < 65
                && result.at >= Long.parseLong(site.group(1)) - 1000L ? result : null;
    }

    /**
     * Clamps to zero and hides bad input: "-5" and "abc" both give 0.
     */
    private static int positive(String value) {
        try { return Math.max(0, Integer.parseInt(value)); } catch (NumberFormatException error) { return 0; }
    }

    /**
     * The model has control characters replaced, is trimmed and is cut to 96 characters, or
     * becomes "unknown" if it is null or blank. apk stays 0 for ".crash" reports, because only
     * ".site" names set it.
     */
    JSONObject json(String id, String login, String source, String fallbackAbi) throws JSONException {
        JSONObject dump = new JSONObject().put("source", source).put("signal_code", code)
                .put("tid", tid).put("character_id", character).put("world", world).put("dungeon", dungeon);
        String model = Build.MODEL == null ? "unknown"
                : Build.MODEL.replaceAll("\\p{Cntrl}", " ").trim();
        if (model.isEmpty()) model = "unknown";
        return new JSONObject().put("id", id).put("at", at).put("reason", "native_dump")
                .put("status", signal).put("apk", apk).put("stage", "game")
                .put("login", login).put("sdk", Build.VERSION.SDK_INT)
                .put("model", model.substring(0, Math.min(96, model.length())))
                .put("abi", abi.isEmpty() ? fallbackAbi : abi)
                .put("frames", new JSONArray(frames)).put("dump", dump);
    }
}
