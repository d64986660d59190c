/*
 * Shows the now-on-TV screen: a pager of list pages backed by a now-or-later request to
 * DataService. The request goes out once, from onCreate, and the pager stays hidden until a
 * success reply. Failures show the shared error view with a retry. Child lists register
 * themselves, and a touch scroll in one list sets every other registered list to the same pixel
 * offset.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.adapters.NowOnTvPagerAdapter;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

public class NowOnTvFragment extends AbstractFragment implements NowOrLaterListFragment.NowOrLaterListFragmentListener, ServiceMessenger.ServiceMessengerListener, AbstractFragment.RetryButtonListener {

    private static final String LOG_TAG = NowOnTvFragment.class.getSimpleName();
    /**
     * Lists currently alive, kept in step by onFragmentScroll.
     */
    private final List<NowOrLaterListFragment> mListeners = new ArrayList<NowOrLaterListFragment>();
    private ViewPager mViewPager;
    private ServiceMessenger<DataService> dataServiceMessenger;
    /**
     * Pixel offset of the last touched list; 0 until the first scroll.
     */
    private int currentScrollOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // The messenger has to exist before requestData, which sends through it directly.
        this.dataServiceMessenger = this.createDataServiceMessenger(this);
        this.dataServiceMessenger.create();

        // Sending the request here rather than in onStart gives one request per fragment instance,
        // not one per start.
        requestData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nowontv, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.now_on_tv_view_pager);
        // Keeps up to two pages on each side of the visible one created.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new NowOnTvPagerAdapter(getActivity(), getChildFragmentManager()));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.now_on_tv_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tracked on every resume, so returning to it is counted again.
        GoogleTagManager.trackScreen(getActivity(), "/nuoptv");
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
        // With the pager gone, a later setCurrentLoadingState changes only the base state.
        mViewPager.setAdapter(null);
        mViewPager = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.dataServiceMessenger.destroy();
        this.dataServiceMessenger = null;
    }

    private void requestData() {
        // LOADING is set before sending so the pager is hidden while the request runs.
        setCurrentLoadingState(LoadingState.LOADING);

        this.dataServiceMessenger.sendMessage(DataService.MessageFactory.requestNowOrLater());
    }

    @Override
    public void onServiceMessengerMessage(Message incomingMessage) {
        Log.v(LOG_TAG, "Request finished: " + incomingMessage.what);
        // MSG_REQUEST_NOW_PLAYING is the now-or-later reply; only MSG_SERVICE_SUCCESS is success.
        if (incomingMessage.what == DataService.MSG_REQUEST_NOW_PLAYING) {
            if (incomingMessage.arg1 == DataService.MSG_SERVICE_SUCCESS) {
                setCurrentLoadingState(LoadingState.DONE);
            } else {
                showDefaultErrorMessage(this);
            }
        }
    }

    @Override
    public void onServiceMessengerError(Message outgoingMessage, Exception exception) {
        Log.v(LOG_TAG, "Request finished with error: " + outgoingMessage.what, exception);
        // Any failed request shows the error view, whatever its what value.
        showDefaultErrorMessage(this);
    }

    @Override
    public void onFragmentCreated(NowOrLaterListFragment fragment) {
        Log.v(LOG_TAG, "[SYNC SCROLL] onFragmentCreated()");
        this.mListeners.add(fragment);
    }

    @Override
    public void onFragmentDestroyed(NowOrLaterListFragment fragment) {
        Log.v(LOG_TAG, "[SYNC SCROLL] onFragmentDestroyed()");
        this.mListeners.remove(fragment);
    }

    @Override
    public void onFragmentScroll(NowOrLaterListFragment fragment, MotionEvent motionEvent) {
        Log.v(LOG_TAG, "[SYNC SCROLL] onFragmentScroll(" + motionEvent.getX() + "," + motionEvent.getY() + ")");
        this.currentScrollOffset = fragment.getScrollPositionInPixels();
        Log.v(LOG_TAG, "[SYNC SCROLL] currentScrollOffset =" + currentScrollOffset);

        // Every other list is set to the touched list's offset so they scroll together. The sender
        // is skipped because it already scrolled.
        for (NowOrLaterListFragment f : mListeners) {
            if (!f.equals(fragment)) {
                f.setScrollPositionInPixels(currentScrollOffset);
            }
        }
    }

    public int getCurrentScrollOffset() {
        return this.currentScrollOffset;
    }

    @Override
    public void onRetryButtonClicked() {
        // Resends the same request; the loading state is not changed here, and the pager shows
        // again on the next success reply.
        this.dataServiceMessenger.sendMessage(DataService.MessageFactory.requestNowOrLater());
    }

    @Override
    public void setCurrentLoadingState(LoadingState currentLoadingState) {
        super.setCurrentLoadingState(currentLoadingState);
        // The pager is null before onCreateView and after onDestroyView. DONE shows it and any
        // other state hides it.
        if (mViewPager != null) {
            if (currentLoadingState == LoadingState.DONE) {
                mViewPager.setVisibility(View.VISIBLE);
            } else {
                mViewPager.setVisibility(View.INVISIBLE);
            }
        }
    }
}
