/*
 * Runs a native game library in a full-screen activity and offers public methods that the loaded
 * library can call for the keyboard, thermal level, vibration, clipboard, device id, text input,
 * image picking, self-update installs and several WebView windows. Work that touches views hops to
 * the UI thread with runOnUiThread. Results come back through volatile fields or a concurrent
 * queue that callers poll, such as getKeyboardHeight, getPickState and sesOlay. A hidden 1×1
 * WebView hosts the voice engine: it takes commands through sesKomut and returns events line by
 * line. Image picking and APK installs finish later, in onActivityResult, onResume or a broadcast
 * receiver.
 */
package com.torbefen.mobil;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONObject;

public class TorbefenActivity extends NativeActivity {
    /**
     * Request code that lets onActivityResult recognise the image picker's result.
     */
    private static final int SECIM_KODU = 4711;
    /**
     * Pick state: 0 idle, 1 picker open, 2 image saved, 3 cancelled or failed. It is volatile
     * because a worker thread writes it while getPickState may read it from another thread.
     */
    private volatile int secimDurumu = 0;
    /**
     * Parameters of the current pick. pickImage sets them before opening the picker, and
     * secimKaydet reads them later on the worker thread.
     */
    private int secimTuru, secimEn, secimBoy; private String secimHedef;
    /** True while the game activity lives; the launcher reads it to bring a running game forward. */
    public static volatile boolean sRunning;

    static { System.loadLibrary("cynexmobil"); }
	
	/**
	 * olcer is the popup measurer used below API 30. keyboardHeight, in pixels, is written by
	 * inset or layout callbacks and is 0 while the keyboard is hidden.
	 */
	private PopupWindow olcer; private volatile int keyboardHeight = 0;
	/**
	 * The current in-app browser dialog, kept so that opening a new one can dismiss it.
	 */
	private Dialog webPencere; private WebView webGorunum;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        sRunning = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        clipboard=(android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        hideSystemBars();
		View root = getWindow().getDecorView();
        // From API 30 the IME inset gives the keyboard height directly. Older versions need the
        // popup measurer, posted so it runs after the decor view is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			root.setOnApplyWindowInsetsListener((v, insets) -> {
  keyboardHeight = insets.isVisible(WindowInsets.Type.ime())? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
  return v.onApplyWindowInsets(insets);
});
 } else {
  root.post(this::klavyeOlcerKur);
}
    }
	
	@SuppressWarnings("deprecation")
private void klavyeOlcerKur() {
  View root = getWindow().getDecorView();
  // A popup can be shown only once the decor view has a window token. Until then this retries
  // every 200 ms, and a non-null olcer prevents a second setup.
  if (olcer == null && root.getWindowToken() != null) {
    View gorunum = new View(this);
    // A zero-width, full-height popup with ADJUST_RESIZE and INPUT_METHOD_NEEDED is shrunk by the
    // keyboard, so its visible frame reveals the keyboard top without resizing the game window.
    olcer = new PopupWindow(gorunum, 0, MATCH_PARENT);
    olcer.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    olcer.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    olcer.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    olcer.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
    gorunum.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      Rect r = new Rect(); gorunum.getWindowVisibleDisplayFrame(r);
      // Example: root height 1920 and frame bottom 1200 give 720, which exceeds 1920/6 = 320, so
      // keyboardHeight becomes 720. Smaller gaps, such as a navigation bar, count as no keyboard.
      int gorunen = root.getHeight() - r.bottom;
      keyboardHeight = gorunen > root.getHeight() / 6 ? gorunen : 0;
    });
  } else if (olcer == null) {
    root.postDelayed(this::klavyeOlcerKur, 200);
  }
 }
 
 public int getKeyboardHeight() { return keyboardHeight; }

/**
 * Maps PowerManager thermal status onto 0..3 by clamping higher values, so status 5 returns 3.
 * Older versions, a missing service or any thrown error return 0.
 */
