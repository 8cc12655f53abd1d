/*
 * A HorizontalScrollView whose only child, TabStrip, holds one TextView per pager page.
 * setViewPager builds the tabs from the adapter as it is at that moment and hooks a page listener.
 * Tab clicks move the pager, and page changes come back through setTabSelected, which stores
 * mSelected, recolours the texts, redraws the strip and scrolls. mSelected is the shared state
 * read by updateTabColors and TabStrip.onDraw. The colour and width setters reapply to existing
 * tabs, so they may come before or after setViewPager, but a changed page count shows only after
 * another setViewPager call.
 */
package ter.and.callrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable strip of text tabs bound to a ViewPager. The selected tab gets its own text colour
 * and a coloured indicator line underneath.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the colour of the indicator line under the tab at a position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    /**
     * Kept so a later setViewPager can remove it from the old pager.
     */
    private ViewPager.OnPageChangeListener mPageListener;
    private TabColorizer mColorizer;
    private boolean mDistributeEvenly;
    private int mTextColor = Color.LTGRAY;
    private int mTextColorSelected = Color.WHITE;
    /**
     * May exceed the tab count; updateTabColors then marks no tab as selected, and the getChildAt
     * lookups get null.
     */
    private int mSelected;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabColors();
    }

    public void setTextColorSelected(int color) {
        mTextColorSelected = color;
        updateTabColors();
    }

    /** Gives every tab the same width, filling the visible area. */
    public void setDistributeEvenly() {
        mDistributeEvenly = true;
        // Lets the strip stretch to the scroll view's width, so the equal weights fill the visible
        // area.
        setFillViewport(true);
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Existing tabs were built with the old params and would otherwise keep them.
            mTabStrip.getChildAt(i).setLayoutParams(createTabLayoutParams());
        }
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mColorizer = colorizer;
        // The indicator is drawn by the strip, so only the strip needs redrawing.
        mTabStrip.invalidate();
    }

    /** Rebuilds the tabs from the pager's current adapter and follows its page changes. */
    public void setViewPager(final ViewPager pager) {
        // Drop the listener of an earlier call so they do not stack up.
        if (mViewPager != null && mPageListener != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = pager;
        // Cleared before the null check, so a null pager leaves an empty strip with no listener.
        mPageListener = null;
        mTabStrip.removeAllViews();
        if (pager == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter still gets a listener, but no tabs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Final copy so that each click listener selects its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(16), dp(12), dp(16), dp(12));
            tab.setClickable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, createTabLayoutParams());
        }
        mPageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabSelected(position);
            }
        };
        pager.addOnPageChangeListener(mPageListener);
        // The listener hears only later changes, so the pager's current page is marked here.
        setTabSelected(pager.getCurrentItem());
    }

    /** Marks a tab as selected: text colour, indicator line and scroll position. */
    public void setTabSelected(int position) {
        mSelected = position;
        updateTabColors();
        mTabStrip.invalidate();
        // Null for a position past the last tab. Example of the centring: visible width 1000, tab
        // left 1200 and tab width 200 give a target of 1200 - 400 = 800. Before layout all sizes
        // are 0, so the target is 0.
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Centre the tab in the visible area where possible.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private void updateTabColors() {
        // The cast holds because setViewPager adds only TextViews to the strip.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i))
                    .setTextColor(i == mSelected ? mTextColorSelected : mTextColor);
        }
    }

    private LinearLayout.LayoutParams createTabLayoutParams() {
        if (mDistributeEvenly) {
            // Zero width plus weight 1 splits the free width equally among the tabs.
            return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        }
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private int dp(float value) {
        // Example: 16 dp at density 2 gives 32 px; the cast cuts off any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** The row of tabs. Draws the indicator line under the selected tab. */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default, so without this the indicator would never
            // appear.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mSelected);
            if (mColorizer == null || tab == null) {
                return;
            }
            mPaint.setColor(mColorizer.getIndicatorColor(mSelected));
            // A bar 3 dp high along the strip's bottom edge, from the selected tab's left edge to
            // its right edge.
            canvas.drawRect(tab.getLeft(), getHeight() - dp(3), tab.getRight(), getHeight(), mPaint);
        }
    }
}
