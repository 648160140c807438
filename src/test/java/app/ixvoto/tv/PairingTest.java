/*
 * Robolectric tests of pairing the TV with the account service. They cover the pairing screen and
 * its QR code, approval, lapsed challenges, guide leases and revocation, and a restart from the
 * stored pairing. DeviceVault and AccountApi are also tested directly. The tests drive the screen
 * with Harness.start, tick and until, act as the phone or admin through Harness.admin, and read
 * the screen with text(). Within one test, each step builds on the challenges and devices the
 * service holds and on what DeviceVault has stored.
 */
package app.ixvoto.tv;

import static app.ixvoto.tv.Harness.admin;
import static app.ixvoto.tv.Harness.text;
import static app.ixvoto.tv.Harness.tick;
import static app.ixvoto.tv.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws Exception {
        Harness.device();
    }

    @After
    public void close() {
        Harness.close();
    }

    private static String code(ActivityController<AccountActivity> tv) {
        // (?s) lets "." match line breaks, so the whole screen text is replaced by the word after
        // "Match code: ". For example, "...\nMatch code: K7M2QX\nScan..." gives "K7M2QX". If that
        // label is missing, the text comes back unchanged.
        return text(tv).replaceAll("(?s).*Match code: (\\w+).*", "$1");
    }

    /** J1: welcome copy, a QR code of the approval URL and the match code; a failure retries. */
    @Test
    public void pairingScreenShowsTheChallengeAndRetriesAfterAFailure() throws Exception {
        ActivityController<AccountActivity> tv = Harness.start();
        until(() -> text(tv).contains("Match code: "));
        assertTrue(text(tv).contains("A warm welcome.\nOn the big screen."));
        ArrayList<View> found = new ArrayList<>();
        // The QR image has no text, so it is found by its content description.
        tv.get().getWindow().getDecorView().findViewsWithText(found, "Scan to sign in and link this TV",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap qr = ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap();
        // The drawn pixels are decoded with ZXing, so the test checks the image the viewer sees
        // and not the string the image was built from.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // 43 characters is 32 random bytes in unpadded base64url: 256 bits divided by 6 bits per
        // character, rounded up.
        assertTrue(url, url.matches("https://admin\\.tvpairing\\.example/tv-pair#challenge=[A-Za-z0-9_-]{43}"));
        // Before approval, the vault holds the poll secret for the pending challenge.
        assertTrue(new DeviceVault(context).load().contains("pollSecret"));

        Harness.outage();
        tick(tv);
        // While the service is down, the screen keeps its retry message instead of failing.
        assertTrue(text(tv).contains("Unable to connect. Check your connection; the TV will retry."));
        Harness.service();
        tick(tv); // the new service does not know the challenge: 404 starts over
        // The first tick after the restart drops the challenge the new service refuses; this
        // second tick shows a fresh match code.
        tick(tv);
        assertTrue(text(tv).contains("Match code: "));
        assertFalse(text(tv).contains("Unable to connect"));
    }

    /** J2: pending waits; approval stores the device id and opens the guide. */
    @Test
    public void approvalStoresTheDeviceAndOpensTheGuide() throws Exception {
        ActivityController<AccountActivity> tv = Harness.start();
        until(() -> text(tv).contains("Match code: "));
        String code = code(tv);
        tick(tv);
        // A pending poll leaves the match code as it was.
        assertEquals(code, code(tv));
        // The phone's approval names the challenge by its match code and links it to a property
        // data file that the test writes.
        String deviceId = admin("approve", new JSONObject().put("code", code)
                .put("property", Harness.write(Harness.property()))).getString("deviceId");
        tick(tv);
        assertTrue(text(tv).contains("Opening your property…"));
        JSONObject stored = new JSONObject(new DeviceVault(context).load());
        assertEquals(deviceId, stored.getString("deviceId"));
        // Once approved, the poll secret is no longer needed and is gone from the stored pairing.
        assertFalse(stored.has("pollSecret"));
        tick(tv);
        // The property's name comes from the guide data that the next tick fetches.
        assertTrue(text(tv).contains("Heather Cottage"));
    }

    /** J2: a lapsed challenge drops the pairing and a new challenge is asked for. */
    @Test
    public void lapsedChallengeStartsANewOne() throws Exception {
        ActivityController<AccountActivity> tv = Harness.start();
        until(() -> text(tv).contains("Match code: "));
        String code = code(tv);
        Thread.sleep(10500); // the tests' service lets challenges lapse after 10 s
        // Real time is used because the service measures a challenge's age with its own clock; the
        // first tick after that removes the old code from the screen.
        tick(tv);
        assertFalse(text(tv).contains(code));
        tick(tv);
        // The second tick asks for a new challenge, whose random code differs.
        assertNotEquals(code, code(tv));
    }

    /** J8: refreshed before the lease ends, "Reconnecting…" once it lapses, a revoked device pairs again. */
    @Test
    public void leaseRefreshesLapsesAndARevokedDeviceIsWiped() throws Exception {
        ActivityController<AccountActivity> tv = Harness.start();
        String deviceId = Harness.pair(tv, Harness.write(Harness.property()));
        for (int i = 0; i < 11; i++) tick(tv);
        assertTrue(text(tv).contains("Explore"));

        Harness.hold(true);
        try {
            // 70 seconds is past the service's 60-second guide lease, so with no refresh the guide
            // is hidden and the TV shows it is reconnecting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
            assertTrue(text(tv).contains("Reconnecting to your property…"));
            assertFalse(text(tv).contains("Explore"));
        } finally {
            // Released in finally so that a failed assert still ends the hold.
            Harness.hold(false);
        }
        admin("revoke", new JSONObject().put("deviceId", deviceId));
        // A revoked device's guide requests are refused with 401, so within four ticks the TV
        // wipes the pairing and shows a match code again.
        for (int i = 0; i < 4 && !text(tv).contains("Match code: "); i++) tick(tv);
        assertTrue(text(tv).contains("Match code: "));
        assertFalse(new DeviceVault(context).load().contains(deviceId));
    }

    /** J9: a paired TV restarts straight into the guide; an unreadable store is wiped. */
    @Test
    public void storedPairingReopensTheGuideAndAnUnreadableStoreIsWiped() throws Exception {
        ActivityController<AccountActivity> tv = Harness.start();
        Harness.pair(tv, Harness.write(Harness.property()));
        tv.pause().stop().destroy();
        ActivityController<AccountActivity> again = Harness.start();
        // The second start reaches the guide without a new challenge because the stored pairing is
        // reused.
        until(() -> text(again).contains("Explore"));
        again.pause().stop().destroy();

        // "a:b" replaces the sealed pairing with one that cannot be opened, so the next start
        // wipes it and begins pairing again with a new poll secret.
        context.getSharedPreferences("tv-account", Context.MODE_PRIVATE).edit().putString("sealed", "a:b").commit();
        ActivityController<AccountActivity> wiped = Harness.start();
        until(() -> text(wiped).contains("Match code: "));
        assertTrue(new DeviceVault(context).load().contains("pollSecret"));
    }

    @Test
    public void deviceVaultOpensOnlyItsOwnUntamperedBlob() throws Exception {
        DeviceVault vault = new DeviceVault(context);
        assertNull(vault.load());
        vault.save("{\"deviceId\":\"d\"}");
        assertEquals("{\"deviceId\":\"d\"}", vault.load());
        String sealed = context.getSharedPreferences("tv-account", Context.MODE_PRIVATE).getString("sealed", "");
        // Changes the character just before the last two to a different letter, so the sealed
        // value differs from the saved one by one character.
        char last = sealed.charAt(sealed.length() - 3);
        context.getSharedPreferences("tv-account", Context.MODE_PRIVATE).edit()
                .putString("sealed", sealed.substring(0, sealed.length() - 3) + (last == 'A' ? 'B' : 'A')
                        + sealed.substring(sealed.length() - 2)).commit();
        try {
            vault.load();
            fail("a tampered blob opened");
        } catch (Exception expected) { }
        // Clearing right after a save proves clear removes a stored value and not just an empty
        // store.
        vault.save("x");
        vault.clear();
        assertNull(vault.load());
    }

    @Test
    public void accountApiRefusesUnknownActionsAndRaisesOtherStatuses() throws Exception {
        try {
            // approve is not one of the TV's actions, so the call is expected to fail with a
            // Failure carrying status 404.
            new AccountApi().call("approve", new JSONObject());
            fail();
        } catch (AccountApi.Failure failure) {
            assertEquals(404, failure.status);
        }
        try {
            // An unknown device asking for the guide is expected to get 401.
            new AccountApi().call("guide", new JSONObject().put("deviceId", "nobody").put("deviceSecret", "x"));
            fail();
        } catch (AccountApi.Failure failure) {
            assertEquals(401, failure.status);
        }
    }
}
