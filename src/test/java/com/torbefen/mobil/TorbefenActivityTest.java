/*
 * Drives TorbefenActivity under Robolectric and checks each service it offers the engine: window
 * flags and keyboard insets, key input, clipboard, vibration, thermal state, toasts and ids,
 * in-app portal pages, the web region, voice chat, APK installation and image picking. Every test
 * gets a freshly set-up activity from start(), and end() tears it down unless the test already
 * destroyed it. RecordingSession replaces the install session's output stream so the bytes written
 * during an install can be counted. The find, web and text helpers locate views inside dialog
 * windows, where most of the observable results appear.
 */
package com.torbefen.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbefen.mobil.stub.AppStart;
import com.torbefen.mobil.stub.ShadowTorbefenActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorbefenActivityTest.RecordingSession.class)
public class TorbefenActivityTest {
    /** Keeps the bytes an install session is given. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so it outlives a single test and collects bytes from every session; the install
         * test resets it just before the session it measures.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) {
            // Every name, offset and length gets the same stream, so its size is the total of all
            // bytes written by all sessions since the last reset.
            return written;
        }
    }

    ActivityController<TorbefenActivity> controller;
    TorbefenActivity game;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(TorbefenActivity.class).setup();
        game = controller.get();
    }

    @After
    public void end() {
        // One test destroys the activity itself, so this only finishes the lifecycle for tests
        // that left it running.
        if (!game.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Returns the first view under root that matches p, in the order AppStart.views lists them, or
     * null when none matches.
     */
    static View find(View root, Predicate<View> p) {
        return AppStart.views(root).stream().filter(p).findFirst().orElse(null);
    }

    static WebView web(Dialog d) {
        // Searches the dialog's decor view, so it finds the web view wherever the dialog nests it.
        return (WebView) find(d.getWindow().getDecorView(), WebView.class::isInstance);
    }

