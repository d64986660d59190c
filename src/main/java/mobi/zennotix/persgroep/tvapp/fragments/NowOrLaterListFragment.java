/*
 * Shows a list of TV programs airing either now or later, loaded through a CursorLoader from a
 * content provider URI chosen by the isNow flag. A parent fragment that implements
 * NowOrLaterListFragmentListener is told when the view is created and destroyed, and receives each
 * touch the user makes on this list. The parent can feed another list's touches back in through
 * dispatchTouchEvent; the touch listener marks those as not original so they scroll the list but
 * never select a program. Pixel scroll sync uses ListView.scrollListItemsBy, looked up by
 * reflection in onAttach, with cellHeight turning row positions into pixels.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.activities.DrawerActivity;
import mobi.zennotix.persgroep.tvapp.adapters.NowOnTvListCursorAdapter;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.helper.ProgramViewHolder;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

/**
 * The isNow flag must be set before onCreateView, because it picks the background colour, the
 * adapter mode, the list tag and the content URI.
 */
public class NowOrLaterListFragment extends AbstractProgramListFragment<NowOnTvListCursorAdapter> implements View.OnClickListener {

    /////////////////////////////////////////////
    // Members
    /////////////////////////////////////////////
    private boolean isNow;

    /** used to calculate the scroll position */
    private int cellHeight = 0;

    /** written by the touch listener, read when a program is selected */
    private volatile boolean dispatchedEvent = false, originalTouch = true;


    /////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////
    public static final String LOG_TAG = NowOrLaterListFragment.class.getSimpleName();

    /////////////////////////////////////////////
    // Reflection
    /////////////////////////////////////////////
    /** ListView.scrollListItemsBy(int), made accessible in onAttach */
    private Method method;

    /////////////////////////////////////////////
    // Static methods
    /////////////////////////////////////////////
    /**
     * Use this factory method to create a new instance of this fragment
     * 
     * @return A new instance of NowOrLaterListFragment.
     */
    public static NowOrLaterListFragment newInstance(boolean now) {
        NowOrLaterListFragment fragment = new NowOrLaterListFragment();

        // The mode is stored in a plain field rather than in fragment arguments.
        fragment.setNow(now);

        return fragment;
    }

