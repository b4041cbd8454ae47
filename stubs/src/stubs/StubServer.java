/*
 * Stand-in for the servers the launcher talks to, which can't be had here: the signed update
 * manifest and its content hosts (primary, four mirrors, bundles), the launcher's APK feed, the VK
 * and Discord sign-in APIs with the two providers' authorize pages, and the diagnostics server.
 * One HTTPS program on 127.0.0.1 (port 443 by default) picks the site by the Host header; the
 * names reach it through stubs/hosts, and stubs/truststore.p12 trusts its certificate.
 *
 * Everything it serves is built at start from a folder of client files (sizes, SHA-256, gzip,
 * bundles, Ed25519 signatures with stubs/update-signing-key.der); the APK is made by Debian's aapt
 * and signed by apksigner with stubs/apk-signing.p12, at start when --apk-version offers one,
 * else (offering the installed versionCode 1) when the feed is first asked for.
 *
 * Usage: StubServer --client DIR [--port N] [--stubs DIR] [--schema 1|2] [--no-resources] [--game-version N]
 *        [--fail HOST]... [--missing PATH] [--manifest FILE] [--bad-signature manifest|feed] [--apk-version N]
 *        [--apk-out FILE] [--slow-apk] [--vk-unlinked] [--reports DIR]
 * --fail answers 503 on a host, --missing leaves one client file's blob out, --manifest publishes
 * (signed) that file in place of the built schema-2 manifest, --schema 1 publishes the client as
 * ZIP packages (common, one engine per ABI, resources) under a schema-1 manifest, which
 * --no-resources publishes without its resources.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String UPDATES = "launcher.updates.example";
    static final String CONTENT = "content." + UPDATES;
    static final String FEED = "apk-feed." + UPDATES;
    static final String MANIFEST_PATH = "/updates/test/manifest.json";
    static final String BLOBS = "/updates/test/blobs/";
    static final String BUNDLES = "/updates/test/bundles/";
    static final int BUNDLE_BYTES = 4 * 1024 * 1024;
    static final int BUNDLE_FILES = 512;

    private final Map<String, String> options = new TreeMap<>();
    private final Set<String> failing = new HashSet<>();
    private final Path stubs;
    private final PrivateKey signingKey;
    /** Site path to body: the manifest, its signature, blobs and bundles. */
    private final Map<String, byte[]> updateFiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> feedFiles = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Sign-in flows by state, codes by value, sessions by token. */
    private final Map<String, Map<String, String>> flows = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();

    StubServer(String[] args) throws Exception {
        for (int index = 0; index < args.length; index++) {
            String name = args[index].substring(2);
            boolean flag = index + 1 >= args.length || args[index + 1].startsWith("--");
            String value = flag ? "true" : args[++index];
            if (name.equals("fail")) failing.add(value);
            else options.put(name, value);
        }
        stubs = Path.of(options.getOrDefault("stubs", "stubs"));
        signingKey = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(stubs.resolve("update-signing-key.der"))));
        if (options.containsKey("apk-version")) buildApk(Integer.parseInt(options.get("apk-version")));
        if (options.getOrDefault("schema", "2").equals("1")) buildPackages(new File(options.get("client")));
        else buildContent(new File(options.get("client")));
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args);
        int port = Integer.parseInt(server.options.getOrDefault("port", "443"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(server.stubs.resolve("server.p12").toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(16));
        https.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception error) {
                error.printStackTrace();
                server.reply(exchange, 500, "{\"error\":\"server\"}".getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        https.start();
        System.out.println("STUB_SERVER_READY port=" + port);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        System.out.println("REQUEST " + exchange.getRequestMethod() + " " + host + path
                + (range == null ? "" : " " + range));
        if (failing.contains(host)) {
            reply(exchange, 503, new byte[0]);
        } else if (host.equals(UPDATES) || host.endsWith("." + UPDATES) && !host.equals(FEED)) {
            // The primary content host and the mirrors all serve the same blobs and bundles.
            byte[] body = host.equals(UPDATES) || host.equals(CONTENT) ? updateFiles.get(path)
                    : path.startsWith(BLOBS) || path.startsWith(BUNDLES) ? updateFiles.get(path) : null;
            reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        } else if (host.equals(FEED)) {
            feed(exchange, path);
        } else if (host.equals("login-service.example") && path.startsWith("/auth/v1/")) {
            signIn(exchange, "vk", path.substring("/auth/v1/".length()));
        } else if (host.equals("game-server.example") && path.startsWith("/auth/v1/discord/")) {
            signIn(exchange, "discord", path.substring("/auth/v1/discord/".length()));
        } else if (host.equals("id.vk.ru") && path.equals("/authorize")
                || host.equals("discord.com") && path.equals("/oauth2/authorize")) {
            authorize(exchange);
        } else if (host.equals("launcher.example") && path.equals("/diagnostics/v1/crash")) {
            diagnostics(exchange);
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    // ---- update manifest, blobs and bundles ----

    private void buildContent(File client) throws Exception {
        List<String> entries = new ArrayList<>();
        TreeMap<String, byte[]> unique = new TreeMap<>();
        TreeMap<String, String> transport = new TreeMap<>();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(client.toPath())) {
            paths = walk.filter(Files::isRegularFile).sorted().toList();
        }
        MessageDigest tree = MessageDigest.getInstance("SHA-256");
        for (Path file : paths) {
            String path = client.toPath().relativize(file).toString().replace(File.separatorChar, '/');
            byte[] bytes = Files.readAllBytes(file);
            byte[] packed = gzip(bytes);
            String sha = sha256(bytes), packedSha = sha256(packed);
            if (!path.equals(options.get("missing"))) {
                updateFiles.put(BLOBS + packedSha + ".gz", packed);
                unique.put(sha, packed);
                transport.put(sha, packedSha);
            }
            tree.update((path + "\0" + sha + "\n").getBytes(StandardCharsets.UTF_8));
            entries.add("{\"path\":" + quote(path) + ",\"size\":" + bytes.length + ",\"sha256\":\"" + sha
                    + "\",\"compressedSize\":" + packed.length + ",\"compressedSha256\":\"" + packedSha
                    + "\",\"url\":\"https://" + CONTENT + BLOBS + packedSha + ".gz\"}");
        }
        String release = "r-" + sha256(tree.digest()).substring(0, 16);
        String manifest = "{\"schema\":2,\"releaseId\":\"" + release + "\",\"gameVersion\":"
                + options.getOrDefault("game-version", "1") + ",\"files\":[\n"
                + String.join(",\n", entries) + "\n]}\n";
        publish(updateFiles, MANIFEST_PATH, options.containsKey("manifest")
                ? Files.readAllBytes(Path.of(options.get("manifest"))) : manifest.getBytes(StandardCharsets.UTF_8));
        bundles(unique, transport);
        System.out.println("RELEASE " + release + " files=" + entries.size());
    }

    /**
     * Schema 1: the client as three kinds of ZIP package (data/ as common, each ABI folder as its
     * engine, cegui/ and shader/ as resources), each opening with _reborn/package-index.json.
     */
    private void buildPackages(File client) throws Exception {
        Map<String, String> artifacts = new TreeMap<>();
        for (String group : List.of("common", "x86_64", "arm64-v8a", "resources")) {
            List<String> roots = group.equals("common") ? List.of("data")
                    : group.equals("resources") ? List.of("cegui", "shader") : List.of(group);
            TreeMap<String, byte[]> files = new TreeMap<>();
            for (String root : roots) {
                try (Stream<Path> walk = Files.walk(client.toPath().resolve(root))) {
                    for (Path file : walk.filter(Files::isRegularFile).toList()) {
                        files.put(client.toPath().relativize(file).toString().replace(File.separatorChar, '/'),
                                Files.readAllBytes(file));
                    }
                }
            }
            MessageDigest tree = MessageDigest.getInstance("SHA-256");
            List<String> records = new ArrayList<>();
            long total = 0;
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(file.getValue());
                tree.update((file.getKey() + "\0" + file.getValue().length + "\0").getBytes(StandardCharsets.UTF_8));
                tree.update(digest);
                tree.update((byte) '\n');
                records.add("{\"path\":" + quote(file.getKey()) + ",\"size\":" + file.getValue().length
                        + ",\"sha256\":\"" + HexFormat.of().formatHex(digest) + "\"}");
                total += file.getValue().length;
            }
            String treeSha = HexFormat.of().formatHex(tree.digest());
            boolean engine = !group.equals("common") && !group.equals("resources");
            String index = "{\"schema\":1,\"kind\":\"" + (engine ? "engine" : group) + "\""
                    + (engine ? ",\"abi\":\"" + group + "\"" : "") + ",\"totalSize\":" + total
                    + ",\"treeSha256\":\"" + treeSha + "\",\"fileCount\":" + files.size()
                    + ",\"files\":[" + String.join(",", records) + "]}";
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipped)) {
                zip.putNextEntry(entry("_reborn/package-index.json"));
                zip.write(index.getBytes(StandardCharsets.UTF_8));
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    zip.putNextEntry(entry(file.getKey()));
                    zip.write(file.getValue());
                }
            }
            byte[] bytes = zipped.toByteArray();
            String sha = sha256(bytes);
            String path = "/updates/test/packages/" + sha + ".zip";
            updateFiles.put(path, bytes);
            artifacts.put(group, "{\"version\":1,\"url\":\"https://" + CONTENT + path + "\",\"size\":"
                    + bytes.length + ",\"sha256\":\"" + sha + "\",\"unpackedSize\":" + total
                    + ",\"treeSha256\":\"" + treeSha + "\"}");
        }
        String release = "p-" + sha256(String.join("", artifacts.values()).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        String manifest = "{\"schema\":1,\"releaseId\":\"" + release + "\",\"channel\":\"test\",\"gameVersion\":"
                + options.getOrDefault("game-version", "1") + ",\"common\":" + artifacts.get("common")
                + ",\"engines\":{\"x86_64\":" + artifacts.get("x86_64") + ",\"arm64-v8a\":"
                + artifacts.get("arm64-v8a") + "}" + (options.containsKey("no-resources") ? ""
                : ",\"resources\":" + artifacts.get("resources")) + "}\n";
        publish(updateFiles, MANIFEST_PATH, manifest.getBytes(StandardCharsets.UTF_8));
        System.out.println("RELEASE " + release + " packages=4");
    }

    private static java.util.zip.ZipEntry entry(String name) {
        java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(name);
        entry.setTime(0);
        return entry;
    }

    /**
     * Bundles as the launcher groups them: unique contents in digest order, split where the first
     * two digest characters change or a bundle would pass 4 MiB or 512 entries; a bundle holds its
     * entries' blobs back to back and is named by the SHA-256 of their "compressedSha256\n" chain.
     */
    private void bundles(TreeMap<String, byte[]> unique, TreeMap<String, String> transport) throws Exception {
        List<String> members = new ArrayList<>();
        String prefix = "";
        int size = 0;
        for (Map.Entry<String, byte[]> item : unique.entrySet()) {
            String current = item.getKey().substring(0, 2);
            int compressed = item.getValue().length;
            if (!members.isEmpty() && (!current.equals(prefix) || size + compressed > BUNDLE_BYTES
                    || members.size() == BUNDLE_FILES)) {
                bundle(members, unique, transport);
                members.clear();
                size = 0;
            }
            if (compressed <= BUNDLE_BYTES) {
                members.add(item.getKey());
                size += compressed;
            }
            prefix = current;
        }
        bundle(members, unique, transport);
    }

    private void bundle(List<String> members, Map<String, byte[]> unique, Map<String, String> transport)
            throws Exception {
        if (members.size() < 2) return;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder chain = new StringBuilder();
        for (String sha : members) {
            body.write(unique.get(sha));
            chain.append(transport.get(sha)).append('\n');
        }
        updateFiles.put(BUNDLES + sha256(chain.toString().getBytes(StandardCharsets.US_ASCII)) + ".bin",
                body.toByteArray());
    }

    /** Serves bytes at path with its Base64 Ed25519 signature at path.sig. */
    private void publish(Map<String, byte[]> site, String path, byte[] bytes) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signingKey);
        // --bad-signature manifest|feed signs other bytes, so that signature fails to verify.
        signer.update((site == feedFiles ? "feed" : "manifest").equals(options.get("bad-signature"))
                ? gzip(bytes) : bytes);
        site.put(path, bytes);
        site.put(path + ".sig", (Base64.getEncoder().encodeToString(signer.sign()) + "\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    // ---- APK feed ----

    private synchronized void feed(HttpExchange exchange, String path) throws Exception {
        if (feedFiles.isEmpty()) buildApk(Integer.parseInt(options.getOrDefault("apk-version", "1")));
        byte[] body = feedFiles.get(path);
        if (body == null) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher from = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (from != null && from.matches() && Integer.parseInt(from.group(1)) < body.length) {
            int start = Integer.parseInt(from.group(1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            reply(exchange, 206, java.util.Arrays.copyOfRange(body, start, body.length));
        } else if (options.containsKey("slow-apk") && path.endsWith(".apk")) {
            // --slow-apk sends the APK in small pieces with pauses, so a download can be cut off.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                for (int start = 0; start < body.length; start += 256) {
                    output.write(body, start, Math.min(256, body.length - start));
                    output.flush();
                    Thread.sleep(200);
                }
            }
        } else {
            reply(exchange, 200, body);
        }
    }

    /** A small APK of com.welvifen.ru with the given versionCode, made by aapt, signed by apksigner. */
    public static byte[] makeApk(Path stubs, int versionCode) throws Exception {
        Path work = Files.createTempDirectory("stub-apk");
        Files.writeString(work.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"com.welvifen.ru\" android:versionCode=\"" + versionCode
                        + "\" android:versionName=\"1." + versionCode + "\">"
                        + "<uses-sdk android:minSdkVersion=\"28\" android:targetSdkVersion=\"34\"/>"
                        + "<application android:hasCode=\"false\"/></manifest>");
        run("aapt", "package", "-f", "-M", work.resolve("AndroidManifest.xml").toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", work.resolve("unsigned.apk").toString());
        run("apksigner", "sign", "--ks", stubs.resolve("apk-signing.p12").toString(), "--ks-pass", "pass:changeit",
                "--out", work.resolve("signed.apk").toString(), work.resolve("unsigned.apk").toString());
        return Files.readAllBytes(work.resolve("signed.apk"));
    }

    /** The certificate apksigner signs the APKs with, from stubs/apk-signing.p12. */
    public static Certificate apkCertificate(Path stubs) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(stubs.resolve("apk-signing.p12").toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        return keys.getCertificate("apk");
    }

    private void buildApk(int versionCode) throws Exception {
        byte[] apk = makeApk(stubs, versionCode);
        Certificate certificate = apkCertificate(stubs);
        String apkPath = "/apk/releases/" + versionCode + "/CABAL_Nevareth_Launcher.apk";
        feedFiles.put(apkPath, apk);
        String manifest = "{\"schema\":1,\"packageName\":\"com.welvifen.ru\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"1." + versionCode + "\",\"size\":" + apk.length + ",\"sha256\":\"" + sha256(apk)
                + "\",\"url\":\"https://" + FEED + apkPath + "\",\"minSdk\":28,\"certificateSha256\":\""
                + sha256(certificate.getEncoded()) + "\",\"notes\":{\"ru\":\"Исправления версии 1." + versionCode
                + "\",\"en\":\"Fixes in version 1." + versionCode + "\"}}\n";
        publish(feedFiles, "/apk/current/manifest.json", manifest.getBytes(StandardCharsets.UTF_8));
        // The host registers what the APK holds with its package manager, which parses no APKs.
        if (options.containsKey("apk-out")) Files.write(Path.of(options.get("apk-out")), apk);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }

    // ---- sign-in ----

    private void signIn(HttpExchange exchange, String provider, String action) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (action) {
            case "start" -> {
                Map<String, String> flow = new ConcurrentHashMap<>();
                flow.put("provider", provider);
                flow.put("flow_id", token(8));
                flow.put("flow_secret", token(16));
                flow.put("state", token(16));
                flows.put(flow.get("state"), flow);
                String authorize = provider.equals("vk") ? "https://id.vk.ru/authorize"
                        : "https://discord.com/oauth2/authorize";
                json(exchange, 200, "{\"flow_id\":\"" + flow.get("flow_id") + "\",\"flow_secret\":\""
                        + flow.get("flow_secret") + "\",\"state\":\"" + flow.get("state")
                        + "\",\"authorize_url\":\"" + authorize + "?response_type=code&state=" + flow.get("state") + "\"}");
            }
            case "finish" -> {
                Map<String, String> flow = codes.remove(field(body, "code"));
                if (flow == null || !flow.get("flow_id").equals(field(body, "flow_id"))
                        || !flow.get("flow_secret").equals(field(body, "flow_secret"))
                        || !flow.get("state").equals(field(body, "state"))) {
                    json(exchange, 400, "{\"error\":\"invalid_flow\"}");
                } else if (provider.equals("vk") && options.containsKey("vk-unlinked")) {
                    json(exchange, 200, "{\"status\":\"account_link_required\",\"vk_user_id\":\"" + flow.get("user") + "\"}");
                } else {
                    Map<String, String> session = new ConcurrentHashMap<>();
                    session.put("game_user_id", (provider.equals("vk") ? "vk" : "dc") + flow.get("user"));
                    String token = token(24);
                    sessions.put(token, session);
                    loggedIn(exchange, token, session);
                }
            }
            case "resume" -> {
                Map<String, String> session = sessions.get(field(body, "session_token"));
                if (session == null) json(exchange, 401, "{\"error\":\"login_required\"}");
                else loggedIn(exchange, field(body, "session_token"), session);
            }
            case "logout" -> {
                sessions.remove(field(body, "session_token"));
                json(exchange, 200, "{\"status\":\"ok\"}");
            }
            default -> json(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private void loggedIn(HttpExchange exchange, String token, Map<String, String> session) throws Exception {
        json(exchange, 200, "{\"status\":\"ok\",\"game_user_id\":\"" + session.get("game_user_id")
                + "\",\"game_ticket\":\"" + token(16) + "\",\"session_token\":\"" + token + "\"}");
    }

    /** The provider's consent page: it answers the redirect the app's callback takes. */
    private void authorize(HttpExchange exchange) throws Exception {
        // Unlike the real VK ID and Discord authorize pages, which show a sign-in and consent
        // screen and check the query's client_id and redirect_uri, this stub answers at once with
        // a redirect. It reads only the state parameter and ignores every other one.
        String query = exchange.getRequestURI().getRawQuery();
        Matcher state = Pattern.compile("(?:^|&)state=([^&]+)").matcher(query == null ? "" : query);
        Map<String, String> flow = state.find() ? flows.remove(state.group(1)) : null;
        if (flow == null) {
            json(exchange, 400, "{\"error\":\"unknown_state\"}");
            return;
        }
        String code = token(12);
        // Here the signed-in user is a random number below one billion, drawn anew on each
        // authorization. The same person therefore gets a different user on each sign-in, whereas
        // the real providers tie a code to the same account each time.
        flow.put("user", Long.toString(Math.floorMod(random.nextLong(), 1_000_000_000L)));
        codes.put(code, flow);
        // The callback target is fixed per provider in this stub. The real providers send the
        // browser to the redirect_uri given in the request, which must match one registered for
        // the app.
        String location = flow.get("provider").equals("vk")
                ? "vk00000000://vk.ru/blank.html?code=" + code + "&state=" + flow.get("state") + "&device_id=" + token(8)
                : "nevarethdiscord://oauth/callback?code=" + code + "&state=" + flow.get("state")
                + "&iss=" + URLEncoder.encode("https://discord.com", StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, new byte[0]);
    }

    // ---- diagnostics ----

    private void diagnostics(HttpExchange exchange) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = field(body, "id");
        if (!body.trim().startsWith("{") || id == null || !id.matches("[0-9a-f-]{36}")
                || !Pattern.compile("\"at\"\\s*:\\s*\\d+").matcher(body).find()) {
            json(exchange, 400, "{\"error\":\"not_a_report\"}");
            return;
        }
        Path reports = Path.of(options.getOrDefault("reports", "target/stub-reports"));
        Files.createDirectories(reports);
        Files.writeString(reports.resolve(id + ".json"), body);
        exchange.getResponseHeaders().set("X-Report-ID", id);
        json(exchange, 201, "{\"id\":\"" + id + "\"}");
    }

    // ---- helpers ----

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? value.group(1) : null;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private void json(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
