/*
 * Lists every theme from the theme provider and opens ThemeActivity for the one tapped. onStart
 * asks the data service for themes and sets LOADING. A success reply, or any change under the
 * provider URI seen by the content observer, calls startLoader. Each loaded cursor is swapped
 * straight into the cursor adapter, and the state is set to DONE. The messenger lives from
 * onCreate to onDestroy, while the observer is registered only between onCreateView and
 * onDestroyView.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.activities.ThemeActivity;
import mobi.zennotix.persgroep.tvapp.adapters.ThemesListCursorAdapter;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.ThemeContentProvider;
import mobi.zennotix.persgroep.tvapp.models.Theme;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

public class ThemesOverviewFragment extends AbstractListFragment<ThemesListCursorAdapter> implements LoaderManager.LoaderCallbacks<Cursor>, ServiceMessenger.ServiceMessengerListener, AbstractFragment.RetryButtonListener {

    public static final String LOG_TAG = ThemesOverviewFragment.class.getSimpleName();
    private ServiceMessenger<DataService> dataServiceServiceMessenger;

    /**
     * Maps the clicked position to a Theme through the adapter, so it reads the row of the cursor
     * currently swapped in.
     */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Log.v(LOG_TAG, "onItemClick() - " + position);
            onThemeSelected(ThemesOverviewFragment.this.getListAdapter().getTheme(position));
        }
    };

    /**
     * The Handler is built when the fragment is constructed, so onChange runs on the looper of the
     * thread that created the fragment.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback forwards to the two-argument one, so both paths end in
            // startLoader and the URI is ignored.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            startLoader();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        this.dataServiceServiceMessenger = createDataServiceMessenger(this);
        this.dataServiceServiceMessenger.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_themesoverview, container, false);
        ListView themesListView = (ListView) view.findViewById(R.id.themes_listview);
        setListView(themesListView);
        // The adapter starts with no cursor. Rows appear only after onLoadFinished swaps a cursor
        // in.
        setListAdapter(new ThemesListCursorAdapter(getActivity(), null, 0));
        themesListView.setOnItemClickListener(mItemClickListener);

        // notifyForDescendants is true, so a change to any URI under CONTENT_URI triggers
        // startLoader. It is registered on every onCreateView and unregistered in onDestroyView.
        getActivity().getContentResolver().registerContentObserver(ThemeContentProvider.CONTENT_URI, true, mContentObserver);

        // Starting here lets rows already in the provider show before the service reply arrives.
        startLoader();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.theme_overview_title);
        // Runs on every onStart, so each return to this screen fetches the themes again and shows
        // LOADING.
        requestData();
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleTagManager.trackScreen(getActivity(), "/tips");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView. Without it, the observer would keep calling
        // startLoader after the view is gone.
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dataServiceServiceMessenger.destroy();
        // After this, requestData does nothing, because it checks for null.
        this.dataServiceServiceMessenger = null;
    }

    private void requestData() {
        if (this.dataServiceServiceMessenger != null) {
            // LOADING is set before sending, so the state is already LOADING if the reply comes
            // back quickly.
            setCurrentLoadingState(LoadingState.LOADING);
            dataServiceServiceMessenger.sendMessage(DataService.MessageFactory.requestThemes());
        }
    }

    private void startLoader() {
        if (getActivity() != null) {
            // initLoader with the existing ALL_THEMES_ID keeps that loader and its data. Repeated
            // calls from the observer or from service replies therefore do not start a new query.
            getLoaderManager().initLoader(LoaderIds.ALL_THEMES_ID, null, this);
        }
    }

    @Override
    public void onServiceMessengerMessage(Message incomingMessage) {
        Log.v(LOG_TAG, "Request finished: " + incomingMessage.what);
        // Only replies with what MSG_REQUEST_THEMES are handled. MSG_SERVICE_SUCCESS means the
        // provider can be read; any other arg1 shows the error.
        if (incomingMessage.what == DataService.MSG_REQUEST_THEMES) {
            if (incomingMessage.arg1 == DataService.MSG_SERVICE_SUCCESS) {
                startLoader();
            } else {
                //Error
                showDefaultErrorMessage(this);
            }
        }
    }

    @Override
    public void onServiceMessengerError(Message outgoingMessage, Exception e) {
        Log.v(LOG_TAG, "Request finished with error: " + outgoingMessage.what, e);
        showDefaultErrorMessage(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        CursorLoader loader = null;

        if (id == LoaderIds.ALL_THEMES_ID) {
            // No selection or sort order is given, so the provider decides which rows are returned
            // and in what order.
            loader = new CursorLoader(getActivity(), ThemeContentProvider.CONTENT_URI, null, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Swap the new cursor in.  (The framework will close the old cursor, if one existed.)
        if (getListAdapter() != null) {
            getListAdapter().swapCursor(data);
            setCurrentLoadingState(LoadingState.DONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        getListAdapter().swapCursor(null);
    }

    protected void onThemeSelected(Theme theme) {
        Log.v(LOG_TAG, "onThemeSelected() - " + theme.getId());
        Intent i = new Intent(getActivity(), ThemeActivity.class);
        // The intent carries the theme's content URI as its data and the theme name, not the id,
        // under PARAM_THEME_ID. ThemeFragment then uses that name as its title and as the path
        // segment of its query.
        i.setData(theme.getContentUri());
        Bundle b = new Bundle();
        b.putString(ThemeFragment.PARAM_THEME_ID, theme.getName());
        i.putExtras(b);
        startActivity(i);
    }

    @Override
    public void onRetryButtonClicked() {
        // Retry sends the themes request again and sets LOADING.
        this.requestData();
    }
}
