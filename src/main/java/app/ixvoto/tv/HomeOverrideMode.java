package app.ixvoto.tv;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityManager;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stores the Home override switch, the redirection receipt and two time-limited setup grants
 * (installer and maintenance). Grant deadlines are SystemClock.elapsedRealtime() values, capped at
 * 15 minutes ahead.
 */
public final class HomeOverrideMode {
  static final String EXTRA = "app.ixvoto.tv.HOME_OVERRIDE_RECEIPT";

  /**
   * In-memory deadlines. grant() uses them only when TvSetupUi.boot returns a negative value;
   * otherwise the persisted copy wins.
   */
  private static long installerUntil;
  private static long maintenanceUntil;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("hhos-home-override", Context.MODE_PRIVATE);
  }

  public static boolean enabled(Context context) {
    return prefs(context).getBoolean("enabled", false);
  }

  public static boolean active(Context context) {
    // Redirection pauses while installer setup or maintenance access is open.
    return enabled(context) && !mayConfigure(context);
  }

  /**
   * Only this package's HomeOverrideService counts, so another app's enabled service does not
   * qualify. Any RuntimeException, including a null manager, reads as not enabled.
   */
  public static boolean serviceEnabled(Context context) {
    try {
      AccessibilityManager accessibility =
          (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      for (AccessibilityServiceInfo service : accessibility.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
        ServiceInfo info = service.getResolveInfo().serviceInfo;
        if (context.getPackageName().equals(info.packageName)
            && HomeOverrideService.class.getName().equals(info.name)) {
          return true;
        }
      }
    } catch (RuntimeException ignored) { }
    return false;
  }

  /**
   * elapsedRealtime restarts on each boot, so a persisted deadline counts only while its saved
   * boot value equals the current one. Returns 0 unless the deadline is in the future and no more
   * than 15 minutes away.
   */
  private static long grant(Context context, String key, long value) {
    long now = SystemClock.elapsedRealtime();
    int boot = TvSetupUi.boot(context);
    if (boot >= 0) {
      value = prefs(context).getInt(key + "Boot", Integer.MIN_VALUE) == boot
          ? prefs(context).getLong(key, 0L) : 0L;
    }
    return value > now && value - now <= 15 * 60 * 1000L ? value : 0L;
  }

  private static void saveGrant(Context context, String key, long value) {
    int boot = TvSetupUi.boot(context);
    SharedPreferences.Editor editor = prefs(context).edit();
    // With a negative boot value nothing is persisted and any older copy is removed, leaving only
    // the in-memory deadline.
    if (boot >= 0) editor.putLong(key, value).putInt(key + "Boot", boot);
    else editor.remove(key).remove(key + "Boot");
    editor.commit();
  }

  static void beginInstaller(Context context) {
    installerUntil = SystemClock.elapsedRealtime() + 15 * 60 * 1000L;
    saveGrant(context, "installerUntil", installerUntil);
  }

  static void endInstaller(Context context) {
    installerUntil = 0L;
    prefs(context).edit().remove("installerUntil").remove("installerUntilBoot").commit();
  }

  public static boolean mayConfigure(Context context) {
    return accessUntil(context) > 0L;
  }

  static long accessUntil(Context context) {
    return Math.max(grant(context, "installerUntil", installerUntil),
        grant(context, "maintenanceUntil", maintenanceUntil));
  }

  public static void clearMaintenance(Context context) {
    maintenanceUntil = 0L;
    prefs(context).edit().remove("maintenanceUntil").remove("maintenanceUntilBoot").commit();
  }

  /**
   * Every call first revokes maintenance, so each early return or parse failure leaves it closed.
   */
  public static void guide(Context context, JSONObject body, long receivedAt, long now) {
    clearMaintenance(context);
    long elapsedNow = SystemClock.elapsedRealtime();
    // Requires now to be past the current elapsed time and receivedAt to lie within 0..elapsedNow.
    if (now <= elapsedNow || receivedAt < 0L || receivedAt > elapsedNow) return;
    try {
      Object raw = body.opt("tvSetupUntil");
      if (!(raw instanceof String)) return;
      // The duration comes from two server timestamps, so the TV's wall clock never matters.
      // Example: timestamps 5 minutes apart give 300000 ms, and a body received at elapsed 1000000
      // grants until 1300000.
      long remaining = Instant.parse((String) raw).toEpochMilli()
          - Instant.parse(body.getString("serverTime")).toEpochMilli();
      if (remaining <= 0L || remaining > 15 * 60 * 1000L) return;
      long end = receivedAt + remaining;
      if (end <= elapsedNow) return;
      maintenanceUntil = end;
      saveGrant(context, "maintenanceUntil", maintenanceUntil);
    } catch (Exception ignored) { }
  }

  /**
   * Removing the nonce invalidates any pending redirection receipt. Returns true only if the
   * commit succeeded and the re-read value matches.
   */
  static boolean setEnabled(Context context, boolean enabled) {
    return prefs(context).edit().putBoolean("enabled", enabled).remove("nonce")
        .putString("status", enabled
            ? "Enabled; Home-button behaviour has not yet been verified on this device."
            : "Off. Home redirection is stopped; the stock launcher is still installed and enabled.")
        .commit() && enabled(context) == enabled;
  }

  static void open(Context context) {
    String nonce = UUID.randomUUID().toString();
    // The nonce and attempt time are committed before the launch so that visible() can match them.
    prefs(context).edit().putString("nonce", nonce)
        .putLong("attemptAt", SystemClock.elapsedRealtime())
        .putString("status", "Home window observed; opening requested, foreground not yet confirmed.").commit();
    try {
      context.startActivity(new Intent(Intent.ACTION_MAIN)
          .setClassName(context, AccountActivity.class.getName())
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra(EXTRA, nonce));
    } catch (RuntimeException error) {
      prefs(context).edit().remove("nonce")
          .putString("status", "The system rejected Home redirection. Manual app launch remains available.").commit();
    }
  }

  public static void visible(Activity activity) {
    String nonce = activity.getIntent().getStringExtra(EXTRA);
    // With no recorded attempt, the -60000 default makes age at least 60000 ms, so it is rejected.
    long age = SystemClock.elapsedRealtime() - prefs(activity).getLong("attemptAt", -60_000L);
    // Confirms only a focused, enabled activity that carries the current nonce within 30 s of the
    // attempt. The receipt is then consumed so it confirms once.
    if (!activity.hasWindowFocus() || !enabled(activity)
        || nonce == null || !nonce.equals(prefs(activity).getString("nonce", "")) || age < 0 || age >= 30_000L) return;
    prefs(activity).edit().remove("nonce").putString("status",
        "IxvoTo received foreground focus after a Home-window redirection. Verify "
            + "Home, reboot, standby and undo on the physical device.").commit();
    activity.getIntent().removeExtra(EXTRA);
  }

  public static String status(Context context) {
    return "Home override: " + (enabled(context) ? "ON" : "OFF")
        + (grant(context, "maintenanceUntil", maintenanceUntil) > 0L
        ? " (temporarily paused by property maintenance)" :
        grant(context, "installerUntil", installerUntil) > 0L ? " (paused during installer setup)" : "")
        + ". Accessibility service: " + (serviceEnabled(context) ? "enabled" : "not enabled")
        + ".\n" + prefs(context).getString("status", "Home override has not been tested.");
  }

  private HomeOverrideMode() { }
}
