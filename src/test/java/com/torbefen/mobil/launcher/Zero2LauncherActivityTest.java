/*
 * Runs Zero2LauncherActivity against a real update server process that serves a temporary games
 * folder, and checks both the screen text and what lands in the app's external files directory.
 * Tests cover a fresh download, a second start with unchanged files, pause and resume, repair,
 * forwarding to a running game, a release that needs a newer APK, failure screens with rollback,
 * and the navigation and settings buttons. launch waits with AppStart.awaitUpdate before anything
 * is asserted. Servers are closed by try-with-resources, so each test controls when updates are
 * reachable.
 */
package com.torbefen.mobil.launcher;

import static com.torbefen.mobil.stub.AppStart.awaitUpdate;
import static com.torbefen.mobil.stub.AppStart.button;
import static com.torbefen.mobil.stub.AppStart.runLooper;
import static com.torbefen.mobil.stub.AppStart.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torbefen.mobil.TorbefenActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Zero2LauncherActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Joins every text view's text with newlines, so assertions can match consecutive lines such
     * as a status followed by its version.
     */
    static String screen(Activity a) {
        return texts(a).stream().map(t -> t.getText().toString()).collect(Collectors.joining("\n"));
    }

    /**
     * Seeding Random with the size makes equal sizes give equal content; the two files written
     * here are what the screen counts as "2 dosya".
     */
    File games(int big) throws Exception {
        File games = tmp.newFolder("games");
        byte[] pack = new byte[big];
        new Random(big).nextBytes(pack);
        new File(games, "data").mkdirs();
        Files.write(new File(games, "data/pack.bin").toPath(), pack);
        Files.write(new File(games, "config.txt").toPath(), "ayar=1\n".getBytes());
        return games;
    }

    Activity launch(Intent extras) throws Exception {
        Activity a = Robolectric.buildActivity(Zero2LauncherActivity.class, extras).setup().get();
        awaitUpdate(a);
        return a;
    }

    @Test
    public void downloadsTheGameFilesThenPlayStartsTheGame() throws Exception {
        File games = games(2_500_000);
        try (UpdateServerProcess server = new UpdateServerProcess(games)) {
            Activity a = launch(new Intent());
            String screen = screen(a);
            // Every downloaded file must be byte-identical to the served one.
            assertTrue(screen, screen.contains("✔ OYUN HAZIR") && screen.contains("Tüm dosyalar doğrulandı · 2 dosya"));
            File store = a.getExternalFilesDir(null);
            for (String f : new String[]{"data/pack.bin", "config.txt"})
                assertArrayEquals(f, bytes(games, f), bytes(store, f));
            // OYNA starts TorbefenActivity and finishes the launcher.
            assertTrue(button(a, "OYNA").performClick());
            assertEquals(TorbefenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }

    static byte[] bytes(File dir, String f) throws Exception {
        return bytes(new File(dir, f));
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static void damage(File f, long at) throws Exception {
        // Writes the bitwise complement of the byte at position at into the byte after it, since
        // read advances the pointer; the content changes while the length stays the same.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.seek(at); r.write(~r.read()); }
    }

    /**
     * Sums file lengths recursively; listFiles returns null for a plain file, which then
     * contributes only its own length.
     */
    static long bytesUnder(File f) {
        File[] xs = f.listFiles();
        long n = f.isFile() ? f.length() : 0;
        if (xs != null) for (File x : xs) n += bytesUnder(x);
        return n;
    }

    /**
     * Equal keys before and after show the file was neither replaced nor recreated.
     */
    static Object fileKey(File f) throws Exception {
        return Files.readAttributes(f.toPath(), BasicFileAttributes.class).fileKey();
    }

    @Test
    public void aSecondStartWithTheSameFilesDownloadsNothingAndRecordsTheRelease() throws Exception {
        File games = games(1_500_000);
        try (UpdateServerProcess server = new UpdateServerProcess(games)) {
            // The first run installs the default release, after which the server is closed.
            launch(new Intent());
        }
        File pack = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/pack.bin");
        Object before = fileKey(pack);
        // Same files, new version number: nothing is downloaded, yet the release is recorded.
        try (UpdateServerProcess server = new UpdateServerProcess(games, "--version", "1.0.1")) {
            Activity a = launch(new Intent());
            assertTrue(screen(a), screen(a).contains("✔ OYUN HAZIR\nSürüm: v1.0.1"));
            assertEquals(before, fileKey(pack));
            // The installed version is kept in .zero2/state.json at the root of the store.
            assertTrue(Files.readString(new File(pack.getParentFile().getParentFile(), ".zero2/state.json").toPath()).contains("\"version\":\"1.0.1\""));
        }
    }

    @Test
    public void pauseKeepsThePartsAndResumeFinishesTheDownload() throws Exception {
        File games = games(2_500_000);
        // Throttling to 400000 bytes per second makes the download slow enough to pause mid-way.
        try (UpdateServerProcess server = new UpdateServerProcess(games, "--bps", "400000")) {
            Activity a = Robolectric.buildActivity(Zero2LauncherActivity.class).setup().get();
            File cache = new File(a.getExternalFilesDir(null), ".zero2/cache");
            // Waits until at least 300000 bytes of parts sit in the cache.
            runLooper(() -> bytesUnder(cache) >= 300_000, 60_000);
            assertTrue(screen(a).contains("İndiriliyor"));
            button(a, "DURAKLAT").performClick();
            awaitUpdate(a);
            long kept = bytesUnder(cache);
            // Runs the looper for a while with no exit condition, to show that nothing more is
            // written while paused.
            runLooper(() -> false, 1000);
            assertEquals(kept, bytesUnder(cache));
            assertTrue(screen(a), screen(a).contains("DURAKLATILDI\nSürüm: v1.0.0\nİndirilen parçalar saklandı"));
            // Some parts were kept, but not the whole 2500000-byte file.
            assertTrue(kept >= 300_000 && kept < 2_500_000);
            assertTrue(button(a, "DEVAM ET").isEnabled());
            button(a, "DEVAM ET").performClick();
            awaitUpdate(a);
            assertTrue(screen(a), screen(a).contains("✔ OYUN HAZIR"));
            assertArrayEquals(bytes(games, "data/pack.bin"),
                    bytes(a.getExternalFilesDir(null), "data/pack.bin"));
        }
    }

    @Test
    public void repairRestoresDamagedAndMissingFilesAndARunningGameIsBroughtForward() throws Exception {
        File games = games(1_500_000);
        try (UpdateServerProcess server = new UpdateServerProcess(games)) {
            Activity first = launch(new Intent());
            File store = first.getExternalFilesDir(null), pack = new File(store, "data/pack.bin"), config = new File(store, "config.txt");
            damage(pack, 1_000_000);
            assertTrue(config.delete());

            // With a game activity alive, a plain launcher start forwards to it with
            // REORDER_TO_FRONT and finishes without updating.
            ActivityController<TorbefenActivity> game = Robolectric.buildActivity(TorbefenActivity.class).setup();
            Activity skipped = Robolectric.buildActivity(Zero2LauncherActivity.class).setup().get();
            Intent forward = shadowOf(skipped).getNextStartedActivity();
            assertEquals(TorbefenActivity.class.getName(), forward.getComponent().getClassName());
            assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            assertTrue(skipped.isFinishing());

            // The repair extra skips that forwarding even though the game still runs, and restores
            // both the damaged and the missing file.
            Activity repair = launch(new Intent().putExtra("zero2.repair", true));
            assertTrue(screen(repair), screen(repair).contains("✔ OYUN HAZIR"));
            assertArrayEquals(bytes(games, "data/pack.bin"), bytes(pack));
            assertArrayEquals(bytes(games, "config.txt"), bytes(config));
            game.pause().stop().destroy();

            // The game is destroyed first; after that the repair button alone restores a newly
            // damaged file.
            damage(pack, 10);
            button(repair, "DOSYALARI ONAR").performClick();
            awaitUpdate(repair);
            assertArrayEquals(bytes(games, "data/pack.bin"), bytes(pack));
        }
    }

    @Test
    public void aReleaseForANewerLauncherOffersTheApkDownload() throws Exception {
        // A release requiring launcher 1.1.0 blocks the update and offers the APK download, opened
        // through an ACTION_VIEW intent.
        try (UpdateServerProcess server = new UpdateServerProcess(games(10), "--min-launcher", "1.1.0")) {
            Activity a = launch(new Intent());
            assertTrue(screen(a), screen(a).contains("YENİ APK SÜRÜMÜ GEREKLİ"));
            assertTrue(button(a, "YENİ APK'YI İNDİR").isEnabled());
            button(a, "YENİ APK'YI İNDİR").performClick();
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://launcher.example/indir", open.getDataString());
        }
    }

    /**
     * The failed state disables pause and play while leaving resume and repair available.
     */
    static void assertFailed(Activity a, String reason) {
        String screen = screen(a);
        assertTrue(screen, screen.contains("GÜNCELLEME TAMAMLANAMADI") && screen.contains(reason));
        assertFalse(button(a, "DURAKLAT").isEnabled());
        assertTrue(button(a, "DEVAM ET").isEnabled());
        assertTrue(button(a, "DOSYALARI ONAR").isEnabled());
        assertFalse(button(a, "OYNA").isEnabled());
    }

    @Test
    public void failuresAreShownWithTheirReasonAndAFailedPlacingRollsBack() throws Exception {
        // No server is running yet, so the first launch cannot reach any origin.
        assertFailed(launch(new Intent()), "Güncelleme sunucusuna ulaşılamadı.");
        File games = games(1_500_000);
        try (UpdateServerProcess server = new UpdateServerProcess(games)) {
            // A fake free-space value of 1000 bytes makes the space check fail.
            assertFailed(launch(new Intent().putExtra("zero2.testFreeBytes", 1000L)), "Yetersiz depolama alanı");
            // A successful install here gives the rollback check below a known baseline.
            launch(new Intent());
        }
        Files.write(new File(games, "config.txt").toPath(), "ayar=2\n".getBytes());
        Files.write(new File(games, "data/pack.bin").toPath(), new byte[]{1, 2, 3});
        try (UpdateServerProcess server = new UpdateServerProcess(games, "--version", "1.0.1")) {
            // An injected failure after commit must roll back: config keeps its old text and
            // pack.bin keeps its old 1500000-byte length.
            Activity a = launch(new Intent().putExtra("zero2.testFailAfterCommit", 1));
            assertFailed(a, "Test: yerleştirme sırasında yapay hata.");
            File store = a.getExternalFilesDir(null);
            assertEquals("ayar=1\n", Files.readString(new File(store, "config.txt").toPath()));
            assertEquals(1_500_000, new File(store, "data/pack.bin").length());

            // A 1 ms cancel timer, fired by idling the looper for 5 ms, leaves the update paused.
            Activity paused = Robolectric.buildActivity(Zero2LauncherActivity.class, new Intent().putExtra("zero2.cancelAfterMs", 1L)).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            awaitUpdate(paused);
            assertTrue(screen(paused), screen(paused).contains("DURAKLATILDI"));
        }
    }

    @Test
    public void navigationSettingsAndUpdateInProgress() throws Exception {
        // No server runs, so the launcher is in its failed state here.
        Zero2LauncherActivity a = (Zero2LauncherActivity) launch(new Intent());
        button(a, "ETKİNLİKLER").performClick();
        assertEquals("ETKİNLİKLER hizmeti henüz yapılandırılmadı.", ShadowToast.getTextOfLatestToast());
        button(a, "⚙").performClick();
        String settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The settings dialog shows the store path and free space in GB with one decimal.
        assertTrue(settings, settings.contains(a.getExternalFilesDir(null).getAbsolutePath()) && settings.matches("(?s).*Boş alan: \\d+\\.\\d GB.*"));
        // setUpdateInProgress alone switches OYNA on and off.
        a.setUpdateInProgress(false);
        assertTrue(button(a, "OYNA").isEnabled());
        a.setUpdateInProgress(true);
        assertFalse(button(a, "OYNA").isEnabled());
    }
}