public int getThermalState() { // 0=serin … 3=ağır (API<29: hep 0)
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) { int s = pm.getCurrentThermalStatus(); return s >= 3 ? 3 : s; }
    }
  } catch (Throwable ignored) {}
  return 0;
}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags whenever focus comes back, for example after a dialog, a
        // settings screen or a permission prompt.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
           View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
           View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
           View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
           View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
           View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
           View.SYSTEM_UI_FLAG_FULLSCREEN );
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
	// An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a whole string in getCharacters. It is
	// forwarded as text and consumed, so super never receives it.
	if (ev.getAction()==KeyEvent.ACTION_MULTIPLE&&ev.getKeyCode()==KeyEvent.KEYCODE_UNKNOWN){String c=ev.getCharacters();if(c!=null)nativeOnText(c);return true;}
	// On key down, a code point of 32 or more is also sent as text. Control keys fall below 32 or
	// map to 0 and are skipped. The event still goes to super, so normal key dispatch continues.
	if(ev.getAction()==KeyEvent.ACTION_DOWN){int u=ev.getUnicodeChar(ev.getMetaState());if(u>=32)nativeOnText(new String(Character.toChars(u)));}
	return super.dispatchKeyEvent(ev);
}
	/**
	 * Resolves keyCode plus metaState with the device's key character map. Any exception, such as
	 * an unknown device id, yields 0.
	 */
	public int keyToChar(int deviceId,int keyCode,int metaState){
try{return KeyCharacterMap.load(deviceId).get(keyCode,metaState);}catch(Exception e){return 0;}
}
	
private static native void nativeOnText(String s);

/**
 * A one-shot vibration of ms milliseconds at default amplitude. It does nothing on devices without
 * a vibrator.
 */
public void vibrate(int ms) {
  android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
  if (v != null && v.hasVibrator()) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
 }

public void openUrl(String url) {
  // Links under the fixed portal prefix open in the in-app browser window, and everything else
  // goes to the system through ACTION_VIEW. Failures, such as no app handling the link, are
  // dropped.
  runOnUiThread(() -> { try { if (url != null && url.startsWith("https://portal.example/")) acWebPencere(url); else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} });
 }
	
	private WebView bolgeWeb; private Dialog bolgeDiyalog;
/**
 * Shows a WebView dialog over a rectangle given in virtual units sw×sh, scaling each axis to the
 * decor view. Example: sw 1280 and a 2560-pixel root give xOran 2, so x 100 and w 300 become 200
 * and 600 pixels. Math.max(1, …) prevents division by zero.
 */
public void webBolge(String url, int x, int y, int w, int h, int sw, int sh) { // sanal boyuttan oran
  runOnUiThread(() -> { try {
    // Only one region exists at a time, so the previous one is destroyed first.
    webBolgeKapatIc();
    View root = getWindow().getDecorView();
    float xOran = (float) root.getWidth() / Math.max(1, sw), yOran = (float) root.getHeight() / Math.max(1, sh);
    WebView wv = new WebView(this);
    WebSettings ws = wv.getSettings();
    ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setSupportZoom(false); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager ck = CookieManager.getInstance(); ck.setAcceptCookie(true); ck.setAcceptThirdPartyCookies(wv, true);
    wv.setBackgroundColor(0xFF0D0A08);
    // https navigation stays inside the view. Other schemes are handed to the system and blocked
    // here.
    wv.setWebViewClient(new WebViewClient() { public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ String u=r.getUrl().toString(); if(u.startsWith("https://")) return false; try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));}catch(Exception ignored){} return true; } });
    Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    FrameLayout fr = new FrameLayout(this); fr.setBackgroundColor(0xFF0D0A08);
    fr.addView(wv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    d.setContentView(fr); d.setCancelable(false);
    Window wdw = d.getWindow(); wdw.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    // NOT_TOUCH_MODAL lets touches outside the rectangle reach the game window. LAYOUT_NO_LIMITS
    // allows placement anywhere on the full screen.
    wdw.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    wdw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    WindowManager.LayoutParams p = wdw.getAttributes();
	p.gravity = Gravity.TOP | Gravity.LEFT;
    p.x = (int)(x * xOran); p.y = (int)(y * yOran); p.width = (int)(w * xOran); p.height = (int)(h * yOran); wdw.setAttributes(p);
    // The dialog is shown while non-focusable and copies the activity's system UI flags before
    // focus is restored, so showing it does not bring back the bars that hideSystemBars hid.
    wdw.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    d.show();
    wdw.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
    wdw.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    // The fields are set only after show succeeds. If any earlier step throws, the fields stay
    // null and the error is swallowed.
    bolgeDiyalog = d; bolgeWeb = wv; wv.loadUrl(url);
  } catch (Exception ignored) {} });
}
public void webBolgeKapat() { runOnUiThread(this::webBolgeKapatIc); }
/**
 * Destroys the WebView, clears all cookies and dismisses the dialog. The fields are nulled even if
 * a step throws.
 */
