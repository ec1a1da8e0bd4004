/*
 * A SwipeRefreshLayout that blocks the pull-to-refresh gesture while a registered child ViewGroup
 * is scrolled down from its top. canChildScrollUp returns true whenever that view's scrollY is
 * positive, so a refresh can start only at scroll position 0. With no view registered, the base
 * class's own check applies.
 */
package cn.com.cydetor.H5_Container.util;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * 自定义下拉刷新控件
 * 1,支持内部子View滚动时不触发下拉刷新事件
 */
public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {

    private ViewGroup mChildViewGroup;

    public ScrollSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroup getViewGroup() {
        return mChildViewGroup;
    }

    /**
     * Passing null brings back the default child-scroll check.
     */
    public void setViewGroup(ViewGroup viewGroup) {
        this.mChildViewGroup = viewGroup;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mChildViewGroup != null) {
            // Only this view's own scroll offset counts, not the offsets of its descendants.
            return mChildViewGroup.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }
}
