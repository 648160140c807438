package app.ixvoto.tv;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

/**
 * The optional Home override: on a window-state change it brings the guide back from a supported
 * stock Home window. It reads only the window's package and class, never its content.
 */
public final class HomeOverrideService extends AccessibilityService {
  private static volatile HomeOverrideService running;

  private long lastAttempt = -1L;

  /** Whether the latest of this app's own windows was the setup screen. */
  private boolean setupWindowOpen;

  @Override protected void onServiceConnected() {
    running = this;
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
    String packageName = event.getPackageName() == null ? null : event.getPackageName().toString();
    if (getPackageName().equals(packageName)) {
      setupWindowOpen = HomeOverrideSetupActivity.class.getName().equals(String.valueOf(event.getClassName()));
    }
    long now = SystemClock.elapsedRealtime();
    if (!HomeOverridePolicy.shouldOpen(HomeOverrideMode.enabled(this), packageName,
        HomeOverrideMode.serviceEnabled(this), setupWindowOpen, HomeOverrideMode.mayConfigure(this),
        now, lastAttempt)) {
      return;
    }
    lastAttempt = now;
    HomeOverrideMode.open(this);
  }

  @Override public void onInterrupt() { }

  @Override public boolean onUnbind(Intent intent) {
    if (running == this) running = null;
    return super.onUnbind(intent);
  }

  /** Turns the running service off, as the user would in the TV's accessibility settings. */
  public static void disableOwnService() {
    HomeOverrideService service = running;
    if (service != null) service.disableSelf();
  }
}
