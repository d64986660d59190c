package mobi.zennotix.android.common.utils.os;

import java.lang.ref.WeakReference;

/**
 * A Handler that keeps only a weak reference to its owner, so a pending message does not keep
 * the owner alive. getRef() returns null once the owner is gone.
 *
 * @param <T>
 *            The type of the owner
 */
public class Handler<T> extends android.os.Handler {

	private final WeakReference<T> ref;

	public Handler(T inRef) {
		super();
		ref = new WeakReference<T>(inRef);
	}

	public T getRef() {
		return ref.get();
	}
}
