/*
 * Downloads, verifies and installs a game client's content files into the app's files directory,
 * driven by a manifest whose EdDSA signature is checked against a key bundled in assets. run takes
 * a file lock, replays any unfinished install journal, loads the manifest and builds the file
 * inventory. It then scans live files (reusing a hash index and the previous install's manifest),
 * the current staging directory and other staging directories, and downloads what is still missing
 * as verified bundles or single gzip files on a pool of eight threads. Files land in a per-release
 * staging directory, and commit moves them into place, keeps backups, writes the active state and
 * removes the journal. Progress counters are shared fields updated under the object's monitor and
 * reported through Listener at most once per 80 ms unless forced.
 */
package com.welvifen.ru;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.zip.GZIPInputStream;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreamingUpdate {
    /**
     * Receives progress: downloaded and total count compressed bytes, checked and checkTotal count
     * unpacked bytes; done is true only on the final forced report from run or legacy.
     */
    interface Listener {
        void changed(long downloaded, long total, long checked, long checkTotal, long files,
            long totalFiles, double speed, boolean done);
        /**
         * Called by commit with the number of journal files moved so far and the journal size,
         * first with zero; the default ignores it.
         */
        default void installing(long current, long total) {
        }
    }
    private final Context context;
    private final Listener listener;
    private final File root;
    /**
     * Returns free bytes for the space check before downloads; by default StatFs is queried on
     * root each time it is called.
     */
    private final LongSupplier availableStorage;
    /**
     * Holds the update lock, install journal, staging and backup trees, active manifest copies,
     * verification index and stats.
     */
    private final File control;
    /**
     * Keyed by content-relative paths of live files and persisted across runs, whereas stagedIndex
     * stays in memory and is keyed by absolute staged file paths.
     */
    private final VerificationIndex index = new VerificationIndex();
    private final VerificationIndex stagedIndex = new VerificationIndex();
    /**
     * Worker threads change downloaded, total, checked and files only through synchronized
     * methods; the scan phases touch them directly because they run on the calling thread before
     * the pool starts.
     */
    private long downloaded,total,checked,checkTotal,files,totalFiles,lastNotice,
        unchangedWithoutStat,reusedFiles,hashedBytes,indexMs,manifestMs,inventoryMs,scanMs,
        reusedStagingFiles,commitCachedFiles,bundleDownloads,bundleFallbacks,start;
    /**
     * Lazily filled by reuseStaged with the other release directories under staging, then reused
     * for every later lookup.
     */
    private File[] previousStages;
    /**
     * Once set, notice reports checked and file progress through this object and takes both totals
     * from it instead of the raw counters.
     */
    private UpdateProgress updateProgress;
    private final ContentMirrors mirrors = new ContentMirrors();
    private final TransferRate rate = new TransferRate();
    /**
     * transferStart stays zero until downloads begin; while it is zero the reported speed is 0 and
     * no periodic progress log is written.
     */
    private long transferStart,lastTransferLog;
    /**
     * When true, the previous install's manifest and the verification index are ignored, so every
     * live file is hashed.
     */
    private final boolean fullCheck;
    /**
     * Set when the stored active manifest verifies against the freshly fetched signature; run can
     * then skip commit if nothing is missing and the active state still matches.
     */
    private boolean manifestReused;
    private volatile boolean cancelled;
    /**
     * Tracks open connections so cancel can disconnect them from another thread and unblock
     * pending reads.
     */
    private final Set<HttpURLConnection> connections =
        Collections.synchronizedSet(new HashSet<>());
    StreamingUpdate(Context context, Listener listener) throws Exception {
        this(context, listener, false);
    }
    StreamingUpdate(Context context, Listener listener, boolean fullCheck) throws Exception {
        this(context, listener, fullCheck, null);
    }
    StreamingUpdate(
        Context c,
        Listener l,
        boolean fullCheck,
        LongSupplier availableStorage
    ) throws Exception {
        this.fullCheck = fullCheck;
        context=c.getApplicationContext();
        listener=l;
        root=c.getFilesDir().getCanonicalFile();
        this.availableStorage = availableStorage == null
            ? () -> new StatFs(root.getPath()).getAvailableBytes()
            : availableStorage;
        control=new File(root, ".launcher");
        AtomicFiles.ensureDirectory(control);
    }
    /**
     * Sets the flag first so workers fail at their next checkpoint, then disconnects each tracked
     * connection; iterating while holding the set's lock is what a synchronizedSet requires. run
     * also calls this when any download task fails.
     */
    void cancel() {
        cancelled = true;
        synchronized (connections) {
            for (HttpURLConnection connection : connections)
                connection.disconnect();
        }
    }
    /**
     * Turns cancellation or a thread interrupt into InterruptedIOException; catch blocks call it
     * too, so a cancellation is rethrown rather than handled as an ordinary failure.
     */
    private void checkpoint() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("CANCELLED");
    }
    /**
     * Throttles reports to one per 80 ms unless forced: calls at 0, 50 and 90 ms report at 0 and
     * 90. It checks for cancellation first, so progress reporting also aborts a cancelled run.
     */
    private synchronized void notice(boolean done, boolean force) throws IOException {
        checkpoint();
        long now=SystemClock.elapsedRealtime();
        if(force||now-lastNotice>=80) {
            lastNotice=now;
            listener.changed(
                downloaded,
                total,
                updateProgress == null ? checked : updateProgress.checked(checked),
                updateProgress == null ? checkTotal : updateProgress.totalBytes,
                updateProgress == null ? files : updateProgress.files(files),
                updateProgress == null ? totalFiles : updateProgress.totalFiles,
                transferStart == 0 ? 0 : rate.speed(now), done);
            // During transfers a progress line is logged at most every five seconds.
            if (transferStart != 0 && now - lastTransferLog >= 5_000) {
                lastTransferLog = now;
                Log.i("NevarethLauncher", "CONTENT_PROGRESS bytes=" + downloaded
                    + " total=" + total + " files=" + files + " rate=" + (long) rate.speed(now)
                    + " bundles=" + bundleDownloads + " fallback=" + bundleFallbacks);
            }
        }
    }
    /**
     * Called from worker threads; each read is added to the running total and to the rate tracker
     * used for the reported speed.
     */
    private synchronized void downloaded(long count) throws IOException {
        downloaded += count;
        rate.add(count, SystemClock.elapsedRealtime());
        notice(false,false);
    }
    private synchronized void checked(long count) throws IOException {
        checked += count;
        notice(false,false);
    }
    private synchronized void completedFile() throws IOException {
        files++;notice(false,false);
    }
    /**
     * Removes a failed attempt's bytes from both counters so the retry does not count them twice.
     */
    private synchronized void undoAttempt(long bytes, long verifiedBytes) {
        downloaded -= bytes;
        checked -= verifiedBytes;
    }
    /**
     * Drops the connection from the tracked set before disconnecting it.
     */
    private void close(HttpURLConnection connection) {
        connections.remove(connection);
        connection.disconnect();
    }
    private HttpURLConnection open(String url) throws Exception {
        return open(url, false);
    }
    /**
     * Follows up to six redirects by hand, with automatic following turned off, so every hop's URL
     * goes through requireTrustedUrl. A 3xx without Location, any code other than 200, or a
     * seventh hop fails with an IOException.
     */
    private HttpURLConnection open(String requestedUrl, boolean acceptGzip) throws Exception {
        String url=requestedUrl;
        for(int i=0;i<6;i++) {
            checkpoint();
            SignedManifest.requireTrustedUrl(url);
            HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
            connections.add(connection);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // gzip is only requested by fetch, whose caller decodes by the response's content
            // encoding; content downloads ask for identity because their bodies are already gzip
            // files checked byte for byte.
            connection.setRequestProperty("Accept-Encoding", acceptGzip ? "gzip" : "identity");
            connection.setRequestProperty("User-Agent","NevarethLauncher/85");
            int code;
            try {
                // A failed request is closed before rethrowing so it leaves the tracked set.
                code=connection.getResponseCode();
            } catch(Exception e) {
                close(connection);
                throw e;
            }
            if(code >= 300 && code < 400) {
                String next=connection.getHeaderField("Location");
                close(connection);
                if(next == null)
                    throw new IOException("REDIRECT");
                url=new URI(url).resolve(next).toString();
                continue;
            }
            if(code != 200) {
                close(connection);
                throw new IOException("HTTP_"+code);
            }
            return connection;
        }
        throw new IOException("REDIRECT_LIMIT");
    }
    /**
     * Reads at most max bytes of the decoded body and always closes the connection, including on
     * failure.
     */
    private byte[] fetch(String url,long max) throws Exception {
        HttpURLConnection connection=open(url, true);
        try(
            InputStream raw=connection.getInputStream();
            InputStream input=ManifestTransport.decoded(
                raw,
                connection.getContentEncoding()
            )
        ) {
            return AtomicFiles.readBytes(input,max);
        } finally {
            close(connection);
        }
    }
    /**
     * The key is X.509-encoded DER from assets and the signature file holds Base64 text; a
     * mismatch raises SecurityException rather than returning a value.
     */
    private void signature(byte[] manifest,byte[] signature) throws Exception {
        byte[] key;
        try(InputStream input=context.getAssets().open("reborn/update_public_key.der")) {
            key=AtomicFiles.readBytes(input,65536);
        }
        EdDSAEngine engine=new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initVerify(new EdDSAPublicKey(new X509EncodedKeySpec(key)));
        if(!engine.verifyOneShot(manifest,Base64.decode(signature,Base64.DEFAULT)))
            throw new SecurityException("MANIFEST_SIGNATURE");
    }
    private JSONObject json(File file) throws Exception {
        return new JSONObject(new String(AtomicFiles.readBytes(file,33_554_432),StandardCharsets.UTF_8));
    }
    /**
     * Returns the first of the device's supported ABIs, in its preference order, that is arm64-v8a
     * or x86_64; with [armeabi-v7a, arm64-v8a] the result is arm64-v8a.
     */
    static String abi() throws IOException {
        for(String candidate:Build.SUPPORTED_ABIS)
            if(candidate.equals("arm64-v8a")||candidate.equals("x86_64"))
                return candidate;
        throw new IOException("UNSUPPORTED_ABI");
    }
    /**
     * Beyond PackageIndex's checks, only paths under the five listed top-level directories are
     * accepted.
     */
    private void validateContentPath(String path) throws Exception {
        PackageIndex.validatePath(path);
        if (!(
            path.startsWith("data/")
                || path.startsWith("cegui/")
                || path.startsWith("shader/")
                || path.startsWith("x86_64/")
                || path.startsWith("arm64-v8a/")
        )) {
            throw new SecurityException("CONTENT_ROOT");
        }
    }
    /**
     * Canonicalizes the joined path and requires it to lie strictly inside base, so ".." segments
     * or symbolic links cannot point outside; the appended separator also rejects base itself.
     */
    private File target(File base,String path) throws Exception {
        validateContentPath(path);
        File target=new File(base,path).getCanonicalFile();
        if(!target.getPath().startsWith(base.getCanonicalPath()+File.separator))
            throw new SecurityException("CONTENT_PATH");
        return target;
    }
    /**
     * Checks size from the stamp first, then either trusts the verification index or hashes the
     * file. With remember set, hashed and reused bytes are added to checked, and a valid result is
     * recorded in the index; callers must undo checked when the result is false.
     */
    private boolean matches(File file,JSONObject entry,boolean remember) throws Exception {
        long[] stamp=VerificationIndex.stamp(file);
        if(stamp == null || stamp[2] != entry.getLong("size"))
            return false;
        String path=entry.getString("path");
        String digest=entry.getString("sha256");
        // The index shortcut applies only when remembering and not in full-check mode, and needs
        // the stored stamp to equal the current one.
        if(remember && !fullCheck && index.matches(path, digest, stamp)) {
            checked += stamp[2];
            reusedFiles++;
            return true;
        }
        MessageDigest sha=MessageDigest.getInstance("SHA-256");
        try(InputStream input=new FileInputStream(file)) {
            byte[] buffer=new byte[262144];
            for(int read;(read=input.read(buffer))!=-1;) {
                checkpoint();
                sha.update(buffer,0,read);
                if(remember) {
                    checked += read;hashedBytes += read;notice(false,false);
                }
            }
        }
        // The stamp is taken again after hashing, so a file changed while being read is treated as
        // not matching.
        boolean valid=hex(sha.digest()).equals(digest)
            && Arrays.equals(stamp, VerificationIndex.stamp(file));
        if(valid && remember) {
            index.verified(path, digest, stamp);
        }
        return valid;
    }
    /**
     * Lowercase hex, two digits per byte: {0x0f, 0xa0} becomes "0fa0".
     */
    static String hex(byte[] bytes) {
        char[] digits="0123456789abcdef".toCharArray();
        char[] value=new char[bytes.length*2];
        for(int i=0;i<bytes.length;i++) {
            value[i*2]=digits[(bytes[i]&255)>>>4];
            value[i*2+1]=digits[bytes[i]&15];
        }
        return new String(value);
    }
    /**
     * Any read, parse or missing-key failure counts as not matching, so a missing state file
     * simply forces a commit.
     */
    private boolean activeStateMatches(JSONObject manifest,String abi) {
        try {
            JSONObject state=json(new File(root,".reborn/active-state.json"));
            return state.getString("releaseId").equals(manifest.getString("releaseId"))
                && state.getString("abi").equals(abi)
                && state.getLong("gameVersion")==manifest.getLong("gameVersion")
                && state.getBoolean("confirmed");
        } catch(Exception e) {
            return false;
        }
    }
    /**
     * Fetches only the remote signature and compares it in constant time with the cached one;
     * network and decoding errors propagate to the caller.
     */
    boolean releaseUnchanged(PreparedClient.Ready cached) throws Exception {
        byte[] remote = Base64.decode(
            fetch(LauncherConfig.load(context).manifestUrl + ".sig", 65_536),
            Base64.DEFAULT
        );
        checkpoint();
        return MessageDigest.isEqual(cached.signature, remote);
    }
    /**
     * Returns the previous install's file list for run to trust without touching disk, only when
     * not in full-check mode and when a PreparedClient receipt exists whose signature equals the
     * stored one. The stored manifest must also verify, use schema 2 and match the active state.
     * Any other failure yields null, except cancellation.
     */
    private InstalledContent installedContent() throws Exception {
        if (fullCheck)
            return null;
        PreparedClient.Ready prepared = PreparedClient.read(context);
        if (prepared == null)
            return null;
        try {
            byte[] manifestBytes = AtomicFiles.readBytes(
                new File(control,"active-manifest.json"), 33_554_432
            );
            byte[] signatureBytes = AtomicFiles.readBytes(
                new File(control,"active-manifest.sig"), 65_536
            );
            if (!MessageDigest.isEqual(
                prepared.signature,
                Base64.decode(signatureBytes, Base64.DEFAULT)
            ))
                return null;
            signature(manifestBytes, signatureBytes);
            JSONObject manifest = new JSONObject(new String(
                manifestBytes,
                StandardCharsets.UTF_8
            ));
            if (
                manifest.getInt("schema") != 2
                    || !activeStateMatches(manifest, abi())
            )
                return null;
            InstalledContent content = new InstalledContent();
            JSONArray files = manifest.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                content.add(
                    file.getString("path"),
                    file.getString("sha256"),
                    file.getLong("size")
                );
            }
            return content;
        } catch (Exception e) {
            checkpoint();
            return null;
        }
    }
    /**
     * Holds the update lock for the whole run: recovery, manifest, inventory, scans, downloads,
     * commit and saving the stats and receipt. installedContent is read before
     * PreparedClient.invalidate is called.
     */
    void run() throws Exception {
        start=SystemClock.elapsedRealtime();
        try(
            RandomAccessFile lockFile=new RandomAccessFile(
                new File(control,"update.lock"), "rw"
            );
            FileChannel lockChannel=lockFile.getChannel();
            FileLock lock=lockChannel.tryLock()
        ) {
            // tryLock returns null while another process holds the lock, so a second concurrent
            // run fails at once instead of waiting.
            if(lock==null) throw new IOException("UPDATE_BUSY");
            InstalledContent installed = installedContent();
            PreparedClient.invalidate(context);
            index.load(new File(control, "verification-index.bin"));
            // Replaying an unfinished journal first completes the earlier install from its staged
            // manifest before the new manifest is considered.
            recover();
            indexMs=SystemClock.elapsedRealtime()-start;
            long phase=SystemClock.elapsedRealtime();
            String url=LauncherConfig.load(context).manifestUrl;
            // The signature is always fetched; the stored active manifest is reused if it verifies
            // against it, and otherwise the manifest itself is downloaded and must verify.
            byte[] signatureBytes=fetch(url+".sig",65_536);
            File activeManifest=new File(control,"active-manifest.json");
            byte[] manifestBytes=null;
            if(activeManifest.isFile()) {
                try {
                    byte[] activeBytes=AtomicFiles.readBytes(
                        activeManifest, 33_554_432
                    );
                    signature(activeBytes, signatureBytes);
                    manifestBytes=activeBytes;
                    manifestReused=true;
                } catch(Exception error) {
                    checkpoint();
                }
            }
            if(manifestBytes == null) {
                byte[] fetchedBytes=fetch(url,33_554_432);
                signature(fetchedBytes,signatureBytes);
                manifestBytes=fetchedBytes;
            }
            JSONObject manifest=new JSONObject(new String(manifestBytes,StandardCharsets.UTF_8));
            manifestMs=SystemClock.elapsedRealtime()-phase;phase=SystemClock.elapsedRealtime();
            // Schema 1 goes to the legacy installer and returns, skipping the index save, stats
            // and receipt.
            if(manifest.getInt("schema")==1) {
                legacy(manifestBytes,signatureBytes);return;
            }
            if(manifest.getInt("schema")!=2) throw new IOException("MANIFEST_SCHEMA");
            String abi=abi();
            // The release id becomes a directory name under staging and backups, so the dot names
            // are rejected after safeId.
            String releaseId=AtomicFiles.safeId(manifest.getString("releaseId"));
            if(releaseId.equals(".")||releaseId.equals("..")) throw new SecurityException("RELEASE_ID");
            JSONArray files=manifest.getJSONArray("files");
            if(files.length()<1) throw new SecurityException("FILE_COUNT");
            if(files.length()>100_000) throw new SecurityException("FILE_COUNT");
            List<JSONObject> targets=new ArrayList<>();
            List<JSONObject> missing=new ArrayList<>();
            Set<String> seenFiles=new HashSet<>();
            // Every entry is validated, including those for the other ABI, with unique paths, hex
            // digests and non-negative sizes, and its URL must be trusted. Only entries of the
            // chosen ABI or of no ABI become targets, and checkTotal uses addExact so an
            // overflowing size sum fails.
            for(int i=0;i<files.length();i++) {
                JSONObject file=files.getJSONObject(i);
                String path=file.getString("path");
                validateContentPath(path);
                if(!seenFiles.add(path) || !Hashing.isSha256(file.getString("sha256"))
                        || !Hashing.isSha256(file.getString("compressedSha256"))
                        || file.getLong("size") < 0 || file.getLong("compressedSize") < 1)
                    throw new SecurityException("INVENTORY");
                SignedManifest.requireTrustedUrl(file.getString("url"));
                if (
                    (
                        path.startsWith("x86_64/")
                        || path.startsWith("arm64-v8a/")
                    ) && !path.startsWith(abi + "/")
                )
                    continue;
                targets.add(file);
                checkTotal = Math.addExact(checkTotal, file.getLong("size"));
            }
            // seenFiles includes skipped entries, but libmain.so must exist for the chosen ABI and
            // each content root must have at least one file.
            if (
                !seenFiles.contains(abi + "/libmain.so")
                    || !seenFiles.stream().anyMatch(path -> path.startsWith("data/"))
                    || !seenFiles.stream().anyMatch(path -> path.startsWith("cegui/"))
                    || !seenFiles.stream().anyMatch(path -> path.startsWith("shader/"))
            )
                throw new SecurityException("INCOMPLETE_CLIENT");
            totalFiles=targets.size();
            notice(false, true);
            inventoryMs=SystemClock.elapsedRealtime()-phase;phase=SystemClock.elapsedRealtime();
            File staging=new File(control,"staging/"+releaseId);
            AtomicFiles.ensureDirectory(staging);
            // Files the previous install's manifest lists with the same digest and size are
            // counted as done without reading them; the rest are checked on disk, and failures go
            // to missing with their compressed size added to total.
            for(JSONObject file:targets) {
                if (installed != null && installed.unchanged(
                    file.getString("path"),
                    file.getString("sha256"),
                    file.getLong("size")
                )) {
                    checked += file.getLong("size");
                    this.files++;
                    reusedFiles++;
                    unchangedWithoutStat++;
                    continue;
                }
                long beforeChecked=checked;
                if(matches(target(root,file.getString("path")),file,true)) {
                    this.files++;
                }
                else {
                    // matches may have counted hashed bytes before failing, so checked is restored
                    // to its value before the check.
                    checked=beforeChecked;
                    missing.add(file);
                    total=Math.addExact(total,file.getLong("compressedSize"));
                }
                notice(false,false);
            }
            scanMs=SystemClock.elapsedRealtime()-phase;
            List<JSONObject> pending = new ArrayList<>();
            // Missing files already valid in this release's staging directory, or movable from
            // another release's staging, are counted as done and their compressed size leaves
            // total.
            for(JSONObject file:missing) {
                File target=target(staging,file.getString("path"));
                if(stagedMatches(target,file) || reuseStaged(staging,target,file)) {
                    total-=file.getLong("compressedSize");checked+=file.getLong("size");
                    this.files++;notice(false,true);
                }
                else pending.add(file);
            }
            long pendingBytes = 0;
            for (JSONObject file : pending)
                pendingBytes = Math.addExact(pendingBytes, file.getLong("size"));
            // Space is checked against pending unpacked bytes whenever anything was missing, even
            // if every missing file was found in staging and the amount is zero.
            if (!missing.isEmpty())
                StorageSpace.require(pendingBytes, availableStorage.getAsLong());
            // From here progress is reported through UpdateProgress, built from the current
            // checked and file counters and the pending totals.
            if (!pending.isEmpty()) {
                updateProgress = new UpdateProgress(
                    checked,
                    this.files,
                    pendingBytes,
                    pending.size()
                );
                notice(false, true);
            }
            ExecutorService executor=Executors.newFixedThreadPool(8);
            if (!pending.isEmpty())
                transferStart = SystemClock.elapsedRealtime();
            // For each bundle chosen by ContentBundles.select, its files' compressed sizes leave
            // total and the bundle size is added: two files of 100 and 200 bytes in a 320-byte
            // bundle raise total by 20.
            List<ContentBundles.Batch> batches = ContentBundles.select(files, pending);
            for (ContentBundles.Batch batch : batches) {
                for (JSONObject file : batch.pending)
                    total -= file.getLong("compressedSize");
                total += batch.size;
            }
            // activeTasks counts results still to be taken. A bundle task returns null on success
            // or its files on failure, and those files are submitted individually and added to the
            // count: 3 bundles and 2 files give 5 results, and a failed bundle of 4 files adds 4
            // more.
            CompletionService<List<JSONObject>> downloads =
                new ExecutorCompletionService<>(executor);
            try {
                int activeTasks = 0;
                for (ContentBundles.Batch batch : batches) {
                    activeTasks++;
                    downloads.submit(() -> downloadBatch(batch, staging));
                }
                for (JSONObject file : pending) {
                    activeTasks++;
                    downloads.submit(() -> {
                        downloadFile(file, target(staging, file.getString("path")));
                        completedFile();
                        return null;
                    });
                }
                while (activeTasks-- > 0) {
                    // A failed bundle returns its files for individual download.
                    List<JSONObject> retry = downloads.take().get();
                    if (retry == null)
                        continue;
                    activeTasks += retry.size();
                    for (JSONObject file : retry) {
                        downloads.submit(() -> {
                            downloadFile(file, target(staging, file.getString("path")));
                            completedFile();
                            return null;
                        });
                    }
                }
            } catch (Exception error) {
                cancel();
                Throwable cause = error instanceof ExecutionException
                    ? error.getCause()
                    : error;
                if (cause instanceof Exception)
                    throw (Exception) cause;
                throw new IOException(cause);
            } finally {
                executor.shutdownNow();
                executor.awaitTermination(35, TimeUnit.SECONDS);
            }
            // Commit runs when files were missing, the manifest was downloaded, or the active
            // state does not match. The manifest copies are written into staging before the
            // journal, so recover can always replay commit from staging.
            if (!missing.isEmpty() || !manifestReused || !activeStateMatches(manifest, abi)) {
                JSONObject journal = new JSONObject();
                journal.put("releaseId", releaseId);
                journal.put("abi", abi);
                journal.put("gameVersion", manifest.getLong("gameVersion"));
                journal.put("files", new JSONArray(missing));
                AtomicFiles.writeBytes(new File(staging, "manifest.json"), manifestBytes);
                AtomicFiles.writeBytes(new File(staging, "manifest.sig"), signatureBytes);
                AtomicFiles.writeJson(new File(control, "transaction.json"), journal);
                commit(journal, manifest, manifestBytes, signatureBytes);
            }
            // A failure to save the index is only logged; the next run hashes files again instead.
            try {
                index.save(new File(control, "verification-index.bin"));
            } catch (Exception error) {
                Log.w("NevarethLauncher", "Verification index could not be saved", error);
            }
            JSONObject stats = new JSONObject();
            stats.put("cachedFiles", reusedFiles);
            stats.put("hashedBytes", hashedBytes);
            stats.put("manifestReused", manifestReused);
            stats.put("fullCheck", fullCheck);
            stats.put("elapsedMs", SystemClock.elapsedRealtime() - start);
            stats.put("indexMs", indexMs);
            stats.put("manifestMs", manifestMs);
            stats.put("inventoryMs", inventoryMs);
            stats.put("scanMs", scanMs);
            stats.put("downloadFiles", updateProgress == null ? 0 : updateProgress.totalFiles);
            stats.put(
                "downloadUnpackedBytes",
                updateProgress == null ? 0 : updateProgress.totalBytes
            );
            stats.put("unchangedWithoutStat", unchangedWithoutStat);
            stats.put("primaryDownloadFiles", mirrors.primaryFiles.get());
            stats.put("mirrorDownloadFiles", mirrors.mirrorFiles.get());
            stats.put("mirrorFallbacks", mirrors.fallbacks.get());
            stats.put("mirror1DownloadFiles", mirrors.mirror1Files.get());
            stats.put("mirror2DownloadFiles", mirrors.mirror2Files.get());
            stats.put("mirror3DownloadFiles", mirrors.mirror3Files.get());
            stats.put("mirror4DownloadFiles", mirrors.mirror4Files.get());
            stats.put("reusedStagingFiles", reusedStagingFiles);
            stats.put("commitCachedFiles", commitCachedFiles);
            stats.put("bundleDownloads", bundleDownloads);
            stats.put("bundleFallbacks", bundleFallbacks);
            AtomicFiles.writeJson(new File(control, "verification-stats.json"), stats);
            // The receipt is saved after verification; failure is logged and does not fail the
            // run.
            try {
                PreparedClient.save(
                    context,
                    abi,
                    checkTotal,
                    totalFiles,
                    signatureBytes
                );
            } catch (Exception error) {
                Log.w("NevarethLauncher", "Instant-start receipt could not be saved", error);
            }
            Log.i("NevarethLauncher", "VERIFICATION_READY " + stats);
            // Counters are set to their totals so the final forced report shows completion even
            // when work was skipped.
            checked=checkTotal;
            this.files=totalFiles;
            downloaded=total;
            notice(true, true);
        }
    }
    /**
     * Tries each mirror candidate in order; an IOException or SecurityException marks that mirror
     * failed and moves on, the last candidate's error is rethrown, and other exceptions propagate
     * at once.
     */
    private void downloadFile(JSONObject entry,File target) throws Exception {
        String[] urls=mirrors.candidates(entry.getString("url"));
        for(int i=0;i<urls.length;i++) {
            checkpoint();
            try {
                downloadFileAttempt(entry,target,urls[i]);
                mirrors.completed(urls[i]);
                return;
            } catch(IOException | SecurityException error) {
                checkpoint();
                mirrors.failed(urls[i]);
                if(i+1 == urls.length)
                    throw error;
                mirrors.fallbacks.incrementAndGet();
                Log.w("NevarethLauncher","CONTENT_MIRROR_RETRY");
            }
        }
    }
    /**
     * Reads the whole bundle into memory, requiring exactly batch.size bytes, and verifies it
     * before use; a failed mirror's counted bytes are undone before the next is tried.
     */
    private List<JSONObject> downloadBatch(ContentBundles.Batch batch, File staging) throws Exception {
        byte[] buffer = null;
        String source = null;
        for (String url : mirrors.candidates(batch.url)) {
            checkpoint();
            HttpURLConnection connection = null;
            int read = 0;
            long bytes = 0;
            try {
                connection = open(url);
                buffer = new byte[batch.size];
                try (InputStream input = connection.getInputStream()) {
                    while (read < buffer.length) {
                        int count = input.read(buffer, read, buffer.length - read);
                        if (count == -1)
                            break;
                        checkpoint();
                        read += count;
                        bytes += count;
                        downloaded(count);
                    }
                    if (read != buffer.length || input.read() != -1)
                        throw new IOException("BUNDLE_SIZE");
                }
                batch.verify(buffer);
                source = url;
                break;
            } catch (IOException | SecurityException error) {
                checkpoint();
                undoAttempt(bytes, 0);
                buffer = null;
            } finally {
                if (connection != null)
                    close(connection);
            }
        }
        // When every mirror failed, total goes back from the bundle size to its files' compressed
        // sizes, and the files are returned for single downloads.
        if (buffer == null) {
            synchronized (this) {
                bundleFallbacks++;
                total -= batch.size;
                for (JSONObject file : batch.pending) {
                    total += file.getLong("compressedSize");
                }
            }
            Log.w("NevarethLauncher", "CONTENT_BUNDLE_FALLBACK");
            return batch.pending;
        }
        // Pending files are grouped by content digest, so several paths with identical content all
        // unpack from one segment.
        Map<String, ArrayList<JSONObject>> pendingByHash = new HashMap<>();
        for (JSONObject file : batch.pending) {
            pendingByHash.computeIfAbsent(
                file.getString("sha256"), unused -> new ArrayList<>()
            ).add(file);
        }
        // Segments lie back to back in entry order: with compressed sizes 10, 20 and 30, the
        // second starts at offset 10 and spans 20 bytes.
        int offset = 0;
        for (JSONObject segment : batch.entries) {
            int size = segment.getInt("compressedSize");
            ArrayList<JSONObject> matches = pendingByHash.get(segment.getString("sha256"));
            if (matches != null) {
                for (JSONObject file : matches) {
                    checkpoint();
                    // countDownloaded is false because the bundle bytes were already counted while
                    // it was read.
                    inflateFile(
                        file,
                        target(staging, file.getString("path")),
                        new ByteArrayInputStream(buffer, offset, size),
                        false
                    );
                    mirrors.completed(source);
                    completedFile();
                }
            }
            offset += size;
        }
        synchronized (this) {
            bundleDownloads++;
        }
        return null;
    }
    private void downloadFileAttempt(JSONObject entry,File target,String url) throws Exception {
        HttpURLConnection connection=open(url);
        try {
            inflateFile(entry,target,connection.getInputStream(),true);
        } finally {
            close(connection);
        }
    }

    /**
     * Streams one gzip file into a ".partial" sibling while enforcing both sizes and hashing the
     * compressed and unpacked bytes. Only after the final checks pass is it moved over the target
     * and recorded in the staged index; any earlier failure undoes this attempt's counted bytes.
     */
    private void inflateFile(
        JSONObject entry,
        File target,
        InputStream rawInput,
        boolean countDownloaded
    ) throws Exception {
        long compressed=entry.getLong("compressedSize");
        long unpacked=entry.getLong("size");
        boolean complete=false;
        // Slot 0 holds bytes added to downloaded and slot 1 bytes added to checked; arrays let the
        // anonymous stream class update them.
        long[] attemptBytes = new long[2];
        try (InputStream source = rawInput) {
            AtomicFiles.ensureDirectory(target.getParentFile());
            File partial=new File(target.getPath()+".partial");
            MessageDigest wire=MessageDigest.getInstance("SHA-256");
            MessageDigest output=MessageDigest.getInstance("SHA-256");
            long[] received={0};
            long totalUnpacked=0;
            // Wraps the source so each compressed read is cancel-checked, hashed, counted and kept
            // within compressedSize.
            try (InputStream network=new FilterInputStream(source){
                @Override public int read(byte[] buf,int off,int len)throws IOException{
                    checkpoint();
                    int read=in.read(buf,off,len);
                    if(read > 0) {
                        received[0] += read;
                        if(received[0] > compressed) throw new IOException("COMPRESSED_SIZE");
                        wire.update(buf,off,read);
                        if(countDownloaded) {
                            attemptBytes[0] += read;
                            downloaded(read);
                        }
                    }
                    return read;
                }
                // Single-byte reads go through the array read so the same checks and counting
                // apply.
                @Override public int read() throws IOException {
                    byte[] buffer=new byte[1];
                    int read=read(buffer,0,1);
                    return read<0?-1:buffer[0]&255;
                }
            }) {
                try(
                    GZIPInputStream input=new GZIPInputStream(network,65536);
                    FileOutputStream fileOutput=new FileOutputStream(partial)
                ) {
                    byte[] buffer=new byte[262144];
                    for(int read;(read=input.read(buffer))!=-1;) {
                        checkpoint();
                        totalUnpacked += read;
                        // Unpacking stops as soon as output exceeds the expected size, so an
                        // oversized stream fails before it is fully written.
                        if(totalUnpacked > unpacked)
                            throw new IOException("UNPACKED_SIZE");
                        fileOutput.write(buffer,0,read);
                        output.update(buffer,0,read);
                        attemptBytes[1] += read;
                        checked(read);
                    }
                    // Drain trailing compressed bytes so the size and digest checks cover the
                    // whole stream.
                    while(network.read(buffer)!=-1) {
                        // Drain trailing compressed bytes so the size and
                        // digest checks cover the whole stream.
                    }
                    // The data is flushed to disk before the move replaces the target.
                    fileOutput.getFD().sync();
                }
            }
            // Both sizes and both digests must match exactly; extra trailing bytes or a short
            // stream fail here.
            if(received[0]!=compressed || totalUnpacked!=unpacked ||
                !hex(wire.digest()).equals(entry.getString("compressedSha256")) ||
                !hex(output.digest()).equals(entry.getString("sha256")))
                    throw new SecurityException("FILE_CHECKSUM");
            AtomicFiles.moveReplacing(partial,target);
            rememberStaged(target, entry);
            complete = true;
        } finally {
            if (!complete) {
                undoAttempt(attemptBytes[0], attemptBytes[1]);
            }
        }
    }
    /**
     * Synchronized because worker threads record staged files concurrently.
     */
    private void rememberStaged(File file, JSONObject entry) throws Exception {
        synchronized (stagedIndex) {
            stagedIndex.verified(
                file.getPath(),
                entry.getString("sha256"),
                VerificationIndex.stamp(file)
            );
        }
    }
    /**
     * Trusts the staged index when the file's current stamp matches its entry, counting a cached
     * hit; otherwise hashes without progress counting and records the file only if its stamp did
     * not change while it was read.
     */
    private boolean stagedMatches(File file, JSONObject entry) throws Exception {
        long[] stamp = VerificationIndex.stamp(file);
        synchronized (stagedIndex) {
            if (stagedIndex.matches(file.getPath(), entry.getString("sha256"), stamp)) {
                commitCachedFiles++;
                return true;
            }
        }
        if (!matches(file, entry, false))
            return false;
        if (!Arrays.equals(stamp, VerificationIndex.stamp(file)))
            return false;
        rememberStaged(file, entry);
        return true;
    }
    /**
     * Looks for the file in other releases' staging directories, skipping any directory whose
     * canonical parent differs from the staging root, and moves the first match into this
     * release's staging.
     */
    private boolean reuseStaged(File staging,File target,JSONObject entry) throws Exception {
        if(previousStages == null) {
            File[] siblings=staging.getParentFile().listFiles(File::isDirectory);
            List<File> result=new ArrayList<>();
            if(siblings != null) {
                for(File sibling:siblings) {
                    if(!sibling.equals(staging)
                            && sibling.getCanonicalFile().getParentFile()
                            .equals(staging.getParentFile().getCanonicalFile())) {
                        result.add(sibling);
                    }
                }
            }
            previousStages=result.toArray(new File[0]);
        }
        for(File stage:previousStages) {
            checkpoint();
            File previous=target(stage,entry.getString("path"));
            if(stagedMatches(previous,entry)) {
                AtomicFiles.moveReplacing(previous,target);
                rememberStaged(target, entry);
                reusedStagingFiles++;
                return true;
            }
        }
        return false;
    }
    /**
     * A journal left by an interrupted commit is replayed before anything else.
     */
    private void recover() throws Exception {
        File journal=new File(control,"transaction.json");
        if(journal.isFile()) commit(json(journal));
    }
    /**
     * The staged manifest is read and its signature checked again before the journal is trusted.
     */
    private void commit(JSONObject journal) throws Exception {
        String releaseId=AtomicFiles.safeId(journal.getString("releaseId"));
        File staging=new File(control,"staging/"+releaseId);
        byte[] manifestBytes=AtomicFiles.readBytes(new File(staging,"manifest.json"),33_554_432);
        byte[] signatureBytes=AtomicFiles.readBytes(new File(staging,"manifest.sig"),65_536);
        signature(manifestBytes,signatureBytes);
        commit(
            journal,
            new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8)),
            manifestBytes,
            signatureBytes
        );
    }

    /**
     * Each journal entry must agree with the signed manifest on digest and size. A live file that
     * already matches stays; otherwise the staged copy must verify, the live file moves to backups
     * unless a backup already exists, and the staged file replaces it. The journal is deleted
     * last, so an interruption leaves it for recover, and replay skips files already in place.
     */
    private void commit(
        JSONObject journal,
        JSONObject manifest,
        byte[] manifestBytes,
        byte[] signatureBytes
    ) throws Exception {
        String releaseId=AtomicFiles.safeId(journal.getString("releaseId"));
        File staging=new File(control,"staging/"+releaseId);
        File backup=new File(control,"backups/"+releaseId);
        Map<String,JSONObject> signedFiles=new HashMap<>();
        JSONArray signedArray=manifest.getJSONArray("files");
        for(int i=0;i<signedArray.length();i++) {
            JSONObject file=signedArray.getJSONObject(i);
            signedFiles.put(file.getString("path"),file);
        }
        JSONArray journalFiles=journal.getJSONArray("files");
        long lastInstallNotice = 0;
        listener.installing(0, journalFiles.length());
        for(int i=0;i<journalFiles.length();i++) {
            JSONObject entry=journalFiles.getJSONObject(i);
            JSONObject signed=signedFiles.get(entry.getString("path"));
            if(signed == null || !signed.getString("sha256").equals(entry.getString("sha256")) ||
                signed.getLong("size")!=entry.getLong("size"))
                throw new SecurityException("JOURNAL_MANIFEST");
            File live=target(root,entry.getString("path"));
            File staged=target(staging,entry.getString("path"));
            if(!matches(live,entry,false)) {
                if(!stagedMatches(staged,entry))
                    throw new SecurityException("STAGING_CHECKSUM");
                File retained=target(backup,entry.getString("path"));
                if(live.exists() && !retained.exists()) AtomicFiles.move(live,retained);
                AtomicFiles.moveReplacing(staged,live);
            }
            index.verified(
                entry.getString("path"),
                entry.getString("sha256"),
                VerificationIndex.stamp(live)
            );
            long now = SystemClock.elapsedRealtime();
            // Install progress is throttled to every 80 ms, but the last file is always reported.
            if (now - lastInstallNotice >= 80 || i + 1 == journalFiles.length()) {
                listener.installing(i + 1, journalFiles.length());
                lastInstallNotice = now;
            }
        }
        // Each directory with an updated ".enc" language file has its ".cbl" files moved under
        // backups/cache, keeping their root-relative paths.
        Set<File> languageDirectories=new HashSet<>();
        for(int i=0;i<journalFiles.length();i++) {
            String path=journalFiles.getJSONObject(i).getString("path");
            if(path.startsWith("data/language/") && path.endsWith(".enc"))
                languageDirectories.add(target(root,path).getParentFile());
        }
        for(File directory:languageDirectories) {
            File[] previous=directory.listFiles((file,name) -> name.endsWith(".cbl"));
            if(previous != null) for(File cache:previous) {
                String relative= root.toPath().relativize(cache.toPath()).toString().replace(File.separatorChar,'/');
                File retained=target(new File(backup,"cache"),relative);
                if(cache.isFile() && !retained.exists()) AtomicFiles.move(cache,retained);
            }
        }
        JSONObject state=new JSONObject();
        state.put("releaseId",manifest.getString("releaseId"));
        state.put("abi",journal.getString("abi"));
        state.put("gameVersion",manifest.getLong("gameVersion"));
        state.put("confirmed",true);
        // The active state, manifest and signature are written before the journal is removed, so
        // installedContent and activeStateMatches see the new release.
        AtomicFiles.writeJson(new File(root,".reborn/active-state.json"),state);
        AtomicFiles.writeBytes(new File(control,"active-manifest.json"),manifestBytes);
        AtomicFiles.writeBytes(new File(control,"active-manifest.sig"),signatureBytes);
        if(!new File(control,"transaction.json").delete()) throw new IOException("JOURNAL_REMOVE");
    }
    /**
     * Verifies and parses with SignedManifest, then lets LegacyStreaming do the install; its
     * callback copies all six counters and sends a throttled report, and a forced final report
     * marks completion.
     */
    private void legacy(byte[] manifestBytes,byte[] signatureBytes) throws Exception {
        SignedManifest manifest=SignedManifest.verifyAndParse(context,manifestBytes,signatureBytes);
        LegacyStreaming.install(context, manifest, abi(), (
                currentDownloaded,
                totalDownloaded,
                currentChecked,
                totalChecked,
                currentFiles,
                totalFiles
            ) -> {
            downloaded=currentDownloaded;
            total=totalDownloaded;
            checked=currentChecked;
            checkTotal=totalChecked;
            files=currentFiles;
            StreamingUpdate.this.totalFiles=totalFiles;
            notice(false, false);
        });
        notice(true,true);
    }
}
