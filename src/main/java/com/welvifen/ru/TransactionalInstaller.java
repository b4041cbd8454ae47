/*
 * Swaps the app's live data directory, ABI engine directory and optional cegui/shader roots over
 * to a new release as a journaled series of directory moves, and undoes that on failure or on
 * request. install extracts the archives into a staging tree, parks the old roots in a timestamped
 * rollback tree, moves the staged roots live, and then writes the manifest, the state and the
 * last-rollback record. After each step, install-journal.json is rewritten so rollbackJournal can
 * undo exactly the recorded steps. rollbackLast later brings the rollback tree back and parks the
 * current roots under failed, with rollback-journal.json letting completeRollback resume after a
 * crash. install, rollbackLast and restoreLatestFailedForDirectLaunch first run
 * recoverInterruptedInstall.
 */
package com.welvifen.ru;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Every entry point is synchronized on the instance, so two calls on one installer never
 * interleave their moves or journal writes.
 */
final class TransactionalInstaller {
    private static final String CONTROL_DIRECTORY = ".reborn";
    private static final String ACTIVE_MANIFEST = "active-manifest.json";
    private static final String ACTIVE_STATE = "active-state.json";
    private static final String JOURNAL = "install-journal.json";
    private static final String ROLLBACK_JOURNAL = "rollback-journal.json";
    private static final String ROLLBACK_INFO = "last-rollback.json";
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes, the limit passed to readBytes for every JSON control file
     * and manifest read here.
     */
    private static final long METADATA_LIMIT = 2L * 1024L * 1024L;
    /**
     * Optional roots that are moved, checked and restored only when the manifest carries a
     * resources part.
     */
    private static final String[] RESOURCE_ROOTS = {"cegui", "shader"};

    private final File filesRoot;
    private final File controlRoot;

    TransactionalInstaller(Context context) throws Exception {
        // Canonicalized so that the prefix test in controlled compares two canonical paths.
        filesRoot = context.getFilesDir().getCanonicalFile();
        controlRoot = new File(filesRoot, CONTROL_DIRECTORY);
        // The control directory sits inside filesRoot, so journal and state paths also pass the
        // controlled check.
        AtomicFiles.ensureDirectory(controlRoot);
    }

    /**
     * The install journal is handled before the rollback journal. Each handler removes its journal
     * only as its last step, so a crash during recovery leaves the journal for the next call to
     * resume.
     */
    synchronized void recoverInterruptedInstall() throws Exception {
        File journalFile = new File(controlRoot, JOURNAL);
        if (journalFile.isFile()) rollbackJournal(readJson(journalFile), "interrupted-install");
        File rollbackJournalFile = new File(controlRoot, ROLLBACK_JOURNAL);
        if (rollbackJournalFile.isFile()) completeRollback(readJson(rollbackJournalFile));
    }

    synchronized boolean needsInstall(SignedManifest manifest, String abi) {
        try {
            File stateFile = new File(controlRoot, ACTIVE_STATE);
            if (!stateFile.isFile()) return true;
            JSONObject state = readJson(stateFile);
            // Resources count only when the manifest has them. A state without resourcesVersion
            // reads as -1, so it differs from any other manifest version and forces an install.
            boolean resourcesOutdated = manifest.resources != null &&
                    (state.optLong("resourcesVersion", -1L) != manifest.resources.version ||
                            !new File(filesRoot, "cegui").isDirectory() ||
                            !new File(filesRoot, "shader").isDirectory());
            // An install is needed on any release or ABI change, outdated resources, or a missing
            // data directory, engine directory or engine libmain.so.
            return !manifest.releaseId.equals(state.optString("releaseId")) ||
                    !abi.equals(state.optString("abi")) ||
                    resourcesOutdated ||
                    !new File(filesRoot, "data").isDirectory() ||
                    !new File(filesRoot, abi).isDirectory() ||
                    !new File(filesRoot, abi + "/libmain.so").isFile();
        } catch (Exception ignore) {
            // An unreadable or unparsable state file is treated the same as a missing one.
            return true;
        }
    }