private void webBolgeKapatIc() { try { if (bolgeWeb != null) { bolgeWeb.stopLoading(); bolgeWeb.destroy(); CookieManager.getInstance().removeAllCookies(null); } if (bolgeDiyalog != null) bolgeDiyalog.dismiss(); } catch (Exception ignored) {} bolgeWeb = null; bolgeDiyalog = null; }

// ===== SES MOTORU (sesli sohbet) =====
// Motor, 1x1 boyutlu gizli bir WebView içinde çalışır; olaylar JS köprüsüyle kuyruğa düşer.
private static final String SES_ADRES = "https://portal.example/ses-motor/";
private WebView sesWeb;
private Dialog sesDiyalog;
private boolean sesYuklendi;
/**
 * Commands waiting for the page to load or for the microphone answer. Only UI-thread code touches
 * this list.
 */
private final ArrayList<String> sesBekleyen = new ArrayList<>();
/**
 * Concurrent because the JavaScript bridge thread adds events while sesOlay may drain them from
 * another thread.
 */
private final java.util.concurrent.ConcurrentLinkedQueue<String> sesOlaylar = new java.util.concurrent.ConcurrentLinkedQueue<>();

/**
 * Drains every queued event into one string, each followed by '\n', and returns "" when the queue
 * is empty. SesKoprusu strips newlines from events, so each line is exactly one event.
 */
public String sesOlay() {
  StringBuilder sb = new StringBuilder(); String o;
  while ((o = sesOlaylar.poll()) != null) sb.append(o).append('\n');
  return sb.toString();
}

/**
 * "kes" closes the engine. A first "baglan " command without microphone permission triggers a
 * request, and every command is then queued until onRequestPermissionsResult. Otherwise the engine
 * is created on demand, and commands queue until its page loads. Errors become "hata motor
 * <ExceptionName>" events.
 */
public void sesKomut(String cmd) {
  runOnUiThread(() -> { try {
    if (cmd.equals("kes")) { sesKapat(); return; }
    if (sesWeb == null && !sesIzinBekliyor && cmd.startsWith("baglan ") && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { sesIzinBekliyor = true; requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 71); }
    if (sesIzinBekliyor) { sesBekleyen.add(cmd); return; }
    if (sesWeb == null) sesAc();
    if (sesYuklendi) sesGonder(cmd); else sesBekleyen.add(cmd);
  } catch (Exception e) { sesOlaylar.add("hata motor " + e.getClass().getSimpleName()); } });
}

private void sesGonder(String cmd) {
  // JSONObject.quote turns cmd into an escaped JavaScript string literal. The call is skipped if
  // the page has not defined akrSes.
  if (sesWeb != null) sesWeb.evaluateJavascript("window.akrSes&&akrSes(" + JSONObject.quote(cmd) + ")", null);
}

private void sesAc() {
  WebView wv = new WebView(this);
  WebSettings s = wv.getSettings();
  s.setJavaScriptEnabled(true);
  // Lets the hidden page start audio without a user tap.
  s.setMediaPlaybackRequiresUserGesture(false);
  s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  // Exposes SesKoprusu to the page as window.AkrSes for reporting events.
  wv.addJavascriptInterface(new SesKoprusu(), "AkrSes");
  wv.setWebChromeClient(new WebChromeClient() {
    public void onPermissionRequest(PermissionRequest req) {
      runOnUiThread(() -> {
        // Audio capture is granted only to pages whose origin host matches the engine's host, and
        // only while the app holds RECORD_AUDIO. Every other request is denied.
        if (req.getOrigin() != null && "portal.example".equals(req.getOrigin().getHost()) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) req.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
        else req.deny();
      });
    }
  });
  wv.setWebViewClient(new WebViewClient() {
    // Blocks navigation to any address outside the SES_ADRES prefix.
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return !r.getUrl().toString().startsWith(SES_ADRES); }
    public void onPageFinished(WebView v, String url) {
      // Once the page loads, queued commands are sent in arrival order and the queue is emptied.
      sesYuklendi = true;
      for (String c : sesBekleyen) sesGonder(c);
      sesBekleyen.clear();
    }
    // Returning true tells WebView the renderer crash was handled, so the app process is not
    // killed. The engine is torn down and an event reports it.
    public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { sesOlaylar.add("hata motor kapandi"); sesKapat(); return true; }
  });
  Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
  // A 1×1 view inside a non-focusable, non-touchable dialog keeps the engine running without
  // visible area or input.
  d.setContentView(wv, new ViewGroup.LayoutParams(1, 1));
  d.setCancelable(false);
  Window w = d.getWindow();
  w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
  w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
  WindowManager.LayoutParams p = w.getAttributes();
  p.gravity = Gravity.TOP | Gravity.LEFT;
  p.x = 0; p.y = 0; p.width = 1; p.height = 1;
  w.setAttributes(p);
  d.show();
  w.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
  // sesYuklendi is reset so commands queue until this new load finishes.
  sesDiyalog = d; sesWeb = wv; sesYuklendi = false;
  wv.loadUrl(SES_ADRES);
}

