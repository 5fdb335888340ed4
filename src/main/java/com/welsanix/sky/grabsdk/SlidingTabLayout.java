/*
 * Draws a scrollable row of page tabs over a ViewPager and keeps it in step with the pager.
 * setViewPager builds one tab per adapter page and hooks InternalViewPagerListener to the pager.
 * That listener pushes the position and fractional offset into TabStrip, which redraws the
 * indicator bar between two tabs, and it scrolls the row so the active tab stays in view. A tab
 * click calls setCurrentItem, which feeds back through the same listener. Layout settings such as
 * the custom tab view, even distribution and TabColorizer tab colours are read only while tabs are
 * built, so they must be set before setViewPager.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page, with a coloured bar under the selected one that
 * follows the pager as it scrolls. Tabs are built from a custom layout when one is set; a
 * TabColorizer can colour each tab and is told which tab became selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * When a colorizer is set, getIndicatorColor replaces the indicatorColors array and
     * getTabColor becomes each tab's background when tabs are built. tabSelectionChanged receives
     * the selected tab's whole view, custom layout included.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getTabColor(int position);

        void tabSelectionChanged(View customTabLayout);
    }

    /**
     * Both values are in dp and sp; the padding is turned into pixels with the screen density, so
     * 12 dp at density 2 gives 24 px.
     */
    private static final int TAB_PADDING_DIPS = 12;
    private static final int TAB_TEXT_SIZE_SP = 13;

    /**
     * A layout id of 0 means plain TextView tabs; otherwise mTabViewTextViewId is looked up inside
     * each inflated tab to find its title.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;
    /**
     * A value of 0 means no colour was chosen, so new tabs keep their layout's text colour.
     * Because 0 is also Color.TRANSPARENT, a transparent colour reaches only tabs that exist when
     * setTextColor is called.
     */
    private int mTextColor = 0;

    private ViewPager mViewPager;
    /**
     * Receives every pager callback after the strip has updated itself.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private TabColorizer mCustomTabColorizer;

    /**
     * The only child of this scroll view; it holds the tab views and draws the indicator and
     * dividers.
     */
    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width when the tabs are narrower, which
        // gives the even-distribution weights room to share.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Read only in populateTabStrip, so it takes effect on the next setViewPager call.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Both values are read when tabs are built and again whenever a title is looked up, so
     * changing them after building can stop titles from being found.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Colours cycle by tab position: {red, blue} makes tab 2 red. They are ignored while a
     * TabColorizer is set.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.indicatorColors = colors;
        mTabStrip.invalidate();
    }

    public void setShowDivider(boolean showDivider) {
        mTabStrip.showDivider = showDivider;
        mTabStrip.invalidate();
    }

    public void setDividerColor(int color) {
        mTabStrip.dividerPaint.setColor(color);
        mTabStrip.invalidate();
    }

    /**
     * Recolours the tabs already built and stores the colour for tabs built later.
     */
    public void setTextColor(int color) {
        mTextColor = color;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView title = getTabTitleView(mTabStrip.getChildAt(i));
            if (title != null) {
                title.setTextColor(color);
            }
        }
    }

    /**
     * Redrawing updates the indicator colour at once; tab backgrounds change only when tabs are
     * next built.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mCustomTabColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first means that calling this again rebuilds the tabs instead of appending to
        // them; a null pager leaves the strip empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            // The listener is added before the tabs are built, so any pager callback that arrives
            // later finds tabs to update.
            populateTabStrip();
        }
    }

    private TextView getTabTitleView(View tabView) {
        // With a custom layout the title is found by id. The result is null when that id is
        // missing or not a TextView, and callers then leave the text alone.
        if (mTabViewLayoutId != 0) {
            View title = tabView.findViewById(mTabViewTextViewId);
            return (title instanceof TextView) ? (TextView) title : null;
        }
        return (tabView instanceof TextView) ? (TextView) tabView : null;
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setAllCaps(true);
        // Converts dp to pixels: at density 1.5 the 12 dp padding becomes 18 px on every side.
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        // Tabs are built only here, so the pager needs its adapter before setViewPager; otherwise
        // the strip stays empty.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            if (mTabViewLayoutId != 0) {
                // Inflating against mTabStrip without attaching produces LinearLayout params from
                // the XML, which the weight code below casts and reuses.
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            } else {
                tabView = createDefaultTabView(getContext());
            }
            TextView title = getTabTitleView(tabView);
            if (title != null) {
                title.setText(adapter.getPageTitle(i));
                if (mTextColor != 0) {
                    title.setTextColor(mTextColor);
                }
            }
            if (mCustomTabColorizer != null) {
                tabView.setBackgroundColor(mCustomTabColorizer.getTabColor(i));
            }
            if (mDistributeEvenly) {
                // Inflated tabs already carry LinearLayout params; default TextViews have none, so
                // fresh ones are made. Width 0 with weight 1 splits the row equally, so three tabs
                // on 900 px get 300 px each.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                }
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            // A final copy, because the click listener must capture each tab's own index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the pager; the tab is marked selected afterwards by the pager
                    // listener's onPageSelected.
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
            if (i == mViewPager.getCurrentItem()) {
                // Marks the current page's tab while building; selectTab sees only the tabs added
                // so far, which by now include this one.
                selectTab(i);
            }
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // The selected state lets state-list colours and drawables in the tab layouts show the
            // active tab.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        // The bounds check stops a selection past the last built tab from reaching the colorizer.
        if (mCustomTabColorizer != null && position < mTabStrip.getChildCount()) {
            mCustomTabColorizer.tabSelectionChanged(mTabStrip.getChildAt(position));
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The tab's left edge plus the offset goes to the view's left edge;
            // HorizontalScrollView clamps this to its scroll range, so the last tabs stop at the
            // end.
            scrollTo(selectedChild.getLeft() + positionOffset, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the pager's last scroll state, so onPageSelected can tell a jump from a drag.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions with no built tab, such as before the tabs exist, are not drawn or
            // scrolled, but they are still forwarded.
            if (position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = mTabStrip.getChildAt(position);
                // Scrolls in step with the swipe: at offset 0.5 on a 200 px tab, the row scrolls
                // to that tab's left edge plus 100 px.
                scrollToTab(position, selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The state is recorded before it is forwarded, so onPageSelected reads the current
            // value.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when no scroll is in progress does this move the indicator; during a drag or
            // settle onPageScrolled already keeps it in step.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Selection is updated in every scroll state, so the tab state and the colorizer hear
            // about each page change exactly once here.
            selectTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The tabs' row; it draws the selected tab's indicator bar and the dividers between tabs.
     */
    private class TabStrip extends LinearLayout {
        /**
         * Defaults to one white colour until setSelectedIndicatorColors replaces it.
         */
        int[] indicatorColors = {Color.WHITE};
        boolean showDivider = true;
        final Paint dividerPaint = new Paint();
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        /**
         * The indicator sits selectionOffset of the way from the tab at selectedPosition toward
         * the next tab, from 0 up to just below 1.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this line the indicator and dividers
            // would never be drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            // A 3 dp bar; at density 2 that is 6 px tall.
            indicatorThickness = (int) (3 * density);
            dividerPaint.setStrokeWidth((int) (1 * density));
            // The default divider is black at alpha 0x20, a faint line until setDividerColor
            // changes it.
            dividerPaint.setColor(Color.argb(0x20, 0, 0, 0));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            if (mCustomTabColorizer != null) {
                return mCustomTabColorizer.getIndicatorColor(position);
            }
            // The modulo cycles the colours: three colours at position 4 use index 1.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();
            // Nothing is drawn before any tabs exist or while the position lies past the last tab.
            if (childCount > 0 && selectedPosition < childCount) {
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                // Blends toward the next tab as the pager moves. With offset 0.25, a current tab
                // at 0–100 and the next at 100–250, the bar spans 25 to 137. The last tab has no
                // next tab, so it is never blended.
                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    View nextTitle = getChildAt(selectedPosition + 1);
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
                }
                indicatorPaint.setColor(indicatorColor(selectedPosition));
                // The bar lies on the bottom edge, indicatorThickness pixels tall.
                canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
            }
            if (showDivider) {
                // Each divider is half the strip's height and centred vertically: at 48 px it runs
                // from 12 to 36.
                int dividerHeight = height / 2;
                int top = (height - dividerHeight) / 2;
                // The loop stops one tab early, so no divider is drawn after the last tab.
                for (int i = 0; i < childCount - 1; i++) {
                    View child = getChildAt(i);
                    canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeight, dividerPaint);
                }
            }
        }
    }
}
