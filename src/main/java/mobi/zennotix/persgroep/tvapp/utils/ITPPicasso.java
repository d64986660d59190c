/*
 * Lazily builds one process-wide Picasso whose listener logs every failed image load with its URI,
 * and returns that same instance on every later call.
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;

import mobi.zennotix.android.common.utils.Log;

/**
 * Same functionality as the picasso singleton implementation, but also allows us to log problems with loading certain images.
 */
public class ITPPicasso {

    private static final String LOG_TAG = ITPPicasso.class.getSimpleName();
    private static Picasso singleton = null;

    /**
     * Only the context from the first call is used to build the instance; contexts passed on later
     * calls are ignored.
     */
    public static Picasso with(Context context) {
        if (singleton == null) {
            synchronized (ITPPicasso.class) {
                // Checked again under the class lock, so two first callers racing here build just
                // one instance.
                if (singleton == null) {
                    Picasso.Builder builder = new Picasso.Builder(context);
                    builder.listener(new Picasso.Listener() {
                        @Override
                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                            Log.e(LOG_TAG, "ITPPicasso - Image failed to load: " + uri.toString(), e);
                        }
                    });
                    singleton = builder.build();
                }
            }
        }
        return singleton;
    }
}
