/*
 * An ImageView that paints an extra drawable on top of its content, taken from the
 * android:foreground attribute or set in code. setForeground makes this view the drawable's
 * callback and copies its state. onMeasure and onSizeChanged stretch its bounds over the whole
 * view, and draw paints it after the normal content. The state, jump and verifyDrawable overrides
 * keep pressed states and animations of that drawable working.
 */
package app.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import inno.applocker.R;

public class ForegroundImageView extends ImageView {

    private Drawable foreground;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reading with a null attrs yields no drawable and leaves the foreground unset. recycle
        // hands the TypedArray back for reuse.
        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.ForegroundImageView);
        Drawable drawable = a.getDrawable(R.styleable.ForegroundImageView_android_foreground);
        if (drawable != null)
            setForeground(drawable);
        a.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the foreground above the image and the background.
        super.draw(canvas);
        if (foreground != null)
            foreground.draw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Copies the view's state, such as pressed, so a selector foreground follows touches.
        if ((foreground != null) && foreground.isStateful())
            foreground.setState(getDrawableState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null)
            foreground.jumpToCurrentState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (foreground != null) {
            // The bounds cover the whole measured view, so the foreground is stretched to the view
            // whatever its intrinsic size.
            foreground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foreground != null) {
            foreground.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        if (foreground != drawable) {
            if (foreground != null) {
                // Detaching the old drawable stops it from invalidating this view or scheduling
                // frames on it after it has been replaced.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }
            foreground = drawable;
            if (drawable != null) {
                drawable.setCallback(this);
                if (drawable.isStateful())
                    drawable.setState(getDrawableState());
            }
            // The layout pass that follows reaches onMeasure, which sets the new drawable's
            // bounds.
            requestLayout();
            invalidate();
        }

    }

    public void setForegroundResource(int resId) {
        setForeground(getContext().getResources().getDrawable(resId));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this check, invalidations and scheduled frames coming from the foreground would
        // be ignored, because the base class recognises only its own drawables.
        return super.verifyDrawable(who) || (who == foreground);
    }

}
