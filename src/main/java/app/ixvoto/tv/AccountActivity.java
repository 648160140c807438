/*
 * Pairs the TV with a property account and then shows that property's guest guide, all from one
 * activity driven by a six-second tick on the main thread. The tick calls sync, which picks one
 * request and runs it on a single worker thread. It asks for the guide when a device id is stored,
 * starts a new challenge when no live challenge exists, and otherwise polls the current one. The
 * result is applied back on the main thread, and credentials move through the encrypted
 * DeviceVault. The generation counter lets any late callback notice that destroy or reset has
 * happened and drop itself. render rebuilds the whole screen from the shared fields: the guest
 * screen when a guide is held, otherwise the pairing view with a QR code and notice.
 */
package app.ixvoto.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountActivity extends Activity {

  /** Immersive full-screen flags for the TV display. */
  private static final int HIDE_FLAGS =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

  /**
   * Pages visited before the current one, pushed on navigation and popped by back; cleared
   * whenever Welcome is reached.
   */
  private final ArrayDeque<String> history = new ArrayDeque<>();

  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * A single thread, so API calls run one at a time in submit order; busy also stops sync from
   * queueing a second call while one is in flight.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private final AccountApi api = new AccountApi();

  /**
   * challenge is the server's challenge reply holding approvalUrl and confirmationCode; keys holds
   * the secrets also sealed in the vault; guide is the last accepted guide response, cleared when
   * its lease lapses or the activity pauses.
   */
  private JSONObject challenge, keys, guide;

  private Bitmap propertyPhoto;

  private LinearLayout body;

  private DeviceVault vault;

  private String page = "Welcome";

  private String notice = "";

  private boolean active = false;

  private boolean busy = false;

  /**
   * validUntil and challengeUntil are SystemClock.elapsedRealtime deadlines, unaffected by
   * wall-clock changes; clockOffset is server time minus local wall time, added wherever the
   * screen needs the server's current time.
   */
  private long validUntil = 0, challengeUntil = 0, clockOffset = 0;

  /**
   * Last stay phase rendered, so the tick re-renders only when the phase name changes.
   */
  private String phaseShown = "";

  /**
   * Fingerprint of the guide sections that affect the screen, compared to skip redundant renders.
   */
  private String shownGuide = "";

  private String deviceId = "";

  /**
   * URL of the photo most recently requested or shown; empty means none, or that the last load
   * failed and should be retried.
   */
  private String photoUrl = "";

  /**
   * Kept apart from worker so a slow image download never delays the next API call.
   */
  private final ExecutorService photoWorker = Executors.newSingleThreadExecutor();

  /**
   * Bumped by onDestroy and reset; each async task captures it and discards its result if it
   * changed. Volatile because the worker thread reads it before saving to the vault.
   */
  private volatile int generation = 0;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().getDecorView().setSystemUiVisibility(HIDE_FLAGS);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    vault = new DeviceVault(this);
    // A vault that cannot be opened or does not parse as JSON is wiped, so the TV starts pairing
    // again instead of failing on every launch.
    try {
      String stored = vault.load();
      if (stored != null) {
        keys = new JSONObject(stored);
        deviceId = keys.optString("deviceId", "");
      }
    } catch (Exception ignored) {
      vault.clear();
    }
    render();
    // Posted so it runs on a later pass of the main thread, after the first content view has been
    // set.
    getWindow().getDecorView().post(() -> LauncherMode.offer(this));
  }

  @Override
  protected void onResume() {
    super.onResume();
    active = true;
    // Removing first keeps onResume from stacking a second tick chain on top of one still
    // scheduled.
    handler.removeCallbacks(tick);
    tick.run();
  }

  @Override
  protected void onPause() {
    active = false;
    handler.removeCallbacks(tick);
    // Drops the guide and photo while hidden and renders the pairing view, so guest data is not
    // left on screen; validUntil 0 makes the next sync fetch a fresh guide.
    guide = null;
    shownGuide = "";
    propertyPhoto = null;
    photoUrl = "";
    validUntil = 0;
    render();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Bumped before shutdown so any callback already posted by the workers sees a different
    // generation and does nothing.
    generation++;
    worker.shutdownNow();
    photoWorker.shutdownNow();
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * Runs at once on resume and then every 6000 ms while active: it expires a lapsed guide,
   * re-renders Welcome when the stay phase changes, and starts a sync unless one is in flight.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!active) return;
      // Once the lease deadline passes the guide is dropped and the reconnect notice shown; the
      // sync below then fetches a new one.
      if (guide != null && SystemClock.elapsedRealtime() >= validUntil) {
        guide = null;
        shownGuide = "";
        propertyPhoto = null;
        photoUrl = "";
        notice = "Reconnecting to your property…";
        render();
      }
      if (guide != null) {
        String phase = phaseKey();
        if (!phase.equals(phaseShown)) {
          phaseShown = phase;
          if (page.equals("Welcome")) render();
        }
      }
      if (!busy) sync();
      handler.postDelayed(this, 6000);
    }
  };

  /**
   * 32 random bytes as unpadded URL-safe Base64, which is 43 characters.
   */
  private String token() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /**
   * Snapshots the shared fields on the main thread so the worker reads only these copies, and sets
   * busy until the result has been applied.
   */
  private void sync() {
    // With a guide held, refresh only in the last 30 seconds of its lease. Example: a 60 second
    // lease started at elapsed 100000 gives validUntil 160000, so ticks skip sync until elapsed
    // time passes 130000.
    if (guide != null && validUntil - SystemClock.elapsedRealtime() > 30000) return;
    busy = true;
    int generation = this.generation;
    long pollStarted = SystemClock.elapsedRealtime();
    JSONObject pendingKeys = keys;
    JSONObject pendingChallenge = challenge;
    String pendingDeviceId = deviceId;
    // A new challenge is needed only before pairing completes and when none exists or its
    // five-minute window has passed; otherwise the existing challenge is polled.
    boolean startChallenge =
        pendingDeviceId.isEmpty()
            && (pendingChallenge == null
                || SystemClock.elapsedRealtime() >= challengeUntil);
    worker.execute(() -> {
      try {
        String action;
        JSONObject payload;
        JSONObject result;
        if (!pendingDeviceId.isEmpty()) {
          action = "guide";
          payload = new JSONObject()
              .put("deviceId", pendingDeviceId)
              .put("deviceSecret", pendingKeys.getString("deviceSecret"));
        } else if (startChallenge) {
          action = "challenge";
          payload = new JSONObject()
              .put("pollSecret", token())
              .put("deviceSecret", token());
        } else {
          action = "poll";
          payload = new JSONObject()
              .put("challengeId", pendingChallenge.getString("challengeId"))
              .put("pollSecret", pendingKeys.getString("pollSecret"));
        }
        if (action.equals("challenge")) {
          // Persist the fresh secrets before the server learns about them.
          synchronized (this) {
            // If reset or destroy ran meanwhile, the new secrets are neither saved nor sent.
            if (generation != this.generation) return;
            vault.save(payload.toString());
          }
          // The label goes on a copy, so payload, which later becomes keys, holds only the two
          // secrets.
          result = api.call(action,
              new JSONObject(payload.toString()).put("deviceLabel", "IxvoTo TV"));
        } else {
          result = api.call(action, payload);
        }
        handler.post(() -> {
          // Each result callback checks generation first, so work started before a reset or
          // destroy cannot overwrite the fresh state.
          if (generation != this.generation) return;
          busy = false;
          try {
            if (action.equals("challenge")) {
              String approvalUrl = result.getString("approvalUrl");
              // The approval URL must be one fixed prefix followed by a 43-character URL-safe
              // token; anything else is thrown into the catch below and treated as an unreadable
              // response, so no other address becomes the QR code.
              if (!approvalUrl.matches("https://admin\\.tvpairing\\.example/tv-pair#challenge="
                  + "[A-Za-z0-9_-]{43}")) {
                throw new Exception();
              }
              keys = payload;
              challenge = result;
              // The five-minute window counts from when the request started, not when it returned,
              // so a slow reply cannot extend it.
              challengeUntil = pollStarted + 300000;
              notice = "";
            } else if (action.equals("poll")) {
              String state = result.getString("state");
              if (state.equals("approved")) {
                // On approval the poll secret is dropped and the device id saved with the device
                // secret, so later syncs take the guide branch.
                deviceId = result.getString("deviceId");
                keys.put("deviceId", deviceId);
                keys.remove("pollSecret");
                vault.save(keys.toString());
                challenge = null;
                notice = "Opening your property…";
              } else if (state.equals("pending")) {
                notice = "";
              } else {
                // Any state other than approved or pending discards the pairing; reset bumps
                // generation and re-renders, so nothing below may run.
                reset();
                return;
              }
            } else {
              long serverNow = Instant.parse(result.getString("serverTime")).toEpochMilli();
              // Example: a server clock 10000 ms ahead of the local wall clock gives clockOffset
              // 10000.
              clockOffset = serverNow - System.currentTimeMillis();
              // GuideLease throws if the lease is out of range or already used up, which lands in
              // the catch below and clears the guide.
              validUntil = GuideLease.deadline(
                  result.getString("serverTime"),
                  result.getString("expiresAt"),
                  pollStarted,
                  SystemClock.elapsedRealtime());
              // A response arriving while paused is not kept, so the state cleared by onPause
              // holds.
              guide = active ? result : null;
              HomeOverrideMode.guide(this, result, pollStarted, validUntil);
              notice = "";
            }
            if (!active) return;
            if (guide != null) {
              // Fingerprint of the displayed sections; the screen is rebuilt only when it changes,
              // so an unchanged refresh keeps focus and scroll.
              String content = guide.optJSONObject("guide") + "|"
                  + guide.optJSONObject("currentStay") + "|"
                  + guide.optJSONObject("messages") + "|"
                  + guide.optJSONObject("weather") + "|"
                  + guide.optJSONArray("watchApps") + "|"
                  + guide.opt("tvSetupUntil");
              if (!content.equals(shownGuide)) {
                shownGuide = content;
                render();
              }
              // Called on each accepted guide; it returns early when the chosen photo address is
              // unchanged.
              loadPhoto();
            } else {
              render();
            }
          } catch (Exception ignored) {
            guide = null;
            shownGuide = "";
            propertyPhoto = null;
            photoUrl = "";
            validUntil = 0;
            notice = "Unable to read the property response.";
            if (active) render();
          }
        });
      } catch (Exception e) {
        handler.post(() -> {
          if (generation != this.generation) return;
          busy = false;
          if (e instanceof AccountApi.Failure) {
            AccountApi.Failure failure = (AccountApi.Failure) e;
            // A 401 or 404 is treated as lost credentials: stored keys, the vault key and the home
            // override state are cleared, and the next tick starts a fresh challenge.
            if (failure.status == 401 || failure.status == 404) {
              guide = null;
              propertyPhoto = null;
              photoUrl = "";
              shownGuide = "";
              validUntil = 0;
              vault.clear();
              HomeOverrideMode.clearMaintenance(this);
              HomeOverrideMode.endInstaller(this);
              HomeOverrideMode.setEnabled(this, false);
              deviceId = "";
              keys = null;
              challenge = null;
            }
          }
          notice = "Unable to connect. Check your connection; the TV will retry.";
          if (active) render();
        });
      }
    });
  }

  /**
   * Locks the same monitor as the challenge save in sync, so that save either finishes before the
   * vault is cleared or sees the new generation and skips.
   */
  private synchronized void reset() {
    HomeOverrideMode.clearMaintenance(this);
    HomeOverrideMode.endInstaller(this);
    HomeOverrideMode.setEnabled(this, false);
    generation++;
    busy = false;
    guide = null;
    propertyPhoto = null;
    photoUrl = "";
    shownGuide = "";
    challenge = keys = null;
    deviceId = "";
    validUntil = 0;
    vault.clear();
    notice = "";
    render();
  }

  /**
   * Converts dp to pixels with rounding; for example 48 at density 2.0 gives 96.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    // Text of 30 and above uses weight 700, smaller text 400.
    view.setTypeface(TvBrand.font(this, size >= 30 ? 700 : 400));
    view.setTextColor(Color.rgb(7, 55, 71));
    view.setPadding(0, dp(8), 0, dp(12));
    return view;
  }

  /**
   * Picks the guide's hero photo, falling back to the first photo entry, and loads it off the main
   * thread.
   */
  private void loadPhoto() {
    JSONObject host = guide == null ? null : guide.optJSONObject("guide");
    if (host == null) return;
    JSONArray photos = host.optJSONArray("photos");
    String hero = host.optString("heroPhotoId", "");
    String address = "";
    if (photos != null) {
      for (int index = 0; index < photos.length(); index++) {
        JSONObject photo = photos.optJSONObject(index);
        if (photo == null) continue;
        // Example: photos a then b with heroPhotoId b; a is taken first as the fallback, then b
        // matches and ends the loop.
        if (address.isEmpty() || hero.equals(photo.optString("id"))) {
          address = photo.optString("url");
          if (hero.equals(photo.optString("id"))) break;
        }
      }
    }
    if (address.equals(photoUrl)) return;
    photoUrl = address;
    propertyPhoto = null;
    if (address.isEmpty()) {
      render();
      return;
    }
    int generation = this.generation;
    String requested = address;
    photoWorker.execute(() -> {
      try {
        Bitmap loaded = TvPhoto.load(requested);
        handler.post(() -> {
          // The bitmap is used only if the activity is visible, has not been reset, still holds a
          // guide, and still wants this URL, since a newer guide may have chosen another photo.
          if (active
              && generation == this.generation
              && guide != null
              && photoUrl.equals(requested)) {
            propertyPhoto = loaded;
            render();
          }
        });
      } catch (Exception e) {
        // A failed load forgets the address, so the next guide refresh tries it again.
        handler.post(() -> {
          if (generation == this.generation && photoUrl.equals(requested)) photoUrl = "";
        });
      }
    });
  }

  /**
   * Asks TvStayTimeline for the stay phase at the server-corrected time, using the property time
   * zone (UTC by default) and the stay's arrival and departure; only the enum name is compared.
   */
  private String phaseKey() {
    JSONObject property = guide.optJSONObject("property");
    JSONObject stay = guide.optJSONObject("currentStay");
    return TvStayTimeline.phase(
            property == null ? "UTC" : property.optString("timezone", "UTC"),
            stay == null ? "" : stay.optString("arrivalAt"),
            stay == null ? "" : stay.optString("departureAt"),
            System.currentTimeMillis() + clockOffset)
        .name();
  }

  /**
   * Replaces the whole content view on every call: the guest screen when a guide is held,
   * otherwise the pairing layout.
   */
  private void render() {
    if (guide != null) {
      try {
        // The server-corrected time is written into the guide object so the guest screen can read
        // it.
        guide.put("_displayNow", System.currentTimeMillis() + clockOffset);
      } catch (Exception ignored) {}
      phaseShown = phaseKey();
      // The focused view's tag and the message scroll position are read from the old screen before
      // it is replaced.
      View current = ((ViewGroup) findViewById(android.R.id.content))
          .getChildAt(0);
      View focused = getCurrentFocus();
      Object focusedKey = focused == null ? null : focused.getTag();
      ScrollView currentScroll = current == null
          ? null
          : current.findViewWithTag("tv-message-scroll");
      int scroll = currentScroll == null ? 0 : currentScroll.getScrollY();
      TvGuestScreen host = new TvGuestScreen(
          this,
          guide,
          propertyPhoto,
          page,
          value -> {
            if (value.equals("Welcome")) history.clear();
            else history.push(page);
            page = value;
            render();
          });
      View screen = host.build();
      // Focus and scroll are restored only when the new screen carries the same tag as the old
      // one.
      boolean preserve = current != null
          && screen.getTag().equals(current.getTag());
      setContentView(screen);
      if (preserve) {
        View restored = focusedKey == null ? null : screen.findViewWithTag(focusedKey);
        if (restored != null) restored.requestFocus();
        ScrollView scrollView = screen.findViewWithTag("tv-message-scroll");
        if (scrollView != null) {
          // Posted so the scroll is applied after the new view has been laid out.
          scrollView.post(() -> scrollView.scrollTo(0, scroll));
        }
      }
      return;
    }
    // Pairing view: a text column on the left takes the spare width, and a 320 dp column on the
    // right holds the QR code and notice.
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setBackgroundColor(Color.rgb(251, 248, 241));
    root.setPadding(dp(48), dp(30), dp(48), dp(30));
    setContentView(root);
    LinearLayout copy = new LinearLayout(this);
    copy.setOrientation(LinearLayout.VERTICAL);
    root.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    copy.addView(TvBrand.logo(this, false, false), new LinearLayout.LayoutParams(dp(300), dp(56)));
    copy.addView(text("A warm welcome.\nOn the big screen.", 40));
    copy.addView(text("Scan with your phone, sign in and choose this TV’s property.", 22));
    copy.addView(text("Your account password stays on your phone.", 16));
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setGravity(Gravity.CENTER);
    root.addView(body, new LinearLayout.LayoutParams(dp(320), LinearLayout.LayoutParams.MATCH_PARENT));
    // A QR code is drawn only while a challenge is held; if encoding or reading fails, the column
    // keeps just the notice.
    if (challenge != null) {
      try {
        BitMatrix matrix = new MultiFormatWriter().encode(
            challenge.getString("approvalUrl"), BarcodeFormat.QR_CODE, 400, 400);
        Bitmap qr = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Copies the 400 by 400 bit matrix pixel by pixel, black for set modules and white
        // otherwise.
        for (int y = 0; y < 400; y++)
          for (int x = 0; x < 400; x++) qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        ImageView image = new ImageView(this);
        image.setImageBitmap(qr);
        image.setContentDescription("Scan to sign in and link this TV");
        body.addView(image, new LinearLayout.LayoutParams(dp(240), dp(240)));
        body.addView(text("Match code: " + challenge.getString("confirmationCode"), 26));
      } catch (Exception ignored) {}
    }
    if (!notice.isEmpty()) body.addView(text(notice, 18));
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) HomeOverrideMode.visible(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Only intents carrying the HomeOverrideMode extra jump back to Welcome and clear history.
    if (intent.hasExtra(HomeOverrideMode.EXTRA)) {
      history.clear();
      page = "Welcome";
      render();
    }
  }

  @Override
  public void onBackPressed() {
    // Back walks the history; from Welcome it leaves only when HomeOverrideMode.active is false,
    // otherwise it stays and re-renders.
    if (!page.equals("Welcome")) {
      page = history.isEmpty() ? "Welcome" : history.pop();
      render();
    } else if (!HomeOverrideMode.active(this)) {
      super.onBackPressed();
    } else {
      history.clear();
      render();
    }
  }
}
