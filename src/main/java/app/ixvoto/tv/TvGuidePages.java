/*
 * Renders the guide pages named by a page string into a given body layout, from the guide JSON and
 * the stay JSON. render splits the name at "|" into a page kind and up to two path parts, looks
 * entries up by title, name or question, and appends cards and menu entries through a private
 * TvGuestScreen. Each menu entry carries the page name of its next step, such as
 * "Explore|CATEGORY" or "FAQ|QUESTION", so a later render call can rebuild that page from the name
 * alone.
 */
package app.ixvoto.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The guide's own pages: Explore with its categories and places, FAQs, Wi-Fi, the mobile guide
 * and departure. TvGuestScreen builds the frame and the remaining pages.
 */
public final class TvGuidePages {
    private final Activity activity;
    private final JSONObject guide;
    private final LinearLayout body;
    private final JSONObject stay;
    /** Gives these pages the guide's own cards and menu entries. */
    private final TvGuestScreen screen;

    public TvGuidePages(Activity activity, JSONObject guide, LinearLayout body,
                        TvGuestScreen.Navigate nav, JSONObject stay) {
        this.activity = activity;
        // A null guide becomes an empty object, so every opt lookup below finds nothing and each
        // page shows its empty-state card instead of throwing.
        this.guide = guide == null ? new JSONObject() : guide;
        this.body = body;
        this.stay = stay;
        // This TvGuestScreen gets an empty guide, a null and an empty string; only its addCard and
        // menu helpers are called here, and nav is handed on to it.
        screen = new TvGuestScreen(activity, new JSONObject(), null, "", nav);
    }

