/*
 * Converts density-independent pixels to pixels using the display metrics of the given context.
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.content.Context;
import android.util.TypedValue;

public class DpiUtil {

    public static float dpiToPixels(final Context theContext, final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, theContext.getResources().getDisplayMetrics());
    }

    public static int dpiToPixels(final Context theContext, final int dp) {
        // The cast truncates, e.g. 3 dp at density 1.5 is 4.5 px and returns 4.
        return (int) dpiToPixels(theContext, (float) dp);
    }
}
