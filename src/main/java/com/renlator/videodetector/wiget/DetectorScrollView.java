/*
 * A ScrollView that remembers its latest vertical scroll offset and hands touch events to a
 * GestureDetector supplied by the caller. setGestureDetector has to be called before the first
 * touch, because both touch methods use the detector directly.
 */
package com.renlator.videodetector.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DetectorScrollView extends ScrollView {

	private int y;
	private GestureDetector mGestureDetector;
	public void setGestureDetector(GestureDetector detector) {
		this.mGestureDetector = detector;
	}

	public int getLastScrollY() {
		return y;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// t is the new top offset in pixels, and getLastScrollY returns it after scrolling stops.
		y = t;
		super.onScrollChanged(l, t, oldl, oldt);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
			mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		// The scroll view still handles the event, but the detector's answer decides whether the
		// event counts as consumed.
		return mGestureDetector.onTouchEvent(ev);
	}

	public DetectorScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetectorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetectorScrollView(Context context) {
		super(context);
	}
}
