package mobi.zennotix.persgroep.tvapp.fragments;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.adapters.BaseProgramListCursorAdapter;
import mobi.zennotix.persgroep.tvapp.database.NowOnTvTable;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

/**
 * Common fragment for showing lists of programs.
 */
public abstract class AbstractProgramListFragment<T extends BaseProgramListCursorAdapter> extends AbstractListFragment<T> implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String LOG_TAG = AbstractProgramListFragment.class.getSimpleName();
	
	/**
	 * Handler bound to the thread that creates the fragment, so onChange runs there.
	 */
	private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		
		@Override
		public void onChange(boolean selfChange) {
			// The one-argument form passes a null uri, so getLoaderID must accept null.
			onChange(selfChange, null);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.v(LOG_TAG, "Observed a change, refresh loader");
			
			// Start the Loader to retrieve the programs
			startLoader(uri);
		}
	};

    /**
     * @return The Loader's ID to be used
     * @param contentUri: Can be used to determine which loader ID should be used for this uri.
     */
    protected abstract int getLoaderID(Uri contentUri);

    /**
     * Registration of the content observer is skipped when this returns null.
     */
    protected abstract Uri getContentUri();

	@Override
	public abstract Loader<Cursor> onCreateLoader(int id, Bundle bundle);

    @Override
	public void onStart() {
		super.onStart();

        // notifyForDescendants is true, so changes under child URIs also trigger onChange.
        if(getActivity() != null && getContentUri() != null){
            getActivity().getContentResolver().registerContentObserver(getContentUri(), true, mContentObserver);
        } else {
            Log.e(LOG_TAG, "COULD NOT REGISTER CONTENT RESOLVED");
        }

        // Start loading
        startLoader(getContentUri());
	}

    @Override
    public void onResume() {
        super.onResume();

        // NowOrLaterListFragment does not get this click listener; the onPause check must stay the
        // same so set and clear stay paired.
        if (getListView() != null && !(this instanceof NowOrLaterListFragment)) {
            getListView().setOnItemClickListener(mItemClickListener);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
		
		if (getListView() != null && !(this instanceof NowOrLaterListFragment)) {
			getListView().setOnItemClickListener(null);
		}
	}
	
	@Override
	public void onStop() {
		
		// Unregistered before super.onStop, mirroring the registration in onStart.
		if (getActivity() != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		} else {
			Log.e(LOG_TAG, "Could not deregister ContentObserver because Activity is null");
		}
		
		super.onStop();
	}
	
	/**
	 * Called when the user clicks on a program in the list of programs
	 * 
	 * @param program: The selected ProgramDetail object
	 */
	protected void onProgramSelected(ProgramDetail program) {
        Log.v(LOG_TAG, "onProgramSelected() - " + program.getId());

		// Start the ProgramActivity
		Intent intent;
        // now_on_tv rows open by id plus a now flag. For NowOrLaterListFragment that flag comes
        // from isNow(); other fragments always pass true. Other rows also need the broadcaster and
        // associated day.
        if (program.getTableName().equalsIgnoreCase(NowOnTvTable.TABLE_NAME)) {
            if(this instanceof NowOrLaterListFragment){
                intent = ProgramActivity.getIntent(getActivity(), program.getId(), ((NowOrLaterListFragment)this).isNow());
            } else {
                intent = ProgramActivity.getIntent(getActivity(), program.getId(), true);
            }
        } else {
            intent = ProgramActivity.getIntent(getActivity(), program.getId(), program.getBroadcasterId(), program.getAssociatedDay());
		}
		startActivity(intent);
	}

	protected void startLoader(Uri contentUri){
        Log.v(LOG_TAG, "startLoader()");

        if(getActivity() != null){
            // The loader id is chosen per uri, so subclasses can keep separate loaders for
            // different URIs.
            getLoaderManager().initLoader(getLoaderID(contentUri), null, this);
        }
	}
	
	// ==============================================================================================
	// LISTENERS
	// ==============================================================================================

	/**
	 * Listener for clicks on program items
	 */
	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.v(LOG_TAG, "onItemClick() - " + position);
			
			// Get the program from the clicked position
			ProgramDetail program = getListAdapter().getProgram(position);
			
			// Execute click if the program is valid and is a broadcast
			if (program != null && program.isBroadcast()) {
				// Handle the click
				onProgramSelected(program);
			}
		}
	};
	
	// ==============================================================================================
	// LOADER LISTENERS
	// ==============================================================================================

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// If the listAdapter exists, update the content
		if (getListAdapter() != null) {
			getListAdapter().swapCursor(data);
		}
	}

	/**
	 * Clears the adapter's cursor so it no longer reads from the reset loader's data.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// If the listAdapter exists, update the content
		if (getListAdapter() != null) {
			getListAdapter().swapCursor(null);
		}
	}

}
