package app.ixvoto.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Optional Home rescue. Physical accessibility Settings remain the recovery path. */
public final class HomeOverrideSetupActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Re-renders once the grant lapses, so the locked view replaces the live controls.
   */
  private final Runnable expiry = () -> render();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  @Override public void onResume() {
    super.onResume();
    render();
  }

  @Override public void onPause() {
    // Stops the expiry re-render while hidden; onResume renders again and reposts it.
    handler.removeCallbacks(expiry);
    super.onPause();
  }

  private void text(LinearLayout root, String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(0xFF073747);
    // Headings at size 28 and above use weight 600, and body text uses 400.
    view.setTypeface(TvBrand.font(this, size >= 28 ? 600 : 400));
    view.setPadding(0, 12, 0, 20);
    root.addView(view);
  }

  private Button action(LinearLayout root, String label, Runnable body) {
    Button button = new Button(this);
    button.setText(label); button.setAllCaps(false); TvSetupUi.style(this, button);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.bottomMargin = 16; root.addView(button, layout);
    button.setOnClickListener(click -> {
      // Checked again on each click because the grant can expire while the screen stays open.
      if (!HomeOverrideMode.mayConfigure(HomeOverrideSetupActivity.this)) { render(); return; }
      body.run();
    });
    return button;
  }

  private void render() {
    // Drops any pending expiry so each render leaves at most one scheduled.
    handler.removeCallbacks(expiry);
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(getResources().getDisplayMetrics().density * 32);
    root.setPadding(pad, pad, pad, pad); root.setBackgroundColor(0xFFFBF8F1); scroll.addView(root);
    setContentView(scroll);
    text(root, "TV setup · owner / installer", 28);
    // The locked view offers only the way back and builds no override controls.
    if (!HomeOverrideMode.mayConfigure(this)) {
      text(root, HomeOverrideMode.status(this), 19);
      text(root, "Setup is locked. Unlock TV maintenance in this property’s admin, then return to the guide and reload. To recover without internet, disable IxvoTo Home override in the TV’s system Accessibility settings. Google TV remains installed and enabled.", 20);
      Button back = new Button(this); back.setText("Back to guide"); root.addView(back);
      back.setOnClickListener(click -> {
        startActivity(new Intent(this, AccountActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
      }); back.requestFocus(); return;
    }
    text(root, HomeOverrideMode.status(this), 19);
    text(root, "Home override watches only supported stock Home-window changes. It does "
        + "not read screen text or streaming credentials. Enable only one Home override "
        + "service at a time. Device support, restart and standby behaviour must be tested. "
        + "During installer setup and admin maintenance, redirection is paused; turning the "
        + "local switch off keeps it off after maintenance ends. Choose Done to finish "
        + "installer setup before testing Home. Admin maintenance remains paused until it is "
        + "closed or expires.", 17);

    Button toggle = action(root, "Home override: " + (HomeOverrideMode.enabled(this) ? "ON — turn off" : "OFF — turn on"), () -> {
      if (HomeOverrideMode.enabled(this)) { HomeOverrideMode.setEnabled(this, false); render(); return; }
      if (!HomeOverrideMode.serviceEnabled(this)) {
        new AlertDialog.Builder(this).setTitle("Enable this app’s accessibility service first")
            .setMessage("Open TV Accessibility settings and explicitly enable IxvoTo Home override. Enabling another app’s service does not grant this app access. Return here afterwards; the override remains off until you turn it on.")
            .setPositiveButton("Open accessibility settings", (dialog, which) -> accessibility())
            .setNegativeButton("Keep off", (dialog, which) -> { }).show();
        return;
      }
      new AlertDialog.Builder(this).setTitle("Enable Home override?")
          .setMessage("When a supported stock Home screen opens, IxvoTo will request to return to the foreground. Google TV stays installed and is not disabled. You can stop the override here or disable this app’s accessibility service in TV settings. No screen contents, key filtering, gestures or account credentials are requested.")
          .setPositiveButton("Enable override", (dialog, which) -> {
            // The dialog can outlive the grant, so access is checked again at confirmation.
            if (!HomeOverrideMode.mayConfigure(this)) { render(); new AlertDialog.Builder(this)
                .setTitle("Setup window expired").setMessage("Unlock TV maintenance in this property’s admin, open the guide to refresh, then return to setup. Home override was not enabled.")
                .setPositiveButton("Back", (box, choice) -> { }).show(); return; }
            // Re-read the OS service state immediately before committing.
            if (HomeOverrideMode.serviceEnabled(this)) { boolean stored = HomeOverrideMode.setEnabled(this, true); render();
              if (!stored) new AlertDialog.Builder(this).setTitle("Could not save Home override")
                  .setMessage("The device could not retain the setting. Check available device storage before trying again.")
                  .setPositiveButton("Back", (box, choice) -> { }).show(); return; }
            // Reached only when the service check failed, so the stored setting is left untouched.
            render(); new AlertDialog.Builder(this).setTitle("Accessibility service is not enabled")
                .setMessage("Android has not kept this app’s accessibility service enabled. The local override remains off.")
                .setPositiveButton("Back", (box, choice) -> { }).show(); })
          .setNegativeButton("Cancel", (dialog, which) -> { }).show();
    });

    action(root, "Open accessibility settings", () -> accessibility());
    action(root, "Stop override and open stock Home", () -> {
      // Switched off before Home launches, so the stock launcher is not redirected straight back
      // here. If no Home activity starts, system settings open instead.
      HomeOverrideMode.setEnabled(this, false);
      try {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (RuntimeException error) { settings(); }
      finish();
    });
    action(root, "Disable this accessibility service", () -> {
      HomeOverrideMode.setEnabled(this, false); HomeOverrideService.disableOwnService();
      // Renders again after 500 ms rather than at once, and skips this if the activity is
      // finishing.
      handler.postDelayed(() -> { if (!isFinishing()) render(); }, 500);
    });
    action(root, "Open TV system settings", this::settings);
    // Finishing ends the installer grant in onDestroy.
    action(root, "Done — lock installer controls", this::finish);
    toggle.requestFocus();

    long remaining = HomeOverrideMode.accessUntil(this) - SystemClock.elapsedRealtime();
    // Fires 20 ms past the deadline, because a grant equal to now already counts as expired, so
    // render then shows the locked view. The delay never exceeds 15 minutes.
    if (remaining > 0) handler.postDelayed(expiry, Math.min(remaining + 20, 15 * 60 * 1000L));
  }

  private void accessibility() {
    try {
      Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
      // Starts Settings only when something resolves the intent; otherwise it shows the
      // manual-steps dialog.
      if (intent.resolveActivity(getPackageManager()) != null) { startActivity(intent); return; }
    } catch (RuntimeException ignored) { }
    new AlertDialog.Builder(this).setTitle("Use the TV’s Accessibility settings")
        .setMessage("This device does not expose a direct link here. Open TV settings, find Accessibility and select IxvoTo Home override. The override has not been enabled by this action.")
        .setPositiveButton("TV settings", (dialog, which) -> settings()).setNegativeButton("Back", (dialog, which) -> { }).show();
  }

  private void settings() {
    try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
    catch (RuntimeException ignored) {
      new AlertDialog.Builder(this).setMessage("Open Settings with the physical TV remote. The stock launcher has not been disabled.")
          .setPositiveButton("Back", (dialog, which) -> { }).show();
    }
  }

  @Override protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    // Only a real finish ends installer setup, and recreation keeps the grant. Maintenance grants
    // are not affected.
    if (isFinishing()) HomeOverrideMode.endInstaller(this);
    super.onDestroy();
  }
}
