/*
 * Pages through broadcasters, one BroadcasterScheduleListFragment per broadcaster for the current
 * date, and supplies logo images for the pager's title strip. The broadcaster list comes from a
 * LoaderManager cursor: startLoader registers this adapter as the callbacks, onCreateLoader
 * queries the broadcaster content provider, and onLoadFinished copies each row into the array,
 * refreshes the pager and then tells the swapped listener. Changing the date or reloading rebuilds
 * every page, because getItemPosition reports all existing fragments as gone.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.Date;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.fragments.BroadcasterScheduleListFragment;
import mobi.zennotix.persgroep.tvapp.interfaces.OnLoaderSwappedListener;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.utils.ITPPicasso;
import mobi.zennotix.persgroep.tvapp.utils.ImageUrlUtil;

import org.dmfs.android.view.IDrawableTitlePagerAdapter;

public class EPGFragmentPagerAdapter extends FragmentStatePagerAdapter implements IDrawableTitlePagerAdapter, LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String LOG_TAG = EPGFragmentPagerAdapter.class.getSimpleName();

	private final Context context;

	/**
	 * Page order equals cursor row order; null means no data, which makes getCount zero.
	 */
	private Broadcaster[] broadcasters;
	private Date date;

	private OnLoaderSwappedListener onLoaderSwappedListener;

	public EPGFragmentPagerAdapter(Context inContext, FragmentManager inFragmentManager, Date initialDate)
	{
		super(inFragmentManager);
		this.context = inContext;
		this.date = initialDate;
	}

	public void setOnLoaderSwappedListener(OnLoaderSwappedListener onLoaderSwappedListener)
	{
		this.onLoaderSwappedListener = onLoaderSwappedListener;
	}

	public void startLoader()
	{
		// The context must be an Activity for the cast below; initLoader reuses an existing loader
		// with this id instead of creating a new query.
		Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] startLoader()");
		((Activity)context).getLoaderManager().initLoader(LoaderIds.BROADCASTER_ID, null, this);
	}

	public void fillAdapterWithCursorData(Cursor inCursor)
	{
		Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] fillAdapterWithCursorData()");
		// A null or empty cursor clears the array, so getCount drops to 0 and the pager shows no
		// pages.
		if (inCursor != null && inCursor.getCount() > 0)
		{
			this.broadcasters = new Broadcaster[inCursor.getCount()];
			for (int index = 0; index < this.broadcasters.length && index < inCursor.getCount(); index++)
			{
				// Each row is read into its own new Broadcaster, so the array holds one object per
				// cursor row in row order.
				inCursor.moveToPosition(index);
				Broadcaster broadcaster = new Broadcaster();
				broadcaster.setValuesFromCursor(inCursor);
				this.broadcasters[index] = broadcaster;
			}
		} 
		else
		{
			this.broadcasters = null;
		}
		
		this.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment item = null;
		// Positions past the array, or no data at all, give a null fragment.
		if (this.broadcasters != null && position < this.broadcasters.length)
		{
			Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] getItem - " + position);
			Broadcaster broadcaster = this.broadcasters[position];
			item = BroadcasterScheduleListFragment.newInstance(broadcaster, this.date);
		}

		return item;
	}

	@Override
	public int getItemPosition(Object item)
	{
		Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] getItemPosition");

		// POSITION_NONE makes FragmentStatePagerAdapter drop and recreate each page on
		// notifyDataSetChanged, which is how a new date or broadcaster list reaches the pages.
		return POSITION_NONE;
	}

	@Override
	public void setDrawableTitle(int position, ImageView imageView)
	{
		Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] setDrawableTitle(" + position + ")");
		if (this.broadcasters != null && position < this.broadcasters.length)
		{
			Broadcaster broadcaster = this.broadcasters[position];

			Log.v(LOG_TAG,
					"[EPGFragmentPagerAdapter] setDrawableTitle(" + position + ") -> Loading image..");
			if (!TextUtils.isEmpty(broadcaster.getImageUrl()))
			{
				String imageUrl = ImageUrlUtil.createImageUrl(broadcaster.getImageUrl(),
						ImageUrlUtil.ImagePreset.MEDIUM_BOXED);

				ITPPicasso.with(context).load(imageUrl).into(imageView);
			} else {
				Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] setDrawableTitle(" + position + ") -> ImageUrl was empty");
				// Clearing the image keeps a reused title view from showing another broadcaster's
				// logo.
				imageView.setImageDrawable(null);
			}

		} else {
			Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] setDrawableTitle(" + position + ") -> No image (no broadcaster)");
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public int getCount()
	{
		return this.broadcasters != null ? this.broadcasters.length : 0;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		// Null and unchanged dates are ignored, so setting the same day twice doesn't rebuild the
		// pages; a different day replaces the date and recreates every fragment.
		if (date != null && !date.equals(this.date)) {
			Log.v(LOG_TAG, "Received new date, updating fragments..");

			this.date = date;
			notifyDataSetChanged();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] onCreateLoader");
		Loader<Cursor> loader = null;
		if (id == LoaderIds.BROADCASTER_ID)
		{
			// No selection and no sort order: every broadcaster row, in the provider's default
			// order.
			String where = null; // all rows
			String sortOrder = null;

			loader = new CursorLoader(context, BroadcasterContentProvider.CONTENT_URI, null, where,
					null, sortOrder);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] onLoadFinished");
		this.fillAdapterWithCursorData(cursor);
		if (this.onLoaderSwappedListener != null)
		{
			this.onLoaderSwappedListener.onLoaderSwapped();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		Log.v(LOG_TAG, "[EPGFragmentPagerAdapter] onLoaderReset");
		// Drops the array so getItem and getCount stop returning broadcasters from the released
		// cursor's data.
		this.broadcasters = null;
	}
}
