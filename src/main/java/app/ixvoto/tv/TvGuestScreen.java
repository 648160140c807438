/*
 * Builds the complete view tree for one TV guest page from a JSON payload, an optional background
 * photograph and a page name, and returns the root for the caller to show. build() stacks the
 * photograph, a left-to-right gradient scrim and a padded content column, then branches on the
 * page. The Welcome page gets greeting copy, stay dates, a weather card and a row of six
 * navigation tiles. Other pages get a title with a back button and a scrolling body holding
 * watch-app tiles, messages, pages rendered by TvGuidePages, or fallback cards. Page changes reach
 * the Navigate callback as target strings. Message read state lives in a private preferences file
 * keyed by the payload's message scope, and the Messages page records the newest id before the
 * unread count is taken.
 */
package app.ixvoto.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Large native TV guest UI built from the guest data and property photograph.
 * Every screen uses a translucent left-to-right scrim so text remains readable
 * on the photograph.
 */
public final class TvGuestScreen {
    /**
     * Callback that receives a target page name such as "Welcome", "Messages" or a tile label;
     * this class only reports the choice and leaves what is shown next to the receiver.
     */
    public interface Navigate { void open(String target); }

    private final Activity activity;
    private final JSONObject data;
    private final Bitmap photo;
    private final String page;
    private final Navigate nav;
    /**
     * Palette values; text() compares its colour argument with cream and sage by exact value to
     * decide on a shadow, so a slightly different shade gets no shadow.
     */
    private final int cream = 0xFFFBF8F1;
    private final int teal = 0xFF073747;
    private final int sage = 0xFFA6B7A5;

    /**
     * Holds references only; no views are created until build() runs, and the page string decides
     * which branch build() takes.
     */
    public TvGuestScreen(Activity a, JSONObject d, Bitmap p, String page, Navigate nav) {
        activity = a; data = d; photo = p; this.page = page; this.nav = nav;
    }