    synchronized String currentReleaseId() {
        try {
            // Returns an empty string when the state file is missing, unreadable or has no
            // releaseId.
            return readJson(new File(controlRoot, ACTIVE_STATE)).optString("releaseId", "");
        } catch (Exception ignore) {
            return "";
        }
    }

    synchronized long currentGameVersion() {
        try {
            // Returns -1 when the state file is missing, unreadable or has no gameVersion.
            return readJson(new File(controlRoot, ACTIVE_STATE)).optLong("gameVersion", -1L);
        } catch (Exception ignore) {
            return -1L;
        }
    }

    /**
     * Only acts when some required root is missing live. It fills the gaps from the newest failed
     * directory that, together with the live roots, covers all four, and returns whether it did.
     * The manifest and state files are left as they are.
     */
    synchronized boolean restoreLatestFailedForDirectLaunch(String abi) throws Exception {
        recoverInterruptedInstall();
        String[] requiredRoots = {"data", abi, "cegui", "shader"};
        boolean live = true;
        for (String root : requiredRoots) live &= new File(filesRoot, root).isDirectory();
        if (live) return false;
        // listFiles returns null when the failed directory does not exist, which ends the search
        // with false.
        File[] failed = controlled(new File(controlRoot, "failed")).listFiles(File::isDirectory);
        if (failed == null) return false;
        // Sorted newest first by modification time, so the most recently parked roots are tried
        // first.
        Arrays.sort(failed, Comparator.comparingLong(File::lastModified).reversed());
        for (File candidate : failed) {
            boolean usable = true;
            for (String root : requiredRoots) {
                // A candidate qualifies when every root is either still live or present in it.
                // Live roots are never replaced.
                usable &= new File(filesRoot, root).isDirectory() ||
                        new File(candidate, root).isDirectory();
            }
            if (!usable) continue;
            for (String root : requiredRoots) {
                File target = controlled(new File(filesRoot, root));
                File source = controlled(new File(candidate, root));
                // Only absent targets are filled; the usable check above guarantees a source
                // directory for each of them.
                if (!target.exists()) AtomicFiles.move(source, target);
            }
            return true;
        }
        return false;
    }

    synchronized void install(
            SignedManifest manifest,
            String abi,
            File commonArchive,
            File engineArchive,
            File resourcesArchive) throws Exception {
        recoverInterruptedInstall();
        // Precondition: a resources archive is given exactly when the manifest declares resources.
        if ((manifest.resources == null) != (resourcesArchive == null)) {
            throw new IllegalArgumentException("Manifest/resources archive mismatch");
        }
        String releaseId = AtomicFiles.safeId(manifest.releaseId);
        File staging = controlled(new File(controlRoot, "staging/" + releaseId));
        // Leftover staging from an earlier attempt at the same release is discarded so the
        // extraction starts empty.
        if (staging.exists()) AtomicFiles.deleteTree(staging);
        AtomicFiles.ensureDirectory(staging);

        try {
            HashSet<String> common = new HashSet<>();
            ArchiveInstaller.extractInto(commonArchive, staging, manifest.common, "common", null, common);
            ArchiveInstaller.extractInto(engineArchive, staging, manifest.engine(abi), "engine", abi, common);
            if (manifest.resources != null) {
                ArchiveInstaller.extractInto(resourcesArchive, staging, manifest.resources, "resources", null, common);
            }
            // Validation runs before any live path is touched. Failing here leaves no journal, so
            // the catch block only deletes staging.
            if (!new File(staging, "data").isDirectory() ||
                    !new File(staging, abi + "/libmain.so").isFile() ||
                    (manifest.resources != null && (!new File(staging, "cegui").isDirectory() ||
                            !new File(staging, "shader").isDirectory()))) {
                throw new SecurityException("Staging не содержит data, runtime resources и полный ABI engine");
            }

            // The millisecond prefix gives repeated installs of the same release separate rollback
            // directories.
            String rollbackName = Long.toString(System.currentTimeMillis()) + "-" + releaseId;
            File rollback = controlled(new File(controlRoot, "rollback/" + rollbackName));
            AtomicFiles.ensureDirectory(rollback);

            File liveData = controlled(new File(filesRoot, "data"));
            File liveEngine = controlled(new File(filesRoot, abi));
            File stagingData = controlled(new File(staging, "data"));
            File stagingEngine = controlled(new File(staging, abi));
            File rollbackData = controlled(new File(rollback, "data"));
            File rollbackEngine = controlled(new File(rollback, abi));
            File liveManifest = controlled(new File(controlRoot, ACTIVE_MANIFEST));
            File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));

