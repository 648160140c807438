/*
 * Robolectric tests that pair a fresh AccountActivity with property data through Harness and the
 * local service it runs, then press tagged views and check the screen's collected text. Each test
 * writes its property data to a file with the guest arriving now, pairs with that file, and drives
 * the guide by clicks, back presses and six-second ticks of the TV's clock.
 */
package app.ixvoto.tv;

import static app.ixvoto.tv.Harness.click;
import static app.ixvoto.tv.Harness.text;
import static app.ixvoto.tv.Harness.tick;
import static app.ixvoto.tv.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AccountActivity> tv;

    /**
     * Resets the keystore, installer mode and maintenance and makes sure the service listens
     * before the activity starts pairing.
     */
    @Before
    public void device() throws Exception {
        Harness.device();
        tv = Harness.start();
    }

    /**
     * Closes every activity Harness started, so a late answer does not reach the next test.
     */
    @After
    public void close() {
        Harness.close();
    }

    /**
     * Idling the main looper after the back press lets the previous page be drawn before the next
     * text read.
     */
    private void back() {
        tv.get().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** J3: property and town, the arrival greeting, intro, dates, weather, clock and six tiles. */
    @Test
    public void welcomeGreetsTheGuestByStayPhase() throws Exception {
        String property = Harness.write(Harness.property());
        Harness.pair(tv, property);
        String screen = text(tv);
        // The greeting is the arrival one because Harness.property puts arrival at now and
        // departure four days later, so today falls on the arrival date.
        for (String shown : new String[]{"Heather Cottage  ·  Keswick", "Welcome, Anna.\nMake yourself at home.",
                "Light the stove", "6°C", "Partly cloudy", "Explore\nHouse guide\nMessages\n2\nWatch\nWi-Fi\nYour stay"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        assertTrue(((TextView) tv.get().getWindow().getDecorView().findViewWithTag("stay-dates")).getText().length() > 0);
        // Matches a three-letter weekday, a day number and a three-letter month, then a middle dot
        // and a two-digit hours and minutes time.
        assertTrue(screen.matches("(?s).*\\w{3}, \\d+ \\w{3} · \\d\\d:\\d\\d.*"));

        // The service reads the data file on each request: on departure day the greeting changes.
        JSONObject departing = Harness.property();
        // Arrival three days ago and departure now put today on the departure date, so the phase
        // becomes DEPARTURE.
        departing.getJSONObject("currentStay").put("arrivalAt", Instant.now().minus(Duration.ofDays(3)).toString())
                .put("departureAt", Instant.now().toString());
        // Overwrites the very file the TV was paired with, so later fetches see the new stay.
        Files.write(Paths.get(property), departing.toString().getBytes(StandardCharsets.UTF_8));
        // Each tick advances the TV clock six seconds and waits until the activity's busy flag
        // clears, giving the changed data time to reach the screen.
        for (int i = 0; i < 6; i++) tick(tv);
        assertTrue(text(tv).contains("One last morning, Anna.\nThank you for staying."));
        assertTrue(text(tv).contains("Please leave the key in the key safe by 10 am."));
    }

    /** J4: the hero photo, not the first one listed, shows behind the guide. */
    @Test
    public void heroPhotoShowsBehindTheGuide() throws Exception {
        Harness.pair(tv, Harness.write(Harness.property()));
        // until polls the main looper for up to ten seconds, since the photo may appear only after
        // pairing has finished.
        until(() -> text(tv).contains("[Property photograph]"));
    }

    /** J5: Explore, a category, a place, back along the history; house guide and its menu. */
    @Test
    public void guidePagesOpenAndBackReturnsAlongTheHistory() throws Exception {
        Harness.pair(tv, Harness.write(Harness.property()));
        click(tv, "nav:compass:Explore");
        assertTrue(text(tv).contains("A day your way.\n"));
        click(tv, "nav:restaurant:Food & drink");
        click(tv, "nav:arrow:The Dog and Gun");
        assertTrue(text(tv).contains("A place to discover.\n"));
        assertTrue(text(tv).contains("Goulash and local ales, five minutes' walk.\nAddress\n2 Lake Road"));
        // Each back goes one page up the history: place, category, Explore, then the welcome
        // screen.
        back();
        assertTrue(text(tv).contains("Fellside Café"));
        back();
        assertTrue(text(tv).contains("A day your way."));
        back();
        assertTrue(text(tv).contains("Make yourself at home."));

        click(tv, "nav:home:House guide");
        assertTrue(text(tv).contains("Heating and hot water"));
        assertFalse(text(tv).contains("Arrival and entry"));
        click(tv, "nav:wifi:Wi-Fi & connection");
        assertTrue(text(tv).contains("Network\nHeatherCottage\nPassword\nfells-and-tea"));
        back();
        click(tv, "nav:phone:Open on your phone");
        // Finds the QR image by the content description that TvGuidePages.qr sets.
        assertTrue(text(tv).contains("[Scan to open your stay guide on your phone]"));
        back();
        click(tv, "nav:faq:Frequently asked questions");
        click(tv, "nav:faq:Where can I park?");
        assertTrue(text(tv).contains("A little help.\n"));
        assertTrue(text(tv).contains("the left one has an EV charger"));
        back();
        back();
        click(tv, "nav:calendar:Your stay");
        assertTrue(text(tv).contains("Your arrival"));
        back();
        click(tv, "nav:departure:Departure details");
        // Checks the bullet list that TvGuidePages builds from the departure checklist, one item
        // per line.
        assertTrue(text(tv).contains("• Run the dishwasher\n• Close all windows"));
    }

    /** J6: the tile counts unread messages; Messages lists them newest first and marks them read. */
    @Test
    public void messagesAreCountedListedNewestFirstAndMarkedRead() throws Exception {
        Harness.pair(tv, Harness.write(Harness.property()));
        TextView badge = tv.get().getWindow().getDecorView().findViewWithTag("messages-unread-badge");
        assertEquals("2", badge.getText().toString());
        click(tv, "nav:message:Messages");
        String screen = text(tv);
        assertTrue(screen.indexOf("Snow is forecast") < screen.indexOf("The log basket is full"));
        back();
        // After visiting Messages the badge view is gone rather than showing zero.
        assertNull(tv.get().getWindow().getDecorView().findViewWithTag("messages-unread-badge"));
    }

    /** J7: only installed apps get a tile; choosing one launches it; a missing one shows its dialog. */
    @Test
    public void watchLaunchesInstalledAppsAndExplainsMissingOnes() throws Exception {
        // Registers the app as installed, exported and listed in the TV launcher, so the guide
        // treats it as launchable.
        ComponentName netflix = new ComponentName("com.netflix.ninja", "com.netflix.ninja.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(netflix).exported = true;
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(netflix, leanback);
        // Two apps are asked for but only one is installed, so only one tile may appear.
        JSONObject data = Harness.property().put("watchApps", new JSONArray().put("youtube").put("netflix"));
        Harness.pair(tv, Harness.write(data));

        click(tv, "nav:watch:Watch");
        assertNull(tv.get().getWindow().getDecorView().findViewWithTag("watch:youtube"));
        click(tv, "watch:netflix");
        assertEquals(netflix, shadowOf(app).getNextStartedActivity().getComponent());

        // Removing the package while its tile is still on screen makes the next click find it
        // missing: nothing starts and an explanation dialog appears instead.
        shadowOf(app.getPackageManager()).removePackage("com.netflix.ninja");
        click(tv, "watch:netflix");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Netflix is unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** J13: maintenance opened by the admin shows "TV setup" on the guide; it opens setup. */
    @Test
    public void maintenanceOffersTvSetupOnTheGuide() throws Exception {
        // pair returns the device id that the admin call needs to open maintenance for this TV.
        String deviceId = Harness.pair(tv, Harness.write(Harness.property()));
        assertNull(tv.get().getWindow().getDecorView().findViewWithTag("nav:calendar:TV setup"));
        Harness.admin("maintenance", new JSONObject().put("deviceId", deviceId).put("minutes", 5));
        // Six ticks give the guide time to poll and pick up the five-minute maintenance window.
        for (int i = 0; i < 6; i++) tick(tv);
        click(tv, "nav:calendar:TV setup");
        assertEquals(HomeOverrideSetupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With maintenance cleared, asking for setup gives the locked dialog and starts no
        // activity.
        HomeOverrideMode.clearMaintenance(app);
        LauncherMode.show(tv.get());
        assertEquals("TV setup is locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
