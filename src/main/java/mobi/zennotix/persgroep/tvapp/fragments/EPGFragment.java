/*
 * Hosts the program guide: a day picker in the action bar's list navigation and a pager of
 * broadcaster schedule lists for the chosen day. onCreate builds seven day entries, from two days
 * back to four days ahead, picks the starting day from the arguments and opens a messenger to
 * DataService. onStart asks that service for broadcasters, and a success reply makes the pager
 * visible and starts the adapter's loader. On the adapter's first loader swap, the pager jumps to
 * the broadcaster passed in the arguments. Child schedule lists register here, and when one stops
 * scrolling its position is stored and pushed to every other registered list.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.BuildConfig;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.activities.OverviewBroadcastersActivity;
import mobi.zennotix.persgroep.tvapp.adapters.EPGFragmentPagerAdapter;
import mobi.zennotix.persgroep.tvapp.adapters.EpgDateAdapter;
import mobi.zennotix.persgroep.tvapp.constants.ActivityRequestResultCodes;
import mobi.zennotix.persgroep.tvapp.interfaces.OnLoaderSwappedListener;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;
import mobi.zennotix.persgroep.tvapp.utils.SkinUtils;

import org.dmfs.android.view.ViewPager;

public class EPGFragment extends AbstractFragment implements BroadcasterScheduleListFragment.BroadcasterScheduleListFragmentListener, ServiceMessenger.ServiceMessengerListener, AbstractFragment.RetryButtonListener, OnLoaderSwappedListener {

    /**
     * Position of today in the seven-entry day list. onCreate starts its calendar two days back so
     * index 2 lands on today, and convertPositionToDate subtracts this value to get the day
     * offset.
     */
    public final static int TODAY_INDEX = 2;
    /**
     * Last day position: the picker holds positions 0 to 6, and position 6 is four days after
     * today.
     */
    public final static int MAX_DAY_INDEX = 6;
    public static final String EXTRA_SELECTED_EPG = "selected_epg";
    public static final String EXTRA_DATE = "extra_date";
    private static final String LOG_TAG = EPGFragment.class.getSimpleName();
    /**
     * Selected day position, 0 to 6. It starts on today and changes only through
     * setCurrentDatePosition.
     */
    private int currentDatePosition = TODAY_INDEX;
    private EPGFragmentPagerAdapter mEpgFragmentPagerAdapter;
    private ViewPager mViewPager;
    private ServiceMessenger<DataService> dataServiceMessenger;
    /**
     * Schedule lists currently alive, added and removed through their own created and destroyed
     * callbacks; scroll sync walks this list.
     */
    private final List<BroadcasterScheduleListFragment> mListeners = new ArrayList<BroadcasterScheduleListFragment>();
    /**
     * Scroll state shared with the schedule lists; it is reset to an initial mode whenever the day
     * changes.
     */
    private ScrollMode currentScrollMode = ScrollMode.INITIAL_TODAY;
    private int currentScrollOffset = 0;
    private int currentFirstIndex = 0;
    /**
     * Stays -1 until a schedule list first reports the end of a scroll.
     */
    private int currentActiveProgramIndex = -1;
    private Date currentTime = null;
    /**
     * Broadcaster page to open on the first loader swap. It is -1 when the arguments carry none,
     * and setCurrentItem ignores -1.
     */
    private int firstEpg = -1;
    /**
     * Day string from the arguments, compared case-insensitively with
     * DateUtil.simpleDateStringFromDate of each position's date.
     */
    private String firstDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Arguments are optional; without them the guide opens on today with no particular
        // broadcaster.
        if (getArguments() != null) {
            firstEpg = getArguments().getInt(EXTRA_SELECTED_EPG, -1);
            firstDate = getArguments().getString(EXTRA_DATE);
        }

        // Month and weekday names come from app resources, replacing the default locale's symbols;
        // the short month names are set to the same full-name array.
        final DateFormatSymbols dfs = new DateFormatSymbols();
        dfs.setMonths(getResources().getStringArray(R.array.months));
        dfs.setShortMonths(getResources().getStringArray(R.array.months));
        dfs.setWeekdays(getResources().getStringArray(R.array.week_days));

        final SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("d MMMMMM", dfs);
        final SimpleDateFormat simpleDateFormatDayOfWeek = new SimpleDateFormat("EEEE", dfs);

        final Calendar calendar = Calendar.getInstance();
        // Starting two days back makes the loop walk positions 0 to 6. For example, on a Wednesday
        // position 0 is Monday, position 2 is today and position 6 is Sunday.
        calendar.add(Calendar.DAY_OF_YEAR, -2);
        final String[] dateNames = new String[7];
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        String dayName;
        String date;
        int firstIndex = -1;
        for (int i = 0; i < dateNames.length; i++) {
            // The today slot gets a fixed label instead of its weekday name.
            dayName = i == TODAY_INDEX ? "Vandaag" : simpleDateFormatDayOfWeek.format(calendar.getTime());
            date = simpleDateFormatDate.format(calendar.getTime());

            // The argument date is tested against each position's UTC-midnight date. A missing or
            // unmatched date leaves firstIndex at -1.
            if (firstDate != null && firstDate.equalsIgnoreCase(DateUtil.simpleDateStringFromDate(convertPositionToDate(i)))) {
                firstIndex = i;
            }

            values.add(new Pair<String, String>(dayName, date));

            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Each entry pairs the day label with a day-number-and-month-name string. The navigation
        // listener turns a pick in this dropdown into setCurrentDatePosition.
        final SpinnerAdapter spinnerAdapter = new EpgDateAdapter(getActivity(), R.layout.list_item_epg_date_dropdown, values);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, new DaySelectionNavigationListener());

        if (firstIndex < 0) {
            firstIndex = TODAY_INDEX;
        }

        // currentDatePosition already holds TODAY_INDEX, so starting on today changes nothing and
        // keeps INITIAL_TODAY. The adapter does not exist yet here, so onCreateView applies the
        // chosen date.
        setCurrentDatePosition(firstIndex);

        setHasOptionsMenu(true);

        // The messenger lives from here until onDestroy, and requestBroadcasters checks it for
        // null.
        this.dataServiceMessenger = this.createDataServiceMessenger(this);
        this.dataServiceMessenger.create();
    }

    /**
     * Selects the day matching the date string, if one does, and then the broadcaster page. An
     * unmatched date leaves the day as it is, and setCurrentItem ignores an out-of-range page.
     */
    public void changeSelection(String date, final int epgPosition) {

        // Only its length is used, as the count of seven day positions.
        final String[] dateNames = new String[7];

        for (int i = 0; i < dateNames.length; i++) {
            if (date != null && date.equalsIgnoreCase(DateUtil.simpleDateStringFromDate(convertPositionToDate(i)))) {
                setCurrentDatePosition(i);
            }
        }

        setCurrentItem(epgPosition);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_epg, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.epg_pager);
        if (mViewPager != null) {
            // The adapter gets the date of the current position, which onCreate may already have
            // moved off today. Registering this fragment lets onLoaderSwapped jump to the
            // requested broadcaster.
            mEpgFragmentPagerAdapter = new EPGFragmentPagerAdapter(getActivity(), getChildFragmentManager(), convertPositionToDate(currentDatePosition));
            mEpgFragmentPagerAdapter.setDate(convertPositionToDate(currentDatePosition));
            mEpgFragmentPagerAdapter.setOnLoaderSwappedListener(this);
            mViewPager.setAdapter(mEpgFragmentPagerAdapter);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // try to fetch the broadcasters
        requestBroadcasters();
    }

    /**
     * Runs on every onStart and on retry. LOADING hides the pager until a reply with what
     * MSG_REQUEST_BROADCASTERS arrives.
     */
    public void requestBroadcasters() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("");

        if (this.dataServiceMessenger != null) {
            // The progress indicator shown here is hidden again by onServiceMessengerMessage or
            // onServiceMessengerError.
            this.setCurrentLoadingState(LoadingState.LOADING);
            this.getActivity().setProgressBarIndeterminate(true);
            this.getActivity().setProgressBarIndeterminateVisibility(true);
            this.dataServiceMessenger.sendMessage(DataService.MessageFactory.requestBroadcasters());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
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
        // Dropping the adapter and detaching the pager means later success replies skip
        // startLoader, and setCurrentItem does nothing until onCreateView runs again.
        mEpgFragmentPagerAdapter = null;
        mViewPager.setAdapter(null);
        mViewPager = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, requestBroadcasters sends nothing because the messenger is null.
        this.dataServiceMessenger.destroy();
        this.dataServiceMessenger = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_epg_fragment, menu);

        // In skinned builds the grid icon is tinted white on a dark theme and black otherwise.
        if (BuildConfig.IS_SKIN) {
            final MenuItem menuItemSort = menu.findItem(R.id.menu_item_broadcasters_grid);
            if (menuItemSort != null) {
                menuItemSort.getIcon().setColorFilter(SkinUtils.getColorFilter(getActivity().getResources().getBoolean(R.bool.dark_theme) ? Color.WHITE : Color.BLACK));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_item_broadcasters_grid) {
            final Intent broadcastOverviewIntent = new Intent(getActivity(), OverviewBroadcastersActivity.class);
            // The request code is matched in onActivityResult, with the success result code.
            startActivityForResult(broadcastOverviewIntent, ActivityRequestResultCodes.BROADCAST_OVERVIEW_REQUEST_CODE);

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onServiceMessengerMessage(Message incomingMessage) {
        Log.v(LOG_TAG, "Request finished: " + incomingMessage.what);
        // MSG_REQUEST_BROADCASTERS is the broadcasters reply. Replies arriving while detached from
        // the activity are dropped.
        if (incomingMessage.what == DataService.MSG_REQUEST_BROADCASTERS && this.getActivity() != null) {
            Log.v(LOG_TAG, "FETCH BROADCASTERS DONE");
            this.getActivity().setProgressBarIndeterminateVisibility(false);
            // Only MSG_SERVICE_SUCCESS counts as success; any other value shows the error view.
            if (incomingMessage.arg1 == DataService.MSG_SERVICE_SUCCESS) {
                this.setCurrentLoadingState(LoadingState.DONE);
                // The adapter is null when no view exists, and then the loader is not started.
                if (mEpgFragmentPagerAdapter != null) {
                    mEpgFragmentPagerAdapter.startLoader();
                }
            } else {
                // This fragment is passed as retry listener, so the error view's retry button
                // leads back to requestBroadcasters. The options menu is then rebuilt.
                showDefaultErrorMessage(this);
                if (this.getActivity() != null) {
                    this.getActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onServiceMessengerError(Message outgoingMessage, Exception exception) {
        Log.v(LOG_TAG, "Request finished with error: " + outgoingMessage.what, exception);
        // Only a failed broadcasters request (MSG_REQUEST_BROADCASTERS) touches the UI.
        if (outgoingMessage.what == DataService.MSG_REQUEST_BROADCASTERS) {
            if (this.getActivity() != null) {
                this.getActivity().setProgressBarIndeterminateVisibility(false);
            }
            showDefaultErrorMessage(this);
            if (this.getActivity() != null) {
                this.getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onFragmentCreated(BroadcasterScheduleListFragment fragment) {
        Log.v(LOG_TAG, "[EPGSYNC SCROLL] onFragmentCreated()");
        this.mListeners.add(fragment);
    }

    @Override
    public void onFragmentDestroyed(BroadcasterScheduleListFragment fragment) {
        Log.v(LOG_TAG, "[EPGSYNC SCROLL] onFragmentDestroyed()");
        this.mListeners.remove(fragment);
    }

    @Override
    public void onFragmentScrollEnded(BroadcasterScheduleListFragment fragment) {

        // A list that still shows the program airing now puts the others in the locked mode;
        // otherwise they just follow its scroll position.
        currentScrollMode = fragment.isActiveProgramIndexVisible() ? ScrollMode.SCROLL_LOCK_ACTIVE : ScrollMode.SCROLL;
        // Stored in fields so the getters below return the state from the last finished scroll.
        this.currentScrollOffset = fragment.getScrollPositionInPixels();
        this.currentFirstIndex = fragment.getFirstIndex();
        this.currentActiveProgramIndex = fragment.getActiveProgramIndex();
        this.currentTime = fragment.getCurrentTime();

        // The sender is skipped because it already holds this position.
        for (BroadcasterScheduleListFragment f : this.mListeners) {
            if (!f.equals(fragment)) {
                f.synchronizeScrolling(currentScrollMode, this.currentScrollOffset, this.currentFirstIndex, this.currentActiveProgramIndex, this.currentTime);
            }
        }
    }

    /**
     * Getters for the state stored by onFragmentScrollEnded. Before any scroll they return 0, an
     * initial mode, 0, -1 and null.
     */
    public int getCurrentScrollOffset() {
        return this.currentScrollOffset;
    }

    public ScrollMode getCurrentScrollMode() {
        return this.currentScrollMode;
    }

    public int getCurrentFirstIndex() {
        return this.currentFirstIndex;
    }

    public int getCurrentActiveProgramIndex() {
        return this.currentActiveProgramIndex;
    }

    public Date getCurrentTime() {
        return this.currentTime;
    }

    /**
     * The action bar selection is synced first, and only when an action bar exists and differs.
     * Only on a real change is the adapter's date updated and the scroll mode reset: INITIAL_TODAY
     * for position 2, INITIAL for any other day.
     */
    private void setCurrentDatePosition(final int position) {
        if (getActivity() != null && ((ActionBarActivity) getActivity()).getSupportActionBar() != null && ((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex() != position) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(position);
        }

        if (position != this.currentDatePosition) {
            this.currentDatePosition = position;
            if (mEpgFragmentPagerAdapter != null) {
                mEpgFragmentPagerAdapter.setDate(convertPositionToDate(currentDatePosition));
            }

            this.currentScrollMode = this.currentDatePosition == TODAY_INDEX ? ScrollMode.INITIAL_TODAY : ScrollMode.INITIAL;
        }
    }

    private int getCurrentDatePosition() {
        return this.currentDatePosition;
    }

    /**
     * Returns midnight UTC of the local day shifted by position minus 2 days, or null for a negative
     * position. Position 0 gives two days before today; position 6 gives four days after.
     */
    private Date convertPositionToDate(final int position) {
        if (position < 0) {
            return null;
        }

        final int dayOffset = position - TODAY_INDEX;
        // The calendar is in UTC but takes the year, month and day from a default-zone calendar,
        // so the result is UTC midnight of the local date. For example, local 1 March at 00:30 in
        // a zone ahead of UTC gives 1 March 00:00 UTC, although UTC is still in February.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final Calendar today = Calendar.getInstance();
        calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding days after zeroing the time keeps midnight, and DAY_OF_YEAR rolls into the next
        // month or year as needed.
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        return calendar.getTime();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Index -1 means nothing was chosen, and choosing the current page does nothing.
        if (requestCode == ActivityRequestResultCodes.BROADCAST_OVERVIEW_REQUEST_CODE && resultCode == ActivityRequestResultCodes.BROADCAST_OVERVIEW_RESULT_CODE_SUCCESS) {
            final int broadcasterIndexSelected = data.getIntExtra(OverviewBroadcastersActivity.BROADCASTER_SELECTED_EXTRA, -1);
            if (mViewPager != null && mViewPager.getCurrentItem() != broadcasterIndexSelected && broadcasterIndexSelected != -1) {
                // This jump is not animated, unlike the one in setCurrentItem.
                mViewPager.setCurrentItem(broadcasterIndexSelected);
            }
        }

    }

    @Override
    public void onRetryButtonClicked() {
        requestBroadcasters();
    }

    @Override
    public void setCurrentLoadingState(LoadingState currentLoadingState) {
        super.setCurrentLoadingState(currentLoadingState);
        if (mViewPager != null) {
            // Only DONE shows the pager. INVISIBLE, not GONE, keeps its layout space in any other
            // state.
            if (currentLoadingState == LoadingState.DONE) {
                mViewPager.setVisibility(View.VISIBLE);
            } else {
                mViewPager.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setCurrentItem(final int position) {
        // Only 0 <= position < the adapter's page count is accepted, so firstEpg's -1 default and
        // stale indexes are dropped. The move is animated.
        if (mViewPager != null && mEpgFragmentPagerAdapter != null && mEpgFragmentPagerAdapter.getCount() > position && position >= 0) {
            mViewPager.setCurrentItem(position, true);
        }
    }

    @Override
    public void onLoaderSwapped() {
        setCurrentItem(firstEpg);

        // Unregistering after the first call stops later swaps from repeating the jump to
        // firstEpg.
        mEpgFragmentPagerAdapter.setOnLoaderSwappedListener(null);
    }

    /**
     * INITIAL and INITIAL_TODAY are set on a day change. SCROLL and SCROLL_LOCK_ACTIVE are set
     * after a list stops scrolling, the latter when it still shows the active program.
     */
    public enum ScrollMode {
        INITIAL,
        INITIAL_TODAY,
        SCROLL,
        SCROLL_LOCK_ACTIVE;
    }

    private class DaySelectionNavigationListener implements ActionBar.OnNavigationListener {

        @Override
        public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
            Log.v(LOG_TAG, "onNavigationItemSelected - " + itemPosition);

            boolean changed = false;

            if (itemPosition != getCurrentDatePosition()) {
                setCurrentDatePosition(itemPosition);
                changed = true;
            }

            return changed;
        }
    }


}
