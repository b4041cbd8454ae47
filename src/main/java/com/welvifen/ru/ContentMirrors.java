/*
 * Orders download sources for one blob or bundle URL and records which source failed or served
 * each download. Each thread is given one of eight slots in turn, and its slot fixes a preferred
 * mirror and a set fallback order. Sources whose cooldown has not expired are placed after the
 * ready ones. failed starts a source's cooldown using the injectable millisecond clock, and
 * completed updates per-source counters that are atomic, so many download threads can share one
 * instance.
 */
package com.welvifen.ru;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Выбор зеркал для загрузки blob и bundle; отказавший источник уходит
 * в конец списка на время cooldown.
 */
final class ContentMirrors {
    static final String PRIMARY = "https://content.launcher.updates.example/updates/test/blobs/";
    static final String MIRROR1 = "https://mirror1.content.launcher.updates.example/updates/test/blobs/";
    static final String MIRROR2 = "https://mirror2.content.launcher.updates.example/updates/test/blobs/";
    static final String MIRROR3 = "https://mirror3.content.launcher.updates.example/updates/test/blobs/";
    static final String MIRROR4 = "https://mirror4.content.launcher.updates.example/updates/test/blobs/";
    static final String BUNDLES =
            "https://content.launcher.updates.example/updates/test/bundles/";
    static final long COOLDOWN_MS = 120_000;

    /**
     * Positions in this array are the source numbers used by WORKERS, the order arrays and
     * unavailableUntil.
     */
    private static final String[] ORIGINS = {PRIMARY, MIRROR1, MIRROR2, MIRROR3, MIRROR4};

    /** Предпочитаемое зеркало для каждого из восьми слотов потоков. */
    private static final int[] WORKERS = {1, 2, 3, 4, 3, 4, 3, 4};

    private final AtomicInteger nextWorker = new AtomicInteger();
    private final ThreadLocal<Integer> workerIndex =
            ThreadLocal.withInitial(() -> nextWorker.getAndIncrement() & 7);
    private final AtomicLong[] unavailableUntil = {
            new AtomicLong(Long.MIN_VALUE),
            new AtomicLong(Long.MIN_VALUE),
            new AtomicLong(Long.MIN_VALUE),
            new AtomicLong(Long.MIN_VALUE),
            new AtomicLong(Long.MIN_VALUE)
    };
    private final LongSupplier clock;
    final AtomicInteger primaryFiles = new AtomicInteger();
    final AtomicInteger mirrorFiles = new AtomicInteger();
    final AtomicInteger mirror1Files = new AtomicInteger();
    final AtomicInteger mirror2Files = new AtomicInteger();
    final AtomicInteger mirror3Files = new AtomicInteger();
    final AtomicInteger mirror4Files = new AtomicInteger();
    final AtomicInteger fallbacks = new AtomicInteger();

    ContentMirrors(LongSupplier clock) {
        this.clock = clock;
    }

    ContentMirrors() {
        // nanoTime is monotonic, so cooldowns ignore wall-clock changes; the division yields
        // milliseconds to match COOLDOWN_MS.
        this(() -> System.nanoTime() / 1_000_000);
    }

    /** Сначала доступные зеркала, затем находящиеся в cooldown. */
    String[] candidates(String primary) {
        // Only a 64-hex-digit name ending in .bin under the bundle base, or .gz under the blob
        // base, is rerouted; any other URL comes back alone.
        boolean bundle = primary.startsWith(BUNDLES)
                && primary.substring(BUNDLES.length()).matches("[0-9a-f]{64}\\.bin");
        boolean blob = bundle || (primary.startsWith(PRIMARY)
                && primary.substring(PRIMARY.length()).matches("[0-9a-f]{64}\\.gz"));
        if (!blob) return new String[]{primary};
        int slot = workerIndex.get();
        int preferred = WORKERS[slot];
        // Each order lists sources 1 to 4 once, so the result always has four addresses; slot 4
        // prefers source 3, giving 3, 4, 2, 1.
        int[] all = preferred == 1 ? new int[]{1, 3, 4, 2}
                : preferred == 2 ? new int[]{2, 4, 3, 1}
                : preferred == 3 ? new int[]{3, 4, 2, 1}
                : new int[]{4, 3, 2, 1};
        String suffix = primary.substring(bundle ? BUNDLES.length() : PRIMARY.length());
        String[] out = new String[4];
        int count = 0;
        long now = clock.getAsLong();
        boolean[] ready = new boolean[ORIGINS.length];
        for (int source = 0; source < ready.length; source++) {
            ready[source] = now >= unavailableUntil[source].get();
        }
        // The first pass collects ready sources and the second those in cooldown, each in
        // preference order; if source 4 failed 30 s ago, slot 0 gets 1, 3, 2, 4.
        for (boolean wantReady : new boolean[]{true, false}) {
            for (int origin : all) {
                if (ready[origin] == wantReady) {
                    out[count++] = (bundle
                            ? ORIGINS[origin].replace("/blobs/", "/bundles/")
                            : ORIGINS[origin]) + suffix;
                }
            }
        }
        return out;
    }

    void failed(String url) {
        // Mapping a bundle URL back to its blob form lets one prefix table serve both kinds.
        String blob = url.replace("/bundles/", "/blobs/");
        for (int source = 0; source < ORIGINS.length; source++) {
            // No origin prefix is a prefix of another, so at most one source matches; an unknown
            // URL changes nothing.
            if (blob.startsWith(ORIGINS[source])) {
                unavailableUntil[source].set(clock.getAsLong() + COOLDOWN_MS);
                return;
            }
        }
    }

    void completed(String url) {
        String blob = url.replace("/bundles/", "/blobs/");
        // A primary download increments only primaryFiles, while each mirror bumps its own counter
        // and the shared mirrorFiles total.
        if (blob.startsWith(PRIMARY)) primaryFiles.incrementAndGet();
        else if (blob.startsWith(MIRROR1)) {
            mirror1Files.incrementAndGet();
            mirrorFiles.incrementAndGet();
        } else if (blob.startsWith(MIRROR2)) {
            mirror2Files.incrementAndGet();
            mirrorFiles.incrementAndGet();
        } else if (blob.startsWith(MIRROR3)) {
            mirror3Files.incrementAndGet();
            mirrorFiles.incrementAndGet();
        } else if (blob.startsWith(MIRROR4)) {
            mirror4Files.incrementAndGet();
            mirrorFiles.incrementAndGet();
        }
    }
}
