/*
 * Installs a release into the app's private files directory by swapping whole top-level trees:
 * data, the engine directory named after the ABI, and, when the manifest carries resources, the
 * cegui and shader roots. install extracts the archives into a staging directory, moves the live
 * trees into a timestamped rollback directory and moves the staged trees into their place. It then
 * writes the active manifest, the active state and a last-rollback record, and updates an install
 * journal after every move so recoverInterruptedInstall can undo a half-finished swap.
 * rollbackLast replays the last-rollback record through a rollback journal, parking the current
 * trees in a failed directory, and restoreLatestFailedForDirectLaunch can pull missing roots back
 * from the newest failed directory. install, rollbackLast and restoreLatestFailedForDirectLaunch
 * first call recoverInterruptedInstall, and every tree path passes through controlled.
 */
package com.welvifen.ru;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONObject;

final class StreamTransaction {
    /**
     * Control files sit inside the files root, so they pass the same containment check in
     * controlled as the trees.
     */
    private static final String CONTROL_DIRECTORY = ".reborn";
    /**
     * Present only while an install is running or after one was cut off; recoverInterruptedInstall
     * treats its existence as an unfinished install.
     */
    private static final String JOURNAL = "install-journal.json";
    /**
     * Present only from the start of a rollback until completeRollback finishes, so an interrupted
     * rollback can be replayed.
     */
    private static final String ROLLBACK_JOURNAL = "rollback-journal.json";
    private static final String ACTIVE_MANIFEST = "active-manifest.json";
    private static final String ACTIVE_STATE = "active-state.json";
    /**
     * Written at the end of a successful install and deleted by completeRollback, so at most one
     * rollback step is ever available.
     */
    private static final String ROLLBACK_INFO = "last-rollback.json";
    private static final String[] RESOURCE_ROOTS = {"cegui", "shader"};

    private final File filesRoot;
    private final File controlRoot;

    StreamTransaction(Context context) throws Exception {
        // Canonical form is needed because controlled compares canonical paths against this root
        // as plain string prefixes.
        filesRoot = context.getFilesDir().getCanonicalFile();
        controlRoot = new File(filesRoot, CONTROL_DIRECTORY);
        AtomicFiles.ensureDirectory(controlRoot);
    }

    /**
     * Each replay deletes its own journal only as its last step, so a crash during a replay leaves
     * the journal behind and the next call runs it again; a call with no journals does nothing.
     */
    synchronized void recoverInterruptedInstall() throws Exception {
        File journalFile = new File(controlRoot, JOURNAL);
        if (journalFile.isFile()) {
            rollbackJournal(readJson(journalFile), "interrupted-install");
        }
        File rollbackJournalFile = new File(controlRoot, ROLLBACK_JOURNAL);
        if (rollbackJournalFile.isFile()) {
            completeRollback(readJson(rollbackJournalFile));
        }
    }

