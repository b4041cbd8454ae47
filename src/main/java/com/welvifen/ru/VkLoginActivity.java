/*
 * Runs a browser-based VK login and turns its result into a verified game ticket, with all network
 * and storage work on one background thread and the outcomes applied back on the UI thread. begin
 * first tries to resume a stored session token with the login server. If that fails, it asks the
 * server to start a flow, stores the flow encrypted and opens the returned authorize URL in a
 * browser. The redirect returns through onCreate or onNewIntent into callback, which checks the
 * state and exchanges the code for a session and ticket. accept records the identity and hands the
 * result to VkLoginBridge, and finish reports the close to the bridge exactly once.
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

public final class VkLoginActivity extends Activity {

    private static final String API = "https://login-service.example/auth/v1/";
    /**
     * Keystore alias of the AES key that protects every stored value; a new alias leaves old
     * values undecryptable, which begin treats as no session.
     */
    private static final String KEY = "cabal_vk_session_v1";
    private static final String SCHEME = "vk00000000";

    /**
     * One thread, so requests and preference writes never run concurrently for this screen.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set when a background task starts and cleared when the browser opens or showError runs, so
     * begin and callback ignore repeated triggers while work is in flight.
     */
    private boolean busy;
    private boolean browserLaunched;
    /**
     * Android calls onNewIntent before onResume, so a returning redirect sets busy before onResume
     * checks this flag. Returning from the browser with no redirect leaves busy false, and the
     * screen closes as a cancellation.
     */
    private boolean leftForBrowser;
    private boolean succeeded;
    /**
     * Guards against reporting the close to the bridge twice when finish is called more than once.
     */
    private boolean bridgeClosed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // An intent with data is the redirect, for example when the browser starts a fresh
        // instance. A recreated instance without data finishes instead of opening a second flow.
        if (getIntent().getData() != null) {
            callback(getIntent().getData());
        } else if (state == null) {
            begin(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the redirect just received.
        setIntent(intent);
        if (intent.getData() != null) {
            callback(intent.getData());
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("cabal_vk_secure", MODE_PRIVATE);
    }

    /**
     * Checks only that the key exists, so a value that no longer decrypts still counts as a
     * session here.
     */
    static boolean hasSession(Context context) {
        return context.getSharedPreferences("cabal_vk_secure", MODE_PRIVATE).contains("session");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (browserLaunched) {
            leftForBrowser = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (leftForBrowser && !busy && !succeeded) {
            finish();
        }
    }

    /**
     * Creates the key on first use inside the Android keystore; store.load(null) must run before
     * any alias query. GCM with no padding matches the cipher transformation used by save and
     * load.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    /**
     * Stores "base64(IV):base64(ciphertext with tag)". No IV is passed, so the cipher picks a
     * fresh one on init. commit is synchronous, and a failed write becomes an exception on the
     * worker thread.
     */
    private void save(String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!prefs().edit().putString(name, encoded).commit()) {
            throw new Exception("storage");
        }
    }

    private String load(String name) throws Exception {
        return load(this, name);
    }

    /**
     * Names reported by VkLegacySessionReader.isV2 are read through it instead. A missing value
     * returns "" without touching the keystore, and a value that fails to decrypt under the
     * current key throws.
     */
    private static String load(Context context, String name) throws Exception {
        if (VkLegacySessionReader.isV2(context, name)) {
            return VkLegacySessionReader.readV2(context, name);
        }
        String encoded = context.getSharedPreferences("cabal_vk_secure", MODE_PRIVATE).getString(name, "");
        if (encoded.isEmpty()) {
            return "";
        }
        // Limit 2 splits at the first colon; base64 output never contains one.
        String[] parts = encoded.split(":", 2);
        if (parts.length != 2) {
            throw new Exception("storage");
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    /**
     * POSTs a JSON body to the server action and returns the parsed reply only for status 200. Any
     * other status throws ApiError with the server's "error" field, or "network" when that field
     * is absent. A body that is not JSON throws a plain exception instead.
     */
    private static JSONObject request(String action, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + action).openConnection();
        // A 3xx reply is not followed. Being below 400, its body is read from the input stream and
        // then rejected by the status check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(encoded.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded);
            }
            int status = connection.getResponseCode();
            try (InputStream input = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream()) {
                if (input == null) {
                    throw new Exception("network");
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the reply at 16384 bytes before writing, e.g. 15000 buffered plus a
                    // 2048-byte read gives 17048 and aborts.
                    if (response.size() + read > 16384) {
                        throw new Exception("response");
                    }
                    response.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
                if (status != 200) {
                    throw new ApiError(json.optString("error", "network"));
                }
                return json;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * onCreate passes false. With true, the stored session is logged out remotely and removed, and
     * the server is asked to let the user choose an account.
     */
    private void begin(boolean forceNewAccount) {
        if (busy) {
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                // The stored session is tried first. Only "login_required" discards it and falls
                // through to a browser login; any other error aborts. A session that can't be
                // decrypted, e.g. after its key was lost, is discarded the same way.
                String stored;
                try {
                    stored = load("session");
                } catch (Exception unreadable) {
                    prefs().edit().remove("session").commit();
                    stored = "";
                }
                if (!forceNewAccount && !stored.isEmpty()) {
                    try {
                        // accept can also throw a plain exception for a malformed result, which
                        // reaches failure like any other error.
                        JSONObject result = request("resume", new JSONObject().put("session_token", stored));
                        accept(result);
                        return;
                    } catch (ApiError error) {
                        if (!"login_required".equals(error.code)) {
                            throw error;
                        }
                        prefs().edit().remove("session").commit();
                    }
                }
                if (forceNewAccount && !stored.isEmpty()) {
                    try {
                        request("logout", new JSONObject().put("session_token", stored));
                    } catch (Exception ignored) {
                        // Remote logout is best effort; the local session is removed anyway.
                    }
                    prefs().edit().remove("session").commit();
                }

                JSONObject start = request("start", new JSONObject()
                        .put("platform", "android")
                        .put("choose_account", forceNewAccount));
                // Only an https URL on id.vk.ru with path exactly /authorize is opened. Anything
                // else ends the attempt before a flow is stored.
                Uri target = Uri.parse(start.getString("authorize_url"));
                if (!"https".equals(target.getScheme())
                        || !"id.vk.ru".equals(target.getHost())
                        || !"/authorize".equals(target.getPath())) {
                    throw new Exception("invalid authorization URL");
                }
                // The whole start reply is kept encrypted because callback needs its state,
                // flow_id and flow_secret.
                save("flow", start.toString());
                runOnUiThread(() -> {
                    // The screen may have closed while the requests ran.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Cleared so the redirect's callback is not ignored.
                    busy = false;
                    browserLaunched = true;
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (Exception error) {
                        showError("Не найден браузер для входа через VK");
                    }
                });
            } catch (Exception error) {
                failure(error);
            }
        });
    }

    /**
     * busy drops a redirect that arrives while a task is running. A URI with the wrong scheme,
     * host or path closes the screen with an error.
     */
    private void callback(Uri incoming) {
        if (busy) {
            return;
        }
        if (!SCHEME.equals(incoming.getScheme())
                || !"vk.ru".equals(incoming.getHost())
                || !"/blank.html".equals(incoming.getPath())) {
            showError("Некорректная ссылка возврата VK");
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                // With no stored flow, load returns "" and new JSONObject("") throws, so the
                // generic message is shown.
                JSONObject flow = new JSONObject(load("flow"));
                String state = incoming.getQueryParameter("state");
                // Constant-time comparison against the stored state. A missing or different state
                // becomes invalid_callback, which failure reports as an expired attempt.
                if (state == null || !MessageDigest.isEqual(
                        state.getBytes(StandardCharsets.UTF_8),
                        flow.getString("state").getBytes(StandardCharsets.UTF_8))) {
                    throw new ApiError("invalid_callback");
                }
                String code = incoming.getQueryParameter("code");
                String deviceId = incoming.getQueryParameter("device_id");
                if (code == null || deviceId == null) {
                    // The vk_ prefix makes failure show the VK-specific message.
                    throw new ApiError("vk_authorization_failed");
                }

                JSONObject result = request("finish", new JSONObject()
                        .put("flow_id", flow.getString("flow_id"))
                        .put("flow_secret", flow.getString("flow_secret"))
                        .put("state", state)
                        .put("code", code)
                        .put("device_id", deviceId));
                // The flow is removed only after finish succeeds, so a failed exchange leaves it
                // stored.
                prefs().edit().remove("flow").commit();
                if (result.has("session_token")) {
                    save("session", result.getString("session_token"));
                }
                accept(result);
            } catch (Exception error) {
                failure(error);
            }
        });
    }

    /**
     * Runs on the worker thread. The account_link_required status stores vk_user_id and closes
     * through showError, so the bridge sees a non-success close.
     */
    private void accept(JSONObject result) throws Exception {
        if ("account_link_required".equals(result.optString("status"))) {
            getSharedPreferences("cabal_vk_identity", MODE_PRIVATE).edit()
                    .putString("vk_user_id", result.getString("vk_user_id"))
                    .commit();
            runOnUiThread(() -> showError("Вход VK подтверждён. Завершаем привязку игрового аккаунта."));
            return;
        }

        // The ticket must be exactly 32 lowercase hex characters and the user id 1 to 32 of
        // letters, digits, dot, underscore or hyphen; for example, a ticket of "abc" fails with
        // the generic message.
        if (!"ok".equals(result.optString("status"))
                || !result.optString("game_ticket").matches("[a-f0-9]{32}")
                || !result.optString("game_user_id").matches("[A-Za-z0-9._-]{1,32}")) {
            throw new Exception("invalid ticket");
        }
        getSharedPreferences("cabal_vk_identity", MODE_PRIVATE).edit()
                .putString("game_user_id", result.getString("game_user_id"))
                .commit();
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            succeeded = true;
            // completed returns false when the game activity is gone, and the app's launch
            // activity is then started with CLEAR_TOP.
            if (!VkLoginBridge.completed(result)) {
                Intent back = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (back != null) {
                    startActivity(back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
            finish();
        });
    }

    /**
     * Maps server codes to messages: login_expired and invalid_callback mean expired, any vk_ code
     * means VK refused, and everything else, including non-API exceptions, gets the generic
     * message.
     */
    private void failure(Exception error) {
        String message;
        if (error instanceof ApiError) {
            String code = ((ApiError) error).code;
            if (code.equals("login_expired") || code.equals("invalid_callback")) {
                message = "Попытка входа истекла. Нажми значок VK ещё раз.";
            } else if (code.startsWith("vk_")) {
                message = "VK не подтвердил вход. Попробуй ещё раз.";
            } else {
                message = "Не удалось завершить вход. Проверь интернет и попробуй ещё раз.";
            }
        } else {
            message = "Не удалось завершить вход. Проверь интернет и попробуй ещё раз.";
        }
        runOnUiThread(() -> showError(message));
    }

    /**
     * Every error path ends here and finishes the screen, so the bridge records a cancellation.
     */
    private void showError(String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        busy = false;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Reads the token before clearing, because clearing deletes it. Both preference files are
     * wiped even when the token cannot be read, and the keystore key is kept.
     */
    static void clearSession(Context context) {
        String stored = "";
        try {
            stored = load(context, "session");
        } catch (Exception ignored) {
            // Local logout must also clean a damaged secure store.
        }
        context.getSharedPreferences("cabal_vk_secure", MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("cabal_vk_identity", MODE_PRIVATE).edit().clear().commit();
        if (!stored.isEmpty()) {
            String token = stored;
            // A separate thread keeps the network call off the caller's thread, which the bridge's
            // logout runs on the main thread.
            new Thread(() -> {
                try {
                    request("logout", new JSONObject().put("session_token", token));
                } catch (Exception ignored) {
                    // The local account is already logged out.
                }
            }, "VK-session-logout").start();
        }
    }

    @Override
    public void finish() {
        if (!bridgeClosed) {
            bridgeClosed = true;
            VkLoginBridge.closed(succeeded);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued tasks may still complete; their UI callbacks check isFinishing and isDestroyed
        // first.
        worker.shutdown();
    }

    /**
     * code carries the server's error string for failure to classify.
     */
    private static final class ApiError extends Exception {
        final String code;

        ApiError(String code) {
            super("Authentication request failed");
            this.code = code;
        }
    }
}
