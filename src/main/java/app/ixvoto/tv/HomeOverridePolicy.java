package app.ixvoto.tv;

/** Pure decisions for the optional stock-Home override. */
public final class HomeOverridePolicy {
  /**
   * Exact package-name match, so any other launcher is never treated as stock Home.
   */
  public static boolean stockHome(String packageName) {
    return "com.google.android.tvlauncher".equals(packageName)
        || "com.google.android.apps.tv.launcherx".equals(packageName)
        || "com.amazon.tv.launcher".equals(packageName);
  }

  /**
   * Opens only from a supported stock Home window while this app's own service is enabled and its
   * setup window is not open.
   */
  public static boolean shouldOpen(boolean enabled, String activePackage, boolean ownServiceEnabled,
      boolean setupWindowOpen, boolean paused, long now, long lastAttempt) {
    // A negative lastAttempt means there has been no attempt yet; otherwise attempts stay at least
    // 3000 ms apart.
    return enabled && stockHome(activePackage) && ownServiceEnabled && !setupWindowOpen && !paused && now >= 0
        && (lastAttempt < 0 || now - lastAttempt >= 3_000);
  }

  private HomeOverridePolicy() { }
}