    /**
     * Converts density-independent units to pixels with rounding; at density 2.0, dp(14) gives 28,
     * and at 1.5, dp(3) gives 4.5, which rounds to 5.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Font weight follows size: 30 and above is 700, 20 to 29 is 600, below 20 is 400, so a
     * size-34 title is bold and a size-18 intro is regular unless the caller resets the typeface.
     */
    private TextView text(String s, int size, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setTypeface(TvBrand.font(activity, size >= 30 ? 700 : size >= 20 ? 600 : 400));
        t.setIncludeFontPadding(false);
        // The match is by exact colour value, so teal text on cream cards never gets the shadow.
        if (color == cream || color == Color.WHITE || color == sage) {
            // Light text gets a faint dark shadow against the photograph.
            t.setShadowLayer(dp(2), 0f, dp(1), 0x99073747);
        }
        return t;
    }

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    /**
     * Appends a spacer 1 pixel wide whose height goes through dp(), so gap(c, 14) is 28 px tall at
     * density 2.
     */
    private void gap(LinearLayout c, int h) {
        c.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(h)));
    }

    /**
     * Rounded rectangle with a 14dp radius used for cards, chips and button states; a stroke
     * colour of 0 means no outline at all.
     */
    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(14));
        if (stroke != 0) g.setStroke(dp(3), stroke);
        return g;
    }

    /**
     * Null-tolerant lookup: a missing object and a missing key both yield the fallback, so build()
     * can read optional sections such as property or overview without separate checks.
     */
    private String value(JSONObject source, String key, String fallback) {
        return source == null ? fallback : source.optString(key, fallback);
    }

    /**
     * Light selects cream text on a translucent teal fill, otherwise teal on cream; compact puts a
     * larger 26dp icon above the label instead of a 22dp icon to its left, as used by the Welcome
     * tile row.
     */
    private Button button(String label, String icon, Runnable run, boolean light, boolean compact) {
        Button b = new Button(activity);
        // The tag identifies the button by icon and label.
        b.setTag("nav:" + icon + ":" + label);
        b.setText(label);
        b.setTextSize(compact ? 15 : 18);
        b.setTypeface(TvBrand.font(activity, 600));
        b.setAllCaps(false);
        b.setTextColor(light ? cream : teal);
        b.setPadding(dp(compact ? 8 : 22), dp(10), dp(compact ? 8 : 22), dp(10));
        b.setMinHeight(dp(54));
        b.setCompoundDrawablePadding(dp(compact ? 7 : 12));
        Drawable iconDrawable = TvIcons.make(activity, icon, light ? cream : teal, compact ? 26 : 22);
        if (compact) b.setCompoundDrawables(null, iconDrawable, null, null);
        else b.setCompoundDrawables(iconDrawable, null, null, null);
        // The focused state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set that follows matches every state.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, box(cream, 0xFFE9C784));
        state.addState(new int[]{}, box(light ? 0xD0073747 : cream, 0x55536D60));
        b.setBackground(state);
        // Removing the state list animator drops the default elevation and press animation, so
        // only the background swap marks focus.
        b.setStateListAnimator(null);
        // On each focus change the text and icon colour are recomputed: a focused button is always
        // teal on the cream focus fill, and a light button returns to cream when focus leaves; the
        // icon is rebuilt because TvIcons.make is given a fixed colour.
        b.setOnFocusChangeListener((v, focused) -> {
            b.setTextColor(focused || !light ? teal : cream);
            b.setCompoundDrawables(null, null, null, null);
            Drawable focusedIcon = TvIcons.make(activity, icon, focused || !light ? teal : cream, compact ? 26 : 22);
            if (compact) b.setCompoundDrawables(null, focusedIcon, null, null);
            else b.setCompoundDrawables(focusedIcon, null, null, null);
        });
        // The Runnable runs on every click; build() passes lambdas that call nav.open or
        // LauncherMode.show.
        b.setOnClickListener(v -> run.run());
        return b;
    }

    /**
     * Creates a fresh tree on each call and returns the root FrameLayout; on the Messages page it
     * also writes the read marker to preferences.
     */
    public View build() {
        JSONObject property = data.optJSONObject("property");
        JSONObject guide = data.optJSONObject("guide");
        // Each lookup tolerates an absent section; overview stays null when guide is missing, and
        // value() then supplies every fallback.
        JSONObject overview = guide == null ? null : guide.optJSONObject("overview");
        JSONObject stay = data.optJSONObject("currentStay");
        String timezone = value(property, "timezone", "UTC");
        // An optional "_displayNow" epoch-millisecond value replaces the current time when working
        // out the stay phase, so a payload can fix the greeting to a chosen moment.
        long now = data.optLong("_displayNow", System.currentTimeMillis());
        // The phase chooses between the greeting variants below and whether stay dates are shown;
        // empty strings are passed when the stay or its timestamps are missing.
        TvStayTimeline.Phase phase = TvStayTimeline.phase(timezone,
                value(stay, "arrivalAt", ""), value(stay, "departureAt", ""), now);
        // Messages are ignored without a current stay, which keeps the unread count at zero and
        // the scope in the screen tag empty.
        JSONObject messages = stay == null ? null : data.optJSONObject("messages");
        // Opening the Messages page marks the messages as read.
        if (page.equals("Messages")) markMessagesRead(messages);
        // Counted after the marking above, so on the Messages page the count already reflects this
        // visit.
        int unread = unreadMessages(messages);
        boolean welcome = page.equals("Welcome");

        // Children are stacked bottom to top in add order: teal background, photograph, scrim,
        // content column, and on Welcome the weather card last.
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(teal);
        // Without a photograph the solid teal background shows through the scrim.
        if (photo != null) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(photo);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("Property photograph");
            root.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        View scrim = new View(activity);
        // Three stops run from a dense tint on the left, where text sits, to a nearly clear right
        // edge; content pages use denser first and middle stops than Welcome.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{welcome ? 0xA7073747 : 0xAC073747, welcome ? 0x6A073747 : 0x9D073747, 0x22073747}));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout content = column();
        content.setPadding(dp(42), dp(26), dp(42), dp(24));
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(TvBrand.logo(activity, true, false), new LinearLayout.LayoutParams(dp(260), dp(49)));
        // Zero-width weighted spacer pushes the clock and any following buttons to the right edge
        // of the top bar.
        top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        // The clock follows the property timezone, not the TV's, and both 12- and 24-hour formats
        // get the same 24-hour pattern, so the device's hour setting does not change it.
        TextClock clock = new TextClock(activity);
        clock.setTimeZone(timezone);
        clock.setFormat24Hour("EEE, d MMM · HH:mm");
        clock.setFormat12Hour("EEE, d MMM · HH:mm");
        clock.setTextColor(cream);
        clock.setTextSize(16);
        clock.setTypeface(TvBrand.font(activity, 500));
        clock.setPadding(dp(10), dp(4), dp(10), dp(4));
        clock.setBackground(box(0xB3073747, 0));
        top.addView(clock);
        // The TV setup entry is only offered when this device may be configured.
        if (HomeOverrideMode.mayConfigure(activity)) {
            Button setupFromGuest = button("TV setup", "calendar", () -> LauncherMode.show(activity),
                    true, false);
            LinearLayout.LayoutParams setupParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(50));
            setupParams.leftMargin = dp(12);
            top.addView(setupFromGuest, setupParams);
        }
        // The unread pill is left off Welcome, where the Messages tile carries its own count
        // badge.
        if (unread > 0 && !welcome) {
            // Pluralised label, e.g. 3 gives "3 new messages"; the tag is then replaced with
            // "nav:notification" to tell it apart from the Messages tile.
            Button badge = button(unread == 1 ? "1 new message" : unread + " new messages", "message",
                    () -> nav.open("Messages"), true, false);
            badge.setTag("nav:notification");
            LinearLayout.LayoutParams push = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(50));
            push.leftMargin = dp(18);
            top.addView(badge, push);
        }
        content.addView(top);

        if (welcome) {
            ScrollView copyScroll = new ScrollView(activity);
            // The generated id lets each tile send Up focus to this scroll view and lets the
            // scroll view send Down focus to the first tile.
            copyScroll.setId(View.generateViewId());
            copyScroll.setTag("welcome-copy");
            copyScroll.setFillViewport(true);
            // Focusable so the D-pad can move into the welcome copy and scroll it when it outgrows
            // the space.
            copyScroll.setFocusable(true);
            copyScroll.setClipToPadding(false);
            copyScroll.setPadding(0, dp(12), dp(8), dp(12));

            LinearLayout copy = column();
            copy.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0x80073747, 0x00073747}));
            copyScroll.addView(copy, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Weight 1 with zero height gives the copy all the vertical space left after the top
            // bar, date chip, tiles and hint.
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
            // The 254dp margin plus the 42dp content padding keeps the copy 296dp from the right
            // edge, clear of the 220dp weather card placed 42dp in from that edge.
            copyParams.rightMargin = dp(254);
            content.addView(copyScroll, copyParams);
            copy.addView(text(value(property, "name", "Your holiday home") + "  ·  " +
                    value(overview, "town", ""), 18, sage));
            gap(copy, 14);
            // The first name is dropped in the GENERAL phase, so that phase always uses an unnamed
            // greeting.
            String first = phase == TvStayTimeline.Phase.GENERAL ? ""
                    : value(stay, "firstName", "");
            String heading;
            // Each phase has a named and an unnamed variant; DEPARTURE with a first name gives
            // "One last morning, <name>." plus the thank-you line, and any phase other than
            // DEPARTURE or STAY uses the welcome wording.
            if (phase == TvStayTimeline.Phase.DEPARTURE) {
                heading = (first.isEmpty() ? "One last morning."
                        : "One last morning, " + first + ".") + "\nThank you for staying.";
            } else if (phase == TvStayTimeline.Phase.STAY) {
                heading = (first.isEmpty() ? "A day to make your own."
                        : "Enjoy your stay, " + first + ".") + "\nMake today yours.";
            } else {
                heading = first.isEmpty()
                        ? "A little time.\nA place of your own."
                        : "Welcome, " + first + ".\nMake yourself at home.";
            }
            // Long greetings use a smaller text size.
            TextView title = text(heading, heading.length() > 70 ? 32 : 40, Color.WHITE);
            // Threshold example: a heading of 71 characters, counting its line break, is set at
            // 32, while one of 70 stays at 40.
            title.setTypeface(TvBrand.font(activity, 700));
            title.setLineSpacing(dp(3), 1f);
            title.setTag("welcome-heading");
            copy.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            gap(copy, 16);
            JSONObject departure = guide == null ? null : guide.optJSONObject("departure");
            // DEPARTURE swaps the guide's intro for its departure message, each with its own
            // fallback text.
            TextView intro = text(phase == TvStayTimeline.Phase.DEPARTURE
                    ? value(departure, "message",
                        "We hope you have had a wonderful stay. Have a safe journey home.")
                    : value(overview, "intro", "Settle in, slow down and enjoy your stay."), 18, cream);
            intro.setTag("welcome-intro");
            intro.setLineSpacing(dp(3), 1f);
            copy.addView(intro, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Outside GENERAL the date chip goes into content below the scroll area, not into the
            // scrolling copy.
            if (phase != TvStayTimeline.Phase.GENERAL) {
                // This spacer is added before parsing, so it stays even when the chip is skipped.
                gap(content, 10);
                try {
                    // An unknown timezone id, a missing stay object or a missing key all throw
                    // inside this block and end in the same catch.
                    java.time.ZoneId zone = java.time.ZoneId.of(timezone);
                    // The dates are omitted entirely when a timestamp cannot be parsed.
                    String dates = java.time.Instant.parse(stay.getString("arrivalAt"))
                            .atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("d MMM")) +
                            " – " +
                            java.time.Instant.parse(stay.getString("departureAt"))
                                    .atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy"));
                    // Arrival shows day and short month, departure adds the year, joined by a
                    // dash.
                    TextView range = text(dates, 16, sage);
                    range.setCompoundDrawables(TvIcons.make(activity, "calendar", sage, 18),
                            null, null, null);
                    range.setCompoundDrawablePadding(dp(10));
                    range.setTag("stay-dates");
                    range.setPadding(dp(10), dp(4), dp(10), dp(4));
                    range.setBackground(box(0xB3073747, 0));
                    content.addView(range, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                    gap(content, 12);
                } catch (Exception ignored) {
                    // Malformed stay timestamps must not prevent the rest of the screen from opening.
                }
            }
            // Added to root rather than content, so the card floats at the right over the
            // photograph, outside the column layout.
            weather(root, overview, timezone);

            // Tile order is fixed; each label serves both as the navigation target and as the key
            // for icon().
            String[] labels = {"Explore", "House guide", "Messages", "Watch", "Wi-Fi", "Your stay"};
            LinearLayout targets = new LinearLayout(activity);
            Button firstVisibleTarget = null;
            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];
                String icon = icon(label);
                // Each lambda captures its own label, so every tile opens its own page.
                Runnable open = () -> nav.open(label);
                Button tile = button(label, icon, open, true, true);
                // Up from any tile returns to the welcome copy.
                tile.setNextFocusUpId(copyScroll.getId());
                // Equal weights share the row width; every tile except the last gets a 12dp right
                // margin, so no gap trails the row.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(82), 1f);
                if (i < labels.length - 1) p.rightMargin = dp(12);
                // The Messages tile is wrapped for its count badge, but the focus wiring below
                // still uses the inner button.
                targets.addView(label.equals("Messages") ? messageTile(tile, unread) : tile, p);
                // Every iteration creates a tile, so this always ends up as the first tile,
                // Explore.
                if (firstVisibleTarget == null) firstVisibleTarget = tile;
            }
            content.addView(targets);
            // The first tile gets an id so Down from the copy lands on it, and it takes initial
            // focus so the screen opens on the tile row.
            if (firstVisibleTarget != null) {
                firstVisibleTarget.setId(View.generateViewId());
                copyScroll.setNextFocusDownId(firstVisibleTarget.getId());
                firstVisibleTarget.requestFocus();
            }
            gap(content, 12);
            content.addView(text("Left / Right to explore · OK to open · Up to read the welcome", 13, 0xFFE8EEE6));
        } else {
            gap(content, 20);
            LinearLayout heading = new LinearLayout(activity);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            // Prefixed pages such as "Explore|Beaches" show the text after the 8-character prefix,
            // giving "Beaches"; unmatched pages show their own name as the title.
            String title = page.equals("Your stay") ? "Enjoy every little moment." :
                    page.equals("House guide") ? "Good to know." :
                    page.startsWith("Place|") ? "A place to discover." :
                    page.startsWith("FAQ|") ? "A little help." :
                    page.startsWith("Explore|") ? page.substring(8) :
                    page.equals("Explore") ? "A day your way." : page;
            TextView h2 = text(title, 34, Color.WHITE);
            h2.setTypeface(TvBrand.font(activity, 700));
            heading.addView(h2, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            // The back button always targets Welcome, whatever page came before.
            Button back = button("Welcome", "back", () -> nav.open("Welcome"), true, false);
            heading.addView(back);
            content.addView(heading);
            gap(content, 16);

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            // A focusable container lets the D-pad scroll through long content.
            scroll.setFocusable(true);
            if (page.equals("Messages")) scroll.setTag("tv-message-scroll");
            LinearLayout body = column();
            scroll.addView(body);
            content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            // Back takes initial focus on content pages; the Watch branch moves it to the first
            // app tile when there is one.
            back.requestFocus();

            if (page.equals("Watch")) {
                body.addView(text("Open an app to watch. Your own accounts and subscriptions apply.", 18, cream));
                // A present watchApps key is used even when empty, so an empty array shows no
                // tiles instead of the default four; a non-array value gives null and leads to the
                // same empty-state text.
                JSONArray configured = data.has("watchApps") ? data.optJSONArray("watchApps")
                        : new JSONArray(Arrays.asList("youtube", "netflix", "prime", "disney"));
                ArrayList<ImageButton> targetButtons = new ArrayList<>();
                ArrayList<LinearLayout> appTiles = new ArrayList<>();
                // Each service key is shown at most once.
                HashSet<String> seen = new HashSet<>();
                if (configured != null) {
                    // Only the first four entries are examined, so unknown keys, duplicates or
                    // apps without an icon among them reduce the tile count instead of letting
                    // later entries fill in.
                    for (int i = 0; i < Math.min(configured.length(), 4); i++) {
                        String key = configured.optString(i);
                        WatchLaunchPolicy.Service service = WatchLaunchPolicy.service(key);
                        // seen.add runs only after a successful service lookup and returns false
                        // for a repeated key, which skips it.
                        if (service == null || !seen.add(key)) continue;
                        Drawable iconDrawable = TvWatchApps.icon(activity, service);
                        // A null icon is treated as the app being unavailable, so no tile is made.
                        if (iconDrawable == null) continue;
                        LinearLayout tile = watchTile(service, iconDrawable);
                        appTiles.add(tile);
                        // Relies on watchTile adding its ImageButton as the first child of the
                        // group.
                        targetButtons.add((ImageButton) tile.getChildAt(0));
                    }
                }
                // The back button needs an id so the app tiles can link focus to it.
                back.setId(View.generateViewId());
                if (targetButtons.isEmpty()) {
                    gap(body, 24);
                    body.addView(text("No selected streaming apps are installed on this TV. Ask your host for help, or return to your house guide.", 20, cream));
                } else {
                    // A weighted spacer pushes the centred row of app tiles down.
                    body.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1f));
                    LinearLayout row = new LinearLayout(activity);
                    row.setTag("watch-app-row");
                    row.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.setBaselineAligned(false);
                    row.setPadding(0, dp(16), 0, dp(12));
                    // Focus is wired explicitly: Up goes to back, Down stays on the same tile, and
                    // Left and Right clamp at the ends, so with three tiles the first tile's Left
                    // and the third tile's Right point to themselves.
                    for (int t = 0; t < targetButtons.size(); t++) {
                        ImageButton tile = targetButtons.get(t);
                        tile.setNextFocusUpId(back.getId());
                        tile.setNextFocusDownId(tile.getId());
                        tile.setNextFocusLeftId(targetButtons.get(Math.max(0, t - 1)).getId());
                        tile.setNextFocusRightId(targetButtons.get(Math.min(targetButtons.size() - 1, t + 1)).getId());
                        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(dp(112), WRAP_CONTENT);
                        if (t < targetButtons.size() - 1) tileParams.rightMargin = dp(24);
                        row.addView(appTiles.get(t), tileParams);
                    }
                    body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    // Down from back enters the row at the first tile, which also takes initial
                    // focus.
                    back.setNextFocusDownId(targetButtons.get(0).getId());
                    targetButtons.get(0).requestFocus();
                }
            } else if (page.equals("Messages")) {
                renderMessages(body, messages, timezone);
            } else if (!new TvGuidePages(activity, guide, body, nav, stay).render(page)) {
                if (page.equals("Your stay")) {
                    // A missing property name or town leaves that side of the separator empty.
                    addCard(body, "Your place", value(property, "name", "") + " · " + value(overview, "town", ""));
                    if (phase != TvStayTimeline.Phase.GENERAL) {
                        // Stay timestamps are shown in the property's timezone.
                        try {
                            java.time.ZoneId zone = java.time.ZoneId.of(timezone);
                            addCard(body, "Your arrival", java.time.Instant.parse(stay.getString("arrivalAt")).atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM · HH:mm")));
                            addCard(body, "Your checkout", java.time.Instant.parse(stay.getString("departureAt")).atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM · HH:mm")));
                        } catch (Exception ignored) {
                        }
                    }
                    addCard(body, "Make yourself at home", value(overview, "intro", "Your personal guest guide has the details for your stay."));
                    // The attribution card appears only when the payload carries a weather object.
                    if (data.optJSONObject("weather") != null) {
                        addCard(body, "Local weather", "Forecast supplied by MET Norway · api.met.no\nCC BY 4.0 · creativecommons.org/licenses/by/4.0\nTemperature rounded for display. Forecasts can change.");
                    }
                } else {
                    // Every other unhandled page, including House guide, gets this menu together
                    // with the guide's sections.
                    menu(body, "Wi-Fi & connection", "wifi", "Wi-Fi");
                    // The phone entry appears only when the stay has a non-empty mobileGuideUrl.
                    if (stay != null && !stay.optString("mobileGuideUrl").isEmpty()) menu(body, "Open on your phone", "phone", "Mobile guide");
                    JSONArray houseSections = guide == null ? null : guide.optJSONArray("houseGuide");
                    if (houseSections != null) {
                        for (int i = 0; i < houseSections.length(); i++) {
                            JSONObject section = houseSections.optJSONObject(i);
                            if (section != null) {
                                String sectionTitle = section.optString("title");
                                // Lowercasing with Locale.ROOT keeps the match independent of the
                                // device language; e.g. "Check-in & keys" contains "check-in" and
                                // is skipped.
                                String normalised = sectionTitle.toLowerCase(Locale.ROOT);
                                if (normalised.contains("arrival") || normalised.contains("entry") ||
                                        normalised.contains("check-in") || normalised.contains("getting in")) {
                                    continue; // Arrival and entry sections are left out of the house guide.
                                }
                                addCard(body, sectionTitle, section.optString("body"));
                            }
                        }
                    }
                    // The Messages entry needs a current stay, matching build()'s rule that
                    // messages are read only with one.
                    if (stay != null) menu(body, "Messages from your host", "message", "Messages");
                    menu(body, "Frequently asked questions", "faq", "FAQs");
                    menu(body, "Your stay", "calendar", "Your stay");
                    menu(body, "Departure details", "departure", "Departure");
                }
            }

            gap(content, 8);
            // Watch gets left/right hints for its tile row; every other content page gets the
            // scrolling hint.
            content.addView(text(page.equals("Watch") ?
                    "Left / Right to choose · OK to open · Up for Welcome · Back to return" :
                    "Use Up / Down to read · Back returns to the previous screen", 13, 0xFFE8EEE6));
        }
        // The tag identifies the screen and the message scope.
        root.setTag("screen:" + page + ":" + (messages == null ? "" : messages.optString("scope")));
        // The tag set just above reads, for example, "screen:Watch:" when there are no messages.
        return root;
    }

    /**
     * Wrap the already focusable Messages button in a non-interactive count so
     * the notification is visible without changing D-pad navigation.
     */
    private View messageTile(Button tile, int unread) {
        // The count lives in the content description of the focused button, e.g. "Messages, 1
        // unread message", so it is announced without a separate stop.
        tile.setContentDescription(unread > 0
                ? "Messages, " + unread + (unread == 1 ? " unread message" : " unread messages")
                : "Messages");
        FrameLayout layer = new FrameLayout(activity);
        layer.addView(tile, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (unread > 0) {
            // Counts above 99 collapse to "99+", and the badge widens from 24dp to 36dp to fit it.
            TextView count = text(unread > 99 ? "99+" : Integer.toString(unread), 14, Color.WHITE);
            count.setTypeface(TvBrand.font(activity, 700));
            // Clears the shadow that text() adds to white text.
            count.setShadowLayer(0f, 0f, 0f, 0);
            count.setGravity(Gravity.CENTER);
            count.setTag("messages-unread-badge");
            // It is decorative and self-describing, never a second D-pad stop.
            count.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            count.setFocusable(false);
            count.setClickable(false);
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(0xFFD32F3C);
            badge.setCornerRadius(dp(12));
            count.setBackground(badge);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    dp(unread > 99 ? 36 : 24), dp(24), Gravity.TOP | Gravity.RIGHT);
            params.topMargin = dp(7);
            params.rightMargin = dp(8);
            layer.addView(count, params);
        }
        return layer;
    }

    /**
     * A large raster icon with a quiet textual label. The full rectangle is the
     * D-pad target, colour changes identify focus, and the image alone is never
     * the only information communicated.
     */
    private LinearLayout watchTile(WatchLaunchPolicy.Service service, Drawable iconDrawable) {
        String label = WatchLaunchPolicy.label(service);
        LinearLayout group = column();
        group.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageButton tile = new ImageButton(activity);
        // The id must exist before build() wires Left, Right, Up and Down focus between tiles.
        tile.setId(View.generateViewId());
        tile.setTag("watch:" + WatchLaunchPolicy.id(service));
        tile.setContentDescription(label);
        // Focusable in touch mode too, so requestFocus still takes effect when the device is in
        // touch mode.
        tile.setFocusable(true);
        tile.setFocusableInTouchMode(true);
        tile.setPadding(dp(24), dp(24), dp(24), dp(24));
        tile.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.setImageDrawable(iconDrawable);
        tile.setStateListAnimator(null);
        // Built separately from the button states because these outlines are 1dp and 2dp instead
        // of box()'s 3dp.
        GradientDrawable unfocused = box(0xD0073747, 0);
        unfocused.setStroke(dp(1), 0x66536D60);
        GradientDrawable focused = box(cream, 0);
        focused.setStroke(dp(2), 0xFFE9C784);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{}, unfocused);
        tile.setBackground(state);
        group.addView(tile, new LinearLayout.LayoutParams(dp(112), dp(112)));

        gap(group, 10);
        TextView name = text(label, 18, cream);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        // Hidden from accessibility since the tile's content description already carries the same
        // label.
        name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        group.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));

        // The label is not focusable, so focus on the image button restyles it: bolder and white
        // while focused, medium cream otherwise.
        tile.setOnFocusChangeListener((v, hasFocus) -> {
            name.setTypeface(TvBrand.font(activity, hasFocus ? 700 : 500));
            name.setTextColor(hasFocus ? Color.WHITE : cream);
        });
        // Clicking hands the service to TvWatchApps.open; the Navigate callback is not involved.
        tile.setOnClickListener(v -> TvWatchApps.open(activity, service));
        return group;
    }

    /**
     * Maps a page label to an icon key; any unlisted label, including "Your stay", gets
     * "calendar".
     */
    private String icon(String label) {
        return label.equals("Watch") ? "watch" : label.equals("Messages") ? "message" :
                label.equals("House guide") ? "home" : label.equals("Explore") ? "compass" :
                label.equals("Wi-Fi") ? "wifi" : label.equals("FAQs") ? "faq" :
                label.equals("Departure") ? "departure" : "calendar";
    }

    /** Count only messages after the device-local read marker. */
    private int unreadMessages(JSONObject messages) {
        // Returns 0 without a scope or items; null entries are skipped, and an item without an id
        // contributes an empty string.
        if (messages == null) return 0;
        String scope = messages.optString("scope", "");
        JSONArray items = messages.optJSONArray("items");
        if (scope.isEmpty() || items == null) return 0;
        java.util.List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) ids.add(item.optString("id"));
        }
        // Reads the marker from the same preferences file and scope key that markMessagesRead
        // writes.
        String lastRead = activity.getSharedPreferences("hhos-message-read", Activity.MODE_PRIVATE)
                .getString(scope, "");
        return MessageReadState.unread(ids, lastRead);
    }

    /**
     * Stores the id of the last item as the read marker, so the items are taken as oldest first;
     * renderMessages shows them in reverse with the newest on top.
     */
    private void markMessagesRead(JSONObject messages) {
        if (messages == null) return;
        JSONArray items = messages.optJSONArray("items");
        String scope = messages.optString("scope", "");
        // An empty list leaves any earlier marker unchanged.
        if (scope.isEmpty() || items == null || items.length() == 0) return;
        JSONObject newest = items.optJSONObject(items.length() - 1);
        if (newest != null) {
            // apply() updates the in-memory preferences at once, so the unreadMessages call that
            // follows in build() already sees the new marker.
            activity.getSharedPreferences("hhos-message-read", Activity.MODE_PRIVATE)
                    .edit().putString(scope, newest.optString("id")).apply();
        }
    }

    /**
     * Shows one placeholder card when there are no items; otherwise one card per message from last
     * to first, then a reply prompt.
     */
    private void renderMessages(LinearLayout body, JSONObject payload, String timezone) {
        JSONArray items = payload == null ? null : payload.optJSONArray("items");
        if (items == null || items.length() == 0) {
            addCard(body, "Messages from your host", "Messages for the current stay will appear here. Use your phone’s personal stay link to reply.");
        } else {
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String source = "Property team";
                // A missing or unparseable sentAt or timezone leaves the header as "Property team"
                // alone.
                try {
                    source += " · " + java.time.Instant.parse(item.getString("sentAt"))
                            .atZone(java.time.ZoneId.of(timezone))
                            .format(java.time.format.DateTimeFormatter.ofPattern("d MMM · HH:mm"));
                } catch (Exception ignored) {}
                addCard(body, source, item.optString("body"));
            }
            addCard(body, "Reply on your phone", "Open your personal stay link to continue the conversation with your property team.");
        }
    }

    /**
     * Package-private full-width button, 62dp tall with a 14dp bottom gap; the label is what the
     * guest sees, the target is what nav receives, e.g. "Wi-Fi & connection" opens "Wi-Fi".
     */
    void menu(LinearLayout body, String label, String icon, String target) {
        Button tile = button(label, icon, () -> nav.open(target), false, false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(62));
        p.bottomMargin = dp(14);
        body.addView(tile, p);
    }

    /** A quiet scrimmed card leaves the property photograph visible for guests. */
    private void weather(FrameLayout root, JSONObject overview, String timezone) {
        // Weather comes from the payload root; the overview supplies only the town heading.
        JSONObject w = data.optJSONObject("weather");
        LinearLayout card = column();
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        card.setBackground(box(0xD9073747, 0x55536D60));
        card.addView(text(value(overview, "town", "Local weather"), 16, sage));
        gap(card, 10);
        if (w != null) {
            String s = w.optString("symbol");
            // Keywords are checked in order and the first match wins: a symbol with both "rain"
            // and "thunder" gets the storm icon, and "partlycloudy_night" gets the cloud icon
            // before "night" is checked.
            String kind = s.contains("thunder") ? "storm" : s.contains("snow") ? "snow" :
                    s.contains("rain") ? "rain" : s.contains("cloud") ? "cloud" :
                    s.contains("fog") ? "fog" : s.contains("night") ? "moon" : "sun";
            // A missing temperatureC reads as 0 and shows "0°C".
            TextView temperature = text(w.optInt("temperatureC") + "°C", 32, cream);
            temperature.setCompoundDrawables(TvIcons.make(activity, kind, sage, 38), null, null, null);
            temperature.setCompoundDrawablePadding(dp(12));
            card.addView(temperature);
            gap(card, 8);
            // The description keeps its own order; "partlycloudy" has to be tested before
            // "cloudy", which it also contains.
            card.addView(text(s.contains("thunder") ? "Thunderstorms" : s.contains("sleet") ? "Sleet" :
                    s.contains("snow") ? "Snow" : s.contains("rain") ? "Rain" :
                    s.contains("partlycloudy") ? "Partly cloudy" : s.contains("cloudy") ? "Cloudy" :
                    s.contains("fog") ? "Fog" : s.contains("clearsky") ? "Clear sky" : "Fair", 15, cream));
            gap(card, 8);
            // If forecastAt fails, neither time line is added; if only updatedAt fails, the
            // forecast line stays.
            try {
                java.time.ZoneId zone = java.time.ZoneId.of(timezone);
                card.addView(text("Forecast · " + java.time.Instant.parse(w.getString("forecastAt"))
                        .atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")), 12, cream));
                card.addView(text("Updated " + java.time.Instant.parse(w.getString("updatedAt"))
                        .atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")), 11, 0xFFE8EEE6));
            } catch (Exception ignored) {}
        } else {
            card.addView(text("Weather unavailable", 15, cream));
        }
        gap(card, 8);
        card.addView(text("MET Norway · CC BY 4.0", 10, 0xFFE8EEE6));
        // 220dp wide, vertically centred and 42dp in from the right edge, matching the content
        // column's side padding.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(220), WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        p.rightMargin = dp(42);
        root.addView(card, p);
    }

    /**
     * Package-private cream card with a teal size-23 title at weight 600 and a size-18 body, each
     * card followed by a 14dp bottom margin.
     */
    void addCard(LinearLayout body, String title, String copy) {
        LinearLayout card = column();
        card.setPadding(dp(24), dp(18), dp(24), dp(18));
        card.setBackground(box(cream, 0));
        TextView h = text(title, 23, teal);
        h.setTypeface(TvBrand.font(activity, 600));
        card.addView(h);
        gap(card, 8);
        TextView c = text(copy, 18, teal);
        c.setLineSpacing(dp(4), 1f);
        card.addView(c);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.bottomMargin = dp(14);
        body.addView(card, p);
    }
}