private void sesKapat() {
  // Loads about:blank before destroy so the page stops running. State is reset even if teardown
  // throws, so a later "baglan " can ask for permission again.
  try { if (sesWeb != null) { sesWeb.loadUrl("about:blank"); sesWeb.destroy(); } if (sesDiyalog != null) sesDiyalog.dismiss(); } catch (Exception ignored) {}
  sesWeb = null; sesDiyalog = null; sesYuklendi = false; sesIzinBekliyor = false; sesBekleyen.clear();
}

private final class SesKoprusu {
  /**
   * Runs on a WebView bridge thread. It drops null events, events of 4000 or more characters and
   * any event while 200 are waiting, which bounds memory if nobody polls sesOlay.
   */
  @JavascriptInterface public void olay(String s) { if (s != null && s.length() < 4000 && sesOlaylar.size() < 200) sesOlaylar.add(s.replace('\n', ' ')); }
}
private boolean sesIzinBekliyor;

@Override
public void onRequestPermissionsResult(int kod, String[] izinler, int[] sonuc) {
  super.onRequestPermissionsResult(kod, izinler, sonuc);
  // 71 is the request code that sesKomut uses.
  if (kod != 71) return;
  boolean tamam = sonuc.length > 0 && sonuc[0] == PackageManager.PERMISSION_GRANTED;
  // The result is reported as an event either way. The engine opens even when permission is
  // denied, and its queued commands are sent once the page loads.
  sesOlaylar.add(tamam ? "izin 1" : "izin 0");
  if (sesIzinBekliyor) { sesIzinBekliyor = false; try { if (sesWeb == null) sesAc(); } catch (Exception e) { sesOlaylar.add("hata motor " + e.getClass().getSimpleName()); } }
}

@Override
protected void onStop() { super.onStop(); sesGonder("mik 0"); }

@Override
protected void onDestroy() { sRunning = false; if (kurulumAlici != null) unregisterReceiver(kurulumAlici); super.onDestroy(); }

