/*
 * Shows one broadcaster's programs for one day in a list and keeps that list's scroll position in
 * step with a parent EPGFragment. On creation it asks DataService, through a ServiceMessenger, for
 * the day's EPG data. Separately, a CursorLoader reads that day's rows from the broadcaster's
 * schedule URI. Each finished load is copied into a ProgramDetail array that records the
 * now-playing row. The cursor is then handed to the adapter, and the list is scrolled to match the
 * parent's mode, offset and time. Scrolling is done in pixels through a ListView method found by
 * reflection, and every pixel figure assumes rows of one fixed height.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.Date;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.adapters.ProgramListCursorAdapter;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

/**
 * A {@link Fragment} containing list of programs for EPG.
 */
public class BroadcasterScheduleListFragment extends AbstractProgramListFragment<ProgramListCursorAdapter> implements ServiceMessenger.ServiceMessengerListener, AbstractFragment.RetryButtonListener {

    /**
     * Tag for every log line of this class; "[EPGSYNC]" messages trace the scroll syncing.
     */
    private static final String LOG_TAG = BroadcasterScheduleListFragment.class.getSimpleName();

    public static final String STATE_CONTENT_URI = "BroadcasterScheduleListFragment.BROADCASTER_CONTENT_URI";
    private static final String STATE_BROADCASTER = "BroadcasterScheduleListFragment.BROADCASTER";
    private static final String STATE_DATE = "BroadcasterScheduleListFragment.DATE";

    /**
     * The fragment args, passed in the constructor newInstance.
     */
    private Broadcaster broadcaster;
    /**
     * Day whose schedule is shown; the loader selects rows by it and it is sent with the data
     * request.
     */
    private Date date;

    /**
     * Persistent variables
     */
    private Uri broadcasterContentUri;

    /**
     * Reflective handle to ListView.scrollListItemsBy(int), looked up in onAttach; it stays null
     * if the lookup fails, and every scroll attempt then ends in the catch of scrollListItemsBy.
     */
    private Method method;

    /**
     * Row of the program whose isNowPlaying() is true, or -1 when no row is playing or nothing has
     * loaded yet.
     */
    private int activeProgramIndex = -1;
    /**
     * Pixel height of one row; all conversions between row indexes and pixel offsets multiply by
     * it.
     */
    private int cellHeight = 0;
    /**
     * True while the user drags or flings this list; written only by the scroll listener.
     */
    private volatile boolean listViewIsScrolling = false;

    /**
     * One ProgramDetail per cursor row, in cursor order; the binary search below requires them to
     * be in ascending start time. It is never an empty array, because it is only assigned from a
     * cursor that has rows.
     */
    private ProgramDetail[] programCache;
    /**
     * Parent fragment that is told about creation, destruction and scroll end; null when the
     * parent does not implement the interface.
     */
    private BroadcasterScheduleListFragmentListener mListener;

    /**
     * Variables used for determining whether performance hungry scrolling can be skipped.
     */
    private EPGFragment.ScrollMode previousScrollMode = EPGFragment.ScrollMode.INITIAL_TODAY;
    /**
     * Last values handled by synchronizeScrolling; a call that repeats mode, offset, first index
     * and active index is skipped. The -1 and null defaults make sure the first real call goes
     * through.
     */
    private int previousCurrentScrollOffset = -1;
    private Date previousCurrentTime = null;
    private int previousCurrentActiveProgramIndex = -1;
    private int previousFirstIndex = -1;
    /**
     * This list's row matched for previousCurrentTime by the last SCROLL sync.
     */
    private int previousMatchedIndex = -1;


    /**
     * Link to DataService; it is created in onCreate, destroyed and nulled in onDestroy, and
     * requestSchedule does nothing while it is null.
     */
    private ServiceMessenger<DataService> dataServiceServiceMessenger;
    /**
     * arg1 of the most recent EPG request, used to pick out the matching reply.
     */
    private int lastDataResponseCode = 0;

