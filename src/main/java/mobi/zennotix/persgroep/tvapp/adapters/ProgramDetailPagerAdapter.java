package mobi.zennotix.persgroep.tvapp.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.DatabaseUtils;
import mobi.zennotix.persgroep.tvapp.fragments.ProgramDetailFragment;
import mobi.zennotix.persgroep.tvapp.interfaces.OnFragmentVisibilityChangeListener;

/**
 * One ProgramDetailFragment page per cursor row. Live fragments are tracked by position so that
 * visibility changes can be pushed to them.
 */
public class ProgramDetailPagerAdapter extends FragmentStatePagerAdapter {

    // An array with saved Fragments. It's used to store the fragments gonna be used in the viewpager
    // so it can be retrieved from the ViewPager to update its content (now playing and finished playing icons)
    // if it has been created and destroyed.
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * -1 matches no page, so the first setPrimaryItem call always runs the visibility update.
     */
    private int currentPosition = -1;
    private Cursor cursor;

    public ProgramDetailPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        // Return a ProgramDetailFragment for the program at this position.
        ProgramDetailFragment programDetailFragment = null;
        String programId = getProgramId(position);
        // With no cursor, or no row at this position, the page gets a null fragment.
        if(programId != null) {
            try {
                Bundle args = new Bundle();
                args.putString(ProgramDetailFragment.PARAM_PROGRAM_DETAIL_ID, programId);
                args.putInt(ProgramDetailFragment.PARAM_POSITION, position);

                programDetailFragment = getProgramDetailFragment(args);
            } catch (InstantiationException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            }
        }

        return programDetailFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Object result = super.instantiateItem(container, position);

        // Pads the list with nulls so that index position exists. destroyItem relies on this for
        // its set() call.
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        // Keeps the first fragment recorded for a position. destroyItem clears the slot so the
        // next fragment for it is stored.
        if (result != null && result instanceof Fragment && (fragments.get(position) == null)) {
            fragments.set(position, (Fragment) result);
        }

        return result;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);

        fragments.set(position, null);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);

        // Runs only when the primary page changes, and not while the cursor is empty.
        if(position != currentPosition && getCount() > 0) {
            currentPosition = position;

            final Fragment currentFragment = findFragment(position);

            if (currentFragment != null) {
                currentFragment.setUserVisibleHint(true);
            }

            // Every listener fragment is told the new primary position. Direct neighbours keep a
            // true visibility hint and all others get false. For example, with primary 3, pages 2,
            // 3 and 4 are true.
            for (int i = 0; i < getCount(); i++) {
                Fragment fragment = findFragment(i);
                if(fragment != null && fragment instanceof OnFragmentVisibilityChangeListener){
                    ((OnFragmentVisibilityChangeListener) fragment).onFragmentVisibilityChange(position);
                }
                if (fragment != null && (i >= position - 1 && i <= position + 1)
                        && (i != position)) {
                    fragment.setUserVisibleHint(true);
                } else if (fragment != null && (position != i)) {
                    fragment.setUserVisibleHint(false);
                }
            }
        }
    }

    /**
     * Find the Fragment at position specified
     * @param position position of fragment in adapter
     * @return Fragment at position or {@code null} when no fragment is saved for this position
     */

    public Fragment findFragment(final int position) {
        return position < fragments.size() ? fragments.get(position) : null;
    }

    private ProgramDetailFragment getProgramDetailFragment(Bundle bundle) throws InstantiationException, IllegalAccessException {
        ProgramDetailFragment fragment = new ProgramDetailFragment();

        fragment.setArguments(bundle);
        return fragment;
    }

    private String getProgramId(int position){
        String result = null;
        // moveToPosition returns false outside the cursor's rows, which gives null.
        if(cursor != null && cursor.moveToPosition(position)){
            result = getProgramId(cursor);
        }
        return result;
    }

    private String getProgramId(Cursor cursor){
        return DatabaseUtils.getString(cursor, "_id", "program_detail");
    }


    @Override
    public int getCount() {
        // The page count follows the cursor and stays 0 until swapCursor supplies one.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Swap in a new Cursor and refresh the pages. The old Cursor
     * is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }
}
