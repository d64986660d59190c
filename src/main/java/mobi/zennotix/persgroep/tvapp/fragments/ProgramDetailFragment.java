/*
 * Shows one TV program's details from a content provider row, inside a pager where each page's
 * position picks its own loader id and decides whether it is the visible page. onCreate builds the
 * row URI and asks DataService to refresh the program; that service's reply or error restarts the
 * CursorLoader, and onLoadFinished fills the ProgramDetail model and calls updateView. Scrolling
 * turns the header offset into a 0 to 1 alpha, and updateActionBar uses it to choose the back icon
 * and the alert button state, then forwards the alpha to the parent pager. Tapping the reminder
 * item opens a dialog after a short delay; confirming sends a register or unregister call, and a
 * successful result writes the new alert type back to the provider and refreshes the action bar.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import mobi.zennotix.android.common.http.api.utils.ApiMessenger;
import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.android.common.utils.os.Handler;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.BuildConfig;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.activities.AbstractActivity;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.adapters.ProgramDetailsCursorAdapter;
import mobi.zennotix.persgroep.tvapp.api.RegisterPushApiCall;
import mobi.zennotix.persgroep.tvapp.api.UnregisterPushApiCall;
import mobi.zennotix.persgroep.tvapp.constants.ApiRequestCode;
import mobi.zennotix.persgroep.tvapp.constants.Constants;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.gcm.GCMUtil;
import mobi.zennotix.persgroep.tvapp.interfaces.OnFragmentVisibilityChangeListener;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.services.ParallelApiService;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.ParallelApiServiceMessenger;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

/**
 * A Fragment showing more details for one specific TV program.
 */
public class ProgramDetailFragment extends AbstractListFragment<ProgramDetailsCursorAdapter> implements LoaderManager.LoaderCallbacks<Cursor>, ServiceMessenger.ServiceMessengerListener, ApiMessenger.ApiMessengerListener, AbsListView.OnScrollListener, OnFragmentVisibilityChangeListener {
    /**
     * Argument keys read in onCreate: the program id builds the content URI and the DataService
     * request, and the page position offsets the loader id and decides visibility.
     */
    public static final String PARAM_PROGRAM_DETAIL_ID = "param_program_detail_id";
    public static final String PARAM_POSITION = "param_position";

    private static final String LOG_TAG = ProgramDetailFragment.class.getSimpleName();

    /**
     * Alpha at or above which an action bar over a program image switches from the white back icon
     * and WHITE alert state to the dark-looking BLACK state.
     */
    private static final double ALPHA_THRESHOLD = 0.7;
    /**
     * Turns a 0 to 1 alpha into the 0 to 255 range the parent pager receives; for example 0.5
     * becomes (int) 127.5 = 127.
     */
    private static final int ALPHA_1_0 = 255;

    /**
     * Stays null until a load delivers a row, and is set back to null on an empty cursor or a
     * loader reset; null shows the error view and hides the alert button.
     */
    private ProgramDetail programDetail;
    private String programId;
    /**
     * Starts at the provider's base URI; onCreate appends the detail path and the program id to
     * it.
     */
    private Uri contentUri = ProgramDetailContentProvider.CONTENT_URI;
    private ListView mListView;
    private View errorView;

    private ParallelApiServiceMessenger apiMessenger;
    private ServiceMessenger<DataService> dataServiceServiceMessenger;
    private int position;
    /**
     * Set only by onFragmentVisibilityChange; it gates scroll handling, action bar updates and the
     * alert menu item, so pages that are not visible leave the shared action bar alone.
     */
    private boolean isVisible;

    /**
     * Which reminder icon the options menu shows; updateActionBar chooses the state and
     * onCreateOptionsMenu draws it.
     */
    private enum AlertButtonState {
        HIDDEN, WHITE, BLACK, SELECTED;
    }
    private AlertButtonState alertButtonState = AlertButtonState.HIDDEN;

    /**
     * True between sendAlertToBackend and a successful API result; a result arriving while it is
     * false is treated as an error.
     */
    private boolean hasSentAlertRequest;

