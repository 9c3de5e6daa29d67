package app.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class HackyViewPager extends android.support.v4.j.au {

    private android.support.v4.j.f gestureDetector;

    private OnPageTapListener clickListener;

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new android.support.v4.j.f(context,
                new SingleTapListener());
    }

    public HackyViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            gestureDetector.a(ev);
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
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
