/*
 * Tests Zero2Updater directly against the update server run with --site, which publishes its
 * signed site into a temporary folder that tests read, re-sign and rewrite to build each bad
 * release. setUp creates the games folder, parses the bundled launcher config and loads the PKCS12
 * key store whose "root" and "release" keys sign policy, pointer and manifests. The helpers follow
 * the site layout: policy and pointer JSON with .sig envelopes beside them, manifests and chunks
 * stored under their SHA-256, and publish swapping in a new manifest. code reduces each refusal to
 * its UpdateException code so tests compare codes.
 */
package com.torbefen.mobil.launcher;

import static com.torbefen.mobil.launcher.Zero2LauncherActivityTest.bytes;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Zero2UpdaterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final String POLICY = "trust/policy.json", POINTER = "channels/android/test/pointer.json";
    File games, site, store;
    byte[] pack = new byte[1_500_000];
    String raw;
    Zero2Updater.Config cfg;
    KeyStore keys;

    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    interface Call { void run() throws Exception; }

    static String code(Call c) throws Exception {
        try { c.run(); } catch (Zero2Updater.UpdateException e) { return e.code; }
        // fail always throws, so the return only satisfies the compiler.
        fail("no UpdateException");
        return null;
    }

    @Before
    public void setUp() throws Exception {
        games = tmp.newFolder("games");
        site = tmp.newFolder("site");
        store = tmp.newFolder("store");
        new Random(7).nextBytes(pack);
        write(new File(games, "data/pack.bin"), pack);
        write(new File(games, "config.txt"), "ayar=1\n".getBytes());
        raw = new String(Files.readAllBytes(new File("src/main/res/raw/zero2_launcher.json").toPath()), UTF_8);
        cfg = Zero2Updater.Config.parse(raw);
        keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keys.p12")) { keys.load(in, "stubkeys".toCharArray()); }
    }

    static void write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    UpdateServerProcess serve(String... options) throws Exception {
        // Puts "--site" and the site folder ahead of the caller's options.
        String[] all = Arrays.copyOf(new String[]{"--site", site.getPath()}, 2 + options.length);
        System.arraycopy(options, 0, all, 2, options.length);
        return new UpdateServerProcess(games, all);
    }

    Zero2Updater updater() throws Exception { return new Zero2Updater(cfg, store); }

    JSONObject read(String rel) throws Exception { return new JSONObject(new String(Files.readAllBytes(new File(site, rel).toPath()), UTF_8)); }

    /**
     * Content-addressed path: a hash starting "3f" is stored at objects/sha256/3f/ followed by the
     * full hash.
     */
    String object(String sha) { return "objects/sha256/" + sha.substring(0, 2) + "/" + sha; }

    /**
     * Signs with RSA-PSS over SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field 1, and
     * wraps the result in a canonical envelope whose keyId is "stub-" + alias + "-1".
     */
    byte[] envelope(byte[] data, String alias) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA/PSS");
        s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        s.initSign((PrivateKey) keys.getKey(alias, "stubkeys".toCharArray()));
        s.update(data);
        // The envelope is canonical JSON too, so it passes the same canonical parsing as the data
        // it signs.
        return Zero2Updater.canonical(new JSONObject().put("algorithm", "RSA-PSS-SHA256").put("keyId", "stub-" + alias + "-1")
                .put("signature", Base64.getEncoder().encodeToString(s.sign()))).getBytes(UTF_8);
    }

    /** Writes signed JSON at rel (its signature beside it as .sig), signed by the key under alias. */
    void sign(String rel, JSONObject o, String alias) throws Exception {
        byte[] b = Zero2Updater.canonical(o).getBytes(UTF_8);
        write(new File(site, rel), b);
        write(new File(site, rel.replace(".json", ".sig")), envelope(b, alias));
    }

    JSONObject manifest() throws Exception { return read(object(read(POINTER).getString("manifestContentId"))); }

    /** Publishes the manifest under its hash, signed, and points the channel at it. */
    void publish(JSONObject m) throws Exception {
        // The manifest's id is the SHA-256 of its canonical bytes; the object and its signature
        // are written before the pointer is re-signed to reference it.
        byte[] b = Zero2Updater.canonical(m).getBytes(UTF_8);
        String id = Zero2Updater.sha256(b);
        write(new File(site, object(id)), b);
        write(new File(site, "manifests/" + id + ".sig"), envelope(b, "release"));
        sign(POINTER, read(POINTER).put("manifestContentId", id), "release");
    }

    @Test
    public void configTestBlockOnlyOnTheTestChannelAndLiveOriginsNeedHttpsAndANamedHost() throws Exception {
        // The test block in the bundled config is refused once the channel is live.
        JSONObject o = new JSONObject(raw).put("channel", "live");
        assertEquals("CONFIG_TEST_IN_LIVE", code(() -> Zero2Updater.Config.parse(o.toString())));
        o.remove("test");
        // Live origins must be https and name a host: plain http, localhost, IPv4 and IPv6
        // literals and .local names are refused, and o keeps each rejected origin until the next
        // put.
        for (String bad : new String[]{"http://updates.example.com", "https://localhost", "https://10.0.0.1", "https://[::1]", "https://oyun.local"})
            assertEquals(bad, "CONFIG_ORIGIN", code(() -> Zero2Updater.Config.parse(o.put("bootstrapOrigins", new JSONArray().put(bad)).toString())));
        Zero2Updater.Config.parse(o.put("bootstrapOrigins", new JSONArray().put("https://updates.example.com")).toString());
        // Only known channel names are accepted.
        assertEquals("CONFIG_CHANNEL", code(() -> Zero2Updater.Config.parse(o.put("channel", "gece").toString())));
    }

    @Test
    public void signedJsonMustBeCanonicalAndSignaturesMustMatchKeyAndBytes() throws Exception {
        // Sorted keys, no whitespace and integer numbers form valid canonical JSON.
        assertEquals(2, ((JSONObject) Zero2Updater.parseCanonical("{\"a\":1,\"b\":[true,\"x\"]}".getBytes(UTF_8), 100)).length());
        // Unsorted keys, whitespace, fractions, a byte-order mark, duplicate keys, 2^53 (beyond
        // the exactly representable integers) and an escape for a plain character are all refused
        // with JSON_ codes.
        for (String bad : new String[]{"{\"b\":1,\"a\":2}", "{\"a\": 1}", "{\"a\":1.5}", "\uFEFF{\"a\":1}", "{\"a\":1,\"a\":1}", "{\"a\":9007199254740992}", "{\"a\":\"\\u0041\"}"})
            assertTrue(bad, code(() -> Zero2Updater.parseCanonical(bad.getBytes(UTF_8), 100)).startsWith("JSON_"));
        byte[] data = "{\"a\":1}".getBytes(UTF_8), env = envelope(data, "root");
        String pem = cfg.rootPublicKeyPem;
        Zero2Updater.verify(data, env, "stub-root-1", pem);
        // The same envelope over different bytes fails verification.
        assertEquals("SIGNATURE_VERIFY", code(() -> Zero2Updater.verify("{\"a\":2}".getBytes(UTF_8), env, "stub-root-1", pem)));
        // A keyId that differs from the expected one is refused before any signature check.
        assertEquals("SIGNATURE_KEY", code(() -> Zero2Updater.verify(data, env, "stub-other-1", pem)));
        JSONObject e = new JSONObject(new String(env, UTF_8));
        assertEquals("SIGNATURE_ALGORITHM", code(() -> Zero2Updater.verify(data, Zero2Updater.canonical(e.put("algorithm", "RSA-SHA1")).getBytes(UTF_8), "stub-root-1", pem)));
        // A 128-byte all-zero signature is refused as SIGNATURE_BYTES rather than as a failed
        // verification.
        e.put("algorithm", "RSA-PSS-SHA256").put("signature", Base64.getEncoder().encodeToString(new byte[128]));
        assertEquals("SIGNATURE_BYTES", code(() -> Zero2Updater.verify(data, Zero2Updater.canonical(e).getBytes(UTF_8), "stub-root-1", pem)));
        // With both an extra field and a bad signature present, the envelope shape is reported, so
        // shape is checked first.
        assertEquals("SIGNATURE_ENVELOPE", code(() -> Zero2Updater.verify(data, Zero2Updater.canonical(e.put("x", 1)).getBytes(UTF_8), "stub-root-1", pem)));
    }

    @Test
    public void aSilentOriginIsSkippedAndTrustPolicyReleaseKeysAndSequencesAreEnforced() throws Exception {
        // The server socket accepts connections but never answers; placed first among the origins,
        // it must be skipped in favour of the working origin.
        try (UpdateServerProcess server = serve(); ServerSocket silent = new ServerSocket(0)) {
            JSONObject policy = read(POLICY), pointer = read(POINTER), key = policy.getJSONArray("releaseKeys").getJSONObject(0);
            String[] origins = cfg.bootstrapOrigins;
            cfg.bootstrapOrigins = new String[]{"https://localhost:" + silent.getLocalPort(), origins[0]};
            // Both files still count as needed, so the check reached the real server.
            assertEquals(2, updater().check(false, null).needed.size());
            cfg.bootstrapOrigins = origins;

            // A pointer signed by the root key instead of a release key is refused.
            sign(POINTER, pointer.put("version", "9.9.9"), "root");
            assertEquals("RELEASE_KEY", code(() -> updater().check(false, null)));
            sign(POINTER, pointer.put("version", "1.0.0"), "release");

            // A release key limited to the "manifest" role cannot sign the pointer; this edit also
            // raises the policy sequence to 5, which later steps keep.
            sign(POLICY, policy.put("sequence", 5).put("releaseKeys", new JSONArray().put(new JSONObject(key.toString()).put("roles", new JSONArray().put("manifest")))), "root");
            assertEquals("RELEASE_KEY", code(() -> updater().check(false, null)));
            sign(POLICY, policy.put("releaseKeys", new JSONArray().put(new JSONObject(key.toString()).put("notAfter", "2020-01-01T00:00:00Z"))), "root");
            assertEquals("RELEASE_KEY_EXPIRED", code(() -> updater().check(false, null)));
            // Fractional seconds in the timestamp are accepted, and a past expiry is refused.
            sign(POLICY, policy.put("releaseKeys", new JSONArray().put(key)).put("expiresAt", "2020-01-01T00:00:00.5Z"), "root");
            assertEquals("POLICY_EXPIRED", code(() -> updater().check(false, null)));
            sign(POLICY, policy.put("expiresAt", "2099-01-01T00:00:00Z"), "root");
            // Manifest and pointer move to sequence 3, and markCurrent records this release as the
            // baseline for rollback checks.
            JSONObject m = manifest().put("sequence", 3);
            sign(POINTER, pointer.put("sequence", 3), "release");
            publish(m);
            Zero2Updater u = updater();
            u.markCurrent(u.check(false, null));

            sign(POLICY, policy.put("sequence", 4), "root");
            // A policy sequence of 4, below the recorded 5, is a rollback.
            assertEquals("POLICY_ROLLBACK", code(() -> updater().check(false, null)));
            sign(POLICY, policy.put("sequence", 5), "root");
            // A pointer sequence of 2, below the recorded 3, is a rollback even with a valid
            // manifest.
            sign(POINTER, pointer.put("sequence", 2), "release");
            publish(m.put("sequence", 2));
            assertEquals("POINTER_ROLLBACK", code(() -> updater().check(false, null)));
        }
    }

    interface Edit { void on(JSONObject manifest, JSONArray files) throws Exception; }

    String published;

    String refused(Edit edit) throws Exception {
        // Keeps the first published manifest, so every edit starts from the same baseline instead
        // of the previous edit.
        if (published == null) published = manifest().toString();
        JSONObject m = new JSONObject(published);
        edit.on(m, m.getJSONArray("files"));
        publish(m);
        return code(() -> updater().check(false, null));
    }

    @Test
    public void manifestRulesRefuseUnsafeOrInconsistentReleases() throws Exception {
        // Refused: empty, traversal, absolute, backslash, colon, question mark, empty and dot
        // segments, a trailing dot or space, and the .zero2 folder in any case.
        for (String bad : new String[]{"", "../x", "a/../b", "/etc/x", "a\\b", "a:b", "a?b", "a//b", "a/./b", "a/b.", "a/b ", ".zero2/state.json", ".ZERO2/x"})
            assertFalse(bad, Zero2Updater.safePath(bad));
        // A hidden folder elsewhere is allowed.
        assertTrue(Zero2Updater.safePath("data/.gizli/pack.bin"));
        try (UpdateServerProcess server = serve()) {
            assertEquals("MANIFEST_PATH", refused((m, f) -> f.getJSONObject(0).put("path", "../disari.txt")));
            // A path differing from data/pack.bin only in case collides with it.
            assertEquals("MANIFEST_PATH_COLLISION", refused((m, f) -> f.getJSONObject(0).put("path", "Data/Pack.BIN")));
            // Dropping one chunk of the second entry and dropping its whole chunk list fail with
            // different codes.
            assertEquals("MANIFEST_CHUNKS", refused((m, f) -> f.getJSONObject(1).getJSONArray("chunks").remove(1)));
            assertEquals("MANIFEST_SOURCE", refused((m, f) -> f.getJSONObject(1).remove("chunks")));
            assertEquals("MANIFEST_TARGET", refused((m, f) -> m.put("platform", "ios")));
            assertEquals("MANIFEST_SEQUENCE", refused((m, f) -> m.put("sequence", 2)));
            // Republishing the baseline restores a valid release before the limit checks.
            publish(new JSONObject(published));

            JSONObject policy = read(POLICY), limits = policy.getJSONObject("limits");
            // With two files, 1 is too few; 1000000 is below the 1500000-byte pack; 1500000 is
            // below the 1500007-byte total of pack plus the 7-byte config.
            sign(POLICY, policy.put("limits", new JSONObject(limits.toString()).put("maxFiles", 1)), "root");
            assertEquals("MANIFEST_FILES", code(() -> updater().check(false, null)));
            sign(POLICY, policy.put("limits", new JSONObject(limits.toString()).put("maxFileBytes", 1_000_000)), "root");
            assertEquals("MANIFEST_FILE", code(() -> updater().check(false, null)));
            sign(POLICY, policy.put("limits", new JSONObject(limits.toString()).put("maxTotalBytes", 1_500_000)), "root");
            assertEquals("MANIFEST_TOTAL_SIZE", code(() -> updater().check(false, null)));
            sign(POLICY, policy.put("limits", limits), "root");

            // Replacing the object under the pointer's id with different, validly signed bytes
            // must fail, because the content no longer hashes to that id.
            String id = read(POINTER).getString("manifestContentId");
            byte[] other = Zero2Updater.canonical(manifest().put("notes", "degisti")).getBytes(UTF_8);
            write(new File(site, object(id)), other);
            write(new File(site, "manifests/" + id + ".sig"), envelope(other, "release"));
            assertEquals("MANIFEST_POINTER", code(() -> updater().check(false, null)));
        }
    }

    @Test
    public void aCorruptObjectIsRefusedAKeptPartResumesByRangeAndSharedPartsAreFetchedOnce() throws Exception {
        // An identical copy of the pack, so both files share the same chunks.
        write(new File(games, "data/kopya.bin"), pack);
        try (UpdateServerProcess server = serve()) {
            String chunk = manifest().getJSONArray("files").getJSONObject(2).getJSONArray("chunks").getJSONObject(0).getString("sha256");
            byte[] good = Files.readAllBytes(new File(site, object(chunk)).toPath()), bad = good.clone();
            // Flipping one bit at offset 10 corrupts the chunk object on the site.
            bad[10] ^= 1;
            write(new File(site, object(chunk)), bad);
            Zero2Updater u = updater();
            Zero2Updater.Check c = u.check(false, null);
            assertEquals("DOWNLOAD_HASH", code(() -> u.apply(c, null)));
            // A hash failure leaves nothing placed.
            assertFalse(new File(store, "data/pack.bin").exists());

            // A kept part of 100000 good bytes covers the corrupted byte 10, so fetching only the
            // remainder by range from the still-corrupt object yields a correct chunk.
            write(new File(store, ".zero2/cache/" + chunk.substring(0, 2) + "/" + chunk + ".part"), Arrays.copyOf(good, 100_000));
            AtomicLong total = new AtomicLong();
            u.apply(c, (stage, done, all, speed) -> { if (stage.equals("download")) total.set(all); });
            // The download total counts shared chunks once: one 1500000-byte pack plus the 7-byte
            // config.
            assertEquals(1_500_000 + 7, total.get());
            assertArrayEquals(pack, bytes(store, "data/pack.bin"));
            assertArrayEquals(pack, bytes(store, "data/kopya.bin"));
        }
    }

    @Test
    public void applyChecksSpaceRollsBackKeepsPreservedPathsAndRecordsTheReleaseLast() throws Exception {
        try (UpdateServerProcess server = serve()) {
            Zero2Updater u = updater();
            Zero2Updater.Check c = u.check(false, null);
            // Apply needs free space of twice the needed bytes; one byte less is refused, exactly
            // twice passes.
            u.testFreeBytes = 2 * c.neededBytes - 1;
            assertEquals("DISK_SPACE", code(() -> u.apply(c, null)));
            u.testFreeBytes = 2 * c.neededBytes;
            u.apply(c, null);
            assertEquals("1.0.0", u.installedVersion());
        }
        // A preserved path keeps its local content even when the release changes it.
        cfg.preservePaths = new String[]{"config.txt"};
        write(new File(store, "config.txt"), "yerel\n".getBytes());
        write(new File(games, "config.txt"), "ayar=2\n".getBytes());
        write(new File(games, "data/pack.bin"), new byte[]{1, 2});
        write(new File(games, "data/yeni.bin"), new byte[]{3});
        try (UpdateServerProcess server = serve("--version", "1.0.1")) {
            Zero2Updater u = updater();
            Zero2Updater.Check c = u.check(true, null);
            // Only the changed pack and the new file are needed, since config.txt is preserved.
            assertEquals(2, c.needed.size());
            // An injected fault after commit must restore the old pack, remove the new file and
            // keep the old version, as the release is recorded last.
            u.testFailAfterCommit = 1;
            assertEquals("TEST_FAULT", code(() -> u.apply(c, null)));
            assertArrayEquals(pack, bytes(store, "data/pack.bin"));
            assertFalse(new File(store, "data/yeni.bin").exists());
            assertEquals("1.0.0", u.installedVersion());
            // -1 turns the injected fault off.
            u.testFailAfterCommit = -1;
            u.apply(c, null);
            assertEquals("1.0.1", u.installedVersion());
            assertEquals(2, new File(store, "data/pack.bin").length());
            assertEquals("yerel\n", new String(bytes(store, "config.txt"), UTF_8));
        }
    }

    @Test
    public void versionsAndSizes() throws Exception {
        // Versions compare numerically per component, so 10 beats 9.
        assertTrue(Zero2Updater.cmpVer("1.10.0", "1.9.9") > 0);
        // A suffix after a hyphen is ignored.
        assertEquals(0, Zero2Updater.cmpVer("1.2.3-beta", "1.2.3"));
        assertEquals("1.5 KB", Zero2Updater.fmt(1536));
        // 2^51 bytes is 2^11 TB, so sizes stay in TB as 2048.0 instead of moving to a larger unit.
        assertEquals("2048.0 TB", Zero2Updater.fmt(1L << 51));
        // Versions with different component counts are refused with an exception.
        try { Zero2Updater.cmpVer("1.2", "1.2.0"); fail(); } catch (RuntimeException expected) { }
    }
}
