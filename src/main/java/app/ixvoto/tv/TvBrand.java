package app.ixvoto.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

/** The brand's fonts and logo, shared by the pairing screen, the guide and setup. */
public final class TvBrand {
    /** 400, 500, 600 and 700 map to the four bundled weights; anything else rounds down. */
    public static Typeface font(Context context, int weight) {
        return context.getResources().getFont(weight >= 700 ? R.font.manrope_bold
                : weight >= 600 ? R.font.manrope_semibold
                : weight >= 500 ? R.font.manrope_medium : R.font.manrope_regular);
    }

    /** The horizontal logo: the reverse artwork on dark backgrounds, the primary one on light. */
    public static View logo(Context context, boolean onDark, boolean centered) {
        ImageView logo = new ImageView(context);
        logo.setImageResource(onDark ? R.drawable.hhos_horizontal_reverse : R.drawable.hhos_horizontal_primary);
        logo.setScaleType(centered ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_START);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("IxvoTo");
        return logo;
    }

    private TvBrand() { }
}
