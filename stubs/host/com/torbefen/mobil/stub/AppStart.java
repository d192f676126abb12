package com.torbefen.mobil.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torbefen.mobil.TorbefenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this host, doing the Android system's part in Robolectric: starts the manifest's
 * MAIN activity, runs its main looper until the update has ended, prints the texts on screen and the
 * downloaded files, writes target/launcher.png, and when OYNA is enabled clicks it and starts the
 * activity it asked for.
 * Run only when asked: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land")
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = start(main);
        awaitUpdate(launcher);
        for (TextView t : texts(launcher))
            System.out.println((t instanceof Button ? "[" + t.getText() + (t.isEnabled() ? "]" : "] (kapalı)") : t.getText()));
        screenshot(launcher, new File("target/launcher.png"));
        File store = launcher.getExternalFilesDir(null);
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(store.toPath())) {
            files.filter(p -> p.toFile().isFile() && !p.startsWith(store.toPath().resolve(".zero2")))
                    .forEach(p -> System.out.println("indirildi: " + store.toPath().relativize(p) + " (" + p.toFile().length() + " bayt)"));
        }
        Button play = button(launcher, "OYNA");
        if (play != null && play.isEnabled()) {
            play.performClick();
            Activity game = start(shadowOf(launcher).getNextStartedActivity());
            System.out.println(game.getClass().getSimpleName() + " çalışıyor (sRunning=" + TorbefenActivity.sRunning + ")");
        }
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in one call, where the system
     * would deliver them over time.
     */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper until the launcher's DURAKLAT button is off again, i.e. no update runs. */
    public static void awaitUpdate(Activity a) throws InterruptedException {
        Button pause = button(a, "DURAKLAT");
        runLooper(() -> !pause.isEnabled(), 300_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the system would, until done holds or ms have passed. */
    public static void runLooper(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    public static List<TextView> texts(Activity a) {
        List<TextView> out = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView())) if (v instanceof TextView) out.add((TextView) v);
        return out;
    }

    /** The view and all views under it, in drawing order. */
    public static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    public static Button button(Activity a, String text) {
        for (TextView t : texts(a)) if (t instanceof Button && text.contentEquals(t.getText())) return (Button) t;
        return null;
    }

    public static void screenshot(Activity a, File png) throws Exception {
        View v = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("ekran görüntüsü: " + png.getPath());
    }
}
