/*
 * A ViewPager that reports single taps on itself through OnPageTapListener and catches
 * IllegalArgumentException during touch interception. Every event that reaches
 * onInterceptTouchEvent goes to a gesture detector first. The detector's confirmed single taps
 * call the listener registered with setClickEvent.
 */
package app.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class HackyViewPager extends android.support.v4.view.ViewPager {

    private android.support.v4.view.GestureDetectorCompat gestureDetector;

    private OnPageTapListener clickListener;

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context,
                new SingleTapListener());
    }

    public HackyViewPager(Context context) {
        super(context);
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context,
                new SingleTapListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The detector sees each event before the paging logic decides on interception, so
            // taps are noticed even while child views keep the touch.
            gestureDetector.onTouchEvent(ev);
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false on the exception leaves the event with the child views instead of
            // the pager.
            return false;
        }
    }

    public static interface OnPageTapListener {
        public void onTap(View v);
    }


    public void setClickEvent(OnPageTapListener onPageTapListener) {
        this.clickListener = onPageTapListener;
    }

    class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if (clickListener != null) {
                clickListener.onTap(HackyViewPager.this);
            }
            return true;
        }
    }

}
