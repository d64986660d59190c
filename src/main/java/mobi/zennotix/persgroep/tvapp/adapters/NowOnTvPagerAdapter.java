package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.fragments.NowOrLaterListFragment;

/**
 * Two fixed pages: position 0 lists what is on now, position 1 what comes next.
 */
public class NowOnTvPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;

    public NowOnTvPagerAdapter(final Context inContext, FragmentManager fm) {
        super(fm);
        mContext = inContext;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        // The first page shows what is on now, the second what comes next.
        return NowOrLaterListFragment.newInstance(position == 0);
    }

    @Override
    public int getCount() {
        // Must stay 2, because getItem and getPageTitle treat 0 as "now" and every other position
        // as "next".
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes ViewPager remove and re-add every page on
        // notifyDataSetChanged instead of keeping them in place.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(position == 0 ? R.string.now_on_tv_title_strip_now : R.string.now_on_tv_title_strip_next).toUpperCase();
    }
}
