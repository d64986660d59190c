/*
 * Shows the programs of one theme as a list. On creation it asks the data service for the theme
 * detail and for now/later data, then builds a provider URI from the theme id. A cursor loader on
 * the activity's loader manager reads that URI, and each finished load copies the rows into a list
 * of ProgramDetail objects that feeds the adapter. A successful theme-detail reply restarts the
 * loader. Tapping a row opens ProgramActivity for that program.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.adapters.ThemeProgramsCursorAdapter;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.ThemeContentProvider;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

public class ThemeFragment extends AbstractListFragment<ThemeProgramsCursorAdapter> implements LoaderManager.LoaderCallbacks<Cursor>, ServiceMessenger.ServiceMessengerListener, AdapterView.OnItemClickListener, AbstractFragment.RetryButtonListener {
    /**
     * Argument key read in onCreate. ThemesOverviewFragment stores the theme name under it, so the
     * value seen here is whatever that screen passes.
     */
    public static final String PARAM_THEME_ID = "theme_id_param";
    private final static String LOG_TAG = ThemeFragment.class.getSimpleName();

    /**
     * Comes from the arguments and is null when the argument is missing. It is used as the
     * activity title, the tracking label, an adapter argument and the last path segment of
     * contentUri.
     */
    private String themeID;

    private Uri contentUri;
    /**
     * Copy of the rows from the last non-empty cursor. It is null before the first load and again
     * after onLoaderReset. Its order must match the list positions, because onItemClick indexes it
     * by position.
     */
    private List<ProgramDetail> programDetails;

    private ServiceMessenger<DataService> dataServiceServiceMessenger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.themeID = getArguments().getString(PARAM_THEME_ID, null);
        getActivity().setTitle(this.themeID);
        // The messenger must exist before requestData runs, because requestData sends nothing
        // while the messenger is null.
        this.dataServiceServiceMessenger = createDataServiceMessenger(this);
        this.dataServiceServiceMessenger.create();
        requestData();
        // Set after requestData, but the loader that reads it only starts in onViewCreated, so the
        // URI is ready by then.
        this.contentUri = Uri.withAppendedPath(ThemeContentProvider.DETAIL_CONTENT_URI, themeID);
        Log.v(LOG_TAG, "Content URI: " + contentUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_themedetails, container, false);
        setListView((ListView) view.findViewById(R.id.listViewThemeDetails));
        setListAdapter(new ThemeProgramsCursorAdapter(getActivity(), themeID));
        getListView().setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleTagManager.trackScreen(getActivity(), "/tips", null, this.themeID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dataServiceServiceMessenger.destroy();
    }

    private void requestData() {
        if (this.dataServiceServiceMessenger != null) {
            this.dataServiceServiceMessenger.sendMessage(DataService.MessageFactory.requestThemeDetail(this.themeID));
            this.dataServiceServiceMessenger.sendMessage(DataService.MessageFactory.requestNowOrLater());
            // LOADING is set only when both requests were actually handed to the messenger.
            setCurrentLoadingState(LoadingState.LOADING);
        }
    }

    protected void updateView() {
        Log.v(LOG_TAG, "updateView()");
        // An empty or missing list is only logged here. The visible error comes from
        // onLoadFinished or from the service callbacks.
        if (programDetails == null || programDetails.isEmpty()) {
            Log.e(LOG_TAG, "could not load themes.");
        } else {
            Log.v(LOG_TAG, "Loaded themes for theme: " + themeID);
            getListAdapter().setProgramDetails(programDetails);
            getListAdapter().notifyDataSetChanged();
        }
    }

    protected void startLoader() {
        Log.v(LOG_TAG, "startLoader()");
        if (getActivity() != null) {
            // This uses the activity's LoaderManager, not the fragment's. THEME_PROGRAMS must
            // therefore not collide with other loaders the activity runs.
            getActivity().getSupportLoaderManager().restartLoader(LoaderIds.THEME_PROGRAMS, null, this);
        } else {
            Log.e(LOG_TAG, "Could not start loader!");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only THEME_PROGRAMS is served. Any other id gets no loader.
        if (id == LoaderIds.THEME_PROGRAMS) {
            return new CursorLoader(getActivity(), contentUri, null, null, null, null);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        Log.v(LOG_TAG, "onLoadFinished");
        // Created once and then reused across loads. It is cleared only when a new non-empty
        // cursor arrives.
        if (programDetails == null) {
            programDetails = new ArrayList<>();
        }

        if (data != null && !data.isClosed()) {

            // Example: after a load with 3 rows, an empty cursor shows the error and leaves those
            // 3 details in the list and the adapter.
            if (data.getCount() > 0) {
                programDetails.clear();
                // Copies each row, from the first to past the last, into its own ProgramDetail,
                // including the broadcaster fields.
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    ProgramDetail detail = new ProgramDetail();
                    detail.setValuesFromCursorWithBroadcaster(data);
                    programDetails.add(detail);
                    data.moveToNext();
                }
            } else { //empty result
                super.showDefaultErrorMessage(this);
            }
        }

        // The cursor is closed after copying. From this point the list, not the cursor, backs the
        // adapter.
        DatabaseUtils.close(data);
        updateView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        programDetails = null;
    }

    @Override
    public void onServiceMessengerMessage(Message incomingMessage) {
        // Only replies with what MSG_REQUEST_THEME_DETAIL are handled. MSG_SERVICE_SUCCESS reloads
        // from the provider and marks loading done; any other arg1 shows the error.
        if (incomingMessage.what == DataService.MSG_REQUEST_THEME_DETAIL) {
            if (incomingMessage.arg1 == DataService.MSG_SERVICE_SUCCESS) {
                startLoader();
                // DONE is set as soon as the reload is started, not when it finishes.
                setCurrentLoadingState(LoadingState.DONE);
            } else {
                showDefaultErrorMessage(this);
            }
        }
    }

    @Override
    public void onServiceMessengerError(Message outgoingMessage, Exception e) {
        showDefaultErrorMessage(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (programDetails != null && !programDetails.isEmpty()) {
            // The clicked position indexes the copied list directly, so the adapter rows and this
            // list must stay in the same order.
            ProgramDetail programDetail = this.programDetails.get(position);
            Intent intent = ProgramActivity.getIntent(getActivity(), programDetail.getId(), themeID, true);
            startActivity(intent);
        }
    }

    @Override
    public void onRetryButtonClicked() {
        // Retry sends both requests again and returns the state to LOADING.
        requestData();
    }
}