// ===== TARAYICI PENCERESİ =====
private void acWebPencere(String url) {
  // Only one browser window exists at a time.
  if (webPencere != null) try { webPencere.dismiss(); } catch (Exception ignored) {}
  float dp = getResources().getDisplayMetrics().density;
  Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  LinearLayout kok = new LinearLayout(this); kok.setOrientation(LinearLayout.VERTICAL); kok.setBackgroundColor(0xFF0D0A08);
  // şerit
  RelativeLayout sl = new RelativeLayout(this); sl.setBackgroundColor(0xFF17110D);
  TextView baslik = new TextView(this); baslik.setText("VON YÜKLE"); baslik.setTextColor(0xFFE2B865); baslik.setTextSize(18); baslik.setTypeface(null, android.graphics.Typeface.BOLD);
  RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); bp.addRule(RelativeLayout.CENTER_VERTICAL); bp.leftMargin = (int)(16*dp); sl.addView(baslik, bp);
  TextView kapat = new TextView(this); kapat.setText("✕"); kapat.setTextColor(0xFFF4EAD6); kapat.setTextSize(22); kapat.setGravity(Gravity.CENTER); kapat.setBackgroundColor(0xFF3A1D14);
  // A 56dp square close button at the right end of the title strip.
  RelativeLayout.LayoutParams kp = new RelativeLayout.LayoutParams((int)(56*dp), (int)(56*dp)); kp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); kapat.setOnClickListener(v -> d.dismiss());
  sl.addView(kapat, kp);
  kok.addView(sl, new LinearLayout.LayoutParams(MATCH_PARENT, (int)(56*dp)));
  // web görünüm
  WebView wv = new WebView(this);
  WebSettings s = wv.getSettings();
  s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setSupportZoom(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  CookieManager cm = CookieManager.getInstance(); cm.setAcceptCookie(true); cm.setAcceptThirdPartyCookies(wv, true);
  wv.setBackgroundColor(0xFF0D0A08);
  wv.setWebViewClient(new WebViewClient() {
    // https bağlantıları pencerede kalsın; diğer şemaları sisteme gönder
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
      String u = req.getUrl().toString();
      if (u.startsWith("https://")) return false;
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignored) {}
      return true;
    }
  });
  // Height 0 with weight 1 makes the WebView fill the space below the 56dp strip.
  kok.addView(wv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
  d.setContentView(kok);
  // ADJUST_RESIZE shrinks the dialog for the keyboard so focused fields stay visible.
  d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  // The dismiss listener may run after a newer window has been assigned. The webPencere == d
  // checks keep an old dialog from clearing the new window's fields and cookies.
  d.setOnDismissListener(dd -> { try { wv.stopLoading(); wv.destroy(); if (webPencere == d) CookieManager.getInstance().removeAllCookies(null);
  } catch (Exception ignored) {} if (webPencere == d) { webPencere = null; webGorunum = null; } });
  webPencere = d; webGorunum = wv; d.show(); wv.loadUrl(url);
}

/**
 * Hiding sets keyboardHeight to 0 at once, so callers see 0 without waiting for a layout or inset
 * callback.
 */
public void showKeyboard(boolean show) { if (!show) keyboardHeight = 0; runOnUiThread(() -> { InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); View v = getWindow().getDecorView(); if (imm == null) return; if (show) imm.showSoftInput(v, InputMethodManager.SHOW_FORCED); else imm.hideSoftInputFromWindow(v.getWindowToken(), 0); }); }
private android.content.ClipboardManager clipboard;
public void setClipboard(String t) { runOnUiThread(() -> { if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("torbefen", t)); }); }
/**
 * Returns the first clip item coerced to text, or "" when the clipboard is empty or unavailable.
 */
