package com.welvifen.ru;

import java.util.HashMap;
import java.util.Map;

/** The files of the active release as the receipt's manifest lists them. */
final class InstalledContent {
    private final Map<String, String> files = new HashMap<>();

    void add(String path, String sha256, long size) {
        files.put(path, sha256 + ":" + size);
    }

    boolean unchanged(String path, String sha256, long size) {
        return (sha256 + ":" + size).equals(files.get(path));
    }
}
