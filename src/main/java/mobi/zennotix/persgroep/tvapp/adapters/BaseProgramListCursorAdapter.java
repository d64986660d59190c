package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.persgroep.tvapp.helper.ProgramViewHolder;
import mobi.zennotix.persgroep.tvapp.models.Program;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

/**
 * Subclasses supply the row layout, the mapping from a cursor row to a program, and whether
 * separators are always hidden.
 */
public abstract class BaseProgramListCursorAdapter extends CursorAdapter
{
	private static final String LOG_TAG = BaseProgramListCursorAdapter.class.getSimpleName();
	
	protected View.OnClickListener itemClickListener;

	//index of the currently active program, used to hide the separator above it
	private int activeProgramIndex;


	/**
	 * Constructor
	 *
	 * @param context - Context where the {@link AdapterView} associated with this {@link CursorAdapter} is running
	 * @param c - The cursor from which to get the data.
	 * @param flags - Flags used to determine the behavior of the adapter.
	 */
	public BaseProgramListCursorAdapter(Context context, Cursor c, int flags) 
	{
		super(context, c, flags);
	}

	public void setItemClickListener(View.OnClickListener clickListener)
	{
		this.itemClickListener = clickListener;
	}

	protected ProgramViewHolder createProgramViewHolder()
	{
		return new ProgramViewHolder();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View row = inflater.inflate(layoutResource(), parent, false);
		
		ProgramViewHolder holder = createProgramViewHolder();
		holder.bindWithView(row);
		
		row.setTag(holder);
		
		return row;
	}
	
	protected abstract int layoutResource();
	
	public ProgramDetail getProgram(int position)
	{
		//retrieve the cursor positioned at the requested item
		Cursor c = (Cursor) this.getItem(position);
		
		// getItem moves the adapter's cursor to the position, or returns null when no cursor is
		// set.
		return c != null ? getObjectFromCursor(c) : null;
	}
	
	protected abstract ProgramDetail getObjectFromCursor(Cursor c);
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		ProgramDetail program = getObjectFromCursor(cursor);
		
		if (view != null)
		{
			ProgramViewHolder holder = null;
			// The tag may be missing or of another type if the view didn't come from newView.
			// Either way a fresh holder is built and stored below.
			try
			{
				// Retrieve the viewholder to bind the program information to
				holder = (ProgramViewHolder) view.getTag();
			}
			catch (ClassCastException cce)
			{
				Log.e(LOG_TAG, "[ProgramCursorAdapter] bindView() - View had a tag, but it was not a ProgramViewHolder", cce);
			}

			if (holder == null)
			{
				// There was no tag set yet, so no view holder was set, so we create one here.
				holder = createProgramViewHolder();
				holder.bindWithView(view);
				view.setTag(holder);
			}
			String url = DatabaseUtils.getString(cursor, "broadcaster_logo_url");

			// The logo is only set when this row has a URL.
			if (!TextUtils.isEmpty(url)) {
				holder.setBroadcasterImageUrl(url);
			}
			holder.setBroadcasterPosition(program.getPosition());
			// The separator is hidden on the last row and on the row just above the active
			// program. For example, with active index 5, row 4 hides its separator. With the
			// default index 0, the check compares against -1 and never matches.
			holder.setHideSeparator(isLastItem(cursor) || getActiveProgramIndex() - 1 == cursor.getPosition() || hideSeparator());
			
			holder.bindWithProgram(context, program, itemClickListener);

		}
	}

	/**
	 * Returns a boolean indicating if the current cursor is positioned at the end of the cursor.
	 * @param c - the cursor to check
	 * @return TRUE if the cursor is at the end, otherwise FALSE
	 */
    public boolean isLastItem(Cursor c)
    {
    	// A single-row cursor at position 0 counts as the last item.
    	return c.getPosition() == c.getCount() - 1;
    }

	protected abstract void setClickListenerOnView(View programRow, Program program);
	
	protected abstract boolean hideSeparator();

	public int getActiveProgramIndex()
	{
		return activeProgramIndex;
	}

	public void setActiveProgramIndex(int activeProgramIndex)
	{
		// Doesn't refresh the rows. Call notifyDataSetChanged for the separators to update.
		this.activeProgramIndex = activeProgramIndex;
	}

}
