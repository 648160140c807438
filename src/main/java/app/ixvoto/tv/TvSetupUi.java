package app.ixvoto.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.widget.Button;

/** Device facts and the look of the owner / installer setup screen. */
public final class TvSetupUi {
    /** Settings.Global.BOOT_COUNT, or -1 where the device does not report one. */
    public static int boot(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /** Teal buttons with cream text; the focused one turns cream with a gold border, as in the guide. */
    public static void style(Context context, Button button) {
        float density = context.getResources().getDisplayMetrics().density;
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, box(0xFFFBF8F1, 0xFFE9C784, density));
        state.addState(new int[]{}, box(0xFF073747, 0x55536D60, density));
        button.setBackground(state);
        button.setStateListAnimator(null);
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}}, new int[]{0xFF073747, 0xFFFBF8F1}));
        button.setTextSize(18);
        button.setTypeface(TvBrand.font(context, 600));
        button.setMinHeight(Math.round(54 * density));
        int pad = Math.round(22 * density);
        button.setPadding(pad, pad / 2, pad, pad / 2);
    }

    private static GradientDrawable box(int fill, int stroke, float density) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(fill);
        box.setCornerRadius(14 * density);
        box.setStroke(Math.round(3 * density), stroke);
        return box;
    }

    private TvSetupUi() { }
}
