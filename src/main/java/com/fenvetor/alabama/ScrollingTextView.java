/*
 * A TextView that always reports itself as focused and ignores focus losses, so focus-dependent
 * TextView behaviour such as a marquee keeps running without real focus.
 */
package com.fenvetor.alabama;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    /**
     * @see TextView#isFocused()
     */
	@Override
    public boolean isFocused() {
        // Always true, whatever the actual focus state.
        return true;
    }

    /**
     * @see TextView#onFocusChanged(boolean, int, Rect)
     */
	@Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView, so a focus loss never stops the focused behaviour.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * @see TextView#onWindowFocusChanged(boolean)
     */
	@Override
    public void onWindowFocusChanged(boolean focused) {
        // Likewise, only window focus gains are forwarded to TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
