/*
 * Tints drawables with the app's primary or secondary color resource and picks black or white text
 * for a background color by its weighted brightness; the dark checks reuse that choice.
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import mobi.zennotix.persgroep.tvapp.R;

public class SkinUtils {


    public static ColorFilter getColorFilter(int color) {
        // SRC_ATOP paints the color only where the drawable already has pixels, keeping its alpha
        // shape.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static int getAppropriateTextColor(int originalColor) {
        // Weighted brightness from 0 to 1 that ignores alpha; pure red gives 0.299, a darkness of
        // 0.701, so white text is chosen.
        double lum = (0.299 * Color.red(originalColor) + 0.587 * Color.green(originalColor) + 0.114 * Color.blue(originalColor)) / 255;
        double darkness = 1 - lum;
        // A darkness of exactly 0.5 falls to white.
        return darkness < 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static void setPrimaryColorFilter(final Context context, final Drawable drawable) {
        SkinUtils.setColorFilter(drawable, context.getResources().getColor(R.color.primary_color));
    }

    public static void setSecondaryColorFilter(final Context context, final Drawable drawable) {
        SkinUtils.setColorFilter(drawable, context.getResources().getColor(R.color.secondary_color));
    }

    public static void setColorFilter(Drawable drawable, int color) {
        ColorFilter colorFilter = SkinUtils.getColorFilter(color);
        // A null drawable is skipped without error.
        if(drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    public static boolean isPrimaryColorDark(Context context) {
        // A color counts as dark when white text was chosen for it.
        return getAppropriateTextColor(context.getResources().getColor(R.color.primary_color)) == Color.WHITE;
    }

    public static boolean isSecondaryColorDark(Context context) {
        return getAppropriateTextColor(context.getResources().getColor(R.color.secondary_color)) == Color.WHITE;
    }
}
