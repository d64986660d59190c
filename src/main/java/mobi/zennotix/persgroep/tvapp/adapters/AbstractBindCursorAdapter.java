/*
 * Cursor adapter base that starts without a cursor and gives subclasses one helper for optional
 * text: empty text hides the view, any other text is shown and made visible.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.view.View;
import android.widget.CursorAdapter;

import mobi.zennotix.android.common.utils.StringUtils;
import mobi.zennotix.android.common.views.TextView;

public abstract class AbstractBindCursorAdapter extends CursorAdapter
{
	public AbstractBindCursorAdapter(Context context)
	{
		super(context, null, 0);
	}

	protected void bindTextView(TextView textView, String text)
	{
		if (StringUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}
}