public String getClipboard() { if (clipboard != null && clipboard.hasPrimaryClip()) { android.content.ClipData cd = clipboard.getPrimaryClip(); if (cd != null && cd.getItemCount() > 0) { CharSequence t = cd.getItemAt(0).coerceToText(this); if (t != null) return t.toString(); } } return ""; }
	
	/**
	 * From API 28 the long version code is cast to int. Any failure returns 0.
	 */
	public int getAppVersion() { try { android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0); return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode; } catch (Exception e) { return 0; } }
	private static final String KURULUM_EYLEMI = "com.torbefen.mobil.AKRAVON_KURULUM";
	/**
	 * bekleyenApk stays set until a commit succeeds, so a failed attempt reruns on the next
	 * onResume. kurulumPenceresi is true while a settings screen or install confirmation is
	 * expected, which blocks duplicate starts.
	 */
	private volatile String bekleyenApk = null; private boolean kurulumPenceresi = false;
	public void installApk(String dosya) { runOnUiThread(() -> { bekleyenApk = dosya; kurulumBaslat(); }); }
	/**
	 * On return from settings or the installer, a still-pending APK resets the guard and schedules
	 * a retry 800 ms later.
	 */
	@Override protected void onResume() { super.onResume(); if (bekleyenApk != null) { kurulumPenceresi = false; getWindow().getDecorView().postDelayed(this::kurulumBaslat, 800); } }
	/**
	 * Without install permission, this shows a toast, opens this app's unknown-sources setting and
	 * returns, and onResume retries. The receiver is registered once and launches the confirmation
	 * for STATUS_PENDING_USER_ACTION; any other non-success status clears the guard. The APK is
	 * streamed in 64 KiB chunks into a full-install session, synced and committed with a broadcast
	 * PendingIntent keyed by session id. FLAG_MUTABLE lets the installer add status extras. Any
	 * failure abandons the session and shows a toast.
	 */
	private BroadcastReceiver kurulumAlici = null; private void kurulumBaslat() { if (bekleyenApk == null) return; if (kurulumPenceresi) return; if (!getPackageManager().canRequestPackageInstalls()) { kurulumPenceresi = true; android.widget.Toast.makeText(this, "Güncelleme için AKRAVON'a uygulama yükleme izni verin", android.widget.Toast.LENGTH_LONG).show(); startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); return; } if (kurulumAlici == null) { kurulumAlici = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { int d = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999); if (d == PackageInstaller.STATUS_PENDING_USER_ACTION) { Intent onay = i.getParcelableExtra(Intent.EXTRA_INTENT); if (onay != null) { onay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(onay); } } else if (d != PackageInstaller.STATUS_SUCCESS) kurulumPenceresi = false; } }; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(kurulumAlici, new IntentFilter(KURULUM_EYLEMI), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(kurulumAlici, new IntentFilter(KURULUM_EYLEMI), getPackageName() + ".KURULUM_IZNI", null); } try { PackageInstaller pi = getPackageManager().getPackageInstaller(); PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); int sid = pi.createSession(p); try (PackageInstaller.Session s = pi.openSession(sid); InputStream is = new java.io.FileInputStream(bekleyenApk)) { try (OutputStream os = s.openWrite("akravon", 0, -1)) { byte[] buf = new byte[65536]; int n; while ((n = is.read(buf)) > 0) os.write(buf, 0, n); s.fsync(os); } PendingIntent geri = PendingIntent.getBroadcast(this, sid, new Intent(KURULUM_EYLEMI).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)); kurulumPenceresi = true; s.commit(geri.getIntentSender()); } catch (Exception e) { pi.abandonSession(sid); throw e; } bekleyenApk = null; } catch (Exception e) { kurulumPenceresi = false; android.widget.Toast.makeText(this, "Güncelleme kurulamadı: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show(); } }
	
/**
 * Sets state 1 before the picker opens. If the picker cannot start, state becomes 3. Callers poll
 * getPickState.
 */
public void pickImage(int tur,int en,int boy,String hedefDosya){ secimTuru=tur;secimEn=en;secimBoy=boy;secimHedef=hedefDosya;secimDurumu=1; runOnUiThread(()->{ try{Intent i=new Intent(Intent.ACTION_GET_CONTENT);i.setType("image/*");i.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(i,SECIM_KODU);}catch(Exception e){secimDurumu=3;} }); }
public int getPickState(){ return secimDurumu; }

public void showMessage(String title, String text) { runOnUiThread(() -> android.widget.Toast.makeText(this, title.isEmpty() ? text : title + ": " + text, android.widget.Toast.LENGTH_LONG).show()); }

public String getTorbefenDeviceId() { String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); return id != null ? id : ""; }

/**
 * A cancelled or empty result sets state 3. Decoding and saving run on a new thread, and state
 * becomes 2 only after the file is fully written; any Throwable sets 3.
 */
@Override protected void onActivityResult(int kod,int sonuc,Intent veri){ super.onActivityResult(kod,sonuc,veri); if(kod!=SECIM_KODU)return; final Uri u=(sonuc==RESULT_OK&&veri!=null)?veri.getData():null; if(u==null){secimDurumu=3;return;} new Thread(()->{ try{ secimKaydet(u); secimDurumu=2;}catch(Throwable t){secimDurumu=3;} }).start(); }

/**
 * Downsamples by powers of two while the halved longest side stays at least 768. Example: 4000
 * gives k 2 (2000), then k 4 (1000), and stops because 500 < 768, leaving about 1000. The software
 * allocator keeps pixels readable by getPixels and Canvas.
 */
private Bitmap resimOku(Uri u) throws Exception{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) return ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(),u),(dec,info,src)->{ dec.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); int boy=Math.max(info.getSize().getWidth(),info.getSize().getHeight()); int k=1; while(boy/(k*2)>=768)k*=2; dec.setTargetSampleSize(k); }); BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true; try(InputStream in=getContentResolver().openInputStream(u)){ BitmapFactory.decodeStream(in,null,o);} int boy=Math.max(o.outWidth,o.outHeight); o.inSampleSize=1; while(boy/(o.inSampleSize*2)>=768) o.inSampleSize*=2; o.inJustDecodeBounds=false; try(InputStream in=getContentResolver().openInputStream(u)){ return BitmapFactory.decodeStream(in,null,o);} }

