/*
 * Drives the game update and launch flow. checkAndInstall takes an exclusive file lock and then
 * runs the locked sequence: it recovers an interrupted install, rolls back after a failed launch,
 * fetches the signed manifest, picks an ABI, skips a quarantined release unless a retry is
 * requested, then checks free space, downloads the archives and installs them. The fetched
 * manifest and chosen ABI stay in fields, so hasLaunchableGame, hasLauncherUpdate and
 * downloadAndOpenLauncherUpdate depend on an earlier check. Launching passes the release's game
 * version through reflection and then starts the game activity.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Locale;

final class UpdateManager {
    private final Context context;
    private final LauncherConfig config;
    private final HealthMonitor healthMonitor;
    private final TransactionalInstaller installer;
    private final SelfUpdater selfUpdater;
    /**
     * Stays null until a manifest is fetched; it is set even when the release is quarantined, so a
     * launcher update can still be offered.
     */
    private SignedManifest lastManifest;
    /**
     * Set by a check or by prepareDirectLaunch; while it is null, hasLaunchableGame derives the
     * ABI from the device list instead.
     */
    private String selectedAbi;

    /**
     * When the release is skipped as quarantined, releaseId is the currently installed release,
     * installed is false and quarantinedRelease names the skipped release; otherwise
     * quarantinedRelease is empty.
     */
    static final class Result {
        final String releaseId, abi;
        final boolean installed, launcherUpdate, automaticRollback;
        final String quarantinedRelease;

        Result(String releaseId, String abi, boolean installed, boolean launcherUpdate,
                boolean automaticRollback, String quarantinedRelease) {
            this.releaseId = releaseId;
            this.abi = abi;
            this.installed = installed;
            this.launcherUpdate = launcherUpdate;
            this.automaticRollback = automaticRollback;
            this.quarantinedRelease = quarantinedRelease;
        }
    }

    UpdateManager(Context app) throws Exception {
        context = app.getApplicationContext();
        config = LauncherConfig.load(app);
        // The installer has to exist before the health monitor, because the monitor is built
        // around it.
        installer = new TransactionalInstaller(app);
        healthMonitor = new HealthMonitor(app, installer);
        selfUpdater = new SelfUpdater(app);
    }

    Result checkAndInstall(Status status, boolean retryFailedRelease) throws Exception {
        File launcherDirectory = new File(context.getFilesDir(), ".reborn");
        AtomicFiles.ensureDirectory(launcherDirectory);
        File lockFile = new File(launcherDirectory, "update.lock");
        // tryLock does not block. It throws OverlappingFileLockException when this process already
        // holds the lock, and returns null when another process holds it; both cases mean an
        // update is already running.
        try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw"); FileChannel channel = file.getChannel()) {
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                throw new IllegalStateException("Обновление уже выполняется", e);
            }
            if (lock == null) {
                throw new IllegalStateException("Обновление уже выполняется");
            }
            try {
                return checkAndInstallLocked(status, retryFailedRelease);
            } finally {
                // The lock is released before try-with-resources closes the channel and file.
                lock.release();
            }
        }
    }

    private Result checkAndInstallLocked(Status status, boolean retryFailedRelease) throws Exception {
        status.set("Проверка незавершённой установки...");
        // A half-finished install is resolved first, so the rollback check and the release
        // comparisons see a consistent state.
        installer.recoverInterruptedInstall();
        // A non-empty result from the health monitor means a rollback was carried out.
        boolean rolledBack = !healthMonitor.rollbackIfPreviousLaunchFailed().isEmpty();
        if (rolledBack) {
            status.set("Предыдущий запуск не подтвердился. Выполнен автоматический откат.");
        }
        status.set("Получение подписанного manifest с updates.example...");
        SignedManifest manifest = ManifestClient.fetch(context, config.manifestUrl);
        String abi = AbiSelector.select(manifest.engines);
        SignedManifest.Artifact engine = manifest.engine(abi);
        SignedManifest.Artifact assets = manifest.resources;
        lastManifest = manifest;
        selectedAbi = abi;
        String quarantinedRelease = healthMonitor.failedReleaseId();
        // The release that last failed to launch is not installed again unless the caller asks for
        // a retry; progress 1 of 1 marks the step as finished.
        if (manifest.releaseId.equals(quarantinedRelease) && !retryFailedRelease) {
            status.progress(1, 1);
            return new Result(installer.currentReleaseId(), abi, false,
                    selfUpdater.isAvailable(manifest), rolledBack, quarantinedRelease);
        }

        boolean installed = false;
        if (installer.needsInstall(manifest, abi)) {
            // Free space is checked before any download starts, so a full disk fails early.
            checkFreeSpace(manifest.common, engine, assets);
            File downloads = new File(context.getFilesDir(), ".reborn/downloads");
            AtomicFiles.ensureDirectory(downloads);
            status.set("Скачивание общих игровых данных...");
            // Each archive file is named after its SHA-256, so different artifacts never collide
            // and a repeated attempt targets the same file.
            File commonZip = ResumableDownloader.download(manifest.common,
                    new File(downloads, manifest.common.sha256 + ".zip"), status::progress);
            status.set("Скачивание движка " + abi + "...");
            File engineZip = ResumableDownloader.download(engine,
                    new File(downloads, engine.sha256 + ".zip"), status::progress);
            // The assets archive is optional; install then receives null for it.
            File assetsZip = null;
            if (assets != null) {
                status.set("Скачивание интерфейса и шейдеров...");
                assetsZip = ResumableDownloader.download(assets,
                        new File(downloads, assets.sha256 + ".zip"), status::progress);
            }
            status.set("Проверка файлов и атомарная активация release...");
            installer.install(manifest, abi, commonZip, engineZip, assetsZip);
            // This is set only after install returns, so any download or install exception leaves
            // no success result.
            installed = true;
        }
        // This is reached with a quarantined release only after a retry or a newer manifest
        // release, so the failure mark is dropped.
        if (!quarantinedRelease.isEmpty()) {
            healthMonitor.clearFailedRelease();
        }
        status.progress(1, 1);
        return new Result(manifest.releaseId, abi, installed,
                selfUpdater.isAvailable(manifest), rolledBack, "");
    }

    /**
     * The game counts as launchable only with an active release id, the data, cegui and shader
     * directories, and libmain.so under the ABI folder. Any exception counts as not launchable.
     */
    boolean hasLaunchableGame() {
        try {
            String expectedAbi = selectedAbi;
            if (expectedAbi == null) {
                // The first of x86_64 or arm64-v8a in the device's own ABI order wins; a device
                // with neither yields false.
                for (String abi : Build.SUPPORTED_ABIS) {
                    if ("x86_64".equals(abi) || "arm64-v8a".equals(abi)) {
                        expectedAbi = abi;
                        break;
                    }
                }
            }
            return expectedAbi != null
                    && !installer.currentReleaseId().isEmpty()
                    && new File(context.getFilesDir(), "data").isDirectory()
                    && new File(context.getFilesDir(), "cegui").isDirectory()
                    && new File(context.getFilesDir(), "shader").isDirectory()
                    && new File(context.getFilesDir(),
                            expectedAbi + "/libmain.so").isFile();
        } catch (Exception e) {
            return false;
        }
    }

    void launchGame(Activity activity) throws Exception {
        launchGameInternal(activity, true);
    }

    /**
     * Выбирает поддерживаемый ABI устройства и восстанавливает установку
     * для прямого запуска.
     */
    void prepareDirectLaunch() throws Exception {
        String expectedAbi = null;
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("x86_64".equals(abi) || "arm64-v8a".equals(abi)) {
                expectedAbi = abi;
                break;
            }
        }
        if (expectedAbi == null) {
            throw new IllegalStateException("ABI устройства не поддерживается");
        }
        // The restore runs before selectedAbi is assigned, so a failed restore leaves the previous
        // ABI in place.
        installer.restoreLatestFailedForDirectLaunch(expectedAbi);
        selectedAbi = expectedAbi;
    }

    void launchGameDirect(Activity activity) throws Exception {
        launchGameInternal(activity, false);
    }

    private void launchGameInternal(Activity activity, boolean startMonitor)
            throws Exception {
        String releaseId = installer.currentReleaseId();
        if (releaseId.isEmpty() || !hasLaunchableGame()) {
            throw new IllegalStateException("Нет проверенной активной версии игры");
        }
        long rawVersion = installer.currentGameVersion();
        // The version is passed on as an int, so values outside 0 to Integer.MAX_VALUE are
        // rejected here and toIntExact below cannot overflow.
        if (rawVersion < 0 || rawVersion > Integer.MAX_VALUE) {
            throw new IllegalStateException("Некорректная версия игрового клиента");
        }
        // The static method e is invoked and p is called on its result with the version. A missing
        // class or method throws here, so the activity is never started.
        Class<?> gameClass = Class.forName("com.estsoft.cabal.androidtv.j");
        Object game = gameClass.getMethod("e").invoke(null);
        gameClass.getMethod("p", Integer.TYPE)
                .invoke(game, Math.toIntExact(rawVersion));
        // Контроль запуска включается только для обычного (не прямого) запуска.
        if (startMonitor) healthMonitor.begin(releaseId);
        Intent intent = new Intent();
        intent.setClassName(context,
                "com.estsoft.cabal.androidtv.CabalActivity");
        activity.startActivity(intent);
    }

    /**
     * The reason string "manual" is passed to the installer.
     */
    boolean rollbackLast() throws Exception {
        return installer.rollbackLast("manual");
    }

    boolean hasLauncherUpdate() throws Exception {
        return lastManifest != null && selfUpdater.isAvailable(lastManifest);
    }

    boolean downloadAndOpenLauncherUpdate(Status status) throws Exception {
        // A check must first have fetched a manifest that carries a launcher artifact.
        if (lastManifest == null || lastManifest.launcher == null) {
            throw new IllegalStateException("Сначала проверьте обновления");
        }
        status.set("Скачивание нового CABAL_RU_CBT.apk...");
        File apk = selfUpdater.downloadAndVerify(lastManifest.launcher, status::progress);
        status.set("APK проверен. Открывается системный установщик Android...");
        return selfUpdater.openSystemInstaller(apk);
    }

    private void checkFreeSpace(SignedManifest.Artifact common, SignedManifest.Artifact engine,
            SignedManifest.Artifact assets) {
        // Example: archives of 1024 MB and 200 MB with no assets, unpacked to 2048 MB and 400 MB,
        // need 1224 + 2448 + 512 = 4184 MB free in the files directory.
        long packagesBytes = common.size + engine.size + (assets != null ? assets.size : 0);
        long unpackedBytes = common.unpackedSize + engine.unpackedSize
                + (assets != null ? assets.unpackedSize : 0);
        // Архивы, распакованные файлы и запас 512 МБ.
        long required = packagesBytes + unpackedBytes + (512L * 1024L * 1024L);
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        long free = stat.getAvailableBytes();
        if (free < required) {
            throw new IllegalStateException("Недостаточно места. Требуется " + human(required)
                    + ", доступно " + human(free));
        }
    }

    /**
     * Values below 1024 print as whole bytes; larger ones are divided by 1024 until under 1024 or
     * the TB unit is reached. For example, 1536 gives "1.5 КБ". Locale.ROOT keeps the decimal
     * point a dot.
     */
    static String human(long bytes) {
        if (bytes < 1024) {
            return bytes + " Б";
        }
        double value = bytes;
        String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        int i = 0;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[i]);
    }

    /**
     * set receives stage messages and progress receives byte counts; it is passed to the
     * downloaders as a method reference, and (1, 1) marks the end of a run.
     */
    interface Status {
        void set(String message);

        void progress(long done, long total);
    }
}
