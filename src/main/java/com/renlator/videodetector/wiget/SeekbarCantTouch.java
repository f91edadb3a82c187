/*
 * A SeekBar that ignores touches, so its progress can change only from code.
 */
package com.renlator.videodetector.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SeekbarCantTouch extends SeekBar {

	public SeekbarCantTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekbarCantTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekbarCantTouch(Context context) {
		super(context);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false without calling super skips dragging and leaves the event unconsumed for
		// parent views.
		return false;
	}
}
