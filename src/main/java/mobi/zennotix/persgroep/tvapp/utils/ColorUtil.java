/*
 * Resolves a color resource to its packed ARGB int for the given context.
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.content.Context;
import android.graphics.Color;

public class ColorUtil {

    public static int colorIdFromResourceColor(Context pContext, int pColorResourceId) {
        int resColorId = pContext.getResources().getColor(pColorResourceId);
        // Repacking the four channels gives back the same int that getColor produced.
        return Color.argb(Color.alpha(resColorId), Color.red(resColorId), Color.green(resColorId), Color.blue(resColorId));
    }
}
