/*
 * ViewPager that reports reselection. Both setCurrentItem overloads record the current page, move
 * the pager, then tell the registered ViewPagerListener when the requested page equals the one
 * already shown. With a null listener, nothing is reported.
 */
package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GusViewPager extends ViewPager {
    private ViewPagerListener listener;

    public GusViewPager( Context context ) {
        super( context );
    }

    public GusViewPager( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    public void setCurrentItem( int item ) {
        // Read before super moves the page. For example, showing page 1 and calling
        // setCurrentItem(1) gives old 1 and new 1, so selectPage(1) fires.
        int oldItem = this.getCurrentItem();
        super.setCurrentItem( item );
        this.notifyPageSelected( oldItem, item );
    }

    @Override
    public final void setCurrentItem( int item, boolean smoothScroll ) {
        int oldItem = this.getCurrentItem();
        super.setCurrentItem( item, smoothScroll );
        this.notifyPageSelected( oldItem, item );
    }

    public void setListener( ViewPagerListener listener ) {
        this.listener = listener;
    }

    // Notifies the listener only when the already selected page is selected again
    private void notifyPageSelected( int oldItem, int newItem ) {
        if( this.listener != null && oldItem == newItem ) {
            this.listener.selectPage( newItem );
        }

    }
}
