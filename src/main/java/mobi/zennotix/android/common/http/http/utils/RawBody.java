/*
 * Holds a body's text with its content type and charset. It is Parcelable so that it can travel
 * inside a request params Bundle across processes. writeToParcel and CREATOR must keep one field
 * order: content, contentType, then charset.
 */
package mobi.zennotix.android.common.http.http.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request body sent as it is, put in the request params under "raw".
 */
public class RawBody implements Parcelable {

	private final String content;
	private final String contentType;
	private final String charset;

	public RawBody(String inContent, String inContentType, String inCharset) {
		content = inContent;
		contentType = inContentType;
		charset = inCharset;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public String getCharset() {
		return charset;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel inParcel, int inFlags) {
		inParcel.writeString(content);
		inParcel.writeString(contentType);
		inParcel.writeString(charset);
	}

	public static final Creator<RawBody> CREATOR = new Creator<RawBody>() {
		@Override
		public RawBody createFromParcel(Parcel inParcel) {
			// Java evaluates arguments left to right, so the reads match the write order and the
			// first one is the content.
			return new RawBody(inParcel.readString(), inParcel.readString(), inParcel.readString());
		}

		@Override
		public RawBody[] newArray(int inSize) {
			return new RawBody[inSize];
		}
	};
}
