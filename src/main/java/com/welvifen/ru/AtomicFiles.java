/*
 * Provides the installer's file primitives: directory creation, size-capped reads, tree deletion
 * and a check on release identifiers. Writes and copies go to a hidden temporary file in the
 * target's directory, are synced, and only then moved over the target. With an atomic rename,
 * readers of the target see either the old content or the complete new one. The moves try an
 * atomic rename first and fall back to a plain move when the file system rejects it.
 */
package com.welvifen.ru;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Файловые операции установщика: запись идёт во временный файл, который затем
 * переименовывается, так что частичный файл не остаётся под нормальным именем.
 */
final class AtomicFiles {
    private AtomicFiles() {
    }

    /** Повторная проверка isDirectory() покрывает каталог, созданный параллельно. */
    static void ensureDirectory(File directory) throws IOException {
        // mkdirs returns false both on failure and when another thread created the directory
        // first, hence the final isDirectory check.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Не удалось создать каталог: " + directory);
        }
    }

    static void writeBytes(File target, byte[] bytes) throws IOException {
        ensureDirectory(target.getParentFile());
        // The temp file sits in the target's own directory, so the closing move is a rename within
        // one directory.
        File temp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp, false)) {
            out.write(bytes);
            out.flush();
            // Syncing before the move keeps a crash from leaving the target name on unflushed
            // data.
            out.getFD().sync();
        }
        moveReplacing(temp, target);
    }

    static void writeJson(File target, JSONObject json) throws IOException {
        // Serializes compactly with a trailing newline, encoded as UTF-8.
        writeBytes(target, (json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readBytes(File source, long maximumBytes) throws IOException {
        // Early rejection from the reported length; the streamed read below still enforces the cap
        // in case the file grows in the meantime.
        if (source.length() > maximumBytes) {
            throw new IOException("Файл превышает разрешённый размер: " + source);
        }
        try (InputStream in = new FileInputStream(source)) {
            return readBytes(in, maximumBytes);
        }
    }

    static byte[] readBytes(InputStream in, long maximumBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buffer)) >= 0; ) {
            // The total is checked before the chunk is buffered, so memory never holds more than
            // maximumBytes; with a cap of 10 and two 8-byte reads, the second read throws at 16.
            total += n;
            if (total > maximumBytes) {
                throw new IOException("Полученный файл превышает разрешённый размер");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void copy(File source, File target) throws IOException {
        ensureDirectory(target.getParentFile());
        // A suffix different from writeBytes keeps a copy and a write to the same target from
        // sharing one temp file.
        File temp = new File(target.getParentFile(), "." + target.getName() + ".copy.tmp");
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(temp, false)) {
            byte[] buffer = new byte[1 << 22];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
            out.flush();
            out.getFD().sync();
        }
        moveReplacing(temp, target);
    }

    static void move(File source, File target) throws IOException {
        ensureDirectory(target.getParentFile());
        // Unlike moveReplacing, an existing target is an error instead of being overwritten.
        if (target.exists()) throw new IOException("Целевой путь уже существует: " + target);
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source.toPath(), target.toPath());
        }
    }

    static void moveReplacing(File source, File target) throws IOException {
        ensureDirectory(target.getParentFile());
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(File path) throws IOException {
        if (!path.exists()) return;
        // listFiles returns null for a plain file, so a file passed in is just deleted below.
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                // В symlink на каталог рекурсия не уходит: удаляется сама ссылка.
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) deleteTree(child);
                else if (!child.delete() && child.exists()) {
                    // A failure counts only if the entry still exists, so one removed concurrently
                    // is not an error.
                    throw new IOException("Не удалось удалить временный файл: " + child);
                }
            }
        }
        if (!path.delete() && path.exists()) {
            throw new IOException("Не удалось удалить временный каталог: " + path);
        }
    }

    static String safeId(String value) {
        // Accepts 1 to 80 characters from letters, digits, dot, underscore and hyphen; null and
        // anything else throw, and valid input is returned unchanged.
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,80}")) {
            throw new IllegalArgumentException("Недопустимый идентификатор release");
        }
        return value;
    }
}