    /**
     * State goes through the setters and not an arguments bundle, so setBroadcaster also derives
     * the content URI; onSaveInstanceState carries the values across recreation.
     */
    public static BroadcasterScheduleListFragment newInstance(Broadcaster broadcaster, Date date) {
        BroadcasterScheduleListFragment fragment = new BroadcasterScheduleListFragment();
        fragment.setBroadcaster(broadcaster);
        fragment.setDate(date);
        return fragment;
    }

    /**
     * cellHeight must be known before any sync, and the reflective lookup is done once here rather
     * than on every scroll.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /** calculate cell height (for smooth scrolling) */
        cellHeight = getResources().getDimensionPixelSize(R.dimen.list_item_program_cell_height);

        // getDeclaredMethod finds non-public members, and setAccessible is needed before invoke
        // can call one.
        try {
            this.method = ListView.class.getDeclaredMethod("scrollListItemsBy", Integer.TYPE);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "[EPGSYNC SCROLL] " + e.getMessage(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fragment that the system rebuilt without newInstance takes its state back. The
        // pager also hands a new page the state of the page it replaces, which must not win.
        if (savedInstanceState != null && broadcaster == null) {
            setBroadcaster((Broadcaster) savedInstanceState.getSerializable(STATE_BROADCASTER));
            setDate((Date) savedInstanceState.getSerializable(STATE_DATE));
            if (savedInstanceState.containsKey(STATE_CONTENT_URI)) {
                broadcasterContentUri = savedInstanceState.getParcelable(STATE_CONTENT_URI);
            }
        }

        // The messenger must exist before requestSchedule, which returns early while it is null.
        dataServiceServiceMessenger = createDataServiceMessenger(this);
        dataServiceServiceMessenger.create();

        // Starts the network request every time the fragment is created, including after a
        // restore.
        requestSchedule();


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Broadcaster and date, set by newInstance, are carried across recreation with the content
        // URI.
        outState.putParcelable(STATE_CONTENT_URI, broadcasterContentUri);
        outState.putSerializable(STATE_BROADCASTER, broadcaster);
        outState.putSerializable(STATE_DATE, date);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the caller adds the returned view to the container.
        View view = inflater.inflate(R.layout.fragment_broadcasterschedulelist, container, false);

        setListView((ListView) view.findViewById(R.id.schedule_list_view));

        if (getListView() != null) {
            setListAdapter(new ProgramListCursorAdapter(getActivity(), null, 0));
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    Log.v(LOG_TAG, "[EPGSYNC] onScrollState changed (0=idle1=touch,2=fling): " + scrollState + " - " + getBroadcaster());
                    // Only touch-scroll and fling count as scrolling; idle resets the flag.
                    listViewIsScrolling = (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL);

                    // Fires on idle and also on fling, so the parent hears of a scroll end as soon
                    // as the finger lifts, not only once motion stops.
                    if (scrollState != SCROLL_STATE_TOUCH_SCROLL) {
                        dispatchOnFragmentScrollEnded();
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }

        // If the parent fragment exists and implements the listener, assign it
        if (getParentFragment() != null && getParentFragment() instanceof BroadcasterScheduleListFragmentListener) {
            mListener = (BroadcasterScheduleListFragmentListener) getParentFragment();
        }

        // Must follow the mListener assignment, or the parent would never receive the creation
        // callback.
        dispatchOnFragmentCreated();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(LOG_TAG, "[EPGSYNC SCROLL] onStart() - Broadcaster[" + broadcaster.getName() + "]");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v(LOG_TAG, "[EPGSYNC SCROLL] onResume() - Broadcaster[" + broadcaster.getName() + "]");

        // GTM screen tracking
        GoogleTagManager.trackScreen(getActivity(), "/tvgids", null, DateUtil.getDayTypeFromDate(date));
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "[EPGSYNC SCROLL] onPause() - Broadcaster[" + broadcaster.getName() + "]");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "[EPGSYNC SCROLL] onStop() - Broadcaster[" + broadcaster.getName() + "]");
    }