/**
 * Centre-crops to the en:boy ratio, halves while both sides are at least twice the target, then
 * draws filtered into an en×boy ARGB bitmap. Example: 1000×800 to 96×72 gives rh 750, y0 25, then
 * halving to 500×375, 250×187 and 125×93. doldur paints black first, so transparency turns black.
 */
private Bitmap kirp(Bitmap b,int en,int boy,boolean doldur){ int w=b.getWidth(),h=b.getHeight(); int rh=w*boy/en,rw=w,x0,y0; if(rh>h){rh=h;rw=h*en/boy;} x0=(w-rw)/2; y0=(h-rh)/2; Bitmap k=Bitmap.createBitmap(b,x0,y0,Math.max(1,rw),Math.max(1,rh)); while(k.getWidth()>=en*2&&k.getHeight()>=boy*2) k=Bitmap.createScaledBitmap(k,k.getWidth()/2,k.getHeight()/2,true); Bitmap cikti=Bitmap.createBitmap(en,boy,Bitmap.Config.ARGB_8888); Canvas c=new Canvas(cikti); if(doldur) c.drawColor(Color.BLACK); c.drawBitmap(k,null,new Rect(0,0,en,boy),new Paint(Paint.FILTER_BITMAP_FLAG)); return cikti; }

/**
 * Type 0 also writes "<target>.hd.png", a 96×72 PNG crop. A .tga target keeps transparency, and
 * every other output is flattened onto black.
 */
private void secimKaydet(Uri u) throws Exception { Bitmap kaynak=resimOku(u); boolean tgaMi=secimTuru==0&&secimHedef.endsWith(".tga"); // tga: şeffaf zemin | diğerleri: siyah dolgu
	// Type 1 writes JPEG at quality 95. TGA uses an 18-byte header for uncompressed true colour at
	// 32 bits with a top-left origin and 8 alpha bits. Pixels with alpha under 128 stay zero, and
	// the rest are written as BGRA with alpha 255. Anything else becomes a 24-bit BMP whose rows
	// run bottom-up and are padded to 4 bytes; for example, width 50 gives 150 bytes padded to
	// 152.
	Bitmap b=kirp(kaynak,secimEn,secimBoy,!tgaMi); File f=new File(secimHedef); if(f.getParentFile()!=null)f.getParentFile().mkdirs(); if(secimTuru==0){ try(OutputStream hd=new FileOutputStream(secimHedef+".hd.png")){ kirp(kaynak,96,72,!tgaMi).compress(Bitmap.CompressFormat.PNG,100,hd);} } int[] px=new int[secimEn*secimBoy]; b.getPixels(px,0,secimEn,0,0,secimEn,secimBoy); try(OutputStream os=new FileOutputStream(f)){ if(secimTuru==1) b.compress(Bitmap.CompressFormat.JPEG,95,os); else if(tgaMi){ byte[] tga=new byte[18+px.length*4]; tga[2]=2; tga[12]=(byte)secimEn; tga[13]=(byte)(secimEn>>8); tga[14]=(byte)secimBoy; tga[15]=(byte)(secimBoy>>8); tga[16]=32; tga[17]=32+8; for(int i=0;i<px.length;i++){ int a=px[i]>>>24; if(a<128)continue; int j=18+i*4; tga[j]=(byte)px[i]; tga[j+1]=(byte)(px[i]>>8); tga[j+2]=(byte)(px[i]>>16); tga[j+3]=(byte)255; } os.write(tga); } else{ int sd=((secimEn*3+3)&~3)*secimBoy; ByteBuffer bb=ByteBuffer.allocate(54+sd).order(ByteOrder.LITTLE_ENDIAN); bb.put((byte)'B').put((byte)'M').putInt(54+sd).putInt(0).putInt(54).putInt(40).putInt(secimEn).putInt(secimBoy).putShort((short)1).putShort((short)24).putInt(0).putInt(sd).putInt(2835).putInt(2835).putInt(0).putInt(0); for(int y=0;y<secimBoy;y++)for(int x=0;x<secimEn;x++){ int p=px[(secimBoy-1-y)*secimEn+x]; int i=54+y*((secimEn*3+3)&~3)+x*3; bb.put(i,(byte)p); bb.put(i+1,(byte)(p>>8)); bb.put(i+2,(byte)(p>>16)); } os.write(bb.array()); } } }
}
