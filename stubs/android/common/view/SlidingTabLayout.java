// Stand-in for SlidingTabLayout (android.common.view), the tab strip of Android's sliding tabs
// sample, which no registry serves: a row of tabs, one per page of a ViewPager, titled with the
// adapter's page titles. A tap on a tab shows its page, and the strip follows the pager: the
// selected tab is underlined and drawn in full, the others dimmed, and it scrolls into view.
package android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DP = 16;
    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final float UNSELECTED_ALPHA = 0.6f;

    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.moveIndicator(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Only the tabs' selected state and alpha change here. The sample's onPageSelected
            // also moves the indicator and scrolls to the tab while the pager is idle.
            selectTab(position);
        }

        // This is left empty. The sample records the state for onPageSelected and passes it on to
        // a listener set with setOnPageChangeListener, which this stub lacks.
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // lets evenly distributed tabs fill the whole width
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** With true, the tabs share the width of the strip equally. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Makes one tab per page of the pager's adapter and follows the pager from then on. */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            tabStrip.addView(createTab(adapter.getPageTitle(i), i));
        }
        tabStrip.moveIndicator(viewPager.getCurrentItem(), 0f);
        selectTab(viewPager.getCurrentItem());
    }

    private TextView createTab(CharSequence title, final int position) {
        // No text size or pressed background is set here. The sample's default tab uses 12 sp text
        // and the theme's selectableItemBackground.
        TextView tab = new TextView(getContext());
        int padding = dp(TAB_PADDING_DP);
        tab.setPadding(padding, padding, padding, padding);
        tab.setGravity(Gravity.CENTER);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setText(title);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(position);
            }
        });
        if (distributeEvenly) {
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        } else {
            tab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT));
        }
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
        }
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // keeps the selected tab one tab width from the left edge where the strip is wider than
        // the screen
        int x = tab.getLeft() + (int) (positionOffset * tab.getWidth());
        if (position > 0 || positionOffset > 0) {
            // The sample subtracts a fixed 24 dp title offset here instead of a tab width.
            x -= tab.getWidth();
        }
        scrollTo(x, 0);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** The row of tabs, which draws the line under the selected tab as the pager scrolls. */
    private final class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            TypedValue accent = new TypedValue();
            boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                    && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
            // The sample's indicator keeps its fixed default colour unless
            // setSelectedIndicatorColors is called, and does not read colorAccent.
            indicatorPaint.setColor(themed ? accent.data : Color.rgb(0x33, 0xB5, 0xE5));
        }

        void moveIndicator(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            canvas.drawRect(left, getHeight() - dp(INDICATOR_THICKNESS_DP), right, getHeight(),
                    indicatorPaint);
        }
    }
}
