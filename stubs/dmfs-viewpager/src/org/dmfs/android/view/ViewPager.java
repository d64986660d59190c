// Stand-in for the dmfs ViewPager (org.dmfs.android.view), which no registry here serves.
// A support ViewPager that shows each page's title drawable in a strip along its top, filled
// by an adapter implementing IDrawableTitlePagerAdapter.
package org.dmfs.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * ViewPager with a title strip on top: the current page's title image in the middle, smaller
 * ones for the previous and next page at the sides (tap them to move one page). The strip is
 * only shown when the adapter implements {@link IDrawableTitlePagerAdapter}.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    private TitleStrip strip;
    private PagerAdapter observedAdapter;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshTitles();
        }

        @Override
        public void onInvalidated() {
            refreshTitles();
        }
    };

    public ViewPager(Context context) {
        super(context);
        init(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        strip = new TitleStrip(context);
        strip.previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(getCurrentItem() - 1, true);
            }
        });
        strip.next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
        });
        LayoutParams lp = new LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = dp(48);
        lp.gravity = Gravity.TOP;
        addView(strip, lp);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTitles();
            }
        });
        refreshTitles();
    }

    /** Sets the adapter and keeps the title strip in step with its data. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        refreshTitles();
    }

    /** Fills the strip's images for the current page and its neighbours. */
    private void refreshTitles() {
        if (strip == null) {
            return;
        }
        PagerAdapter adapter = getAdapter();
        if (!(adapter instanceof IDrawableTitlePagerAdapter)) {
            strip.setVisibility(GONE);
            return;
        }
        strip.setVisibility(VISIBLE);
        IDrawableTitlePagerAdapter titles = (IDrawableTitlePagerAdapter) adapter;
        int count = adapter.getCount();
        int current = getCurrentItem();
        showTitle(titles, strip.previous, current - 1, count);
        showTitle(titles, strip.current, current, count);
        showTitle(titles, strip.next, current + 1, count);
    }

    private static void showTitle(IDrawableTitlePagerAdapter titles, ImageView view,
            int position, int count) {
        if (position >= 0 && position < count) {
            view.setVisibility(VISIBLE);
            titles.setDrawableTitle(position, view);
        } else {
            view.setImageDrawable(null);
            view.setVisibility(INVISIBLE);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The title strip. As a decor view the support ViewPager keeps it fixed at the top and lays
     * the pages out below it.
     */
    @DecorView
    static class TitleStrip extends FrameLayout {
        final ImageView previous;
        final ImageView current;
        final ImageView next;

        TitleStrip(Context context) {
            super(context);
            setBackgroundColor(0xCCFFFFFF);
            float density = getResources().getDisplayMetrics().density;
            int margin = Math.round(8 * density);
            current = addImage(context, Math.round(40 * density), Math.round(160 * density),
                    Gravity.CENTER, 0);
            previous = addImage(context, Math.round(28 * density), Math.round(96 * density),
                    Gravity.LEFT | Gravity.CENTER_VERTICAL, margin);
            next = addImage(context, Math.round(28 * density), Math.round(96 * density),
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL, margin);
            previous.setAlpha(0.5f);
            next.setAlpha(0.5f);
        }

        private ImageView addImage(Context context, int height, int maxWidth, int gravity,
                int margin) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setMaxWidth(maxWidth);
            image.setMaxHeight(height);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, height, gravity);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            addView(image, lp);
            return image;
        }
    }
}