    static View text(View root, String s) {
        // contentEquals compares characters of any CharSequence, so styled or spanned text still
        // matches the plain string.
        return find(root, v -> v instanceof TextView && s.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void runsWhileAliveWithTheScreenOnAndBarsHiddenAndTracksTheKeyboard() {
        // sRunning is a static flag, so it can be checked without an activity reference, and it
        // must be true while the activity lives.
        assertTrue(TorbefenActivity.sRunning);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // A visible IME inset of 300 px at the bottom edge must be reported by getKeyboardHeight
        // as exactly 300.
        game.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(300, game.getKeyboardHeight());
        // Destroying the activity must clear the flag; end() later sees isDestroyed and skips its
        // own teardown.
        controller.pause().stop().destroy();
        assertFalse(TorbefenActivity.sRunning);
    }

    @Test
    public void typedTextReachesTheEngineAndKeysMapToCharacters() {
        // The key-down for A reaches the engine as "a", and the event built from a string delivers
        // "ğü" as one entry.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        game.dispatchKeyEvent(new KeyEvent(0, "ğü", 0, 0));
        // A bare Shift press adds nothing, so the engine list holds exactly the two entries below.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertEquals(java.util.List.of("a", "ğü"), ShadowTorbefenActivity.engineText);
        // keyToChar applies the meta state through the key map, so A with Shift on yields 'A'.
        assertEquals('A', game.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
    }

    @Test
    public void keyboardClipboardVibrationThermalStateMessagesAndIds() {
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        game.showKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        game.showKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The clipboard starts empty, and getClipboard yields an empty string rather than null.
        assertEquals("", game.getClipboard());
        game.setClipboard("kopya");
        assertEquals("kopya", game.getClipboard());

        game.vibrate(40);
        assertEquals(40, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        PowerManager pm = (PowerManager) game.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // The asserted mapping of platform statuses: MODERATE gives 2 and SHUTDOWN gives 3.
        assertEquals(2, game.getThermalState());
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN);
        assertEquals(3, game.getThermalState());

        // showMessage joins title and text with ": ", and with an empty title the toast shows the
        // text alone.
        game.showMessage("Sunucu", "bakımda");
        assertEquals("Sunucu: bakımda", ShadowToast.getTextOfLatestToast());
        game.showMessage("", "bakımda");
        assertEquals("bakımda", ShadowToast.getTextOfLatestToast());

        assertEquals(1, game.getAppVersion());
        // getTorbefenDeviceId returns the ANDROID_ID secure setting unchanged.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", game.getTorbefenDeviceId());
    }

    @Test
    public void portalPagesOpenInTheAppWindowAndOtherAddressesGoToTheSystem() {
        // A portal address opens inside the app: a dialog holding a web view, a "VON YÜKLE" label
        // and a "✕" close control that dismisses it.
        game.openUrl("https://portal.example/von");
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        View root = window.getWindow().getDecorView();
        assertNotNull(text(root, "VON YÜKLE"));
        assertEquals("https://portal.example/von", shadowOf(web(window)).getLastLoadedUrl());
        text(root, "✕").performClick();
        assertFalse(window.isShowing());

        // An address on any other host is handed to the system as an ACTION_VIEW intent instead of
        // a dialog.
        game.openUrl("https://baska.example/sayfa");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://baska.example/sayfa", view.getDataString());
    }

    @Test
    public void webRegionIsScaledFromTheEngineSizeAndCloses() {
        View decor = game.getWindow().getDecorView();
        // Region arguments are in engine units against a 1000×500 engine screen and are scaled by
        // the decor size; for example x = 100 of 1000 lands at a tenth of the decor width, and the
        // width of 200 at a fifth.
        game.webBolge("https://portal.example/bolge", 100, 50, 200, 100, 1000, 500);
        Dialog region = ShadowDialog.getLatestDialog();
        WindowManager.LayoutParams p = region.getWindow().getAttributes();
        float sx = decor.getWidth() / 1000f, sy = decor.getHeight() / 500f;
        // Guards against a zero-sized decor, where every scaled value would be 0 and the
        // equalities below would pass vacuously.
        assertTrue(p.width > 0 && p.height > 0);
        assertEquals((int) (100 * sx), p.x);
        assertEquals((int) (50 * sy), p.y);
        assertEquals((int) (200 * sx), p.width);
        assertEquals((int) (100 * sy), p.height);
        assertEquals("https://portal.example/bolge", shadowOf(web(region)).getLastLoadedUrl());
        game.webBolgeKapat();
        assertFalse(region.isShowing());
    }

    @Test
    public void voiceChatAsksForTheMicrophoneQueuesCommandsAndReportsEvents() throws Exception {
        // Without the microphone permission, the first command triggers a RECORD_AUDIO request.
        game.sesKomut("baglan oda1");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // While the permission is pending, commands are held and no events are reported.
        game.sesKomut("mik 1");
        assertEquals("", game.sesOlay());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting through the result callback reports the event line "izin 1".
        game.onRequestPermissionsResult(71, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("izin 1\n", game.sesOlay());

        // The voice engine page lives in a hidden dialog created after the grant.
        Dialog hidden = ShadowDialog.getLatestDialog();
        WebView page = web(hidden);
        assertEquals("https://portal.example/ses-motor/", shadowOf(page).getLastLoadedUrl());
        // Nothing is evaluated before the page finishes loading; held commands wait for
        // onPageFinished.
        assertEquals(null, shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://portal.example/ses-motor/");
        // Held commands are sent as guarded calls, so a page that has not defined akrSes ignores
        // them.
        assertEquals("window.akrSes&&akrSes(\"mik 1\")", shadowOf(page).getLastEvaluatedJavascript());
        game.sesKomut("sessiz");
        // Once loaded, each new command is evaluated at once.
        assertEquals("window.akrSes&&akrSes(\"sessiz\")", shadowOf(page).getLastEvaluatedJavascript());

        // The bridge registered as "AkrSes" is reached by reflection because its class is not
        // visible here.
        Object bridge = shadowOf(page).getJavascriptInterface("AkrSes");
        Method olay = bridge.getClass().getMethod("olay", String.class);
        olay.setAccessible(true);
        // A newline inside an event becomes a space and each event ends with a newline, keeping
        // one event per line; sesOlay returns and clears pending events, which is why the earlier
        // "izin 1" is not repeated.
        olay.invoke(bridge, "konusuyor\nali");
        assertEquals("konusuyor ali\n", game.sesOlay());

        // Pausing the activity mutes the microphone by sending "mik 0" to the page.
        controller.pause().stop();
        assertEquals("window.akrSes&&akrSes(\"mik 0\")", shadowOf(page).getLastEvaluatedJavascript());
        // "kes" tears down the voice page and its hidden dialog.
        game.sesKomut("kes");
        assertFalse(hidden.isShowing());

        game.sesKomut("baglan oda2");
        // A denied result reports "izin 0" instead of loading the page.
        game.onRequestPermissionsResult(71, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("izin 0\n", game.sesOlay());
    }

    @Test
    public void installApkAsksForThePermissionThenCommitsASessionAndStartsTheConfirmation() throws Exception {
        // Five bytes beginning with the zip local-header signature, so a complete install writes
        // exactly 5 bytes.
        File apk = new File(game.getCacheDir(), "yeni.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 42});
        // Without install permission, installApk shows a toast and opens the unknown-sources
        // settings for this app's package instead of opening a session.
        game.installApk(apk.getPath());
        assertEquals("Güncelleme için AKRAVON'a uygulama yükleme izni verin", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.torbefen.mobil", settings.getDataString());

        // After the grant, a pause and resume makes the activity retry; idling the looper for a
        // second lets the posted install work run.
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        RecordingSession.written.reset();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, game.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals(5, RecordingSession.written.size());

        // A pending-user-action status sent to the app's own receiver makes the activity start the
        // confirmation intent carried in EXTRA_INTENT.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        game.sendBroadcast(new Intent("com.torbefen.mobil.AKRAVON_KURULUM").setPackage(game.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(game).getNextStartedActivity().getAction());
        // The install receiver must be registered as not exported, so only this package can
        // deliver the status.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(game.getApplication()).getRegisteredReceivers().get(0).flags);
    }

    /**
     * Runs one pick: pickImage sets state 1 and asks for GET_CONTENT, the helper answers with
     * picked or with a cancel when picked is null, then polls every 20 ms for up to 500 rounds
     * (about 10 s) while the state stays 1, and returns the final state.
     */
    int pick(int type, int w, int h, File target, Uri picked) throws InterruptedException {
        game.pickImage(type, w, h, target.getPath());
        assertEquals(1, game.getPickState());
        Intent get = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(game).receiveResult(get, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        for (int i = 0; i < 500 && game.getPickState() == 1; i++) Thread.sleep(20);
        return game.getPickState();
    }

    /**
     * Native graphics mode gives real pixels and codecs, which the header and pixel checks below
     * rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImagesAreCroppedScaledAndWrittenAsTgaBmpOrJpeg() throws Exception {
        File src = new File(game.getCacheDir(), "secilen.png"), dir = game.getFilesDir();
        // A 400×200 blue image whose left 100 columns are red, so the centre of the source is
        // blue.
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 200; y++) b.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(src)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Uri picked = Uri.fromFile(src);

        File tga = new File(dir, "avatar/yuz.tga");
        // Type 0 writes a TGA, and state 2 marks success.
        assertEquals(2, pick(0, 300, 20, tga, picked));
        ByteBuffer t = ByteBuffer.wrap(Files.readAllBytes(tga.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // An 18-byte header plus 300×20 pixels at 4 bytes each: 18 + 24000 = 24018 bytes with
        // nothing after them.
        assertEquals(18 + 300 * 20 * 4, t.capacity());
        // In the TGA header, byte 2 = 2 means uncompressed true colour, width and height are
        // little-endian shorts at 12 and 14, and byte 16 holds 32 bits per pixel.
        assertEquals(2, t.get(2));
        assertEquals(300, t.getShort(12));
        assertEquals(20, t.getShort(14));
        assertEquals(32, t.get(16));
        // Pixel (150, 10) is the output centre; TGA stores blue, green, red, alpha, so blue 255
        // and red 0 show it came from the blue part of the source.
        int center = 18 + (10 * 300 + 150) * 4;
        assertEquals((byte) 255, t.get(center));
        assertEquals(0, t.get(center + 2));
        // A companion ".hd.png" is written beside the TGA at its own fixed size.
        Bitmap hd = BitmapFactory.decodeFile(tga.getPath() + ".hd.png");
        assertEquals(96, hd.getWidth());
        assertEquals(72, hd.getHeight());

        File bmp = new File(dir, "amblem.bmp");
        // Type 2 writes a 24-bit BMP.
        assertEquals(2, pick(2, 10, 10, bmp, picked));
        ByteBuffer m = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', m.get(0));
        assertEquals('M', m.get(1));
        // A 10-pixel row at 3 bytes is 30 bytes, padded to a multiple of 4 as 32; 10 rows plus the
        // 54-byte header give 374, the file size stored at offset 2.
        assertEquals(54 + 32 * 10, m.getInt(2));
        assertEquals(10, m.getInt(18));
        assertEquals(24, m.getShort(28));
        assertEquals(54 + 32 * 10, m.capacity());

        File jpg = new File(dir, "kapak.jpg");
        // Type 1 writes a JPEG that decodes at the requested 64×48.
        assertEquals(2, pick(1, 64, 48, jpg, picked));
        Bitmap j = BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(64, j.getWidth());
        assertEquals(48, j.getHeight());

        // A cancelled pick ends in state 3.
        assertEquals(3, pick(1, 64, 48, jpg, null));
    }
}
