package mobi.zennotix.android.common.http.api.utils;

/**
 * The weak-reference Handler of the API services; the same as
 * {@link mobi.zennotix.android.common.utils.os.Handler}.
 */
public class Handler<T> extends mobi.zennotix.android.common.utils.os.Handler<T> {

	public Handler(T inRef) {
		super(inRef);
	}
}