            // The journal is written with every flag false before the first move, so recovery
            // always knows the rollback and staging locations.
            JSONObject journal = new JSONObject();
            journal.put("releaseId", releaseId);
            journal.put("abi", abi);
            journal.put("staging", staging.getAbsolutePath());
            journal.put("rollback", rollback.getAbsolutePath());
            journal.put("oldDataMoved", false);
            journal.put("oldEngineMoved", false);
            journal.put("newDataActivated", false);
            journal.put("newEngineActivated", false);
            // These nested objects are stored in the journal by reference, so later puts into them
            // reach the file on the next writeJournal.
            JSONObject oldResourcesMoved = new JSONObject();
            JSONObject newResourcesActivated = new JSONObject();
            for (String root : RESOURCE_ROOTS) {
                oldResourcesMoved.put(root, false);
                newResourcesActivated.put(root, false);
            }
            journal.put("oldResourcesMoved", oldResourcesMoved);
            journal.put("newResourcesActivated", newResourcesActivated);
            journal.put("manifestActivationStarted", false);
            // Tells rollbackJournal whether a previous manifest exists to restore or whether the
            // state must be parked instead.
            journal.put("previousManifest", liveManifest.isFile());
            writeJournal(journal);

            // Copied rather than moved, so the previous manifest stays live until activation
            // begins.
            if (liveManifest.isFile()) AtomicFiles.copy(liveManifest, rollbackManifest);
            // Each move is followed by setting its flag and rewriting the journal. A crash between
            // the two leaves the flag false, and rollbackJournal's existence checks cover that
            // gap.
            if (liveData.exists()) {
                AtomicFiles.move(liveData, rollbackData);
                journal.put("oldDataMoved", true);
                writeJournal(journal);
            }
            if (liveEngine.exists()) {
                AtomicFiles.move(liveEngine, rollbackEngine);
                journal.put("oldEngineMoved", true);
                writeJournal(journal);
            }
            // Without a resources part, the existing resource roots stay live and their flags stay
            // false, so no rollback ever touches them.
            if (manifest.resources != null) {
                for (String root : RESOURCE_ROOTS) {
                    File oldResource = controlled(new File(filesRoot, root));
                    File rollbackResource = controlled(new File(rollback, root));
                    if (oldResource.exists()) {
                        AtomicFiles.move(oldResource, rollbackResource);
                        oldResourcesMoved.put(root, true);
                        writeJournal(journal);
                    }
                }
            }

            // Staged roots go live only after every old root has been parked, so each target path
            // is free.
            AtomicFiles.move(stagingData, liveData);
            journal.put("newDataActivated", true);
            writeJournal(journal);
            AtomicFiles.move(stagingEngine, liveEngine);
            journal.put("newEngineActivated", true);
            writeJournal(journal);
            if (manifest.resources != null) {
                for (String root : RESOURCE_ROOTS) {
                    AtomicFiles.move(controlled(new File(staging, root)),
                            controlled(new File(filesRoot, root)));
                    newResourcesActivated.put(root, true);
                    writeJournal(journal);
                }
            }
            // The flag is saved before the manifest write, so a crash during that write still
            // restores the previous manifest.
            journal.put("manifestActivationStarted", true);
            writeJournal(journal);
            AtomicFiles.writeBytes(liveManifest, manifest.canonicalBytes);

            JSONObject state = new JSONObject();
            state.put("releaseId", releaseId);
            state.put("abi", abi);
            state.put("gameVersion", manifest.gameVersion);
            if (manifest.resources != null) state.put("resourcesVersion", manifest.resources.version);
            state.put("installedAt", System.currentTimeMillis());
            // Stays false until confirmCurrentRelease. Rollbacks write true instead.
            state.put("confirmed", false);
            AtomicFiles.writeJson(new File(controlRoot, ACTIVE_STATE), state);

