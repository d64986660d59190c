package mobi.zennotix.persgroep.tvapp;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host fix: Android tells a change of a URI also to the observers of the URIs below it (a change
 * of content://a/ reaches an observer of content://a/now); Robolectric's resolver only tells the
 * URI itself and the URIs above it. This shadow adds the observers below, as Android does.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    private static final Map<ContentObserver, Uri> observers = new ConcurrentHashMap<>();

    /**
     * Each test has a new app: the observers of an earlier test's app go with Robolectric's own.
     */
    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        observers.clear();
    }

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendants, observer);
        observers.put(observer, uri);
    }

    @Implementation
    @Override
    protected void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        observers.remove(observer);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        for (Map.Entry<ContentObserver, Uri> entry : observers.entrySet()) {
            Uri observed = entry.getValue();
            if (entry.getKey() != observer && uri.getAuthority().equals(observed.getAuthority())
                    && observed.getPath().length() > uri.getPath().length() && observed.getPath().startsWith(uri.getPath())) {
                entry.getKey().dispatchChange(false, uri);
            }
        }
    }
}
