package mobi.zennotix.android.common.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework TextView, as the shared library's layouts use it.
 */
public class TextView extends android.widget.TextView {

	public TextView(Context inContext) {
		super(inContext);
	}

	public TextView(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
	}

	public TextView(Context inContext, AttributeSet inAttrs, int inDefStyle) {
		super(inContext, inAttrs, inDefStyle);
	}
}
