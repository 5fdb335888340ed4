// Stand-in for BottomSheetUtils of the ViewPagerBottomSheet library (biz.laenger.android.vpbs),
// which no registry serves. A BottomSheetBehavior drags its sheet along with the first view in it
// that scrolls nested, and in a ViewPager that is often a page other than the one shown. This
// leaves nested scrolling on in the shown page only, and has the sheet look for its scrolling view
// again whenever the pager settles on another page, so the sheet follows the list that is shown.
package biz.laenger.android.vpbs;

import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Map;
import java.util.WeakHashMap;

public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    /** Makes the bottom sheet that holds the pager, if any, follow the pager's shown page. */
    public static void setupViewPager(ViewPager viewPager) {
        View sheet = findBottomSheet(viewPager);
        if (sheet == null) {
            return;
        }
        PageTracker tracker = new PageTracker(viewPager, sheet);
        viewPager.addOnPageChangeListener(tracker);
        // The library only listens for page selection and then asks its behaviour to find the
        // scrolling child again. The layout listener belongs to this stub alone.
        viewPager.addOnLayoutChangeListener(tracker);
        tracker.update();
    }

    private static View findBottomSheet(View view) {
        while (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Any BottomSheetBehavior matches here, whereas the library's setupViewPager expects
            // its own ViewPagerBottomSheetBehavior on the sheet.
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof BottomSheetBehavior) {
                return view;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private static final class PageTracker extends ViewPager.SimpleOnPageChangeListener
            implements View.OnLayoutChangeListener {

        private final ViewPager pager;
        private final View sheet;
        // the views whose nested scrolling was turned off here, to be turned on again
        private final Map<View, Boolean> disabled = new WeakHashMap<>();

        PageTracker(ViewPager pager, View sheet) {
            this.pager = pager;
            this.sheet = sheet;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // settled on a page
            if (positionOffsetPixels == 0) {
                update();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                update();
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            update();
        }

        void update() {
            View current = currentPage();
            boolean changed = false;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (!isDecor(page)) {
                    changed |= setNestedScrolling(page, page == current);
                }
            }
            if (changed) {
                // the behaviour looks for the scrolling view each time it lays out the sheet
                sheet.post(new Runnable() {
                    @Override
                    public void run() {
                        sheet.requestLayout();
                    }
                });
            }
        }

        /** The page nearest to the pager's scroll position, the one shown once it settles. */
        private View currentPage() {
            int left = pager.getScrollX() + pager.getPaddingLeft();
            View current = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (!isDecor(page) && (current == null
                        || Math.abs(page.getLeft() - left) < Math.abs(current.getLeft() - left))) {
                    current = page;
                }
            }
            return current;
        }

        private static boolean isDecor(View page) {
            ViewGroup.LayoutParams params = page.getLayoutParams();
            return params instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) params).isDecor;
        }

        /**
         * The library changes no view's nested-scrolling flag. Here every view in the pages not
         * shown is switched off until its page is shown again.
         */
        private boolean setNestedScrolling(View view, boolean enabled) {
            boolean changed = false;
            if (enabled && disabled.remove(view) != null) {
                ViewCompat.setNestedScrollingEnabled(view, true);
                changed = true;
            } else if (!enabled && ViewCompat.isNestedScrollingEnabled(view)) {
                ViewCompat.setNestedScrollingEnabled(view, false);
                disabled.put(view, Boolean.TRUE);
                changed = true;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    changed |= setNestedScrolling(group.getChildAt(i), enabled);
                }
            }
            return changed;
        }
    }
}
