/*
 * Carries an answer whose body is an open InputStream, which the receiver reads and then closes.
 */
package mobi.zennotix.android.common.http.http.impl;

import android.os.Bundle;

import java.io.InputStream;

import mobi.zennotix.android.common.http.http.AbstractResponse;

public class InputStreamResponse extends AbstractResponse<InputStream> {

	public InputStreamResponse(int inStatusCode, Bundle inHeaders, InputStream inBody) {
		super(inStatusCode, inHeaders, inBody);
	}
}
