/*
 * Shows the device's alerts in a list, built from two independent sources: an alerts API call run
 * through the parallel API service messenger, and all broadcasters read from a content provider by
 * a cursor loader. The list is filled only once both have arrived, so whichever finishes last
 * triggers the fill through loadAdapter. Deleting runs through an action mode: the checked
 * positions are mapped to alerts, one unregister call is sent per alert, and each successful
 * response removes that alert from the list and clears the program's alert flag in the content
 * provider. The messenger lives from onStart to onStop, so API calls and their results only flow
 * while the fragment is started.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import mobi.zennotix.android.common.http.api.utils.ApiMessenger;
import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.adapters.AlertListArrayAdapter;
import mobi.zennotix.persgroep.tvapp.api.AlertsApiCall;
import mobi.zennotix.persgroep.tvapp.api.UnregisterPushApiCall;
import mobi.zennotix.persgroep.tvapp.constants.ApiRequestCode;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.gcm.GCMUtil;
import mobi.zennotix.persgroep.tvapp.models.Alert;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.services.ParallelApiService;
import mobi.zennotix.persgroep.tvapp.utils.ParallelApiServiceMessenger;

public class AlertsFragment extends AbstractFragment implements ApiMessenger.ApiMessengerListener, LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback, AbstractFragment.RetryButtonListener {

    public static final String TAG = AlertsFragment.class.getSimpleName();

    public static final Uri ALL_BROADCASTERS_CONTENT_URI = BroadcasterContentProvider.CONTENT_URI;

    private ListView alertsListView;
    private AlertListArrayAdapter adapter;
    /**
     * Null until the first successful overview result. Adapter rows are added in this list's
     * order, so a checked adapter position is used directly as an index into it.
     */
    private ArrayList<Alert> alerts;
    /**
     * Null until the loader delivers a non-empty cursor, and null again after a loader reset;
     * loadAdapter does nothing while it is null.
     */
    private ArrayList<Broadcaster> broadcasters;

    private ParallelApiServiceMessenger messenger;

    /**
     * Set only when the menu was inflated with alerts present; hidden while the action mode is
     * open and shown again when it closes.
     */
    private MenuItem changeItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ActionBarActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_alerts, container, false);

        alertsListView = (ListView)view.findViewById(R.id.alerts_list_view);
        // A long press on a row now reaches onCreateContextMenu, which opens the same delete
        // action mode as the edit menu item.
        registerForContextMenu(alertsListView);

        // Starts empty; rows only appear once loadAdapter has both alerts and broadcasters.
        adapter = new AlertListArrayAdapter(getActivity(), 0, new ArrayList<Alert>());
        alertsListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.title_alerts));
        GoogleTagManager.trackScreen(getActivity(), "/alerts");

        // The loader and the API request run side by side and either may finish first, which is
        // why both paths end in loadAdapter.
        startLoader();

        // A new messenger is made on every start and must exist before requestAlerts and
        // removeAlerts call startApiCallForResult on it.
        messenger = new ParallelApiServiceMessenger(getActivity(), this);
        messenger.create();

        requestAlerts();
    }

    @Override
    public void onStop() {
        // Cleared here and rebuilt in the next onStart.
        messenger.destroy();
        messenger = null;
        super.onStop();
    }

    public void requestAlerts() {
        Bundle extras = new Bundle();
        // The GCM registration id is sent as "pushToken" so that the alerts returned belong to
        // this device's registration.
        String pushToken = GCMUtil.getRegistrationId(getActivity());
        extras.putString("pushToken", pushToken);

        messenger.startApiCallForResult(ApiRequestCode.ALERTS_OVERVIEW, AlertsApiCall.class, null, extras);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no alerts the menu stays empty; invalidateOptionsMenu after each result re-runs
        // this check.
        if (alerts != null && alerts.size() > 0){
            inflater.inflate(R.menu.menu_overview_alerts, menu);
            changeItem = menu.findItem(R.id.menu_item_edit_alert);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_item_edit_alert){
            // This fragment is the action mode callback, so the onCreateActionMode to
            // onDestroyActionMode methods below drive the edit session.
            getActivity().startActionMode(this);
            if(changeItem != null){
                changeItem.setVisible(false);
            }
        }
        return super.onOptionsItemSelected(item);
	}

    @Override
    public void onApiCallResult(int callIdentifier, int resultCode, Bundle extras) {
        // RESULT_SUCCESS is the only result treated as success. Both request types below share
        // this rule.
        boolean callSuccess = (resultCode == ParallelApiService.RESULT_SUCCESS);
        if(callIdentifier == ApiRequestCode.ALERTS_OVERVIEW) {
            if (callSuccess) {
                alerts = (ArrayList<Alert>) extras.getSerializable("alertsResult");
                // An empty list shows the message; otherwise loadAdapter fills rows, or waits if
                // broadcasters are not loaded yet.
                if(alerts.size() == 0){
                    showNoAlertsFoundMessage();
                }
                else {
                    loadAdapter();
                }
            } else {
                super.showDefaultErrorMessage(this);
            }
            // Guarded because the result can arrive after the fragment is detached.
            if(getActivity() != null)getActivity().invalidateOptionsMenu();
        }

        if(callIdentifier == ApiRequestCode.UNREGISTER_ALERT){
            handleUnregisterResponse(extras, callSuccess);
            if(getActivity() != null)getActivity().invalidateOptionsMenu();
        }
    }

    public void showNoAlertsFoundMessage(){
        this.alertsListView.setVisibility(View.INVISIBLE);
        this.showAlertsErrorMessage();
    }

    public void loadAdapter(){
        // If any part is still missing this is a no-op; the other source's callback calls it again
        // later.
        if(this.alertsListView != null && this.adapter != null && this.alerts != null && broadcasters != null) {
            this.alertsListView.setVisibility(View.VISIBLE);

            this.setCurrentLoadingState(LoadingState.DONE);

            // Clearing first keeps repeated calls, from either source or a reload, from adding
            // duplicate rows.
            this.adapter.removeAll();
            // Broadcasters are handed over before the alerts are added.
            this.adapter.setBroadcasters(broadcasters);
            this.adapter.addAll(this.alerts);

            if(getActivity() != null)getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the broadcasters id is served; any other id gets null.
        if (id == LoaderIds.ALL_BROADCASTERS_ID) {
            // Null projection and selection return every column of every broadcaster row.
            return new CursorLoader(getActivity(), ALL_BROADCASTERS_CONTENT_URI,
                    null, null,
                    null, null);
        }

        return null;
    }

    protected void startLoader() {
        // initLoader reuses an existing loader with this id, so a restart gets the last cursor
        // again rather than a new query.
        if(getActivity() != null)
            getActivity().getSupportLoaderManager().initLoader(LoaderIds.ALL_BROADCASTERS_ID, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves broadcasters as they were, null on a first load, so the list
        // stays unfilled.
        if (cursor.moveToFirst()) {
            broadcasters = new ArrayList<>();
            do {
                Broadcaster broadcaster = new Broadcaster();
                broadcaster.setValuesFromCursor(cursor);

                broadcasters.add(broadcaster);
            } while (cursor.moveToNext());

            loadAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        broadcasters = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().startActionMode(this);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.menu_manage_alerts, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        toggleEditMode(true);
        // Each prepare switches the adapter into edit mode; false tells the framework the menu
        // itself was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_item_delete_alert) {
            processSelectedAlerts();
            // finish leads to onDestroyActionMode, which resets the checked positions, so they
            // must be read first, as happens above.
            actionMode.finish();
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        toggleEditMode(false);

        if(adapter != null){
            adapter.resetCheckedPosition();
        }

        if(changeItem != null){
            changeItem.setVisible(true);
        }
    }

    public void toggleEditMode(boolean editMode){
        if(adapter != null){
            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        }
    }

    private void processSelectedAlerts(){
        if(adapter != null){
            // Positions come back in ascending order. With three alerts and positions {0, 2, 5},
            // alerts 0 and 2 are queued and 5 is skipped by the size check.
            TreeSet<Integer> checkedPositions = adapter.getCheckedPositions();
            List<Alert> alertsToDelete = new ArrayList<>();

            for(Integer checkedPosition : checkedPositions){
                Log.i(TAG, "Remove alert on position " + checkedPosition);
                if(checkedPosition < this.alerts.size()) {
                    alertsToDelete.add(this.alerts.get(checkedPosition));
                }
            }

            removeAlerts(alertsToDelete);
        }
    }

    /**
     * Sends one unregister call per alert, all with identifier UNREGISTER_ALERT. Each response is
     * matched back to its alert through the "program_id" extra, not by order.
     */
    private void removeAlerts(List<Alert> alertsToDelete){
        // One token is read once and shared by every unregister call in this batch.
        String pushToken = GCMUtil.getRegistrationId(getActivity());
        for(Alert alert : alertsToDelete){
            Bundle extras = new Bundle();
            extras.putString("program_id", alert.getProgramId());
            extras.putString("push_token", pushToken);
            extras.putBoolean("recurring", alert.isRecurring());

            messenger.startApiCallForResult(ApiRequestCode.UNREGISTER_ALERT, UnregisterPushApiCall.class, null, extras);
        }
    }

    public void handleUnregisterResponse(Bundle extras, boolean callSuccess){
        // The program id comes back in the response extras; if no alert matches, processedAlert is
        // null.
        String programId = extras.getString("program_id");
        Alert processedAlert = getAlertByProgramId(programId);

        if(callSuccess){
            // The remove event is tracked on every successful response, even when no matching
            // alert is found.
            GoogleTagManager.trackEvent(getActivity(), "/alert", "remove", null, "/alerts");

            if(adapter != null && processedAlert != null) {
                // Removed from both the list and the adapter so positions stay aligned for the
                // next delete.
                this.alerts.remove(processedAlert);

                adapter.remove(processedAlert);

                updateAlertFlagProgramDetail(processedAlert);

                // Removing the last alert swaps the list for the no-alerts message.
                if(this.alerts.size() == 0){
                    showNoAlertsFoundMessage();
                }
            }
        }
        else{
            // On failure the toast names the alert's title, or an empty string when no alert
            // matched.
            String errorText = getActivity().getResources().getString(R.string.alerts_overview_remove_error, (processedAlert != null ? processedAlert.getTitle() : ""));
            Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateAlertFlagProgramDetail(Alert processedAlert) {
        // The ProgramDetail is built only to get the content URI for this program id.
        ProgramDetail programDetail = new ProgramDetail();
        programDetail.setId(processedAlert.getProgramId());

        ContentValues valuesToUpdate = new ContentValues();
        // Sets the stored alert_type to NONE so other screens reading the provider no longer show
        // an alert for this program.
        valuesToUpdate.put("alert_type", ProgramDetail.AlertType.NONE.getIntRepresentation());

        if(getActivity() != null)
            getActivity().getContentResolver().update(programDetail.getContentUri(), valuesToUpdate, null, null);
    }

    private Alert getAlertByProgramId(String programId){
        if(alerts != null) {
            for(Alert alert : this.alerts){
                // Returns the first alert whose program id matches; null programId never matches.
                if(alert.getProgramId().equals(programId))
                    return alert;
            }
        }
        return null;
    }

    @Override
    public void onRetryButtonClicked() {
        // Called from the default error message shown after a failed overview, and reissues the
        // same request.
        this.requestAlerts();
    }
}
