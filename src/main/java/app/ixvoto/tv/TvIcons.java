package app.ixvoto.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** The guide's line icons, drawn from the tv_icon_NAME drawables in one colour. */
public final class TvIcons {
    /**
     * The icon is tinted with color and given bounds of sizeDp square, as setCompoundDrawables
     * needs. An unknown name gives null, which leaves the view without an icon.
     */
    public static Drawable make(Context context, String name, int color, int sizeDp) {
        int id = context.getResources().getIdentifier("tv_icon_" + name, "drawable",
                context.getPackageName());
        if (id == 0) return null;
        Drawable icon = context.getDrawable(id).mutate();
        icon.setTint(color);
        int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    private TvIcons() { }
}
