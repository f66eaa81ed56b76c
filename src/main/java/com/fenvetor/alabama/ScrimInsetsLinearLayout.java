/*
 * Paints a scrim drawable over the edges of this LinearLayout that are covered by system window
 * insets. It reads the same styleable attributes as ScrimInsetsFrameLayout to get the drawable.
 * fitSystemWindows stores the insets and enables drawing, after which draw covers four edge strips
 * on top of the children. The drawable's callback is set on attach and cleared on detach.
 */
package com.fenvetor.alabama;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	
    /**
     * Index 0 of the shared ScrimInsetsFrameLayout styleable; when it is null, the scrim never
     * appears.
     */
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * A single rect reused for all four strips, so no allocation happens while drawing.
     */
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
				ResourceIds.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // No drawing until fitSystemWindows delivers insets and turns it on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int savedCount = canvas.save();
            // Offsetting by the scroll position pins the strips to the visible window edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom.
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right.
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, since the passed rect may be reused by its caller.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets so they are not applied further down.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registers the view so the drawable can request redraws; it is unregistered on detach
            // so the drawable no longer holds the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
