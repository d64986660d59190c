package mobi.zennotix.android.common.http.api;

import android.os.Bundle;

import java.io.InputStream;

/**
 * An ApiCall whose response body is handed over as the raw InputStream of the response.
 */
public abstract class InputStreamApiCall extends ApiCall<InputStream> {

	public InputStreamApiCall(Bundle inParams) {
		super(inParams);
	}
}
