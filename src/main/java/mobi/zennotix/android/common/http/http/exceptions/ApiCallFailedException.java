package mobi.zennotix.android.common.http.http.exceptions;

/**
 * Thrown by an ApiCall that cannot handle its response; the service then reports the call as
 * failed.
 */
public class ApiCallFailedException extends RuntimeException {

	public ApiCallFailedException(String inMessage) {
		super(inMessage);
	}
}
