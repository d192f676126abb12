package com.torbefen.mobil.launcher;

import static com.torbefen.mobil.stub.AppStart.awaitUpdate;
import static com.torbefen.mobil.stub.AppStart.button;
import static com.torbefen.mobil.stub.AppStart.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torbefen.mobil.TorbefenActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Zero2LauncherActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String screen(Activity a) {
        return texts(a).stream().map(t -> t.getText().toString()).collect(Collectors.joining("\n"));
    }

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
            assertTrue(screen, screen.contains("✔ OYUN HAZIR") && screen.contains("Tüm dosyalar doğrulandı · 2 dosya"));
            File store = a.getExternalFilesDir(null);
            for (String f : new String[]{"data/pack.bin", "config.txt"})
                assertArrayEquals(f, Files.readAllBytes(new File(games, f).toPath()), Files.readAllBytes(new File(store, f).toPath()));
            assertTrue(button(a, "OYNA").performClick());
            assertEquals(TorbefenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }
}
