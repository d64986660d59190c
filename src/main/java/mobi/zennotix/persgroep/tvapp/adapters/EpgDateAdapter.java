/*
 * Backs a spinner-style selector whose items are string pairs: the closed view shows the first
 * string in the action bar title color, while each dropdown row shows the first string on the left
 * and the second on the right. Views are inflated once with their holder and text colors, and only
 * the texts are rebound on reuse. Dropdown text is white when SkinUtils reports a dark secondary
 * color and black otherwise.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.utils.SkinUtils;

public class EpgDateAdapter extends ArrayAdapter<Pair<String, String>>
{
	private final LayoutInflater inflater;
	private final int textColor;
	private final int backgroundColor;

	public EpgDateAdapter(Context context, int resource, List<Pair<String, String>> values)
	{
		super(context, resource, values);

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Resources resources = context.getResources();
		this.textColor = resources.getColor(R.color.actionbar_action_title_color);
		this.backgroundColor = resources.getColor(R.color.theme_title_strip_background);
		

	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = newView(parent);
		}

		bindView(convertView, position);

		return convertView;
	}

	private View newView(ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.list_item_epg_date, parent, false);

		DateViewHolder viewHolder = new DateViewHolder();
		viewHolder.textView = (TextView) view.findViewById(R.id.textview_day);
		// The color is set only at inflation and recycled views keep it, so bindView sets just the
		// text.
		viewHolder.textView.setTextColor(this.textColor);
		view.setTag(viewHolder);

		return view;

	}

	private void bindView(View convertView, int position)
	{
		// The tag was set in newView; the closed and dropdown layouts use different holder
		// classes, so each path reads only its own views.
		DateViewHolder dateViewHolder = (DateViewHolder) convertView.getTag();

		Pair<String, String> item = getItem(position);

		dateViewHolder.textView.setText(item.first);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = newDropDownView(parent);
		}

		bindDropDownView(convertView, position);

		return convertView;
	}

	private View newDropDownView(ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.list_item_epg_date_dropdown, parent, false);

		DropDownDateViewHolder viewHolder = new DropDownDateViewHolder();
		viewHolder.textViewLeft = (TextView) view.findViewById(R.id.textview_day_left);
		viewHolder.textViewRight = (TextView) view.findViewById(R.id.textview_day_right);
		
		// The theme check uses the parent's context and runs once per inflated dropdown row, not
		// on every bind.
		boolean darkTheme = SkinUtils.isSecondaryColorDark(parent.getContext());
		
		viewHolder.textViewLeft.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
		viewHolder.textViewRight.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
		
		view.setTag(viewHolder);

		return view;

	}

	private void bindDropDownView(View convertView, int position)
	{
		DropDownDateViewHolder dateViewHolder = (DropDownDateViewHolder) convertView.getTag();

		Pair<String, String> item = getItem(position);

		dateViewHolder.textViewLeft.setText(item.first);
		// The second string is shown only in the dropdown; the closed view never displays it.
		dateViewHolder.textViewRight.setText(item.second);
	}

	private static class DateViewHolder
	{
		TextView textView;
	}

	private static class DropDownDateViewHolder
	{
		TextView textViewLeft;
		TextView textViewRight;
	}

}