            // Kept after the commit so that rollbackLast can later bring back the roots parked in
            // this rollback tree.
            JSONObject rollbackInfo = new JSONObject();
            rollbackInfo.put("rollback", rollback.getAbsolutePath());
            rollbackInfo.put("abi", abi);
            rollbackInfo.put("fromReleaseId", releaseId);
            rollbackInfo.put("previousManifest", rollbackManifest.isFile());
            // Records which resource roots had an old copy, and which ones this install replaced.
            // A later rollback restores the former and moves the other replaced ones aside.
            rollbackInfo.put("previousResources", oldResourcesMoved);
            rollbackInfo.put("newResourcesActivated", newResourcesActivated);
            AtomicFiles.writeJson(new File(controlRoot, ROLLBACK_INFO), rollbackInfo);
            // Removing the journal is the commit point. A crash at any earlier step makes the next
            // recovery undo the whole install, even though the state was already written.
            removeControlFile(new File(controlRoot, JOURNAL));
            // Staging should be empty by now except for unmoved leftovers. A crash before this
            // deletion leaves it for the next install of the same release.
            if (staging.exists()) AtomicFiles.deleteTree(staging);
        } catch (Exception exception) {
            File journalFile = new File(controlRoot, JOURNAL);
            // With no journal file, either no live path was moved yet or the commit already
            // happened, so only staging needs removal.
            if (!journalFile.isFile()) {
                if (staging.exists()) AtomicFiles.deleteTree(staging);
            } else {
                rollbackJournal(readJson(journalFile), "install-error");
            }
            // The original failure is rethrown after cleanup, so callers see the install as
            // failed.
            throw exception;
        }
    }

    /**
     * Returns false and changes nothing when no rollback record exists or the parked copies are
     * incomplete. Otherwise it returns true once the previous release is restored.
     */
    synchronized boolean rollbackLast(String reason) throws Exception {
        recoverInterruptedInstall();
        File rollbackInfoFile = new File(controlRoot, ROLLBACK_INFO);
        if (!rollbackInfoFile.isFile()) return false;
        JSONObject info = readJson(rollbackInfoFile);
        File rollback = controlled(new File(info.getString("rollback")));
        String abi = info.getString("abi");
        File rollbackData = controlled(new File(rollback, "data"));
        File rollbackEngine = controlled(new File(rollback, abi));
        File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));
        // A previous manifest is required, so an install that had no predecessor cannot be rolled
        // back here.
        if (!rollbackData.isDirectory() || !rollbackEngine.isDirectory() ||
                !rollbackManifest.isFile()) return false;
        JSONObject previousResources = info.optJSONObject("previousResources");
        if (previousResources == null) previousResources = new JSONObject();
        for (String root : RESOURCE_ROOTS) {
            // Each resource root must be live. A replaced root without an old copy is moved to
            // the new failed directory, and that move needs a live source.
            if (!new File(filesRoot, root).isDirectory()) return false;
            if (previousResources.optBoolean(root) && !new File(rollback, root).isDirectory()) {
                return false;
            }
        }

        // The reason becomes part of the directory name, and controlled rejects any result that
        // escapes filesRoot.
        File failed = controlled(new File(controlRoot, "failed/" + System.currentTimeMillis() + "-" + reason));
        AtomicFiles.ensureDirectory(failed);
        JSONObject journal = new JSONObject();
        journal.put("rollback", rollback.getAbsolutePath());
        journal.put("failed", failed.getAbsolutePath());
        journal.put("abi", abi);
        journal.put("reason", reason);
        journal.put("previousResources", previousResources);
        journal.put("newResourcesActivated", info.optJSONObject("newResourcesActivated"));
        // The journal is saved before any move, so a crash inside completeRollback is finished by
        // recoverInterruptedInstall.
        AtomicFiles.writeJson(new File(controlRoot, ROLLBACK_JOURNAL), journal);
        completeRollback(journal);
        return true;
    }

    /**
     * This method is resumable: each step checks whether its move already happened, so it can run
     * again from the journal after a crash partway through.
     */
    private void completeRollback(JSONObject journal) throws Exception {
        File rollback = controlled(new File(journal.getString("rollback")));
        File failed = controlled(new File(journal.getString("failed")));
        String abi = journal.getString("abi");
        // A journal without a reason gets the reason interrupted-rollback.
        String reason = journal.optString("reason", "interrupted-rollback");
        AtomicFiles.ensureDirectory(failed);

        completeRollbackDirectory(controlled(new File(rollback, "data")),
                controlled(new File(filesRoot, "data")), controlled(new File(failed, "data")), true);
        completeRollbackDirectory(controlled(new File(rollback, abi)),
                controlled(new File(filesRoot, abi)), controlled(new File(failed, abi)), true);
        JSONObject previousResources = journal.optJSONObject("previousResources");
        if (previousResources == null) previousResources = new JSONObject();
        // When the record lacks newResourcesActivated, the value is null and all resource roots
        // are processed.
        JSONObject newResources = journal.optJSONObject("newResourcesActivated");
        for (String root : RESOURCE_ROOTS) {
            // A root that the install left in place, as its manifest had no resources, stays.
            if (newResources != null && !newResources.optBoolean(root)) continue;
            completeRollbackDirectory(controlled(new File(rollback, root)),
                    controlled(new File(filesRoot, root)),
                    controlled(new File(failed, root)),
                    previousResources.optBoolean(root));
        }

        File liveManifest = controlled(new File(controlRoot, ACTIVE_MANIFEST));
        File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));
        File failedManifest = controlled(new File(failed, ACTIVE_MANIFEST));
        // If the previous manifest is still parked, the current one goes to failed and the parked
        // one returns. Otherwise both must already sit in place from an earlier run.
        if (rollbackManifest.isFile()) {
            if (liveManifest.exists()) {
                if (failedManifest.exists()) throw new IllegalStateException("Rollback manifest collision");
                AtomicFiles.move(liveManifest, failedManifest);
            }
            AtomicFiles.move(rollbackManifest, liveManifest);
        } else if (!liveManifest.isFile() || !failedManifest.isFile()) {
            throw new IllegalStateException("Rollback manifest state повреждён");
        }
        // The state is rebuilt from the restored manifest and marked confirmed, so needsInstall
        // compares against the restored release.
        JSONObject installedManifest = new JSONObject(new String(
                AtomicFiles.readBytes(liveManifest, METADATA_LIMIT), StandardCharsets.UTF_8));
        JSONObject state = new JSONObject();
        state.put("releaseId", installedManifest.optString("releaseId", "rollback"));
        state.put("abi", abi);
        state.put("gameVersion", installedManifest.optLong("gameVersion", 0L));
        state.put("rolledBackAt", System.currentTimeMillis());
        state.put("rollbackReason", reason);
        state.put("confirmed", true);
        AtomicFiles.writeJson(new File(controlRoot, ACTIVE_STATE), state);
        // The record is removed before the journal. A rerun with only the journal finds the
        // rollback tree emptied and passes through the already-done checks.
        removeControlFile(new File(controlRoot, ROLLBACK_INFO));
        removeControlFile(new File(controlRoot, ROLLBACK_JOURNAL));
    }

    /**
     * With restoredByJournal true, an old copy is expected. It is brought back if still parked, or
     * it must already be live with the replaced copy in failed. With false, no old copy may exist
     * and the live root is only moved to failed.
     */
    private void completeRollbackDirectory(
            File rollbackPath,
            File livePath,
            File failedPath,
            boolean restoredByJournal) throws Exception {
        // The live root is parked first so the old copy's move has a free target. An occupied
        // failed path is refused rather than overwritten.
        if (restoredByJournal && rollbackPath.exists()) {
            if (livePath.exists()) {
                if (failedPath.exists()) {
                    throw new IllegalStateException("Rollback directory collision: " + failedPath);
                }
                AtomicFiles.move(livePath, failedPath);
            }
            AtomicFiles.move(rollbackPath, livePath);
        } else if (restoredByJournal) {
            // The old copy is gone from the rollback tree, so an earlier run must have moved it
            // live and parked the replaced root.
            if (!livePath.exists() || !failedPath.exists()) {
                throw new IllegalStateException("Rollback directory state повреждён: " + livePath);
            }
        } else {
            if (rollbackPath.exists()) {
                throw new IllegalStateException(
                        "Неожиданный rollback directory: " + rollbackPath);
            }
            // A missing live root is accepted only when failed already holds it from an earlier
            // run.
            if (livePath.exists()) {
                if (failedPath.exists()) {
                    throw new IllegalStateException("Rollback directory collision: " + failedPath);
                }
                AtomicFiles.move(livePath, failedPath);
            } else if (!failedPath.exists()) {
                throw new IllegalStateException("Rollback directory state повреждён: " + livePath);
            }
        }
    }

    /**
     * Does nothing when no state exists. Otherwise it marks the state confirmed and rewrites it in
     * place.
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
     * New roots are moved out before old roots are moved back, so each live path is free when its
     * old copy returns. A live root is new while its old copy is still in the rollback tree, or,
     * where no old copy was moved, when its activation flag is set; so a move that a crash cut off
     * before its flag was written is undone too, and a rerun leaves a restored root in place.
     */
    private void rollbackJournal(JSONObject journal, String operation) throws Exception {
        String abi = journal.getString("abi");
        File rollback = controlled(new File(journal.getString("rollback")));
        // Each recovery gets its own failed directory, named by a millisecond timestamp and the
        // operation.
        File failed = controlled(new File(controlRoot, "failed/" + System.currentTimeMillis() + "-" + operation));
        AtomicFiles.ensureDirectory(failed);

        File liveData = controlled(new File(filesRoot, "data"));
        File liveEngine = controlled(new File(filesRoot, abi));
        File rollbackData = controlled(new File(rollback, "data"));
        File rollbackEngine = controlled(new File(rollback, abi));
        // Flags gate every other move, so only steps recorded as done are undone.
        if ((journal.optBoolean("oldDataMoved") ? rollbackData.exists()
                : journal.optBoolean("newDataActivated")) && liveData.exists()) {
            // Worked case: the old data was moved and the staged data was moved live, but the
            // crash came before newDataActivated was saved. Because rollbackData still exists, the
            // live root counts as new and goes to failed.
            AtomicFiles.move(liveData, new File(failed, "data"));
        }
        // The same rule applies to the engine: a parked old copy marks the live root as new,
        // otherwise the activation flag does.
        if ((journal.optBoolean("oldEngineMoved") ? rollbackEngine.exists()
                : journal.optBoolean("newEngineActivated")) && liveEngine.exists()) {
            AtomicFiles.move(liveEngine, new File(failed, abi));
        }
        // Either object may be null for a journal without it. A null object counts as every flag
        // false.
        JSONObject completedResources = journal.optJSONObject("newResourcesActivated");
        JSONObject movedResources = journal.optJSONObject("oldResourcesMoved");
        for (String root : RESOURCE_ROOTS) {
            File liveResource = controlled(new File(filesRoot, root));
            File failedResource = controlled(new File(failed, root));
            if ((movedResources != null && movedResources.optBoolean(root)
                    ? controlled(new File(rollback, root)).exists()
                    : completedResources != null && completedResources.optBoolean(root))
                    && liveResource.exists()) {
                AtomicFiles.move(liveResource, failedResource);
            }
        }

        // Old copies return only after all new roots have left, and only those recorded as parked.
        if (journal.optBoolean("oldDataMoved") && rollbackData.exists()) {
            AtomicFiles.move(rollbackData, liveData);
        }
        if (journal.optBoolean("oldEngineMoved") && rollbackEngine.exists()) {
            AtomicFiles.move(rollbackEngine, liveEngine);
        }
        for (String root : RESOURCE_ROOTS) {
            File rollbackResource = controlled(new File(rollback, root));
            File liveResource = controlled(new File(filesRoot, root));
            if (movedResources != null && movedResources.optBoolean(root) && rollbackResource.exists()) {
                AtomicFiles.move(rollbackResource, liveResource);
            }
        }
        // Before activation started, the live manifest is still the previous one and is left
        // alone. A previous manifest that is no longer in the rollback tree was already restored.
        if (journal.optBoolean("manifestActivationStarted")
                && (!journal.optBoolean("previousManifest")
                || controlled(new File(rollback, ACTIVE_MANIFEST)).isFile())) {
            // The manifest is reverted only once activation started, because a write to the live
            // manifest could have begun.
            restorePreviousManifest(rollback, failed, abi, operation);
        }

        // Staging goes next and the journal goes last, so a crash before this point repeats the
        // undo, which skips roots already restored.
        File staging = controlled(new File(journal.getString("staging")));
        if (staging.exists()) AtomicFiles.deleteTree(staging);
        removeControlFile(new File(controlRoot, JOURNAL));
    }

    private void restorePreviousManifest(
            File rollback,
            File failed,
            String abi,
            String operation) throws Exception {
        // The manifest being replaced is parked in failed rather than deleted.
        File liveManifest = controlled(new File(controlRoot, ACTIVE_MANIFEST));
        File rollbackManifest = controlled(new File(rollback, ACTIVE_MANIFEST));
        if (liveManifest.exists()) {
            AtomicFiles.move(liveManifest, new File(failed, ACTIVE_MANIFEST));
        }
        if (rollbackManifest.isFile()) {
            AtomicFiles.move(rollbackManifest, liveManifest);
            // The state is rebuilt from the restored manifest and marked confirmed. Missing fields
            // become rollback and 0.
            JSONObject manifest = new JSONObject(new String(
                    AtomicFiles.readBytes(liveManifest, METADATA_LIMIT), StandardCharsets.UTF_8));
            JSONObject state = new JSONObject();
            state.put("releaseId", manifest.optString("releaseId", "rollback"));
            state.put("abi", abi);
            state.put("gameVersion", manifest.optLong("gameVersion", 0L));
            state.put("rolledBackAt", System.currentTimeMillis());
            state.put("rollbackReason", operation);
            state.put("confirmed", true);
            AtomicFiles.writeJson(new File(controlRoot, ACTIVE_STATE), state);
        } else {
            // With no previous manifest, the state is parked too, so needsInstall returns true and
            // currentReleaseId returns an empty string.
            File stateFile = new File(controlRoot, ACTIVE_STATE);
            if (stateFile.exists()) {
                AtomicFiles.move(stateFile, new File(failed, ACTIVE_STATE));
            }
        }
    }

    private void writeJournal(JSONObject journal) throws Exception {
        // Rewrites the whole journal each time through AtomicFiles.writeJson, so every flag change
        // is a full snapshot.
        AtomicFiles.writeJson(new File(controlRoot, JOURNAL), journal);
    }

    private JSONObject readJson(File file) throws Exception {
        // Parses the file as UTF-8 JSON within the 2 MiB limit; a parse error propagates to the
        // caller.
        return new JSONObject(new String(
                AtomicFiles.readBytes(file, METADATA_LIMIT), StandardCharsets.UTF_8));
    }

    private File controlled(File file) throws Exception {
        // Canonicalization resolves symlinks and dot segments before the check.
        File canonical = file.getCanonicalFile();
        String expected = filesRoot.getPath();
        // The separator stops sibling prefixes from matching. For example, /x/files2 does not pass
        // for a filesRoot of /x/files, while /x/files/data does.
        if (!canonical.getPath().equals(expected) &&
                !canonical.getPath().startsWith(expected + File.separator)) {
            throw new SecurityException("Путь вне приватного каталога приложения");
        }
        // The canonical form is returned, so callers move and test the resolved location.
        return canonical;
    }

    private void removeControlFile(File file) throws Exception {
        File controlled = controlled(file);
        // A missing file counts as removed. Only a failed delete of an existing file throws.
        if (controlled.exists() && !controlled.delete()) {
            throw new IllegalStateException("Не удалось удалить control marker: " + file);
        }
    }
}
