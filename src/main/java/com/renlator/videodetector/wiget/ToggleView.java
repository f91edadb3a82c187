/*
 * Works as an image switch. XML attributes supply the on and off images and the start state, and
 * each enabled click flips the state and swaps the image before normal click handling.
 */
package com.renlator.videodetector.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renlator.videodetector.R;

/**
 * Switch shown as one of two images (onsrc, offsrc); a click flips it unless disabled.
 */
public class ToggleView extends ImageView {

	private int onSrc;
	private int offSrc;
	private boolean on;

	public ToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ToggleView);
		// A missing image attribute gives resource id 0.
		onSrc = ta.getResourceId(R.styleable.ToggleView_onsrc, 0);
		offSrc = ta.getResourceId(R.styleable.ToggleView_offsrc, 0);
		boolean state = ta.getBoolean(R.styleable.ToggleView_on, false);
		ta.recycle();
		setClickable(true);
		setOn(state);
	}

	/**
	 * The state flips before super.performClick, so a click listener that reads isOn already sees
	 * the new state; a disabled view keeps its state but still passes the click on.
	 */
	@Override
	public boolean performClick() {
		if (isEnabled()) {
			setOn(!on);
		}
		return super.performClick();
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
		setImageResource(on ? onSrc : offSrc);
	}
}
