package mobi.zennotix.persgroep.tvapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

/**
 * Utility class for Intents
 */
public class IntentUtils {

    /**
     * Compose an intent and start the parent activity with fresh task stack
     *
     * @param inActivity The activity that starts the intent
     * @param inHomeActivity The target activity that we return to when navigating up.
     */
    public static final void navigateUpToHome(Activity inActivity, Class<? extends Activity> inHomeActivity) {
        navigateUpToHome(inActivity, null, inHomeActivity);
    }

    public static final void navigateUpToHome(Activity inActivity,
                                              Bundle inBundle,
                                              Class<? extends Activity> inHomeActivity) {
        // A null activity makes this a no-op.
        if (inActivity != null) {
            // Recreate the parent task stack and open the parent activity
            Intent intent = NavUtils.getParentActivityIntent(inActivity);

            // Without parent information, fall back to the given home activity
            if (intent == null) {
                intent = new Intent(inActivity, inHomeActivity);
            }
            // Extras go only on the target intent, not on the parent activities built beneath it.
            if (inBundle != null) {
                intent.putExtras(inBundle);
            }

            // Starts the rebuilt parent chain as a new task stack, with the target activity on
            // top.
            TaskStackBuilder.create(inActivity)
                    .addNextIntentWithParentStack(intent)
                    .startActivities();
        }
    }
}
