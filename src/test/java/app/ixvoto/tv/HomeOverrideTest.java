/*
 * Robolectric tests of the optional Home override: the one-time setup offer on first start, the
 * setup screen that turns the override on and locks itself, the accessibility service bringing the
 * guide back from a stock Home window, and how long an installer grant lasts. Each test starts
 * from Harness.device() and ends with Harness.close(). Helpers list this app's service as enabled,
 * click a view found by its text, and read the newest alert dialog's title. The main looper is
 * idled after each click or start so that queued work, such as showing a dialog, has run before
 * the asserts.
 */
package app.ixvoto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeOverrideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws Exception {
        Harness.device();
    }

    @After
    public void close() {
        Harness.close();
    }

    /** This app's accessibility service, as the TV's settings list it once the user enables it. */
    private void enableService() {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app.getPackageName();
        resolve.serviceInfo.name = HomeOverrideService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The framework keeps a service's component in the private mResolveInfo field, which has
        // no public setter, so reflection fills it. Code that matches the enabled list by package
        // and class name then finds HomeOverrideService.
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        // Replaces the whole enabled list, so this app's service is the only one listed.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    private static void press(ActivityController<HomeOverrideSetupActivity> setup, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, so the first match
        // is clicked. If nothing matches, get(0) throws instead of failing with the label.
        setup.get().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // performClick returns false when the view has no click listener, so this also proves the
        // button does something.
        assertTrue(label, found.get(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws a NullPointerException when no alert dialog has been shown yet; older dialogs are
     * ignored.
     */
    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** J10: the first start offers setup once; Review setup opens it under the installer grant. */
    @Test
    public void firstStartOffersSetupOnce() {
        Harness.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Optional Home override setup", dialogTitle());
        // The positive button is the one the test expects to start the setup screen under an
        // installer grant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HomeOverrideMode.mayConfigure(app));
        assertEquals(HomeOverrideSetupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Counts the dialogs shown so far, so a second start that offers setup again would raise
        // the count.
        int shown = ShadowDialog.getShownDialogs().size();
        Harness.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** J11: the override turns on only with this app's service, after a confirm; Done locks; a lapsed grant locks. */
    @Test
    public void setupScreenTurnsTheOverrideOnAndLocks() {
        // A grant is begun first because the setup screen shows "Setup is locked." without one.
        HomeOverrideMode.beginInstaller(app);
        ActivityController<HomeOverrideSetupActivity> setup =
                Robolectric.buildActivity(HomeOverrideSetupActivity.class).setup();
        // While this app's service is not enabled, the turn-on button only explains why and leaves
        // the override off.
        press(setup, "Home override: OFF — turn on");
        assertEquals("Enable this app’s accessibility service first", dialogTitle());
        assertFalse(HomeOverrideMode.enabled(app));

        enableService();
        // The same button, once the service is enabled, asks for confirmation instead of switching
        // at once.
        press(setup, "Home override: OFF — turn on");
        assertEquals("Enable Home override?", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HomeOverrideMode.enabled(app));
        press(setup, "Disable this accessibility service");
        assertFalse(HomeOverrideMode.enabled(app));
        press(setup, "Done — lock installer controls");
        // The screen is destroyed before the check, so the assertion covers the lock that Done set
        // and not a lock set by closing the screen.
        setup.pause().stop().destroy();
        assertFalse(HomeOverrideMode.mayConfigure(app));

        HomeOverrideMode.beginInstaller(app);
        ActivityController<HomeOverrideSetupActivity> lapsing =
                Robolectric.buildActivity(HomeOverrideSetupActivity.class).setup();
        // 15 minutes plus 1 second is 901,000 ms of device time, just past the cap, so the grant
        // lapses while the screen is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
        assertTrue(Harness.text(lapsing).contains("Setup is locked."));
    }

    /** J12: a stock-Home window brings the guide back with a receipt, confirmed once; Back then stays. */
    @Test
    public void stockHomeWindowBringsTheGuideBack() {
        ActivityController<AccountActivity> tv = Harness.start();
        enableService();
        // setEnabled is expected to succeed only because enableService ran on the line before.
        assertTrue(HomeOverrideMode.setEnabled(app, true));
        HomeOverrideService service = Robolectric.setupService(HomeOverrideService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // A window change from the stock launcher package is the trigger; the package list and the
        // other conditions are tested in RulesTest.
        event.setPackageName("com.google.android.tvlauncher");
        service.onAccessibilityEvent(event);
        Intent receipt = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), receipt.getComponent().getClassName());
        // The same event a moment later starts nothing, because HomeOverridePolicy leaves 3
        // seconds between openings.
        service.onAccessibilityEvent(event);
        assertNull("a second attempt within 3 s", shadowOf(app).getNextStartedActivity());

        // Delivering the receipt through newIntent and then window focus is what confirms the
        // return; after that the extra is gone, so a later focus change cannot confirm it again.
        tv.newIntent(receipt);
        tv.windowFocusChanged(true);
        assertTrue(HomeOverrideMode.status(app).contains("received foreground focus"));
        assertFalse(tv.get().getIntent().hasExtra(HomeOverrideMode.EXTRA));
        // Back on the guide that the override opened does not finish it, so the TV stays on the
        // guide.
        tv.get().onBackPressed();
        assertFalse(tv.get().isFinishing());
    }

    /** Grants persist with a boot count, live in memory without one, and last at most 15 minutes. */
    @Test
    public void grantsFollowTheBootCountAndTheCap() throws Exception {
        // With a boot count, the grant is stored in preferences together with the boot it belongs
        // to.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        HomeOverrideMode.beginInstaller(app);
        assertEquals(3, HomeOverrideMode.prefs(app).getInt("installerUntilBoot", 0));
        assertTrue(HomeOverrideMode.mayConfigure(app));
        // A higher boot count stands for a restart, after which the stored grant no longer counts.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        assertFalse("a grant from another boot", HomeOverrideMode.mayConfigure(app));

        // Putting null removes the boot count, so the grant cannot be tied to a boot and is kept
        // only in memory.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.BOOT_COUNT, null);
        HomeOverrideMode.beginInstaller(app);
        assertFalse(HomeOverrideMode.prefs(app).contains("installerUntil"));
        assertTrue(HomeOverrideMode.mayConfigure(app));
        // Ends the in-memory grant so that the maintenance checks below start without one.
        HomeOverrideMode.endInstaller(app);

        long now = android.os.SystemClock.elapsedRealtime();
        Instant server = Instant.parse("2026-12-17T10:00:00Z");
        JSONObject body = new JSONObject().put("serverTime", server.toString())
                .put("tvSetupUntil", server.plus(Duration.ofMinutes(16)).toString());
        // A maintenance window 16 minutes after the server time is refused outright, not shortened
        // to 15, so no grant results.
        HomeOverrideMode.guide(app, body, now, now + 60000);
        assertFalse("over the 15-minute cap", HomeOverrideMode.mayConfigure(app));
        body.put("tvSetupUntil", server.plus(Duration.ofMinutes(5)).toString());
        // 5 minutes is within the cap, so a grant opens and the status reports that the override
        // is paused.
        HomeOverrideMode.guide(app, body, now, now + 60000);
        assertTrue(HomeOverrideMode.status(app).contains("(temporarily paused by property maintenance)"));
        // Exactly 5 minutes of device time ends the window, so it lapses at its deadline and not
        // one tick later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(HomeOverrideMode.mayConfigure(app));
    }
}
