/*
 * Runs a browser-based Discord OAuth login for the game and keeps a resumable session token
 * encrypted at rest. On launch it either resumes a stored session through the server's resume
 * endpoint, or asks the server to start a flow, saves that flow encrypted and opens the returned
 * authorize URL in a browser. The custom-scheme redirect arrives in onCreate or onNewIntent and is
 * checked against the saved flow before the server's finish endpoint exchanges the code. Network
 * and keystore work runs on a single-thread executor, while the boolean flags, changed on the UI
 * thread, keep attempts from overlapping and detect a return from the browser without a callback.
 * The first finish call clears any pending flow and reports the outcome to SocialLoginBridge.
 */
package com.welvifen.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class DiscordLoginActivity extends Activity {
    /**
     * callback accepts only redirects with this scheme, host "oauth" and path "/callback".
     */
    private static final String SCHEME = "nevarethdiscord";
    /**
     * request appends one endpoint name to this base: "resume", "logout", "start" or "finish".
     */
    private static final String API = "https://game-server.example/auth/v1/discord/";
    /**
     * Alias of the AndroidKeyStore AES key that encrypts every value written by save and read by
     * load.
     */
    private static final String KEY = "cabal_discord_session_v1";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy blocks a second begin or callback while a worker job runs; browserLaunched and
     * leftForBrowser let onResume notice a return from the browser; succeeded is what finish
     * reports; bridgeClosed makes finish's cleanup run once.
     */
    private boolean busy, browserLaunched, leftForBrowser, succeeded, bridgeClosed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The OAuth callback is handled from the intent data, even when the Activity was recreated.
        if (getIntent().getData() != null) { callback(getIntent().getData()); return; }
        // Only a fresh launch starts a login, and the "choose_account" extra forces an account
        // switch; a restored instance without callback data finishes, because its in-memory flags
        // were not kept.
        if (saved == null) begin(getIntent().getBooleanExtra("choose_account", false));
        else finish();
    }

    @Override protected void onNewIntent(Intent next) {
        super.onNewIntent(next);
        // Replacing the intent keeps getIntent consistent with the redirect that is now being
        // handled.
        setIntent(next);
        if (next.getData() != null) callback(next.getData());
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("cabal_discord_secure", MODE_PRIVATE);
    }

    /**
     * Checks only that an encrypted entry exists and does not decrypt it, so an unreadable entry
     * still counts as a session here.
     */
    static boolean hasSession(Context context) {
        return context.getSharedPreferences("cabal_discord_secure",
                MODE_PRIVATE).contains("session");
    }

    @Override protected void onPause() {
        super.onPause();
        // browserLaunched is set just before the browser is started, so a pause after that means
        // the browser took the foreground.
        if (browserLaunched) leftForBrowser = true;
    }

    @Override protected void onResume() {
        super.onResume();
        // Android calls onNewIntent before onResume, so a redirect has already set busy and
        // prevents this; a return without one ends the attempt as a failure.
        if (leftForBrowser && !busy && !succeeded) finish();
    }

    /**
     * Creates the GCM key inside AndroidKeyStore on first use and reuses it afterwards; load(null)
     * must run before the store can be queried.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator key = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            key.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            key.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    private void save(String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one for each encryption, which is why
        // getIV is read afterwards and stored.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The stored form is base64(IV) + ":" + base64(ciphertext with tag); Base64 never emits
        // ':', so load can split on the first one.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(
                        value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception so the caller's failure path runs.
        if (!prefs().edit().putString(name, stored).commit()) throw new Exception("storage");
    }

    private String load(String name) throws Exception { return load(this, name); }

    /**
     * Static so that clearSession can read the token without an activity. It returns "" for a
     * missing entry and throws for a malformed entry or a failed GCM tag check, for example after
     * the key was regenerated.
     */
    private static String load(Context context, String name) throws Exception {
        String stored = context.getSharedPreferences(
                "cabal_discord_secure", MODE_PRIVATE).getString(name, "");
        if (stored.isEmpty()) return "";
        String[] parts = stored.split(":", 2);
        if (parts.length != 2) throw new Exception("storage");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the default tag that encryption appended to the
        // ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(
                Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Carries the server's "error" value so that begin and failure can branch on it; a plain
     * Exception stands for network, storage or parse problems.
     */
    private static final class ApiError extends Exception {
        final String code;

        ApiError(String code) {
            super("Authentication request failed");
            this.code = code;
        }
    }

    /**
     * POSTs the JSON body and returns the parsed reply only for HTTP 200; any other status with a
     * JSON body becomes ApiError with its "error" value, or "network" if that is absent.
     */
    private static JSONObject request(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + path).openConnection();
        // A 3xx reply is not followed, and because its status is not 200 it ends as an error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        // A fixed length sends Content-Length and streams the body without buffering it.
        connection.setFixedLengthStreamingMode(data.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int status = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error stream is read; that
            // stream can be null when the reply has no body.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new Exception("network");
            try (InputStream stream = input) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The reply is capped at 16384 bytes: with 14336 bytes already read, a full
                    // 2048-byte read reaches exactly 16384 and is kept, but one more byte would
                    // throw.
                    if (response.size() + read > 16384) throw new Exception("response");
                    response.write(buffer, 0, read);
                }
                JSONObject object = new JSONObject(new String(response.toByteArray(),
                        StandardCharsets.UTF_8));
                if (status != 200) throw new ApiError(object.optString("error", "network"));
                return object;
            }
        } finally {
            // Runs on every exit path, including the exceptions above.
            connection.disconnect();
        }
    }

    private void begin(boolean selectAccount) {
        if (busy) return;
        busy = true;
        worker.execute(() -> {
            try {
                // A session that can't be decrypted, e.g. after its key was lost, is dropped, so
                // a browser login follows.
                String session = "";
                try { session = load("session"); }
                catch (Exception unreadable) { prefs().edit().remove("session").commit(); }
                // On a normal launch with a stored token, the session is resumed first, and on
                // success accept finishes without opening a browser.
                if (!selectAccount && !session.isEmpty()) {
                    try {
                        accept(request("resume", new JSONObject().put("session_token", session)));
                        return;
                    } catch (ApiError invalid) {
                        // Only "login_required" marks the token as dead; any other server error
                        // goes to failure and the session is kept.
                        if (!"login_required".equals(invalid.code)) throw invalid;
                        prefs().edit().remove("session").commit();
                    }
                }
                // When switching accounts, the server logout is best effort, but the local token
                // is always removed so the old account is not resumed.
                if (selectAccount && !session.isEmpty()) {
                    try { request("logout", new JSONObject().put("session_token", session)); }
                    catch (Exception ignored) {}
                    prefs().edit().remove("session").commit();
                }
                JSONObject flow = request("start", new JSONObject()
                        .put("platform", "android").put("choose_account", selectAccount));
                Uri authorization = Uri.parse(flow.getString("authorize_url"));
                // The URL comes from the server, so it is opened only if it is https on
                // discord.com with the authorize path.
                if (!"https".equals(authorization.getScheme()) ||
                        !"discord.com".equals(authorization.getHost()) ||
                        !"/oauth2/authorize".equals(authorization.getPath()))
                    throw new Exception("invalid authorization URL");
                // The whole start reply, including state, flow_id and flow_secret, is stored
                // encrypted because callback reads it back, possibly in a recreated instance.
                save("flow", flow.toString());
                runOnUiThread(() -> {
                    // The activity may have finished while the worker ran; in that case the
                    // browser is not opened.
                    if (isFinishing() || isDestroyed()) return;
                    // busy is cleared so that the redirect's callback is not ignored.
                    busy = false;
                    browserLaunched = true;
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, authorization)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (Exception unavailable) {
                        showError("Не найден браузер для входа через Discord");
                    }
                });
            } catch (Exception error) { failure(error); }
        });
    }

    /**
     * Checks the redirect's shape on the UI thread, then on the worker validates it against the
     * saved flow and exchanges the code.
     */
    private void callback(Uri uri) {
        if (busy) return;
        if (!SCHEME.equals(uri.getScheme()) ||
                !"oauth".equals(uri.getHost()) || !"/callback".equals(uri.getPath())) {
            showError("Некорректная ссылка возврата Discord");
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                // If no flow is saved, load returns "" and new JSONObject("") throws, so a stray
                // redirect ends with the generic failure message.
                JSONObject flow = new JSONObject(load("flow"));
                String state = uri.getQueryParameter("state");
                if (state == null || !MessageDigest.isEqual(state.getBytes(StandardCharsets.UTF_8),
                        flow.getString("state").getBytes(StandardCharsets.UTF_8)))
                    throw new ApiError("invalid_callback");
                // A repeated parameter is rejected, because getQueryParameter returns only the
                // first value and would hide the others.
                for (String name : new String[]{"state","code","iss","error"})
                    if (uri.getQueryParameters(name).size() > 1)
                        throw new ApiError("invalid_callback");
                String issuer = uri.getQueryParameter("iss");
                String code = uri.getQueryParameter("code");
                if (!"https://discord.com".equals(issuer)) throw new ApiError("invalid_callback");
                // These become "discord_authorization_failed", which failure maps to the
                // Discord-declined message.
                if (uri.getQueryParameter("error") != null || code == null)
                    throw new ApiError("discord_authorization_failed");
                JSONObject result = request("finish", new JSONObject()
                        .put("flow_id", flow.getString("flow_id"))
                        .put("flow_secret", flow.getString("flow_secret")).put("state", state)
                        .put("code", code).put("iss", issuer));
                // After a failure, finish removes the flow instead.
                prefs().edit().remove("flow").commit();
                // The session token is optional; without it this login still completes, but the
                // next launch cannot resume.
                if (result.has("session_token"))
                    save("session", result.getString("session_token"));
                accept(result);
            } catch (Exception error) { failure(error); }
        });
    }

    /**
     * Runs on the worker thread, where throwing leads to failure. The game ticket must be 32
     * lowercase hex characters, and the user id must be "dc" plus 1 to 13 lowercase letters or
     * digits: "dc7k2" passes, "DC7" fails.
     */
    private void accept(JSONObject result) throws Exception {
        if (!"ok".equals(result.optString("status")) ||
                !result.optString("game_ticket").matches("[a-f0-9]{32}") ||
                !result.optString("game_user_id").matches("dc[0-9a-z]{1,13}"))
            throw new Exception("invalid ticket");
        // The user id goes to a separate preferences file in plain text, so clearSession clears it
        // as well.
        getSharedPreferences("cabal_discord_identity", MODE_PRIVATE).edit()
                .putString("game_user_id", result.getString("game_user_id")).commit();
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            // Set before finish so that SocialLoginBridge.closed receives true.
            succeeded = true;
            // When completed returns false, the app's launch activity is started with
            // FLAG_ACTIVITY_CLEAR_TOP before this activity finishes.
            if (!SocialLoginBridge.completed(result)) {
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
        });
    }

    /**
     * "login_expired" and "invalid_callback" get the expired-attempt message, codes starting with
     * "discord_" get the Discord-declined message, and everything else, including non-API
     * exceptions, gets the connectivity message. It is called from the worker and shows the
     * message on the UI thread.
     */
    private void failure(Exception error) {
        String message;
        if (error instanceof ApiError && (((ApiError) error).code.equals("login_expired")
                || ((ApiError) error).code.equals("invalid_callback")))
            message = "Попытка входа истекла. Нажми значок Discord ещё раз.";
        else if (error instanceof ApiError && ((ApiError) error).code.startsWith("discord_"))
            message = "Discord не подтвердил вход. Попробуй ещё раз.";
        else message = "Не удалось завершить вход. Проверь интернет и попробуй ещё раз.";
        runOnUiThread(() -> showError(message));
    }

    private void showError(String text) {
        // Skipped once finishing, so a second error neither shows another toast nor calls finish
        // again.
        if (isFinishing() || isDestroyed()) return;
        busy = false;
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override public void finish() {
        // Guarded because finish can be reached more than once, for example from onResume and
        // showError; removing the flow means a late redirect finds no flow and cannot complete.
        if (!bridgeClosed) {
            bridgeClosed = true;
            prefs().edit().remove("flow").commit();
            SocialLoginBridge.closed(succeeded);
        }
        super.finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a running one complete; its UI posts check
        // isDestroyed first.
        worker.shutdown();
    }

    /**
     * The token is read before both preferences files are wiped, including any pending flow; the
     * server logout then runs on its own thread, and its errors are ignored, so the caller never
     * waits on the network.
     */
    static void clearSession(Context context) {
        String session = "";
        try { session = load(context, "session"); } catch (Exception ignored) {}
        context.getSharedPreferences("cabal_discord_secure", MODE_PRIVATE)
                .edit().clear().commit();
        context.getSharedPreferences("cabal_discord_identity", MODE_PRIVATE)
                .edit().clear().commit();
        if (session.isEmpty()) return;
        String token = session;
        new Thread(() -> {
            try { request("logout", new JSONObject().put("session_token", token)); }
            catch (Exception ignored) {}
        }, "Discord-session-logout").start();
    }

}
