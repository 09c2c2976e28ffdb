/*
 * A ViewPager whose swiping can be switched off: while pagingEnabled is false both touch hooks
 * return false without reaching the pager, so it neither takes a drag over from its pages nor
 * scrolls on its own touches.
 */
package com.evtetor.vvm.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the playback screen. Swiping to another message can be turned off.
 */
public class PlaybackViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public PlaybackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && order keeps super from running while paging is off, so the pager's drag tracking
        // sees none of these events.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