    @Override
    public void onDestroyView() {
        // Must run before mListener is cleared, or the parent misses the destruction callback.
        dispatchOnFragmentDestroyed();

        mListener = null;

        if (getListView() != null) {
            getListView().setOnScrollListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the messenger makes any later requestSchedule or retry click a no-op.
        dataServiceServiceMessenger.destroy();
        dataServiceServiceMessenger = null;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // getLoaderID always returns BROADCAST_BY_DAY_ID. No loader is created until both
        // broadcaster and date are set.
        if (id == getLoaderID(getContentUri()) && broadcaster != null && date != null) {
            Log.v(LOG_TAG, "[EPGSYNC]\u00a0onCreateLoader() - date: " + DateUtil.iso8601StringFromDate(date) + " - " + broadcaster.getName());

            // Rows come from the broadcaster's schedule URI, limited to the date formatted by
            // DateUtil.simpleDateStringFromDate, with the provider's default order.
            loader = new CursorLoader(
                    getActivity(),
                    broadcaster.getScheduleUri(),
                    null,
                    // Fetch a single day.
                    "associated_day = ?",
                    new String[]{DateUtil.simpleDateStringFromDate(date)},
                    null
            );
        }

        return loader;
    }

    /**
     * createProgramCache must run first, because it sets activeProgramIndex, which is then handed
     * to the adapter before the cursor swap. An empty cursor keeps the old cache, adapter cursor
     * and loading state, which leaves the outcome to the service reply or its error.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        Log.v(LOG_TAG, "[EPGSYNC SCROLL] onLoadFinished() - " + getBroadcaster().getName());

        // Build the program cache from the cursor
        createProgramCache(data);

        if (getListAdapter() != null && data.getCount() > 0) {
            // only now we're done loading...
            setCurrentLoadingState(LoadingState.DONE);

            // Swap data in adapter
            getListAdapter().setActiveProgramIndex(activeProgramIndex);
            getListAdapter().swapCursor(data);

            // Syncs only after the swap, so the list has its rows and the cache matches them.
            synchronizeScrolling();
        }

    }

    @Override
    public void onServiceMessengerMessage(Message incomingMessage) {
        Log.v(LOG_TAG, "Request finished: " + incomingMessage.what);

        // Only replies whose arg2 equals the arg1 of the most recent request are handled, so a
        // reply to an earlier request is ignored. An arg1 of MSG_SERVICE_SUCCESS picks the
        // empty-schedule message over the default error with retry.
        if (incomingMessage.what == DataService.MSG_REQUEST_EPG && incomingMessage.arg2 == lastDataResponseCode) {
            Log.v(LOG_TAG, "[EPGSYNC SCROLL] Data request finished - " + broadcaster.getName() + " (" + (incomingMessage.arg1 == DataService.MSG_SERVICE_SUCCESS) + ")");

            // A cache with rows means the loader already has data, so a failed or empty reply
            // still ends in DONE.
            if (programCache != null && programCache.length > 0) {
                // only now we're done loading...
                setCurrentLoadingState(LoadingState.DONE);
            } else {
                if (incomingMessage.arg1 == DataService.MSG_SERVICE_SUCCESS) {
                    showEmptyErrorMessage();
                } else {
                    showDefaultErrorMessage(this);
                }
            }
        }
    }

    /**
     * Called when sending the request fails; already loaded rows hide the error, and only an empty
     * list shows the retry message.
     */
    @Override
    public void onServiceMessengerError(Message outgoingMessage, Exception exception) {
        Log.v(LOG_TAG, "[EPGSYNC] Request finished with error: " + outgoingMessage.what + " - " + broadcaster.getName(), exception);

        // show error
        if (programCache == null || programCache.length == 0) {
            showDefaultErrorMessage(this);
        } else {
            // only now we're done loading...
            setCurrentLoadingState(LoadingState.DONE);
        }

    }

    /**
     * To use if data is reloaded
     */
    private void resetScrollingVariables() {
        // Putting the markers back to their defaults means the next synchronizeScrolling call with
        // real values is not skipped as unchanged.
        previousScrollMode = EPGFragment.ScrollMode.INITIAL_TODAY;
        previousCurrentScrollOffset = -1;
        previousCurrentTime = null;
        previousCurrentActiveProgramIndex = -1;
        previousFirstIndex = -1;
    }

    /**
     * Attempts to synchronize the scrollstate of the current EPG
     */
    private void synchronizeScrolling() {
        // Reads the parent's current scroll state and applies it to this list. A parent that is
        // not an EPGFragment raises ClassCastException, which is only logged.
        try {
            EPGFragment f = (EPGFragment) getParentFragment();
            if (f != null) {
                synchronizeScrolling(f.getCurrentScrollMode(), f.getCurrentScrollOffset(), f.getCurrentFirstIndex(), f.getCurrentActiveProgramIndex(), f.getCurrentTime());
            } else {
                Log.e(LOG_TAG, "[EPGSYNC] Could not synchronize scrolling -" + getBroadcaster());
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "[EPGSYNC] Parent fragment was not an EPGFragment", e);
        }
    }

    /**
     * Synchronizes scrolling with the given scrollstate.
     *
     * @param scrollMode                The {@link mobi.zennotix.persgroep.tvapp.fragments.EPGFragment.ScrollMode} of the {@link mobi.zennotix.persgroep.tvapp.fragments.EPGFragment}
     * @param currentScrollOffset       The current scrolloffset.
     * @param currentFirstIndex         The current first index
     * @param currentActiveProgramIndex The current active program index
     * @param currentTime               The current time
     */
    public void synchronizeScrolling(EPGFragment.ScrollMode scrollMode, int currentScrollOffset, int currentFirstIndex, int currentActiveProgramIndex, Date currentTime) {
        // currentTime is left out of this check, so a call where only the time differs is skipped.
        if (previousScrollMode != scrollMode ||
                previousCurrentScrollOffset != currentScrollOffset ||
                previousFirstIndex != currentFirstIndex ||
                previousCurrentActiveProgramIndex != currentActiveProgramIndex) {

            Log.v(LOG_TAG, "[EPGSYNC SCROLL] synchronizeScrolling(mode=" + scrollMode.name() + ", offset=" + currentScrollOffset + " ('" + (double) currentScrollOffset / cellHeight + "'), firstIndex=" + currentFirstIndex + ", activeIndex=" + currentActiveProgramIndex + ", time=" + (currentTime == null ? "null" : "" + currentTime.toString()) + ") - " + getBroadcaster().getName());


            switch (scrollMode) {
                case INITIAL:
                    // Move to the zero position.
                    this.moveToPosition(0);
                    break;

                case INITIAL_TODAY:
                    // Move to the active position - 1.
                    this.moveToPosition(activeProgramIndex > 0 ? activeProgramIndex - 1 : 0);
                    break;

                case SCROLL:
                    // Example with cellHeight 100: the parent reports offset 450 and first index
                    // 4, so it is 50 px into row 4. If this list's row for currentTime is 6, the
                    // delta is 2 and the target is 450 + 200 = 650, which is row 6 shifted by the
                    // same 50 px.
                    int calculatedOffset = currentScrollOffset;
                    int firstIndex;
                    // Check if there has been a scroll in the actual EPGFragment
                    if (previousCurrentTime == null || !previousCurrentTime.equals(currentTime)) {
                        // Find the programm which corresponds with the starttime
                        firstIndex = this.findProgramIndexForTime(currentTime);

                        // Save the variables for the next detection
                        previousMatchedIndex = firstIndex;
                        previousCurrentTime = currentTime;
                    } else {
                        firstIndex = previousMatchedIndex;
                    }

                    int firstIdxDelta = 0;
                    // With no matching row (-1, no cache or no time) the parent's offset is used
                    // unchanged.
                    if (firstIndex >= 0) {
                        firstIdxDelta = (firstIndex - currentFirstIndex);
                    }

                    // Calculated the offset of the next list
                    calculatedOffset += (firstIdxDelta * cellHeight);

                    Log.v(LOG_TAG, "[EPGSYNC SCROLL] setScrollPostion(" + calculatedOffset + ") - firstIdxDelta=" + firstIdxDelta + " - currentScrollOffset=" + currentScrollOffset + " - cellheight=" + cellHeight + " - firstindex=" + firstIndex);
                    // Do the actual scrolling
                    this.setScrollPositionInPixels(calculatedOffset);
                    break;

                case SCROLL_LOCK_ACTIVE:
                    // Calculate the offset
                    firstIdxDelta = 0;
                    if (activeProgramIndex >= 0) {
                        firstIdxDelta = activeProgramIndex - currentActiveProgramIndex;
                    }

                    calculatedOffset = (currentScrollOffset + (firstIdxDelta * cellHeight));

                    Log.v(LOG_TAG, "[EPGSYNC SCROLL] setScrollPostion(" + calculatedOffset + ") - firstIdxDelta=" + firstIdxDelta + " - currentScrollOffset=" + currentScrollOffset + " - cellheight=" + cellHeight + "- activeProgramIndex=" + activeProgramIndex);

                    // Do the actual scrolling
                    this.setScrollPositionInPixels(calculatedOffset);
                    break;
            }

            // Save the variables for the next detection
            previousScrollMode = scrollMode;
            // Stored only when a sync ran, so a skipped call leaves the markers as they were.
            previousCurrentScrollOffset = currentScrollOffset;
            // The parent's first index, for the check above; SCROLL keeps its matched row apart.
            previousFirstIndex = currentFirstIndex;
            previousCurrentActiveProgramIndex = currentActiveProgramIndex;
        }
    }


    /**
     * Getters and Setters
     */

    public int getActiveProgramIndex() {
        return activeProgramIndex;
    }

    /**
     * 0 while there is no list view.
     */
    public int getFirstIndex() {
        int firstIndex = 0;

        if (getListView() != null) {
            firstIndex = getListView().getFirstVisiblePosition();
        }

        return firstIndex;
    }

    /**
     * Returns the start time of the first visible program, or null if unknown.
     */
    public Date getCurrentTime() {
        // Row 0 is used when there is no list view, and null is returned until a load has filled
        // the cache.
        Date currentTime = null;
        int firstIndex = getFirstIndex();
        if (programCache != null && firstIndex < programCache.length) {
            currentTime = this.programCache[firstIndex].getStartTime();
        }
        return currentTime;
    }

    /**
     * Checks if the active program is on the current visible screen.
     */
    public boolean isActiveProgramIndexVisible() {
        boolean isActiveProgramVisible = false;

        if (getListView() != null && this.getActiveProgramIndex() != -1) {
            int firstVisibleItemIdx = getListView().getFirstVisiblePosition();
            // Counts how many whole rows fit in the list's height and adds that to the first
            // visible row; the range is inclusive. For example, height 1000 and row height 120
            // give round(8.33) = 8, so from first row 5 the last is 13, and active row 10 counts
            // as visible.
            int lastVisibleItemIdx = firstVisibleItemIdx + Math.round((getListView().getHeight() / getResources().getDimension(R.dimen.list_item_program_cell_height)));
            Log.v(LOG_TAG, "[EPGSYNC] activeProgramVisible? firstIdx=" + firstVisibleItemIdx + " - lastIxd=" + lastVisibleItemIdx + " - defaultLastId=" + getListView().getLastVisiblePosition() + " - activeProgramIdx=" + this.getActiveProgramIndex() + " - " + getBroadcaster());

            if (this.getActiveProgramIndex() >= firstVisibleItemIdx && this.getActiveProgramIndex() <= lastVisibleItemIdx) {
                isActiveProgramVisible = true;
            }
        }
        return isActiveProgramVisible;
    }

    public int getScrollPositionInPixels() {
        int scrollPosition = 0;

        if (getListView() != null && getListView().getChildCount() > 0) {
            // actual position in pixels:
            int position = getListView().getFirstVisiblePosition();
            // Rows above the first visible one count a full cellHeight each, plus how far the
            // first child sticks out above the top. First position 3 with child top -40 and
            // cellHeight 100 gives 340. It stays 0 while the list has no children.
            scrollPosition = position * cellHeight + Math.abs(getListView().getChildAt(0).getTop());
        }
        return scrollPosition;
    }

    public void setScrollPositionInPixels(int scrollPositionInPixels) {

        Log.v(LOG_TAG, "[EPGSYNC SCROLL] setScrollPositionInPixels(" + scrollPositionInPixels + ") - " + getBroadcaster().getName());

        int currentScrollPosition = getScrollPositionInPixels();
        // The delta is taken from the position at the time of the call; a positive value moves the
        // items down, so a target below the current position gives a negative delta. Example:
        // current 340, target 650, delta -310.
        final int delta = currentScrollPosition - scrollPositionInPixels;

        // Posted so the scroll runs later on the UI thread, after the current call has returned.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                scrollListItemsBy(getListView(), delta, 0);
            }
        });
    }

    private void scrollListItemsBy(ListView listView, int amount, int inCount) {
        if (listView != null) {
            // Up to four attempts in all (counts 0 to 3). After the last failure, or with no list
            // view, the sync markers are reset so the next sync is not skipped.
            try {
                // Exception is thrown sometimes, hence the retry
                method.invoke(listView, amount);

                Log.v(LOG_TAG, "[EPGSYNC] ScrollledListItems by - " + amount + " - count=" + inCount + " - " + getBroadcaster());

            } catch (Exception e) {
                if (inCount < 3) {
                    this.scrollListItemsBy(listView, amount, (inCount + 1));
                } else {
                    Log.e(LOG_TAG, "[EPGSYNC] Could not scroll - " + getBroadcaster(), e);
                    resetScrollingVariables();
                }
            }
        } else {
            Log.e(LOG_TAG, "[EPGSYNC] Could not scroll, listView null - " + getBroadcaster());
            resetScrollingVariables();
        }
    }

    // Finds the index of the program airing at the given time: the last one starting at or before it
    private int findProgramIndexForTime(Date time) {
        // Returns -1 only when there is no cache or no time. A time before the first program maps
        // to row 0, since row 0 is never stepped back from.
        int programindex = -1;
        if (programCache != null && time != null) {
            programindex = this.findProgramIndexForTime(0, programCache.length - 1, time);
            // Without an exact match the search can end on the next program.
            if (programindex > 0 && programCache[programindex].getStartTime().after(time)) {
                programindex--;
            }
        }

        if (programindex != -1) {
            Log.v(LOG_TAG, "[EPGSYNC SCROLL] Matched startTime: " + programCache[programindex].getStartTime().toString() + " - index=" + programindex + " - (original: " + time.toString() + ") - " + getBroadcaster().getName());
        } else {
            Log.v(LOG_TAG, "[EPGSYNC SCROLL] No matched startTime (original: " + (time != null ? time.toString() : "null") + ") - " + getBroadcaster().getName());
        }

        return programindex;
    }

    private int findProgramIndexForTime(int startIndex, int lastIndex, Date time) {
        // Binary search over start times that stops when the range shrinks to one index or becomes
        // empty and returns its start. That start stays between 0 and the original last index.
        // Example with starts 10, 20, 30 and time 25: the middle 20 is earlier, so the search goes
        // to (2,2) and returns 2, and the caller steps back to 1.
        int programIndex = startIndex;

        // (start+last)/2 to (start + (last - start) / 2) (avoid integer overflow)
        if (startIndex < lastIndex) {
            int checkIndex = startIndex + (lastIndex - startIndex) / 2;
            int comparison = programCache[checkIndex].getStartTime().compareTo(time);

            if (comparison < 0) { // received time is after list time.
                programIndex = findProgramIndexForTime(checkIndex + 1, lastIndex, time);
            } else if (comparison > 0) { // received time is before list time
                programIndex = findProgramIndexForTime(startIndex, checkIndex - 1, time);
            } else {
                programIndex = checkIndex;
            }
        }
        return programIndex;
    }


    /**
     * Builds into a local array and assigns it only when full; a null or empty cursor leaves the
     * previous cache and activeProgramIndex untouched.
     */
    private void createProgramCache(Cursor c) {

        if (c != null && c.moveToFirst()) {
            ProgramDetail[] tmpCache = new ProgramDetail[c.getCount()];
            activeProgramIndex = -1;

            int i = 0;
            do {
                tmpCache[i] = new ProgramDetail(c);

                // If more than one row reports now playing, the last one wins.
                if (tmpCache[i].isNowPlaying()) {
                    activeProgramIndex = i;
                }
                i++;
            } while (c.moveToNext());

            programCache = tmpCache;
        }
    }

    /**
     * setSelection jumps to the row without animation.
     */
    private void moveToPosition(int index) {
        if (getListView() != null) {
            getListView().setSelection(index);
        }
    }

    private void dispatchOnFragmentCreated() {
        if (mListener != null) {
            mListener.onFragmentCreated(this);
        }
    }

    private void dispatchOnFragmentDestroyed() {
        if (mListener != null) {
            mListener.onFragmentDestroyed(this);
        }
    }

    private void dispatchOnFragmentScrollEnded() {
        if (mListener != null) {
            mListener.onFragmentScrollEnded(this);
        }
    }

    /**
     * Needs both the messenger and a broadcaster. It sets the state to LOADING and remembers the
     * request's arg1 so that the reply can be matched.
     */
    private void requestSchedule() {

        if (this.dataServiceServiceMessenger != null && getBroadcaster() != null) {

            // indicate loading
            setCurrentLoadingState(LoadingState.LOADING);

            // send request
            Message msg = DataService.MessageFactory.requestEpgData(getBroadcaster(), getDate());
            lastDataResponseCode = msg.arg1;

            dataServiceServiceMessenger.sendMessage(msg);
        }
    }

    @Override
    protected Uri getContentUri() {
        return broadcasterContentUri;
    }

    /**
     * The same id is returned whatever URI is passed.
     */
    @Override
    protected int getLoaderID(Uri contentUri) {
        return LoaderIds.BROADCAST_BY_DAY_ID;
    }

    public Broadcaster getBroadcaster() {
        return broadcaster;
    }

    /**
     * A null broadcaster keeps the previous content URI.
     */
    private void setBroadcaster(Broadcaster broadcaster) {
        this.broadcaster = broadcaster;

        if (this.broadcaster != null) {
            broadcasterContentUri = this.broadcaster.getContentUri();
        }
    }

    public Date getDate() {
        return date;
    }

    private void setDate(Date date) {
        this.date = date;
    }

    /**
     * Retrying simply sends the data request again, which sets the state back to LOADING.
     */
    @Override
    public void onRetryButtonClicked() {
        requestSchedule();
    }

    /**
     * This interface can be implemented by the parent fragment of this
     * fragment to be notified of its creation, destruction and scroll end.
     */
    public interface BroadcasterScheduleListFragmentListener {
        void onFragmentCreated(BroadcasterScheduleListFragment broadcasterScheduleListFragment);
        void onFragmentDestroyed(BroadcasterScheduleListFragment broadcasterScheduleListFragment);
        void onFragmentScrollEnded(BroadcasterScheduleListFragment broadcasterScheduleListFragment);
    }
}
