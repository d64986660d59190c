package mobi.zennotix.android.common.http.http.impl;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.zennotix.android.common.http.http.AbstractHttpClient;
import mobi.zennotix.android.common.http.http.AbstractResponse;

import org.apache.http.HttpEntity;

/**
 * Hands the response body over as an open InputStream, empty when the answer has none; the caller
 * closes it.
 */
public class InputStreamHttpClient extends AbstractHttpClient<InputStream> {

	public InputStreamHttpClient(Context inContext) {
		super(inContext);
	}

	@Override
	protected AbstractResponse<InputStream> createResponse(int inStatusCode, Bundle inHeaders, HttpEntity inEntity) throws IOException {
		return new InputStreamResponse(inStatusCode, inHeaders, inEntity != null ? inEntity.getContent() : new ByteArrayInputStream(new byte[0]));
	}
}
