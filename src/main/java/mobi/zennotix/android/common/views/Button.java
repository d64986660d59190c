package mobi.zennotix.android.common.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework Button, as the shared library's layouts use it.
 */
public class Button extends android.widget.Button {

	public Button(Context inContext) {
		super(inContext);
	}

	public Button(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
	}

	public Button(Context inContext, AttributeSet inAttrs, int inDefStyle) {
		super(inContext, inAttrs, inDefStyle);
	}
}