    /**
     * Any read or parse failure counts as needing an install, as does a missing state file. Beyond
     * a release or ABI mismatch, it also checks that the live trees still exist on disk, so a
     * deleted data or engine directory forces a reinstall.
     */
    synchronized boolean needsInstall(SignedManifest manifest, String abi) {
        try {
            File stateFile = new File(controlRoot, ACTIVE_STATE);
            if (!stateFile.isFile()) return true;
            JSONObject state = readJson(stateFile);
            // Resource roots are only checked when the manifest has resources. A state written by
            // an install without resources has no resourcesVersion, so the -1 default differs from
            // the manifest's version and marks them stale.
            boolean resourcesStale = manifest.resources != null
                    && (state.optLong("resourcesVersion", -1L) != manifest.resources.version
                    || !new File(filesRoot, "cegui").isDirectory()
                    || !new File(filesRoot, "shader").isDirectory());
            return !manifest.releaseId.equals(state.optString("releaseId"))
                    || !abi.equals(state.optString("abi"))
                    || resourcesStale
                    || !new File(filesRoot, "data").isDirectory()
                    || !new File(filesRoot, abi).isDirectory()
                    || !new File(filesRoot, abi + "/libmain.so").isFile();
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Returns an empty string when there is no state file or it cannot be read.
     */
    synchronized String currentReleaseId() {
        try {
            return readJson(new File(controlRoot, ACTIVE_STATE)).optString("releaseId", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns -1 when there is no state file or it cannot be read; a state written by
     * completeRollback falls back to 0 if the manifest had no gameVersion.
     */
    synchronized long currentGameVersion() {
        try {
            return readJson(new File(controlRoot, ACTIVE_STATE)).optLong("gameVersion", -1L);
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Returns false without touching anything when all four roots are live. Otherwise it picks the
     * newest failed directory that can supply every missing root. Only the missing roots are moved
     * back; roots that are still live are left alone, and the candidate's copies of them stay
     * where they are.
     */
    synchronized boolean restoreLatestFailedForDirectLaunch(String abi) throws Exception {
        recoverInterruptedInstall();
        String[] roots = {"data", abi, "cegui", "shader"};
        boolean missing = false;
        for (String name : roots) if (!new File(filesRoot, name).isDirectory()) missing = true;
        if (!missing) return false;

        File[] failed = controlled(new File(controlRoot, "failed")).listFiles(File::isDirectory);
        // listFiles returns null when the failed directory does not exist.
        if (failed == null) return false;
        // Newest first by modification time, so the most recently parked trees are preferred.
        Arrays.sort(failed, Comparator.comparingLong(File::lastModified).reversed());
        candidates:
        for (File candidate : failed) {
            // A candidate is rejected if any root is missing both live and in the candidate, since
            // using it would still leave a gap.
            for (String name : roots) {
                if (!new File(filesRoot, name).isDirectory()
                        && !new File(candidate, name).isDirectory()) {
                    continue candidates;
                }
            }
            for (String name : roots) {
                File target = controlled(new File(filesRoot, name));
                File source = controlled(new File(candidate, name));
                if (!target.exists()) AtomicFiles.move(source, target);
            }
            return true;
        }
        return false;
    }

    /**
     * The manifest and the resources archive must agree: both present or both null. The order of
     * steps is fixed so the journal always describes what has been moved.
     */
    synchronized void install(SignedManifest manifest, String abi,
                               File commonArchive, File engineArchive,
                               File resourcesArchive) throws Exception {
        recoverInterruptedInstall();
        if ((manifest.resources == null) != (resourcesArchive == null)) {
            throw new IllegalArgumentException("Manifest/resources archive mismatch");
        }

        // This id names the staging and rollback directories and is stored in the active state.
        String releaseId = AtomicFiles.safeId(manifest.releaseId);
        File staging = controlled(new File(controlRoot, "staging/" + releaseId));
        // A staging tree left by an earlier failed attempt is removed so extraction starts empty.
        if (staging.exists()) AtomicFiles.deleteTree(staging);
        AtomicFiles.ensureDirectory(staging);

        // One set is passed to all three extractions, so it is shared across common, engine and
        // resources.
        HashSet<String> stagedRelativePaths = new HashSet<>();
        try {
            LegacyStreaming.extract(commonArchive, staging, manifest.common, "common", null,
                    stagedRelativePaths);
            LegacyStreaming.extract(engineArchive, staging, manifest.engine(abi), "engine", abi,
                    stagedRelativePaths);
            if (manifest.resources != null) {
                LegacyStreaming.extract(resourcesArchive, staging, manifest.resources,
                        "resources", null, stagedRelativePaths);
            }
            // Validation happens before any live tree is touched. A throw here reaches the catch
            // with no journal written, so only staging is deleted.
            if (!new File(staging, "data").isDirectory()
                    || !new File(staging, abi + "/libmain.so").isFile()
                    || (manifest.resources != null && (!new File(staging, "cegui").isDirectory()
                    || !new File(staging, "shader").isDirectory()))) {
                throw new SecurityException("Staging не содержит data, runtime resources и полный ABI engine");
            }

            // The timestamp prefix keeps rollback directories of repeated installs of the same
            // release apart.
            String rollbackName = Long.toString(System.currentTimeMillis()) + "-" + releaseId;
            File rollback = controlled(new File(controlRoot, "rollback/" + rollbackName));
            AtomicFiles.ensureDirectory(rollback);

            File activeData = controlled(new File(filesRoot, "data"));
            File activeEngine = controlled(new File(filesRoot, abi));
            File stagedData = controlled(new File(staging, "data"));
            File stagedEngine = controlled(new File(staging, abi));
            File rollbackData = controlled(new File(rollback, "data"));
            File rollbackEngine = controlled(new File(rollback, abi));
            File activeManifest = controlled(new File(controlRoot, ACTIVE_MANIFEST));
            File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));

            // The journal is written with every flag false before the first move. A crash right
            // after this makes rollbackJournal move nothing and only delete staging and the
            // journal.
            JSONObject journal = new JSONObject();
            journal.put("releaseId", releaseId);
            journal.put("abi", abi);
            journal.put("staging", staging.getAbsolutePath());
            journal.put("rollback", rollback.getAbsolutePath());
            journal.put("oldDataMoved", false);
            journal.put("oldEngineMoved", false);
            journal.put("newDataActivated", false);
            journal.put("newEngineActivated", false);
            JSONObject oldResourcesMoved = new JSONObject();
            JSONObject newResourcesActivated = new JSONObject();
            for (String resourceRoot : RESOURCE_ROOTS) {
                oldResourcesMoved.put(resourceRoot, false);
                newResourcesActivated.put(resourceRoot, false);
            }
            journal.put("oldResourcesMoved", oldResourcesMoved);
            journal.put("newResourcesActivated", newResourcesActivated);
            journal.put("manifestActivationStarted", false);
            // Tells rollbackJournal whether a previous manifest is expected in the rollback tree
            // when the manifest step must be undone.
            journal.put("previousManifest", activeManifest.isFile());
            writeJournal(journal);

            // The manifest is copied, not moved, so the old one stays live until it is overwritten
            // further down.
            if (activeManifest.isFile()) {
                AtomicFiles.copy(activeManifest, rollbackManifest);
            }
            // Each move is followed at once by its flag write, so the journal lags the disk by at
            // most one step.
            if (activeData.exists()) {
                AtomicFiles.move(activeData, rollbackData);
                journal.put("oldDataMoved", true);
                writeJournal(journal);
            }
            if (activeEngine.exists()) {
                AtomicFiles.move(activeEngine, rollbackEngine);
                journal.put("oldEngineMoved", true);
                writeJournal(journal);
            }
            // Without resources in the manifest, the existing cegui and shader roots stay live and
            // untouched.
            if (manifest.resources != null) {
                for (String resourceRoot : RESOURCE_ROOTS) {
                    File activeResource = controlled(new File(filesRoot, resourceRoot));
                    File rollbackResource = controlled(new File(rollback, resourceRoot));
                    if (activeResource.exists()) {
                        AtomicFiles.move(activeResource, rollbackResource);
                        // This map is the same object nested in the journal, so writing the
                        // journal also persists this update.
                        oldResourcesMoved.put(resourceRoot, true);
                        writeJournal(journal);
                    }
                }
            }

            // The active name is free here because the old tree was moved to rollback above, or
            // never existed.
            AtomicFiles.move(stagedData, activeData);
            journal.put("newDataActivated", true);
            writeJournal(journal);

            AtomicFiles.move(stagedEngine, activeEngine);
            journal.put("newEngineActivated", true);
            writeJournal(journal);

            if (manifest.resources != null) {
                for (String resourceRoot : RESOURCE_ROOTS) {
                    File staged = controlled(new File(staging, resourceRoot));
                    File active = controlled(new File(filesRoot, resourceRoot));
                    AtomicFiles.move(staged, active);
                    newResourcesActivated.put(resourceRoot, true);
                    writeJournal(journal);
                }
            }

            // The flag is set before the write so that a crash during the write still leads to
            // restoring the previous manifest.
            journal.put("manifestActivationStarted", true);
            writeJournal(journal);
            AtomicFiles.writeBytes(activeManifest, manifest.canonicalBytes);

            JSONObject activeState = new JSONObject();
            activeState.put("releaseId", releaseId);
            activeState.put("abi", abi);
            activeState.put("gameVersion", manifest.gameVersion);
            if (manifest.resources != null) {
                activeState.put("resourcesVersion", manifest.resources.version);
            }
            activeState.put("installedAt", System.currentTimeMillis());
            // New installs start unconfirmed; confirmCurrentRelease sets the flag later.
            activeState.put("confirmed", false);
            AtomicFiles.writeJson(new File(controlRoot, ACTIVE_STATE), activeState);

            JSONObject rollbackInfo = new JSONObject();
            rollbackInfo.put("rollback", rollback.getAbsolutePath());
            rollbackInfo.put("abi", abi);
            rollbackInfo.put("fromReleaseId", releaseId);
            rollbackInfo.put("previousManifest", rollbackManifest.isFile());
            // Records which resource roots have a copy in the rollback tree, and which ones this
            // install replaced. rollbackLast checks and passes on these maps.
            rollbackInfo.put("previousResources", oldResourcesMoved);
            rollbackInfo.put("newResourcesActivated", newResourcesActivated);
            AtomicFiles.writeJson(new File(controlRoot, ROLLBACK_INFO), rollbackInfo);

            // Once the journal is gone, recovery treats the install as complete, so it is removed
            // only after state and rollback info are written. A staging tree left by a crash after
            // this point is cleared by the next install.
            removeControlFile(new File(controlRoot, JOURNAL));
            if (staging.exists()) AtomicFiles.deleteTree(staging);
        } catch (Exception error) {
            File journalFile = new File(controlRoot, JOURNAL);
            if (journalFile.isFile()) {
                rollbackJournal(readJson(journalFile), "install-error");
            } else if (staging.exists()) {
                AtomicFiles.deleteTree(staging);
            }
            throw error;
        }
    }

    /**
     * Returns false and changes nothing when there is no last-rollback record, when the rollback
     * tree lacks data, engine or manifest, or when the resource check below fails.
     */
    synchronized boolean rollbackLast(String reason) throws Exception {
        recoverInterruptedInstall();
        File rollbackInfoFile = new File(controlRoot, ROLLBACK_INFO);
        if (!rollbackInfoFile.isFile()) return false;

        JSONObject rollbackInfo = readJson(rollbackInfoFile);
        File rollback = controlled(new File(rollbackInfo.getString("rollback")));
        String abi = rollbackInfo.getString("abi");
        File rollbackData = controlled(new File(rollback, "data"));
        File rollbackEngine = controlled(new File(rollback, abi));
        File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));
        if (!rollbackData.isDirectory() || !rollbackEngine.isDirectory() || !rollbackManifest.isFile()) {
            return false;
        }
        JSONObject previousResources = rollbackInfo.optJSONObject("previousResources");
        if (previousResources == null) previousResources = new JSONObject();
        for (String resourceRoot : RESOURCE_ROOTS) {
            // && binds tighter than ||. Both resource roots must be live, and any root recorded as
            // moved must still have its copy in the rollback tree.
            if (!new File(filesRoot, resourceRoot).isDirectory()
                    || previousResources.optBoolean(resourceRoot)
                    && !new File(rollback, resourceRoot).isDirectory()) {
                return false;
            }
        }

        // The reason becomes part of the directory name; controlled still rejects a name that
        // resolves outside the files root.
        File failed = controlled(new File(controlRoot, "failed/" + System.currentTimeMillis() + "-" + reason));
        AtomicFiles.ensureDirectory(failed);
        JSONObject journal = new JSONObject();
        journal.put("rollback", rollback.getAbsolutePath());
        journal.put("failed", failed.getAbsolutePath());
        journal.put("abi", abi);
        journal.put("reason", reason);
        journal.put("previousResources", previousResources);
        journal.put("newResourcesActivated", rollbackInfo.optJSONObject("newResourcesActivated"));
        // The journal is persisted before any move, so a crash inside completeRollback is finished
        // by recoverInterruptedInstall.
        AtomicFiles.writeJson(new File(controlRoot, ROLLBACK_JOURNAL), journal);
        completeRollback(journal);
        return true;
    }

    /**
     * Written to be rerun on the same journal: each directory step either does its moves or checks
     * that an earlier run already did them. The fixed failed path keeps the parked copies in one
     * place.
     */
    private void completeRollback(JSONObject journal) throws Exception {
        File rollback = controlled(new File(journal.getString("rollback")));
        File failed = controlled(new File(journal.getString("failed")));
        String abi = journal.getString("abi");
        String reason = journal.optString("reason", "interrupted-rollback");
        AtomicFiles.ensureDirectory(failed);

        // Data and engine were always moved to rollback by install, so both are expected there.
        completeRollbackDirectory(controlled(new File(rollback, "data")),
                controlled(new File(filesRoot, "data")),
                controlled(new File(failed, "data")), true);
        completeRollbackDirectory(controlled(new File(rollback, abi)),
                controlled(new File(filesRoot, abi)),
                controlled(new File(failed, abi)), true);
        JSONObject previousResources = journal.optJSONObject("previousResources");
        if (previousResources == null) previousResources = new JSONObject();
        JSONObject newResources = journal.optJSONObject("newResourcesActivated");
        // When newResourcesActivated is missing, both roots are processed. For example, if the
        // install created cegui where none existed, previousResources says false and activation
        // says true, so the live cegui goes to failed and nothing is restored.
        for (String resourceRoot : RESOURCE_ROOTS) {
            // A root that the install left in place, as its manifest had no resources, stays.
            if (newResources != null && !newResources.optBoolean(resourceRoot)) continue;
            completeRollbackDirectory(controlled(new File(rollback, resourceRoot)),
                    controlled(new File(filesRoot, resourceRoot)),
                    controlled(new File(failed, resourceRoot)),
                    previousResources.optBoolean(resourceRoot));
        }

        File activeManifest = controlled(new File(controlRoot, ACTIVE_MANIFEST));
        File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));
        File failedManifest = controlled(new File(failed, ACTIVE_MANIFEST));
        // A missing rollback manifest means an earlier run already moved it back; that is accepted
        // only if both the live and parked manifests exist.
        if (rollbackManifest.isFile()) {
            if (activeManifest.exists()) {
                if (failedManifest.exists()) {
                    throw new IllegalStateException("Rollback manifest collision");
                }
                AtomicFiles.move(activeManifest, failedManifest);
            }
            AtomicFiles.move(rollbackManifest, activeManifest);
        } else if (!activeManifest.isFile() || !failedManifest.isFile()) {
            throw new IllegalStateException("Rollback manifest state повреждён");
        }
        // The restored manifest supplies the release id and game version for the new state, which
        // is marked confirmed since it was already in use.
        JSONObject manifest = new JSONObject(new String(AtomicFiles.readBytes(
                activeManifest, 2L * 1024L * 1024L), StandardCharsets.UTF_8));
        JSONObject state = new JSONObject();
        state.put("releaseId", manifest.optString("releaseId", "rollback"));
        state.put("abi", abi);
        state.put("gameVersion", manifest.optLong("gameVersion", 0L));
        state.put("rolledBackAt", System.currentTimeMillis());
        state.put("rollbackReason", reason);
        state.put("confirmed", true);
        AtomicFiles.writeJson(new File(controlRoot, ACTIVE_STATE), state);

        // The last-rollback record goes first. A crash before the journal is deleted reruns
        // completeRollback, which finds every step done, and rollbackLast then returns false.
        removeControlFile(new File(controlRoot, ROLLBACK_INFO));
        removeControlFile(new File(controlRoot, ROLLBACK_JOURNAL));
    }

    /**
     * Three cases. An expected rollback copy that is present replaces the live tree, which is
     * parked in failed. An expected copy that is gone is accepted only when both the live tree and
     * its parked copy exist. When no copy is expected, a stray one is an error, and the live tree
     * is parked unless a parked copy already exists.
     */
    private void completeRollbackDirectory(File rollbackDir, File activeDir, File failedDir,
                                            boolean expectedInRollback) throws Exception {
        if (expectedInRollback && rollbackDir.exists()) {
            if (activeDir.exists()) {
                if (failedDir.exists()) {
                    throw new IllegalStateException("Rollback directory collision: " + failedDir);
                }
                AtomicFiles.move(activeDir, failedDir);
            }
            AtomicFiles.move(rollbackDir, activeDir);
            return;
        }
        if (expectedInRollback) {
            if (!activeDir.exists() || !failedDir.exists()) {
                throw new IllegalStateException("Rollback directory state повреждён: " + activeDir);
            }
            return;
        }
        if (rollbackDir.exists()) {
            throw new IllegalStateException("Неожиданный rollback directory: " + rollbackDir);
        }
        if (activeDir.exists()) {
            if (failedDir.exists()) {
                throw new IllegalStateException("Rollback directory collision: " + failedDir);
            }
            AtomicFiles.move(activeDir, failedDir);
        } else if (!failedDir.exists()) {
            throw new IllegalStateException("Rollback directory state повреждён: " + activeDir);
        }
    }

    /**
     * Does nothing when there is no state; otherwise it rewrites the state with confirmed set and
     * a timestamp.
     */
    synchronized void confirmCurrentRelease() throws Exception {
        File stateFile = new File(controlRoot, ACTIVE_STATE);
        if (!stateFile.isFile()) return;
        JSONObject state = readJson(stateFile);
        state.put("confirmed", true);
        state.put("confirmedAt", System.currentTimeMillis());
        AtomicFiles.writeJson(stateFile, state);
    }

    /**
     * New trees are moved out to failed before old trees are moved back, so the target names are
     * free. A live tree is new while its old copy is still in the rollback tree, or, where no old
     * copy was moved, when its activation flag is set; so a move that a crash cut off before its
     * flag was written is undone too. Every other move is gated by its journal flag and by the
     * source still existing, so a rerun after a crash skips finished steps.
     */
    private void rollbackJournal(JSONObject journal, String reason) throws Exception {
        // Each call uses a new timestamped failed directory, so a rerun after a crash parks into a
        // fresh location.
        String abi = journal.getString("abi");
        File rollback = controlled(new File(journal.getString("rollback")));
        File failed = controlled(new File(controlRoot, "failed/" + System.currentTimeMillis() + "-" + reason));
        AtomicFiles.ensureDirectory(failed);

        File activeData = controlled(new File(filesRoot, "data"));
        File activeEngine = controlled(new File(filesRoot, abi));
        File rollbackData = controlled(new File(rollback, "data"));
        File rollbackEngine = controlled(new File(rollback, abi));
        // For example, if oldDataMoved is true and the rollback copy still exists, the live data
        // is the new tree and is parked. If the copy is gone, it was already restored and the live
        // data is kept.
        if ((journal.optBoolean("oldDataMoved") ? rollbackData.exists()
                : journal.optBoolean("newDataActivated")) && activeData.exists()) {
            AtomicFiles.move(activeData, new File(failed, "data"));
        }
        if ((journal.optBoolean("oldEngineMoved") ? rollbackEngine.exists()
                : journal.optBoolean("newEngineActivated")) && activeEngine.exists()) {
            AtomicFiles.move(activeEngine, new File(failed, abi));
        }
        JSONObject newResources = journal.optJSONObject("newResourcesActivated");
        JSONObject oldResources = journal.optJSONObject("oldResourcesMoved");
        for (String resourceRoot : RESOURCE_ROOTS) {
            File active = controlled(new File(filesRoot, resourceRoot));
            File failedResource = controlled(new File(failed, resourceRoot));
            if ((oldResources != null && oldResources.optBoolean(resourceRoot)
                    ? controlled(new File(rollback, resourceRoot)).exists()
                    : newResources != null && newResources.optBoolean(resourceRoot))
                    && active.exists()) {
                AtomicFiles.move(active, failedResource);
            }
        }
        // Old trees are restored only after the new ones were parked, as the comment on this
        // method requires.
        if (journal.optBoolean("oldDataMoved") && rollbackData.exists()) {
            AtomicFiles.move(rollbackData, activeData);
        }
        if (journal.optBoolean("oldEngineMoved") && rollbackEngine.exists()) {
            AtomicFiles.move(rollbackEngine, activeEngine);
        }
        for (String resourceRoot : RESOURCE_ROOTS) {
            File rollbackResource = controlled(new File(rollback, resourceRoot));
            File active = controlled(new File(filesRoot, resourceRoot));
            if (oldResources != null && oldResources.optBoolean(resourceRoot)
                    && rollbackResource.exists()) {
                AtomicFiles.move(rollbackResource, active);
            }
        }
        // When the flag is false the active manifest was never overwritten and stays as is. A
        // previous manifest that is no longer in the rollback tree was already restored.
        if (journal.optBoolean("manifestActivationStarted")
                && (!journal.optBoolean("previousManifest")
                || controlled(new File(rollback, ACTIVE_MANIFEST)).isFile())) {
            restorePreviousManifest(rollback, failed, abi, reason);
        }

        // Staging is deleted and the journal removed last, so an interrupted replay is run again
        // in full.
        File staging = controlled(new File(journal.getString("staging")));
        if (staging.exists()) AtomicFiles.deleteTree(staging);
        removeControlFile(new File(controlRoot, JOURNAL));
    }

    /**
     * The current manifest is parked in failed. With a previous manifest, it is restored and a
     * confirmed state is built from it. Without one, the release had no predecessor, so the state
     * is parked too and needsInstall then reports an install is needed.
     */
    private void restorePreviousManifest(File rollback, File failed, String abi,
                                          String reason) throws Exception {
        File activeManifest = controlled(new File(controlRoot, ACTIVE_MANIFEST));
        File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));
        if (activeManifest.exists()) {
            AtomicFiles.move(activeManifest, new File(failed, ACTIVE_MANIFEST));
        }
        if (rollbackManifest.isFile()) {
            AtomicFiles.move(rollbackManifest, activeManifest);
            JSONObject manifest = new JSONObject(new String(AtomicFiles.readBytes(
                    activeManifest, 2L * 1024L * 1024L), StandardCharsets.UTF_8));
            JSONObject state = new JSONObject();
            state.put("releaseId", manifest.optString("releaseId", "rollback"));
            state.put("abi", abi);
            state.put("gameVersion", manifest.optLong("gameVersion", 0L));
            state.put("rolledBackAt", System.currentTimeMillis());
            state.put("rollbackReason", reason);
            state.put("confirmed", true);
            AtomicFiles.writeJson(new File(controlRoot, ACTIVE_STATE), state);
        } else {
            File activeState = new File(controlRoot, ACTIVE_STATE);
            if (activeState.exists()) {
                AtomicFiles.move(activeState, new File(failed, ACTIVE_STATE));
            }
        }
    }

    private void writeJournal(JSONObject journal) throws Exception {
        AtomicFiles.writeJson(new File(controlRoot, JOURNAL), journal);
    }

    /**
     * Passes a read limit of 2 MiB (2 × 1024 × 1024 = 2,097,152 bytes) to readBytes, the same
     * limit used when reading manifests.
     */
    private JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(AtomicFiles.readBytes(file, 2L * 1024L * 1024L),
                StandardCharsets.UTF_8));
    }

    /**
     * Canonicalizing resolves ".." and symbolic links before the check. The separator in the
     * prefix test stops a sibling such as "<root>2" from passing as inside "<root>". The root
     * itself is allowed.
     */
    private File controlled(File file) throws Exception {
        File canonical = file.getCanonicalFile();
        String root = filesRoot.getPath();
        if (!canonical.getPath().equals(root)
                && !canonical.getPath().startsWith(root + File.separator)) {
            throw new SecurityException("Путь вне приватного каталога приложения");
        }
        return canonical;
    }

    /**
     * A file that is already missing counts as removed, which lets reruns of a replay pass
     * through; only a failed delete throws.
     */
    private void removeControlFile(File file) throws Exception {
        File canonical = controlled(file);
        if (canonical.exists() && !canonical.delete()) {
            throw new IllegalStateException("Не удалось удалить control marker: " + file);
        }
    }
}
