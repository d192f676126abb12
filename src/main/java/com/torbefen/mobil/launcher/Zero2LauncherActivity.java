/*
 * Runs a full-screen launcher screen that checks and downloads game files before the game can
 * start, or brings an already running game forward instead. onCreate builds every view first, then
 * loads a JSON config from a raw resource and starts an update run. Each run creates a fresh
 * Zero2Updater and works on a background thread, sending progress and results back to the UI
 * thread through ui(). The busy and ready flags, together with the config, decide which buttons
 * are enabled. A finished run unlocks the play button, and a launcher-too-old error turns that
 * button into an APK download link.
 */
package com.torbefen.mobil.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbefen.mobil.TorbefenActivity;
import com.torbefen.mobil.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class Zero2LauncherActivity extends Activity {

    private static final int BG = Color.rgb(16,15,16);
    private static final int PANEL = Color.rgb(32,25,23);
    private static final int GOLD = Color.rgb(255,220,153);
    private static final int MUTED = Color.rgb(190,176,163);
    /**
     * Stays null when the raw config can't be read or parsed; runUpdate then reports the server as
     * unconfigured, and refreshButtons keeps resume and repair disabled.
     */
    private Zero2Updater.Config cfg;
    /**
     * Volatile because the worker thread writes these flags while UI clicks and refreshButtons
     * read them; busy is true for exactly one update run at a time.
     */
    private volatile boolean busy;
    private volatile boolean ready;
    private Button pauseButton;
    private Button resumeButton;
    private Button playButton;
    private Button repairButton;
    private boolean updateInProgress = false;
    private boolean apkRequired = false;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView sourceText;
    private TextView metricsText;
    private TextView versionText;
    /**
     * Replaced by every runUpdate call; the pause button and the worker's finally block both act
     * on whichever updater is current.
     */
    private Zero2Updater updater;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When the game activity is already running, the launcher is skipped unless the intent
        // asks for a repair. The game is reordered to the front rather than started again.
        if (TorbefenActivity.sRunning && !getIntent().getBooleanExtra("zero2.repair", false)) {
            Log.i("Zero2Yasam", "oyun acik: launcher atlandi, oyun one getirildi");
            Intent main = new Intent(this, TorbefenActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(main);
            finish();
            return;
        }
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // buildScreen must run before loadConfigAndStart, because refreshButtons and runUpdate
        // write straight into the views it creates.
        immersive();
        buildScreen();
        loadConfigAndStart();
    }

    private void loadConfigAndStart() {
        // Reads the whole resource in 8 KB chunks before decoding it as UTF-8, so a multi-byte
        // character split across two reads is still decoded correctly. Any failure, whether an I/O
        // error or a parse error, ends with cfg set to null.
        try (InputStream in = getResources().openRawResource(R.raw.zero2_launcher)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[8192]; int r;
            while ((r = in.read(data)) > 0) out.write(data, 0, r);
            String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
            cfg = Zero2Updater.Config.parse(json);
        } catch (Exception e) { cfg = null; }
        refreshButtons();
        runUpdate(getIntent().getBooleanExtra("zero2.repair", false));
    }

    private void refreshButtons() {
        // Returns early if the views are not built yet. Pause is only useful during a run, and
        // resume only while files are still not ready. Play is enabled once a run has finished, or
        // whenever an APK download is being offered.
        if (pauseButton == null) return;
        pauseButton.setEnabled(busy);
        resumeButton.setEnabled(!busy && !ready && cfg != null);
        repairButton.setEnabled(!busy && cfg != null);
        playButton.setEnabled(apkRequired || (!busy && ready));
        // The play button is left out of this loop because it keeps its own white text on a solid
        // background.
        for (Button b : new Button[]{pauseButton, resumeButton, repairButton})
            b.setTextColor(b.isEnabled() ? GOLD : MUTED);
    }

    /**
     * All view updates from the worker thread go through this, so that views are only touched on
     * the UI thread.
     */
    private void ui(Runnable r) { runOnUiThread(r); }

    private void runUpdate(boolean repair) {
        // Ignores a second start while a run is active, for example a resume or repair tap that
        // arrives before the buttons refresh.
        if (busy) return;
        if (cfg == null) {
            sourceText.setText("Güncelleme sunucusu henüz yapılandırılmadı");
            refreshButtons();
            return;
        }
        // busy is set, and the buttons refreshed, on the UI thread before the worker exists, so
        // the pause button is already enabled when the thread starts.
        busy = true; ready = false; refreshButtons();
        File store = getExternalFilesDir(null);
        Intent launch = getIntent();
        // Made here, so a pause tapped before the worker starts reaches this run's updater.
        try {
            updater = new Zero2Updater(cfg, store);
        } catch (Exception e) {
            // If the updater constructor throws, the run ends right here; busy is cleared, because
            // the finally block that normally does this never runs.
            busy = false;
            titleText.setText("GÜNCELLEME TAMAMLANAMADI"); sourceText.setText(String.valueOf(e.getMessage()));
            refreshButtons();
            return;
        }
        new Thread(() -> {
            try {
                // Test hooks from intent extras, only honoured when a test TLS pin is configured
                if (cfg.testTlsPin != null) {
                    updater.testFreeBytes = launch.getLongExtra("zero2.testFreeBytes", -1);
                    updater.testFailAfterCommit = launch.getIntExtra("zero2.testFailAfterCommit", -1);
                    long cancelMs = launch.getLongExtra("zero2.cancelAfterMs", -1);
                    if (cancelMs > 0) {
                        // Captures this run's updater, so the delayed cancel hits this run even if
                        // the field is replaced later. The extra is then removed, so a later run
                        // started from the same intent doesn't schedule another cancel.
                        Zero2Updater u = updater;
                        new Handler(Looper.getMainLooper())
                                .postDelayed(() -> u.cancel.set(true), cancelMs);
                        launch.removeExtra("zero2.cancelAfterMs");
                    }
                }
                Zero2Updater.Listener progress = (st, done, total, bps) ->
                        ui(() -> showProgress(st, done, total, bps));
                ui(() -> titleText.setText(repair ? "DOSYALAR ONARILIYOR..." : "DOSYALAR KONTROL EDİLİYOR..."));
                // check returns the target version and the full file list, along with the subset
                // still needed and that subset's byte size; repair is passed through to it.
                Zero2Updater.Check c = updater.check(repair, progress);

                String old = updater.installedVersion();
                // When the installed version is missing or matches the target, a single version is
                // shown; otherwise both are shown, e.g. old "1.2" and target "1.3" display "Sürüm:
                // v1.2 → v1.3".
                ui(() -> versionText.setText(
                        (old == null || old.equals(c.version)) ? "Sürüm: v" + c.version
                                : "Sürüm: v" + old + " → v" + c.version));
                // Files are downloaded only when some are missing or wrong; otherwise markCurrent
                // records the checked version without downloading anything.
                if (!c.needed.isEmpty()) {
                    ui(() -> titleText.setText(old == null ? "OYUN DOSYALARI İNDİRİLİYOR..." : "OYUN DOSYALARI GÜNCELLENİYOR..."));
                    Log.i("Zero2Launcher", "indirilecek " + c.needed.size() + " dosya " + Zero2Updater.fmt(c.neededBytes));
                    updater.apply(c, progress);
                } else updater.markCurrent(c);
                // ready is set before the UI post, so the refreshButtons call in finally already
                // sees it and enables play.
                ready = true;
                Log.i("Zero2Launcher", "HAZIR surum " + c.version + " dosya " + c.files.size());
                ui(() -> {
                    progressBar.setProgress(100);
                    titleText.setText("✔ OYUN HAZIR");
                    sourceText.setText("Tüm dosyalar doğrulandı · " + c.files.size() + " dosya");
                    metricsText.setText("");
                    versionText.setText("Sürüm: v" + c.version);
                });
            } catch (InterruptedIOException e) {
                Log.i("Zero2Launcher", "DURAKLATILDI");
                ui(() -> { titleText.setText("DURAKLATILDI"); sourceText.setText("İndirilen parçalar saklandı; Devam Et ile sürer."); metricsText.setText(""); });
            } catch (Zero2Updater.UpdateException e) {
                Log.w("Zero2Launcher", "HATA " + e.code + ": " + e.getMessage());
                ui(() -> { titleText.setText("GÜNCELLEME TAMAMLANAMADI"); sourceText.setText(e.getMessage()); metricsText.setText(""); });
                // Only this error code switches the play button to an APK download; every other
                // UpdateException just shows its message.
                if ("LAUNCHER_TOO_OLD".equals(e.code)) ui(this::offerApkDownload);
            } catch (Exception e) {
                Log.w("Zero2Launcher", "HATA " + e);
                ui(() -> { titleText.setText("GÜNCELLEME TAMAMLANAMADI"); sourceText.setText(String.valueOf(e.getMessage())); metricsText.setText(""); });
            } finally {
                // The cancel flag is cleared here, so a pause tapped late can't carry into the
                // next run. busy is cleared before the buttons are refreshed on the UI thread.
                busy = false;
                if (updater != null) updater.cancel.set(false);
                ui(this::refreshButtons);
            }
        }, "zero2-update").start();
    }

    private void showProgress(String stage, long done, long total, double bps) {
        // done*100 is computed in long arithmetic and capped at 100; a zero or unknown total shows
        // 0%. For example, done 50 and total 200 give 25.
        int percent = total > 0 ? (int)Math.min(100, done*100/total) : 0;
        progressBar.setProgress(percent);
        // Any stage other than "verify" or "download" is labelled as installing.
        String label = "verify".equals(stage) ? "Doğrulanıyor" : "download".equals(stage) ? "İndiriliyor" : "Kuruluyor";
        sourceText.setText(label + ": " + Zero2Updater.fmt(done) + " / " + Zero2Updater.fmt(total)
                + "  (%" + percent + ")");
        // The speed and remaining time update only when the rate is above 1 byte/s; this avoids
        // dividing by zero or a tiny rate, and otherwise the last text stays. For example,
        // 3,600,000 bytes left at 1000 B/s is 3600 s, shown as "01:00:00".
        if (bps > 1)
            metricsText.setText(String.format(Locale.ROOT, "Hız: %s/s   Kalan süre: %02d:%02d:%02d",
                    Zero2Updater.fmt((long) bps), ((long)((total-done)/bps))/3600,
                    ((long)((total-done)/bps))/60 % 60, ((long)((total-done)/bps))%60));
    }

    /**
     * Immersive flags are applied again each time focus returns, since the system can clear them,
     * for example after a dialog or a notification shade.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The root row splits its width 43/57 between the artwork column and the controls column,
     * using zero widths with weights.
     */
    private void buildScreen() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(BG); root.setPadding(dp(10), dp(4), dp(10), dp(4));
        setContentView(root);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL); left.setPadding(0, dp(6), 0, dp(6));
        left.setBackgroundColor(BG); root.addView(left, new LinearLayout.LayoutParams(0, MATCH_PARENT, .43f));
        ImageView banner = new ImageView(this);
        banner.setImageResource(R.drawable.approved_hero_banner_mobile);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The banner takes 36% of the left column's height and the scene panel below it takes 64%.
        left.addView(banner, new LinearLayout.LayoutParams(MATCH_PARENT, 0, .36f));
        FrameLayout scene = new FrameLayout(this);
        scene.setBackground(panel()); scene.setPadding(dp(3),dp(3),dp(3),dp(3));
        ImageView scenePic = new ImageView(this);
        scenePic.setImageResource(R.drawable.approved_battle_scene);
        scenePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        scene.addView(scenePic, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        TextView notice = text(
                "DUYURU VE ETKİNLİK KAYNAĞI YAPILANDIRILMADI", 9, GOLD, true);
        // A semi-transparent dark strip at the bottom of the scene keeps the notice readable over
        // the picture.
        notice.setGravity(Gravity.CENTER); notice.setBackgroundColor(0xAA160F0C);
        scene.addView(notice, new FrameLayout.LayoutParams(MATCH_PARENT, dp(28), Gravity.BOTTOM));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, .64f); lp.setMargins(0,dp(4),0,0);
        left.addView(scene, lp);

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL); right.setPadding(dp(8), dp(6), 0, dp(6));
        root.addView(right, new LinearLayout.LayoutParams(0, MATCH_PARENT, .57f));
        addNavigation(right);
        addStatusAndAccounts(right);
        addUpdater(right);
        addDownloadActions(right);
        addPlay(right);
    }

    private void addNavigation(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        String[] labels = {"ANA SAYFA", "HABERLER", "ETKİNLİKLER", "MARKET", "DESTEK"};
        for (String label : labels) {
            // Each navigation tab shows only a "not configured" toast that names the tab.
            Button b = button(label, true, 9); b.setOnClickListener(v -> unavailable(label));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            p.setMargins(dp(1),0,dp(1),0); row.addView(b,p);
        }
        Button settings = button("⚙", true, 15); settings.setOnClickListener(v -> showSettings());
        row.addView(settings, new LinearLayout.LayoutParams(dp(44), MATCH_PARENT));
        parent.addView(row, weighted(.13f, 3));
    }

    private void addStatusAndAccounts(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(panel());
        row.setPadding(dp(6),0,dp(6),0);
        LinearLayout status = new LinearLayout(this); status.setOrientation(LinearLayout.VERTICAL);
        status.addView(text("SUNUCU: kullanılamıyor", 10, GOLD, true));
        status.addView(text("Çevrimiçi oyuncu: kullanılamıyor", 9, MUTED, false));
        status.setGravity(Gravity.CENTER_VERTICAL); row.addView(status,new LinearLayout.LayoutParams(0,MATCH_PARENT,1.5f));
        // These two account buttons are created disabled and get no click listener.
        Button create = button("HESAP OLUŞTUR", false, 9); row.addView(create,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        Button reset = button("ŞİFRE SIFIRLA", false, 9); row.addView(reset,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        parent.addView(row, weighted(.16f, 3));
    }

    private void addUpdater(LinearLayout parent) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(10), dp(2), dp(10), dp(2)); box.setBackground(panel());
        LinearLayout titleRow = new LinearLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleText = text("OYUN DOSYALARI", 11, GOLD, true);
        // The title takes the row's leftover width, so the version label stays at the right edge.
        titleRow.addView(titleText,new LinearLayout.LayoutParams(0,dp(18),1));
        versionText = text("Sürüm: —", 9, MUTED, false);
        titleRow.addView(versionText); box.addView(titleRow);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max is 100 because showProgress always passes a percentage.
        progressBar.setMax(100); progressBar.setProgress(0); progressBar.setEnabled(false);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(53,194,58)));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(120,80,30)));
        box.addView(progressBar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(10)));
        sourceText = text("Güncelleme sunucusu henüz yapılandırılmadı", 9, MUTED, false);
        sourceText.setSingleLine(true); sourceText.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(sourceText,new LinearLayout.LayoutParams(MATCH_PARENT,dp(17)));
        metricsText = text("Hız: —   Kalan süre: —", 9, MUTED, false);
        metricsText.setSingleLine(true); metricsText.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(metricsText,new LinearLayout.LayoutParams(MATCH_PARENT,dp(17)));
        parent.addView(box, weighted(.26f, 3));
    }

    private void addDownloadActions(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);

        pauseButton = button("DURAKLAT", false, 10);
        // Pausing only sets the current updater's cancel flag; the worker then ends through its
        // catch and finally blocks.
        pauseButton.setOnClickListener(v -> { if (updater != null) updater.cancel.set(true); });

        resumeButton = button("DEVAM ET", false, 10);
        // Resume starts a normal, non-repair run; files already downloaded are found by check, so
        // only the rest is fetched.
        resumeButton.setOnClickListener(v -> runUpdate(false));

        repairButton = button("DOSYALARI ONAR", false, 10);
        repairButton.setOnClickListener(v -> runUpdate(true));

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); lp1.setMargins(0,0,dp(3),0); row.addView(pauseButton, lp1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); lp2.setMargins(0,0,dp(3),0); row.addView(resumeButton, lp2);
        row.addView(repairButton, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.25f));
        parent.addView(row, weighted(.17f, 3));
    }

    private void addPlay(LinearLayout parent) {
        playButton = button("OYNA", true, 20); playButton.setTextColor(Color.WHITE);
        playButton.setBackground(solidButton(Color.rgb(104,23,15),Color.rgb(226,164,58)));
        playButton.setOnClickListener(v -> launchExistingGame());
        // Play stays disabled until refreshButtons sees ready, or until offerApkDownload enables
        // it.
        playButton.setEnabled(false);
        parent.addView(playButton, weighted(.28f, 0));
    }

    /**
     * Enables play when no update is in progress; this does not go through refreshButtons or the
     * busy and ready flags.
     */
    public void setUpdateInProgress(boolean inProgress) {
        updateInProgress = inProgress;
        if (playButton != null) {
            playButton.setEnabled(!inProgress);
        }
    }

    private void launchExistingGame() {
        // Checked again at click time, because the enabled state of the button can lag behind the
        // worker's flags.
        if (!ready || busy) return;
        startActivity(new Intent(this, TorbefenActivity.class));
        // Finishing removes the launcher, so Back from the game doesn't return to it.
        finish();
    }

    private void offerApkDownload() {
        if (playButton == null) return;
        // Setting apkRequired keeps play enabled across later refreshButtons calls. The click
        // listener is replaced, so play no longer launches the game.
        apkRequired = true;
        titleText.setText("YENİ APK SÜRÜMÜ GEREKLİ");
        playButton.setText("YENİ APK'YI İNDİR");
        playButton.setEnabled(true);
        playButton.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://launcher.example/indir")));
            } catch (Exception ex) {
                Toast.makeText(this, "launcher.example/indir adresini açın",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void unavailable(String service) {
        Toast.makeText(this, service + " hizmeti henüz yapılandırılmadı.", Toast.LENGTH_SHORT).show();
    }

    private TextView text(String s, int sp, int c, boolean b) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c);
        // Only the typeface depends on b; center-vertical gravity is always applied.
        if (b) t.setTypeface(null, Typeface.BOLD); t.setGravity(Gravity.CENTER_VERTICAL); return t;
    }
    private Button button(String s, boolean e, int sp) {
        Button b = new Button(this); b.setText(s); b.setTextColor(e ? GOLD : MUTED);
        b.setTextSize(sp); b.setAllCaps(false); b.setEnabled(e);
        // Both minimum-height setters are zeroed so buttons can shrink to the short weighted rows;
        // the default button minimum would otherwise force extra height.
        b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(2),0,dp(2),0);
        b.setBackground(panel()); return b;
    }
    /**
     * Each call returns a new drawable, so views never share one background instance.
     */
    private GradientDrawable panel() { GradientDrawable g = new GradientDrawable();
        g.setColor(PANEL); g.setCornerRadius(dp(6));
        g.setStroke(dp(1), Color.rgb(137,90,34)); return g; }
    private GradientDrawable solidButton(int bg, int stroke) { GradientDrawable g = new GradientDrawable();
        g.setColor(bg); g.setCornerRadius(dp(8)); g.setStroke(dp(2),stroke); return g; }
    /**
     * Gives the child zero height with the given weight, plus a bottom gap in dp, so the rows of
     * the right column share its height by weight.
     */
    private LinearLayout.LayoutParams weighted(float weight, int gap) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, 0, weight); p.setMargins(0,0,0,dp(gap)); return p;
    }
    private void showSettings() {
        File store = getExternalFilesDir(null);
        // Falls back to internal storage when external files storage is unavailable, since
        // getExternalFilesDir can return null.
        if (store == null) store = getFilesDir();
        long free = store.getUsableSpace();
        new AlertDialog.Builder(this)
                .setTitle("Ayarlar")
                .setMessage("Oyun dosyaları otomatik olarak buraya indirilecek:\n"
                        + store.getAbsolutePath() + "\n\n"
                        + "Boş alan: " + String.format(Locale.ROOT, "%.1f GB", free / 1073741824.0)
                        + "\n\nİndirme seçenekleri güncelleme sunucusu yapılandırılınca etkinleşecek.")
                .setPositiveButton("Tamam", null)
                .show();
    }

    /**
     * Builds full-width, wrap-height params with every margin given in dp.
     */
    private LinearLayout.LayoutParams margins(int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(dp(l), dp(t), dp(r), dp(b)); return p;
    }
    /**
     * Converts dp to pixels and rounds to the nearest pixel, e.g. dp(10) at density 2.75 is 27.5,
     * which rounds to 28.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Overrides the parent's height so that it always follows the width, and children are measured
     * at that exact size.
     */
    private static final class AspectScene extends FrameLayout {
        AspectScene(Activity context) { super(context); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is width * 225 / 514, so a width of 1028 px gives 450 px.
            int height = Math.round(width * 225f / 514f);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Sets its size directly from the width without calling super.onMeasure.
     */
    private static final class AspectBanner extends ImageView {
        AspectBanner(Activity context) { super(context); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is width * 365 / 1184, so 592 px wide gives 182.5, which rounds to 183
            // px.
            setMeasuredDimension(width, Math.round(width * 365f / 1184f));
        }
    }
}