    /**
     * ALERTS_OPTION_ITEM_HANDLER_CODE is the delayed trigger that opens the set or remove alert dialog.
     */
    private Handler<ProgramDetailFragment> alertHandler = new Handler<ProgramDetailFragment>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs once the delay set in onOptionsItemSelected has passed without another tap.
            getRef().showSetAlertDialog();
        }
    };

    public ProgramDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments programId stays null and position stays 0.
            programId = getArguments().getString(PARAM_PROGRAM_DETAIL_ID, null);
            position = getArguments().getInt(PARAM_POSITION);
        }
        // Row URI queried by the CursorLoader: the base URI, then DETAIL_PATH, then the program
        // id.
        contentUri = contentUri.buildUpon().appendPath(ProgramDetailContentProvider.DETAIL_PATH).appendPath(programId).build();

        // Both messengers must be created before any message is sent through them, which is why
        // create() follows each constructor.
        dataServiceServiceMessenger = createDataServiceMessenger(this);
        dataServiceServiceMessenger.create();

        apiMessenger = new ParallelApiServiceMessenger(getActivity(), this);
        apiMessenger.create();

        // Asks DataService to fetch this program; its reply or error arrives in
        // onServiceMessengerMessage or onServiceMessengerError, both of which restart the loader
        // so the provider is read again.
        dataServiceServiceMessenger.sendMessage(DataService.MessageFactory.requestProgramDetail(programId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programdetails, container, false);
        mListView = (ListView) view.findViewById(R.id.programdetail_listview);

        // Scroll events drive the action bar fade computed in onScroll.
        mListView.setOnScrollListener(this);

        setListView(mListView);
        setListAdapter(new ProgramDetailsCursorAdapter(getActivity()));

        errorView = view.findViewById(R.id.programdetail_error_containerview);
        // Hidden until updateView finds no program detail.
        errorView.setVisibility(View.GONE);

        // Needed so onCreateOptionsMenu runs and the reminder item can be shown.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // First provider query; the DataService reply restarts this same loader later.
            startLoader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The messengers are nulled after destroy; sendAlertToBackend checks apiMessenger for null
        // before using it.
        dataServiceServiceMessenger.destroy();
        dataServiceServiceMessenger = null;

        apiMessenger.destroy();
        apiMessenger = null;

        // Dropping any pending ALERTS_OPTION_ITEM_HANDLER_CODE keeps the dialog from opening after
        // the fragment is destroyed.
        alertHandler.removeMessages(Constants.ALERTS_OPTION_ITEM_HANDLER_CODE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_programdetails_alert_fragment, menu);

        MenuItem alertMenuItem = menu.findItem(R.id.menu_item_programdetail_reminder);

        Log.v(LOG_TAG, "[STATE] onCreateOptionsMenu()");

        // The state was set by updateActionBar, which calls invalidateOptionsMenu when it changes
        // so this switch runs again.
        switch (alertButtonState) {
            case HIDDEN:
                alertMenuItem.setVisible(false);
                break;
            case WHITE:
                alertMenuItem.setVisible(true);
                alertMenuItem.setIcon(R.drawable.menu_ic_reminder_wit);
                break;
            case BLACK:
                alertMenuItem.setVisible(true);
                // In the dark theme the BLACK state still uses the white icon.
                boolean isDarkTheme = getActivity().getResources().getBoolean(R.bool.dark_theme);
                alertMenuItem.setIcon(!isDarkTheme ? R.drawable.menu_ic_reminder_zwart : R.drawable.menu_ic_reminder_wit);
                break;
            case SELECTED:
                alertMenuItem.setVisible(true);
                // Skin builds keep the icon from the menu resource instead of the selected
                // drawable.
                if (!BuildConfig.IS_SKIN)
                    alertMenuItem.setIcon(getActivity().getResources().getDrawable(R.drawable.menu_ic_reminder_select));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_item_programdetail_reminder:
                if (isVisible) {
                    // Taps within ALERTS_OPTION_ITEM_HANDLER_DELAY ms collapse into one dialog,
                    // because each tap cancels the pending message. Pages that are not visible
                    // return false so the selection is left for others to handle.
                    alertHandler.removeMessages(Constants.ALERTS_OPTION_ITEM_HANDLER_CODE);
                    alertHandler.sendEmptyMessageDelayed(Constants.ALERTS_OPTION_ITEM_HANDLER_CODE, Constants.ALERTS_OPTION_ITEM_HANDLER_DELAY);
                    handled = true;
                } else {
                    // Returning false leaves the selection to the page that is visible.
                    handled = false;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void updateView() {
        Log.v(LOG_TAG, "updateView()");
        // Recomputes the back icon and alert state at alpha 0, the position at the top of the
        // list.
        updateActionBar(0);

        if (programDetail != null) {
            // A screen view is tracked each time a loaded detail is shown.
            GoogleTagManager.trackScreen(getActivity(), "/detail", programDetail.getTitle());
            getListView().setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);

            // The adapter reads its rows from the model, so notifyDataSetChanged is needed after
            // the model is replaced or refilled.
            getListAdapter().setProgramDetail(programDetail);
            getListAdapter().notifyDataSetChanged();
        } else {
            Log.e(LOG_TAG, "could not load the program detail.");
            if (getListView() != null) {
                getListView().setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void startLoader() {
        Log.v(LOG_TAG, "startLoader()");
        if (getActivity() != null) {
            // The loader id is offset by the pager position so each page's fragment gets its own
            // loader in the activity's shared LoaderManager. For example, position 0 uses
            // PROGRAM_DETAIL and position 3 uses PROGRAM_DETAIL + 3.
            getActivity().getSupportLoaderManager().restartLoader(position + LoaderIds.PROGRAM_DETAIL, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Returns null for any id other than this page's own, so the loader is only created for
        // the matching position.
        return (loaderId == (position + LoaderIds.PROGRAM_DETAIL)) ? new CursorLoader(getActivity(), contentUri, null, null, null, null) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // An existing model is reused and refilled, so other references to it see the new values.
        if (getProgramDetail() == null) {
            setProgramDetail(new ProgramDetail());
        }
        if (cursor != null && cursor.moveToFirst()) {
            // Fill model object with cursor data
            getProgramDetail().setValuesFromCursorWithBroadcaster(cursor);

            // Integer.MAX_VALUE in customPosition is handled as no custom position; for example
            // customPosition MAX_VALUE and defaultPosition 4 gives 4, while customPosition 2 gives
            // 2.
            int broadcasterPosition = DatabaseUtils.getInt(cursor, "customPosition");

            if (broadcasterPosition == Integer.MAX_VALUE) {
                broadcasterPosition = DatabaseUtils.getInt(cursor, "defaultPosition");
            }

            // The broadcaster position is passed on only when the host is a ProgramActivity.
            if (getActivity() != null && getActivity() instanceof ProgramActivity) {
                ((ProgramActivity) getActivity()).setBroadcasterPosition(broadcasterPosition);
            }

            Log.v(LOG_TAG, "onLoadFinished, title = " + getProgramDetail().getTitle());
        } else {
            // No row for this program: the null model makes updateView show the error view.
            setProgramDetail(null);
        }
        // The cursor stays open: the loader owns it and may deliver it again.
        updateView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Only drops the model; the view is not refreshed here.
        setProgramDetail(null);
    }

    @Override
    public void onServiceMessengerMessage(Message incomingMessage) {
        // Whatever DataService replies, the loader is rerun so the view shows what the provider
        // now holds.
        startLoader();
    }

    @Override
    public void onServiceMessengerError(Message outgoingMessage, Exception exception) {
        // On a failed request the loader is still rerun, so rows the provider already has are
        // still shown.
        startLoader();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (isVisible && mListView != null && programDetail != null) {
            // The labels layout is preferred as the fade end point, with the title view used when
            // there is no labels layout.
            View headerImage = mListView.findViewById(R.id.program_detail_labels_layout);
            if (headerImage == null) {
                headerImage = mListView.findViewById(R.id.textViewTitle);
            }

            View headerImageContainer = mListView.getChildAt(0);
            if (headerImageContainer != null && headerImage != null) {
                // Scroll distance over which the bar fades: the header's top minus the action bar
                // height, so the fade ends when the header reaches the bar.
                int headerHeight = headerImage.getTop() - ((ActionBarActivity) getActivity()).getSupportActionBar().getHeight();
                int scrollPosition = headerImageContainer.getTop();

                // Fraction of that distance scrolled, capped at 1; with headerHeight 300, a first
                // child at top -150 gives 150 / 300 = 0.5, and at top -450 gives 300 / 300 = 1.
                float ratio = (float) Math.min(headerHeight, -scrollPosition) / (float) headerHeight;
                updateActionBar(ratio);
            }
        }
    }

    /**
     * Last alpha applied, on the 0 to 1 scale; negative values passed to updateActionBar fall back
     * to it.
     */
    private double lastActionbarAlpha = 0;
    /**
     * A negative desiredAlpha keeps the current alpha and only recomputes the icons and alert
     * state, which onApiCallResult uses by passing -1.
     */
    public void updateActionBar(double desiredAlpha) {
        if (isVisible) {
            if (desiredAlpha < 0) {
                desiredAlpha = lastActionbarAlpha;
            }

            boolean isDarkTheme = getActivity().getResources().getBoolean(R.bool.dark_theme);
            AlertButtonState previousAlertButtonState = alertButtonState;

            if (programDetail != null) {
                // With an image the bar fades over it: at alpha 0.5 the back icon is white and the
                // state WHITE, and at 0.8 the icon is black (white in the dark theme) and the
                // state BLACK.
                if (!TextUtils.isEmpty(programDetail.getImageUrl())) {
                    if (desiredAlpha < ALPHA_THRESHOLD) {
                        ((AbstractActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_white);
                        alertButtonState = AlertButtonState.WHITE;
                    } else {
                        ((AbstractActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(isDarkTheme ? R.drawable.ic_action_back_white : R.drawable.ic_action_back_black);
                        alertButtonState = AlertButtonState.BLACK;
                    }
                } else {
                    ((AbstractActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(!isDarkTheme ? R.drawable.ic_action_back_black : R.drawable.ic_action_back_white);
                    alertButtonState = AlertButtonState.BLACK;
                }

                // Alerts can be changed only for programs that have not started yet.
                boolean isAlertEnabled = !DateUtil.programDetailStartTimeIsInThePast(programDetail.getStartTime());

                // An alert type above zero turns the button SELECTED; a program that has already
                // started hides it; otherwise WHITE or BLACK from above stays.
                if (isAlertEnabled && programDetail.getAlertType().getIntRepresentation() > 0) {
                    alertButtonState = AlertButtonState.SELECTED;
                } else if (!isAlertEnabled) {
                    alertButtonState = AlertButtonState.HIDDEN;
                }
            } else {
                ((AbstractActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(!isDarkTheme ? R.drawable.ic_action_back_black : R.drawable.ic_action_back_white);
                alertButtonState = AlertButtonState.HIDDEN;
            }

            Log.v(LOG_TAG, "[STATE] Previous alert button state: " + previousAlertButtonState.name() + " -- Current: " + alertButtonState.name());

            // onScroll calls this method for every scroll event, so the menu is rebuilt only when
            // the state actually changes.
            if (previousAlertButtonState != alertButtonState) {
                getActivity().invalidateOptionsMenu();
            }

            lastActionbarAlpha = desiredAlpha;

            // The parent pager receives the alpha scaled to 0 to 255; for example 1.0 becomes 255.
            if (getParentFragment() instanceof ProgramDetailPagerFragment) {
                ((ProgramDetailPagerFragment) getParentFragment()).updateActionBar((int) (lastActionbarAlpha * ALPHA_1_0));
            }
        }
    }

    @Override
    public void onApiCallResult(int requestCode, int resultStatusCode, Bundle bundle) {
        // Results of other API calls made through the shared service are ignored.
        if (requestCode != ApiRequestCode.REGISTER_ALERT && requestCode != ApiRequestCode.UNREGISTER_ALERT) {
            return;
        }

        // RESULT_SUCCESS is the only status handled as success. A result with no pending request is
        // also handled as an error. The pending flag is cleared only on success.
        if (resultStatusCode != ParallelApiService.RESULT_SUCCESS || getActivity() == null || !hasSentAlertRequest) {
            showAlertErrorMessage();
        } else {
            // Track the GA event
            hasSentAlertRequest = false;
            if (requestCode == ApiRequestCode.REGISTER_ALERT) {
                GoogleTagManager.trackEvent(getActivity(), "/alert", "set", "episode", "/alerts/change");
                // A successful register sets a single-episode alert, matching recurring false in
                // sendAlertToBackend.
                programDetail.setAlertType(ProgramDetail.AlertType.SINGLE);
            } else {
                GoogleTagManager.trackEvent(getActivity(), "/alert", "remove", "episode", "/alerts/change");
                programDetail.setAlertType(ProgramDetail.AlertType.NONE);
            }

            // The backend has received the alert request, store the new alert type locally
            ContentValues contentValues = new ContentValues();
            // Writes the new alert type to this program's own row so later loads show it.
            contentValues.put("alert_type", programDetail.getAlertType().getIntRepresentation());
            getActivity().getContentResolver().update(
                    programDetail.getContentUri(),
                    contentValues,
                    null,
                    null);
            // Keeps the current fade and recomputes the alert button from the updated alert type.
            updateActionBar(-1);
        }
    }

    private void showSetAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set title of dialog
        int titleResource = (programDetail.getAlertType() == ProgramDetail.AlertType.NONE) ?
                R.string.programdetail_dialog_title : R.string.programdetail_dialog_title_remove_alert;
        builder.setTitle(titleResource);

        // Set message of dialog
        int messageResource = (programDetail.getAlertType() == ProgramDetail.AlertType.NONE) ?
                R.string.program_alert_message_enable : R.string.program_alert_message_disable;
        builder.setMessage(messageResource);

        // Negative button: cancel
        builder.setNegativeButton(R.string.programdetail_dialog_negativebutton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        // Positive button: set or remove the alert
        int positiveButtonResource = (programDetail.getAlertType() == ProgramDetail.AlertType.NONE) ?
                R.string.programdetail_dialog_positivebutton : R.string.programdetail_dialog_positivebutton_remove_alert;
        builder.setPositiveButton(positiveButtonResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String registrationId = GCMUtil.getRegistrationId(getActivity());
                GoogleTagManager.trackScreen(getActivity(), "/alerts", "change");

                // If current alert type is not NONE, then we want to disable it, else we want to enable
                if (programDetail.getAlertType() != ProgramDetail.AlertType.NONE) {
                    sendAlertToBackend(false, programId, registrationId);
                } else if (!programId.isEmpty() && !registrationId.isEmpty()) {
                    sendAlertToBackend(true, programId, registrationId);
                } else {
                    showAlertErrorMessage();
                }
            }
        });

        builder.show();
    }

    private void sendAlertToBackend(boolean register, String programId, String registrationId) {
        if (apiMessenger != null) {
            Bundle messageDataBundle = new Bundle();
            messageDataBundle.putString("program_id", programId);
            messageDataBundle.putString("push_token", registrationId);
            // Sent as a single, not recurring, alert.
            messageDataBundle.putBoolean("recurring", false);
            // Set before the call starts so onApiCallResult accepts its result.
            hasSentAlertRequest = true;

            // The request code chooses both the API call class and the branch onApiCallResult
            // takes.
            apiMessenger.startApiCallForResult(register ? ApiRequestCode.REGISTER_ALERT : ApiRequestCode.UNREGISTER_ALERT, (register ? RegisterPushApiCall.class : UnregisterPushApiCall.class), null, messageDataBundle);
        }
    }

    public void showAlertErrorMessage() {
        // Failures are only logged; nothing is shown to the user.
        Log.w(LOG_TAG, "[Alerts] - Could not send alert registration to backend");
    }

    protected ProgramDetail getProgramDetail() {
        return programDetail;
    }

    protected void setProgramDetail(ProgramDetail programDetail) {
        this.programDetail = programDetail;
    }

    @Override
    public void onFragmentVisibilityChange(int position) {
        // Only the fragment whose position matches the pager's current page is visible. Only that
        // one drives the action bar and handles the alert menu item. The pager can call this before
        // onCreate has read the position, so it is read from the arguments.
        isVisible = (position == getArguments().getInt(PARAM_POSITION));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns the alpha on the 0 to 1 scale, before the 255 scaling sent to the parent pager.
     */
    public double getLastActionbarAlpha() {
        return lastActionbarAlpha;
    }
}