    /////////////////////////////////////////////
    // Fragment life cycle
    /////////////////////////////////////////////
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Calls the superclass onStart ahead of the framework's own onStart call, which reaches
        // the superclass again through the override below.
        super.onStart();
    }

    /////////////////////////////////////////////
    // Getters / Setters
    /////////////////////////////////////////////
    public boolean isNow() {
        return isNow;
    }

    public void setNow(boolean now) {
        this.isNow = now;
    }

    /**
     * Entry point for touches relayed from another list. The flag is raised before dispatching so
     * that mTouchListener, which runs inside this dispatch, can tell the event is not the user's
     * own touch on this list.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        Log.v(LOG_TAG, "[SYNC SCROLL] dispatchTouchEvent()");

        dispatchedEvent = true;

        if (getListView() != null) {
            getListView().dispatchTouchEvent(event);
        }
    }

    /////////////////////////////////////////////
    // onTouch methods
    /////////////////////////////////////////////
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch that did not come through dispatchTouchEvent is the user's own, so it is
            // forwarded to the parent for mirroring. The flag is then reset so the next touch is
            // judged afresh. Returning false leaves scrolling and clicks to the ListView.
            if (!dispatchedEvent) {
                originalTouch = true;
                dispatchOnFragmentScroll(event);
            } else {
                originalTouch = false;
            }

            dispatchedEvent = false;
            return false;
        }
    };

    /////////////////////////////////////////////
    // onClick methods
    /////////////////////////////////////////////
    @Override
    protected void onProgramSelected(ProgramDetail program) {
        // Without this check, a relayed gesture that ends as a click would also select a program
        // in this list.
        if (originalTouch) {
            super.onProgramSelected(program);
        }
    }

    /////////////////////////////////////////////
    // Fragment life cycle
    /////////////////////////////////////////////
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(LOG_TAG, "[SYNC SCROLL] onAttach");

        try {
            // scrollListItemsBy is not public, so it is fetched by reflection. If this fails,
            // method stays null, and every later invoke throws and is swallowed by
            // scrollListItemsBy below.
            method = ListView.class.getDeclaredMethod("scrollListItemsBy", int.class);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "[SYNC SCROLL] " + e.getMessage(), e);
        }

        // Treated as the height of every row, which getScrollPositionInPixels relies on.
        cellHeight = getResources().getDimensionPixelSize(R.dimen.now_on_tv_list_item_cell_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nowontv_listview, container, false);
        Log.v(LOG_TAG, "[SYNC SCROLL] onCreateView");

        // ListView
        ListView listView = (ListView) view.findViewById(R.id.noworlater_list_view);
        // The now and later lists get different background colours.
        listView.setBackgroundColor(
				getResources().getColor(
						isNow() ?
								R.color.now_on_tv_list_background :
								R.color.now_on_tv_next_list_background));

        setListView(listView);
        // The adapter starts without a cursor; the loader supplies the data later.
        nowOnTvListCursorAdapter = new NowOnTvListCursorAdapter(getActivity(), null, 0, isNow());
        setListAdapter(nowOnTvListCursorAdapter);
        nowOnTvListCursorAdapter.setItemClickListener(this);
        getListView().setOnTouchListener(mTouchListener);

        // shortcut to see if it is now or not
        getListView().setTag(isNow());

        // Add callback when parent fragment is set
        if (getParentFragment() != null && getParentFragment() instanceof NowOrLaterListFragmentListener) {
            // The instanceof test also rejects a null parent. The listener must be set before
            // dispatchOnFragmentCreated runs below.
            mListener = (NowOrLaterListFragmentListener) getParentFragment();
        }

        // Runs after the list view and adapter are in place, so the parent can already reach them
        // through this fragment.
        dispatchOnFragmentCreated();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "[SYNC SCROLL] onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleTagManager.trackScreen(getActivity(), "/nuoptv", null, "straks");
        Log.v(LOG_TAG, "[SYNC SCROLL] onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "[SYNC SCROLL] onPause()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The parent is notified first, while mListener is still set, and the listener is cleared
        // afterwards.
        dispatchOnFragmentDestroyed();
        mListener = null;
    }

    /////////////////////////////////////////////
    // LoaderCallbakcs
    /////////////////////////////////////////////
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.v(LOG_TAG, "onCreateLoader()");
        // NOW_TV_ID matches getLoaderID. Any other id gets no loader.
        return id == LoaderIds.NOW_TV_ID ? new CursorLoader(getActivity(), getContentUri(), null, null, null, null) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Once data arrives, the list jumps to the parent's current offset, so a freshly loaded
        // list lines up with its sibling.
        super.onLoadFinished(cursorLoader, cursor);

        // scroll to correct position if attached to nowontvfragment.
        if (getParentFragment() instanceof NowOnTvFragment) {
            NowOnTvFragment parent = (NowOnTvFragment) getParentFragment();
            setScrollPositionInPixels(parent.getCurrentScrollOffset());
        }
    }

    @Override
    public Uri getContentUri() {
        // The mode flag alone decides which content URI the loader queries.
        return isNow ? NowOnTvContentProvider.NOW_ON_TV_URI : NowOnTvContentProvider.LATER_ON_TV_URI;
    }

    ////////////////////////////////////////////
    // getLoaderID
    ////////////////////////////////////////////
    @Override
    protected int getLoaderID(Uri uri) {
        // Both modes use the same id, whatever the URI; onCreateLoader accepts only this id.
        return LoaderIds.NOW_TV_ID;
    }

    /////////////////////////////////////////////
    // onClick (open selected epg / click to select episode from list)
    /////////////////////////////////////////////
    @Override
    public void onClick(View v) {

        // Stays 0 when the clicked view carries no ProgramViewHolder tag.
        int broadcasterPosition = 0;

        // First, depending on the view that was clicked we differentiate between two clicks:
        // 1) a click on the logo of the channel > This should bring the user to the epg page for
        // the specified epg.
        // 2) any other click > select the program

        // For every button we get the viewholder to extract the broadcaster position
        ProgramViewHolder programViewHolder = ((ProgramViewHolder) v.getTag());
        if (programViewHolder != null) {
            broadcasterPosition = programViewHolder.getBroadcasterPosition();
        }

        switch (v.getId()) {
            // A click on the left block reads the holder from the parent row view, overriding any
            // value taken from the clicked view's own tag.
            case R.id.program_left_block:

                // extract the broadcaster position from the parent block (left block)
                programViewHolder = ((ProgramViewHolder) ((View) v.getParent()).getTag());
                if (programViewHolder != null) {
                    broadcasterPosition = programViewHolder.getBroadcasterPosition();
                }
                // open selected epg
                openSelectedEpg(broadcasterPosition);

                break;

            default:

                // Take the broadcasterposition and fetch the program from the adapter
                ProgramDetail programDetail = getListAdapter().getProgram(broadcasterPosition);
                // A missing program or one that is not broadcast is ignored.
                if (programDetail != null && programDetail.isBroadcast()) {
                    onProgramSelected(programDetail);
                }

                break;
        }
    }

    private void openSelectedEpg(int broadcasterPosition) {
        // The instanceof test already excludes a null activity; other activity types get no EPG
        // navigation.
        if (getActivity() != null && getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).openSelectedEpg(broadcasterPosition);
        }
    }

    /////////////////////////////////////////////
    // Scroll
    /////////////////////////////////////////////
    public int getScrollPositionInPixels() {
        int currentScrollPixels = 0;

        if (getListView() != null && getListView().getChildCount() > 0) {
            int first = getListView().getFirstVisiblePosition();
            int firstChildTop = getListView().getChildAt(0).getTop();

            // Example: with cellHeight 100, first visible position 3 and first child top -40, the
            // offset is 100*3 + 40 = 340. If rows differ in height, the figure is off.
            currentScrollPixels = cellHeight * first + Math.abs(firstChildTop);
        }

        return currentScrollPixels;
    }

    public void setScrollPositionInPixels(int targetPixelsToScroll) {
        Log.v(LOG_TAG, "[SYNC SCROLL] setScrollPositionInPixels(" + targetPixelsToScroll + ")");

        int currentScrollPosition = getScrollPositionInPixels();
        // Example: current 340 and target 500 give delta -160. The delta is computed now, against
        // the list as it currently stands, even though the scroll runs later.
        final int delta = currentScrollPosition - targetPixelsToScroll;

        Log.v(LOG_TAG, "[SYNC SCROLL] setScrollPositionInPixels - current: " + currentScrollPosition + " - delta: " + delta);

        // Posting defers the scroll to the UI thread's queue, after pending layout. getListView()
        // is read again when the runnable runs.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                scrollListItemsBy(getListView(), delta, 0);
            }
        });
    }

    /**
     * On any exception the call retries with retry+1 while retry is below 3, so invoke is
     * attempted at most four times. After that the error is dropped silently.
     */
    private void scrollListItemsBy(ListView listView, int delta, int retry) {
        if (listView != null) {
            try {
                method.invoke(listView, delta);

            } catch (Exception e) {
                if (retry < 3) {
                    scrollListItemsBy(listView, delta, retry + 1);
                }
            }
        }
    }

    /////////////////////////////////////////////
    // Listener / Callback
    /////////////////////////////////////////////
    private NowOrLaterListFragmentListener mListener;

    /**
     * Implemented by the parent fragment, which coordinates the now and later lists.
     */
    public interface NowOrLaterListFragmentListener {
        void onFragmentCreated(NowOrLaterListFragment fragment);

        void onFragmentDestroyed(NowOrLaterListFragment fragment);

        /**
         * Called only for touches the user made directly on this list, never for relayed ones.
         */
        void onFragmentScroll(NowOrLaterListFragment fragment, MotionEvent motionEvent);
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

    private void dispatchOnFragmentScroll(MotionEvent motionEvent) {
        if (mListener != null) {
            mListener.onFragmentScroll(this, motionEvent);
        }
    }

    /**
     * Assigned in onCreateView and used there to wire up item clicks.
     */
    private NowOnTvListCursorAdapter nowOnTvListCursorAdapter;
}
