/*
 * Stand-in for the game's update server, which can't be had here. JDK only; run it as
 *   java stubs/UpdateServer.java <folder of game files> [--version V] [--min-launcher V] [--bps N] [--site DIR]
 * It publishes the folder as a signed release (trust policy signed by the root key in stubs/keys.p12,
 * channel pointer and manifest signed by the release key beside it, files stored as objects by SHA-256,
 * files over one chunk split into chunks) in the site folder (default <folder>-site), then serves that
 * folder over HTTPS on localhost:8443 with Range requests, at most N bytes per second when --bps is given.
 * Each publish raises the policy and pointer sequences found in the site folder.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final String ORIGIN = "https://localhost:8443", PLATFORM = "android", CHANNEL = "test";
    static final String ROOT_KEY_ID = "stub-root-1", RELEASE_KEY_ID = "stub-release-1";
    static final int CHUNK = 1 << 20;
    static final char[] PASSWORD = "stubkeys".toCharArray();
    static long bps, next;

    public static void main(String[] a) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 1; i + 1 < a.length; i += 2) opt.put(a[i], a[i + 1]);
        Path games = Paths.get(a[0]).toAbsolutePath().normalize();
        Path site = Paths.get(opt.getOrDefault("--site", games + "-site"));
        bps = Long.parseLong(opt.getOrDefault("--bps", "0"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(opt.getOrDefault("--keys", "stubs/keys.p12"))) { keys.load(in, PASSWORD); }
        int files = publish(games, site, opt.getOrDefault("--version", "1.0.0"), opt.getOrDefault("--min-launcher", "1.0.0"),
                (PrivateKey) keys.getKey("root", PASSWORD), new KeyPair(keys.getCertificate("release").getPublicKey(), (PrivateKey) keys.getKey("release", PASSWORD)));
        serve(site, keys);
        System.out.println("published " + files + " files from " + games + " in " + site + "; listening on " + ORIGIN);
    }

    static int publish(Path games, Path site, String version, String minLauncher, PrivateKey root, KeyPair release) throws Exception {
        long now = System.currentTimeMillis(), day = 86400000L;
        List<Path> paths;
        try (var walk = Files.walk(games)) { paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        List<Object> entries = new ArrayList<>();
        long total = 0;
        for (Path p : paths) {
            byte[] data = Files.readAllBytes(p);
            String sha = store(site, data);
            total += data.length;
            Map<String, Object> f = map("path", games.relativize(p).toString().replace(File.separatorChar, '/'), "size", (long) data.length,
                    "sha256", sha, "required", true, "source", map("contentId", sha));
            if (data.length > CHUNK) {
                List<Object> chunks = new ArrayList<>();
                for (int off = 0; off < data.length; off += CHUNK) {
                    String c = store(site, Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK)));
                    chunks.add(map("offset", (long) off, "size", (long) Math.min(CHUNK, data.length - off), "sha256", c, "contentId", c));
                }
                f.put("chunks", chunks);
            }
            entries.add(f);
        }
        Path pointerFile = site.resolve("channels/" + PLATFORM + "/" + CHANNEL + "/pointer.json");
        long seq = previousSequence(pointerFile) + 1;
        byte[] manifest = canonical(map("protocolVersion", 1L, "platform", PLATFORM, "channel", CHANNEL, "version", version,
                "sequence", seq, "minimumLauncherVersion", minLauncher, "files", entries, "notes", "", "publishedAt", date(now)));
        String manifestId = store(site, manifest);
        write(site.resolve("manifests/" + manifestId + ".sig"), envelope(manifest, RELEASE_KEY_ID, release.getPrivate()));
        byte[] pointer = canonical(map("protocolVersion", 1L, "platform", PLATFORM, "channel", CHANNEL, "sequence", seq,
                "version", version, "manifestContentId", manifestId));
        write(pointerFile, pointer);
        write(site.resolve("channels/" + PLATFORM + "/" + CHANNEL + "/pointer.sig"), envelope(pointer, RELEASE_KEY_ID, release.getPrivate()));
        Path policyFile = site.resolve("trust/policy.json");
        byte[] policy = canonical(map("protocolVersion", 1L, "sequence", previousSequence(policyFile) + 1, "expiresAt", date(now + 30 * day),
                "origins", List.of(ORIGIN),
                "limits", map("maxFiles", Math.max(1L, paths.size()) * 2 + 100, "maxFileBytes", 1L << 40, "maxTotalBytes", 1L << 42,
                        "maxChunkBytes", (long) CHUNK, "minimumFreeBytes", 0L),
                "releaseKeys", List.of(map("keyId", RELEASE_KEY_ID, "algorithm", "RSA-PSS-SHA256", "publicKeyPem", pem(release.getPublic()),
                        "notBefore", date(now - day), "notAfter", date(now + 30 * day), "roles", List.of("channel-pointer", "manifest")))));
        write(policyFile, policy);
        write(site.resolve("trust/policy.sig"), envelope(policy, ROOT_KEY_ID, root));
        System.out.println("release " + version + " sequence " + seq + ", " + total + " bytes, manifest " + manifestId);
        return paths.size();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new TreeMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long previousSequence(Path signed) throws IOException {
        if (!Files.isRegularFile(signed)) return 0;
        Matcher m = Pattern.compile("\"sequence\":(\\d+)").matcher(Files.readString(signed));
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    static String store(Path site, byte[] data) throws Exception {
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(data));
        write(site.resolve("objects/sha256/" + sha.substring(0, 2) + "/" + sha), data);
        return sha;
    }

    static void write(Path p, byte[] data) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String pem(PublicKey k) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(k.getEncoded()) + "\n-----END PUBLIC KEY-----\n";
    }

    /** Signature envelope over the exact bytes: RSA-PSS, SHA-256, MGF1-SHA256, 32-byte salt. */
    static byte[] envelope(byte[] data, String keyId, PrivateKey key) throws Exception {
        Signature s = Signature.getInstance("RSASSA-PSS");
        s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        s.initSign(key);
        s.update(data);
        return canonical(map("algorithm", "RSA-PSS-SHA256", "keyId", keyId, "signature", Base64.getEncoder().encodeToString(s.sign())));
    }

    /** Canonical JSON: sorted keys, no white space, integers only, the client's string escapes. */
    static byte[] canonical(Object v) {
        StringBuilder o = new StringBuilder();
        json(o, v);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void json(StringBuilder o, Object v) {
        if (v instanceof Map) {
            o.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) v).entrySet()) {
                o.append(sep);
                json(o, e.getKey());
                o.append(':');
                json(o, e.getValue());
                sep = ",";
            }
            o.append('}');
        } else if (v instanceof List) {
            o.append('[');
            String sep = "";
            for (Object x : (List<?>) v) { o.append(sep); json(o, x); sep = ","; }
            o.append(']');
        } else if (v instanceof String) {
            o.append('"');
            for (char c : ((String) v).toCharArray()) {
                switch (c) {
                    case '"': o.append("\\\""); break;
                    case '\\': o.append("\\\\"); break;
                    case '\b': o.append("\\b"); break;
                    case '\f': o.append("\\f"); break;
                    case '\n': o.append("\\n"); break;
                    case '\r': o.append("\\r"); break;
                    case '\t': o.append("\\t"); break;
                    default: if (c < 0x20) o.append(String.format("\\u%04x", (int) c)); else o.append(c);
                }
            }
            o.append('"');
        } else o.append(v);
    }

    static void serve(Path site, KeyStore keys) throws Exception {
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("tls", keys.getKey("tls", PASSWORD), PASSWORD, keys.getCertificateChain("tls"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(tls, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            try (x) {
                Path p = site.resolve(x.getRequestURI().getPath().substring(1)).normalize();
                // Any method but GET gets 404, HEAD included. HTTP uses 405 with an Allow header
                // for a method that is not allowed.
                if (!p.startsWith(site) || !Files.isRegularFile(p) || !"GET".equals(x.getRequestMethod())) { x.sendResponseHeaders(404, -1); return; }
                long size = Files.size(p), from = 0;
                String range = x.getRequestHeaders().getFirst("Range");
                // Only the open-ended bytes=N- form is honoured. A bounded range (bytes=a-b), a
                // suffix range (bytes=-n) or several ranges, all of which HTTP allows, are
                // ignored, and the whole file comes back with 200.
                if (range != null && range.matches("bytes=\\d+-")) from = Long.parseLong(range.substring(6, range.length() - 1));
                if (from >= size && from > 0) { x.sendResponseHeaders(416, -1); return; }
                if (from > 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
                x.sendResponseHeaders(from > 0 ? 206 : 200, size - from == 0 ? -1 : size - from);
                try (InputStream in = Files.newInputStream(p); OutputStream out = x.getResponseBody()) {
                    in.skipNBytes(from);
                    byte[] b = new byte[16384];
                    for (int n; (n = in.read(b)) > 0; ) { pace(n); out.write(b, 0, n); }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a pause closes its connections)
            }
        });
        server.start();
    }

    /** Holds the whole server to the --bps cap, across all connections. */
    static synchronized void pace(long n) throws InterruptedException {
        if (bps <= 0) return;
        long now = System.nanoTime();
        next = Math.max(next, now) + n * 1_000_000_000L / bps;
        if (next > now) Thread.sleep((next - now) / 1_000_000);
    }
}
