package mobi.zennotix.persgroep.tvapp.fragments;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.adapters.ProgramDetailPagerAdapter;
import mobi.zennotix.persgroep.tvapp.constants.LoaderIds;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ThemeContentProvider;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

/**
 * Fragment that is displayed in a view pager with {@link ProgramActivity}.
 * It takes a program detail id as argument and displays a program detail fragment for that program.
 * You can swipe to the left/right to see other program.
 */
public class ProgramDetailPagerFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener, ServiceMessenger.ServiceMessengerListener {
    private ViewPager viewPager;
    private String programId;

    private boolean isNow;

    private String broadcasterId;
    private String date;

    private ProgramDetailPagerAdapter programDetailPagerAdapter;

    private Drawable mActionBarBackgroundDrawable; //Used to keep an instance of the action bar background drawable to be able to set the alpha of the background

    private String themeId;

    private ProgramActivity.DetailType detailType;

    private int lastCursorCount; //the amount of items in the cursor the last time the loader was loaded
    private boolean hasUpdated; //flag to indicate if we already have refreshed the EPG data. To prevent loops.
    private ServiceMessenger<DataService> dataServiceServiceMessenger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.programId = getArguments().getString(ProgramActivity.EXTRA_PROGRAM_ID);
        this.broadcasterId = getArguments().getString(ProgramActivity.EXTRA_BROADCASTER_ID);
        this.date = getArguments().getString(ProgramActivity.EXTRA_DATE);
        this.themeId = getArguments().getString(ProgramActivity.EXTRA_THEME);
        this.isNow = getArguments().getBoolean(ProgramActivity.EXTRA_ISNOW);
        // The stored int is an ordinal of ProgramActivity.DetailType, so it must follow that
        // enum's declaration order. A missing argument reads as 0, which selects the first
        // constant.
        this.detailType = ProgramActivity.DetailType.values()[getArguments().getInt(ProgramActivity.EXTRA_DETAIL_TYPE)]; //Determines which kind of programs are paged
        this.dataServiceServiceMessenger = createDataServiceMessenger(this);
        this.dataServiceServiceMessenger.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        programDetailPagerAdapter = new ProgramDetailPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(programDetailPagerAdapter);
        // This keeps two pages on each side alive. onPageScrolled looks up the page at position +
        // 1, which must still exist for its alpha to be read.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(this);
        return view;
    }

    /**
     * The URI depends only on detailType. A type with no case here returns null.
     */
    protected Uri getContentUri() {
        Uri uri = null;
        switch (detailType) {
            case PROGRAM_BY_DATE:
                uri = ProgramDetailContentProvider.BROADCASTER_CONTENT_URI.buildUpon().appendPath(broadcasterId).build();
                break;
            case NOWONTV:
                if (isNow) {
                    uri = NowOnTvContentProvider.NOW_ON_TV_URI;
                } else {
                    uri = NowOnTvContentProvider.LATER_ON_TV_URI;
                }
                break;
            case TIPS:
                uri = Uri.withAppendedPath(ThemeContentProvider.DETAIL_CONTENT_URI, themeId);
                break;
        }
        return uri;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // restartLoader drops any earlier loader with this id and its data, so every new view
        // queries again.
        getLoaderManager().restartLoader(getLoaderID(getContentUri()), null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataServiceServiceMessenger.destroy();
        dataServiceServiceMessenger = null;
    }

    /**
     * The id depends only on detailType, not on the url. It must match the cases in
     * onCreateLoader. The default 5 has no case there, so no loader is created for it.
     */
    protected int getLoaderID(Uri url) {
        int result;

        switch (detailType) {
            case PROGRAM_BY_DATE:
                result = LoaderIds.BROADCAST_BY_DAY_ID;
                break;
            case NOWONTV:
                result = LoaderIds.NOW_TV_ID;
                break;
            case TIPS:
                result = LoaderIds.THEME_PROGRAMS;
                break;
            default:
                result = 5;
                break;
        }

        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        switch (id) {
            case LoaderIds.BROADCAST_BY_DAY_ID:
                // Without a broadcaster and a day there is nothing to filter on, so no loader is
                // created.
                if (broadcasterId != null && date != null) {
                    loader = new CursorLoader(getActivity(), getContentUri(), null, "associated_day = ?", new String[]{date}, null);
                }
                break;
            case LoaderIds.NOW_TV_ID:
                loader = new CursorLoader(getActivity(), getContentUri(), null, null, null, null);
                break;
            case LoaderIds.THEME_PROGRAMS:
                if (themeId != null) {
                    loader = new CursorLoader(getActivity(), getContentUri(), null, null, null, null);
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Kept so that onServiceMessengerMessage can tell whether the last load returned no rows.
        if (data != null) {
            lastCursorCount = data.getCount();
        }
        if (data == null || data.getCount() == 0) {
            // Show empty error message
            setCurrentLoadingState(LoadingState.ERROR_EMPTY);

            showEmptyErrorMessage();
            Broadcaster broadcaster = new Broadcaster();
            broadcaster.setId(broadcasterId);
            // The broadcaster and EPG refresh is requested only once per fragment instance. This
            // stops an empty result from requesting data over and over.
            if (!hasUpdated) {
                hasUpdated = true;
                if (detailType == ProgramActivity.DetailType.PROGRAM_BY_DATE) {
                    this.dataServiceServiceMessenger.sendMessage(DataService.MessageFactory.requestBroadcasters());
                    this.dataServiceServiceMessenger.sendMessage(DataService.MessageFactory.requestEpgData(broadcaster, DateUtil.dateFromSimpleDateString(date)));
                }
            }
        } else {
            // Show list with program details
            setCurrentLoadingState(LoadingState.DONE);
            // Parse cursor and determine index of current program detail
            int pos = 0;
            // pos counts the rows before the one whose _id equals programId. For rows a, b, c with
            // programId b, pos is 1. When there is no match, pos ends equal to getCount() and the
            // cursor is left past the last row. The walk starts before the first row, also when
            // the loader delivers a cursor that was walked before.
            data.moveToPosition(-1);
            while (data.moveToNext() && !DatabaseUtils.getString(data, "_id").equals(this.programId)) {
                pos++;
            }

            // The adapter gets the same cursor that was walked above, still at the position the
            // loop left it.
            this.programDetailPagerAdapter.swapCursor(data);

            // Set viewpager to current position
            if (pos > -1 && pos < data.getCount()) {
                viewPager.setCurrentItem(pos, false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        this.programDetailPagerAdapter.swapCursor(null);
    }

    /**
     * alphaValue is on the 0–255 scale that onPageScrolled computes.
     */
    public void updateActionBar(int alphaValue) {
        getActionBarBackgroundDrawable().setAlpha(alphaValue);
    }

    /**
     * The drawable is created and installed on the action bar only once. Later calls only change
     * the alpha of this same instance.
     */
    protected Drawable getActionBarBackgroundDrawable() {
        if (mActionBarBackgroundDrawable == null) {
            mActionBarBackgroundDrawable = new ColorDrawable(getActivity().getResources().getColor(R.color.actionbar_bg));
            ((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
        }
        return mActionBarBackgroundDrawable;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // A page that is not a ProgramDetailFragment, or not created yet, counts as alpha 0.
        final Fragment currentPageFragment = this.programDetailPagerAdapter.findFragment(position);
        final Fragment nextPageFragment = this.programDetailPagerAdapter.findFragment(position + 1);

        int alphaFromPage = 0;
        int alphaDestinationPage = 0;

        if (currentPageFragment instanceof ProgramDetailFragment) {
            alphaFromPage = (int) (255 * ((ProgramDetailFragment) currentPageFragment).getLastActionbarAlpha());
        }

        if (nextPageFragment instanceof ProgramDetailFragment) {
            alphaDestinationPage = (int) (255 * ((ProgramDetailFragment) nextPageFragment).getLastActionbarAlpha());
        }

        // This is false only when the fragment is both detached and removing.
        if (getActivity() != null && (!isDetached() || !isRemoving())) {
            // The alpha moves linearly between the two pages. Example: from 1.0 (255) to 0.2 (51)
            // at positionOffset 0.25 gives 255 + (-204 × 0.25) = 204.
            int diffAlphas = alphaDestinationPage - alphaFromPage;
            int resultAlpha = (int) (alphaFromPage + (diffAlphas * positionOffset));
            updateActionBar(resultAlpha);
        }
    }

    @Override
    public void onPageSelected(int position) {
        Fragment fragment = this.programDetailPagerAdapter.findFragment(position);
        if (fragment instanceof ProgramDetailFragment) {
            ((ProgramDetailFragment) fragment).updateActionBar(-1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onServiceMessengerMessage(Message incomingMessage) {
        // The reload runs only while hasUpdated is still false and the last load returned no rows.
        // Replies that arrive after the view is gone are ignored.
        if (getActivity() != null && isAdded() && !hasUpdated && lastCursorCount == 0) {
            getLoaderManager().restartLoader(getLoaderID(getContentUri()), null, this);
        }
    }

    @Override
    public void onServiceMessengerError(Message outgoingMessage, Exception e) {
    }
}