    /** Fills body and returns true for the pages this class owns; false leaves body untouched. */
    public boolean render(String page) {
        // Page names carry their path: "Explore|CATEGORY" and "Place|CATEGORY|PLACE".
        String[] path = page.split("\\|", 3);
        // The limit of 3 keeps any further "|" inside the last part: "Place|Food & drink|The Dog
        // and Gun" gives three parts, "FAQs" gives one, and an unknown kind falls to default.
        switch (path[0]) {
            case "Explore":
                if (path.length == 1) {
                    JSONArray categories = guide.optJSONArray("explore");
                    for (int i = 0; categories != null && i < categories.length(); i++) {
                        JSONObject category = categories.optJSONObject(i);
                        if (category == null) continue;
                        String title = category.optString("title");
                        screen.menu(body, title, category.optString("icon", "pin"), "Explore|" + title);
                    }
                    // The count covers every child of body, so this empty-state card relies on
                    // body being empty when render is called; the same holds for the checks on
                    // places and FAQs.
                    if (body.getChildCount() == 0) screen.addCard(body, "Explore", "Your host has not listed any places yet.");
                    return true;
                }
                // category never returns null, so a category removed since its menu entry was
                // built just yields no places and the empty card below, titled with the requested
                // name.
                JSONArray places = category(path[1]).optJSONArray("places");
                for (int i = 0; places != null && i < places.length(); i++) {
                    JSONObject place = places.optJSONObject(i);
                    if (place != null) {
                        screen.menu(body, place.optString("name"), "arrow", "Place|" + path[1] + "|" + place.optString("name"));
                    }
                }
                if (body.getChildCount() == 0) screen.addCard(body, path[1], "No places are listed here yet.");
                return true;
            case "Place":
                // "Place|X" with no third part gives the missing-place card; with duplicate names
                // the first matching place is shown.
                JSONObject place = path.length < 3 ? null : find(category(path[1]).optJSONArray("places"), "name", path[2]);
                if (place == null) {
                    screen.addCard(body, "Place", "This place is no longer in the guide.");
                    return true;
                }
                screen.addCard(body, place.optString("name"), place.optString("description"));
                // optString returns "" for an absent key, so Address and Phone cards appear only
                // when the guide gives a non-empty value.
                if (!place.optString("address").isEmpty()) screen.addCard(body, "Address", place.optString("address"));
                if (!place.optString("phone").isEmpty()) screen.addCard(body, "Phone", place.optString("phone"));
                return true;
            case "FAQs":
                JSONArray faqs = guide.optJSONArray("faqs");
                for (int i = 0; faqs != null && i < faqs.length(); i++) {
                    JSONObject faq = faqs.optJSONObject(i);
                    if (faq != null) screen.menu(body, faq.optString("question"), "faq", "FAQ|" + faq.optString("question"));
                }
                if (body.getChildCount() == 0) screen.addCard(body, "Frequently asked questions", "Your host has not added any answers yet.");
                return true;
            case "FAQ":
                // The question text itself is the lookup key, so the first FAQ with exactly that
                // question is answered; if the question was edited, the fallback text is shown.
                JSONObject faq = path.length < 2 ? null : find(guide.optJSONArray("faqs"), "question", path[1]);
                screen.addCard(body, faq == null ? "Question" : faq.optString("question"),
                        faq == null ? "This answer is no longer in the guide." : faq.optString("answer"));
                return true;
            case "Wi-Fi":
                JSONObject wifi = guide.optJSONObject("wifi");
                if (wifi == null) {
                    screen.addCard(body, "Wi-Fi", "Ask your host for the Wi-Fi details.");
                    return true;
                }
                screen.addCard(body, "Network", wifi.optString("network"));
                screen.addCard(body, "Password", wifi.optString("password"));
                if (!wifi.optString("note").isEmpty()) screen.addCard(body, "Good to know", wifi.optString("note"));
                return true;
            case "Mobile guide":
                // Either a null stay or an empty link gives the unavailable card.
                String url = stay == null ? "" : stay.optString("mobileGuideUrl");
                if (url.isEmpty()) {
                    screen.addCard(body, "Open on your phone", "Your personal stay link is not available.");
                    return true;
                }
                screen.addCard(body, "Open on your phone", "Scan with your phone's camera to take this guide with you.");
                // If encoding or bitmap creation throws, the explanatory card already added stays
                // and the link is shown as text instead.
                try {
                    // The code sits in a 220 dp square; at density 2.0 that is 440 by 440 pixels.
                    body.addView(qr(url), new LinearLayout.LayoutParams(dp(220), dp(220)));
                } catch (Exception ignored) {
                    screen.addCard(body, "Your stay link", url);
                }
                return true;
            case "Departure":
                JSONObject departure = guide.optJSONObject("departure");
                screen.addCard(body, "Before you leave", departure == null
                        ? "We hope you have had a wonderful stay. Have a safe journey home."
                        : departure.optString("message"));
                JSONArray checklist = departure == null ? null : departure.optJSONArray("checklist");
                StringBuilder steps = new StringBuilder();
                for (int i = 0; checklist != null && i < checklist.length(); i++) {
                    // The separator goes only between items, so ["Run the dishwasher", "Close all
                    // windows"] becomes "• Run the dishwasher\n• Close all windows".
                    steps.append(steps.length() == 0 ? "" : "\n").append("• ").append(checklist.optString(i));
                }
                if (steps.length() > 0) screen.addCard(body, "Checkout checklist", steps.toString());
                return true;
            default:
                return false;
        }
    }

    private JSONObject category(String title) {
        JSONObject category = find(guide.optJSONArray("explore"), "title", title);
        return category == null ? new JSONObject() : category;
    }

    /**
     * Linear search returning the first object whose key equals value; null entries and a null
     * array are skipped, and value must not be null.
     */
    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) return item;
        }
        return null;
    }

    /**
     * Converts dp to pixels, rounding to nearest: 220 at density 1.5 gives 330.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /** The link as a QR code, dark on white so any phone camera reads it. */
    private ImageView qr(String url) throws Exception {
        // The matrix is requested at 360 by 360; an encoding failure throws and is caught in
        // render.
        BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 360, 360);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are row-major: index i is column i % width and row i / width, so with width
            // 360 index 365 is column 5 of row 1; set bits become opaque black, others opaque
            // white.
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        ImageView image = new ImageView(activity);
        image.setImageBitmap(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(),
                Bitmap.Config.ARGB_8888));
        image.setContentDescription("Scan to open your stay guide on your phone");
        return image;
    }
}
