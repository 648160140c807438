package app.ixvoto.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Entry points from the guide into Home override setup.
 */
public final class LauncherMode {
  public static void offer(Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences("hhos-home-test", Activity.MODE_PRIVATE);
    // Marked as offered before the dialog shows, so it appears at most once even if dismissed.
    if (prefs.getBoolean("offered", false)) return;
    prefs.edit().putBoolean("offered", true).apply();
    new AlertDialog.Builder(activity)
        .setTitle("Optional Home override setup")
        .setMessage("Owner / installer: optionally return to IxvoTo when the stock Home screen opens. This needs your explicit approval of IxvoTo’s accessibility service in TV settings. Google TV stays installed and remains the stock Home launcher. The override is off by default. After installer setup closes, the property admin must temporarily unlock these controls to change them. Physical accessibility settings remain a recovery route.")
        .setNegativeButton("Keep off", (dialog, which) -> { })
        .setPositiveButton("Review setup", (dialog, which) -> {
          // Opens the 15-minute installer grant first, because show() refuses without a grant.
          HomeOverrideMode.beginInstaller(activity);
          show(activity);
        }).show();
  }

  public static void show(Activity activity) {
    // Without an installer or maintenance grant, only an explanation is shown.
    if (!HomeOverrideMode.mayConfigure(activity)) {
      new AlertDialog.Builder(activity)
          .setTitle("TV setup is locked")
          .setMessage("The property owner or manager can temporarily unlock TV setup from the property’s admin page. Reload this app after unlocking. The TV’s own accessibility settings remain available for recovery.")
          .setPositiveButton("Back", (dialog, which) -> { })
          .show();
      return;
    }
    activity.startActivity(new Intent(activity, HomeOverrideSetupActivity.class));
  }

  private LauncherMode() { }
}
