/*
 * A menu entry layout that tells a RadioClickNotify which position was clicked whenever
 * performClick runs. The position starts from the ItemLayout position attribute, or 0, and can be
 * replaced with setPosition.
 */
package com.renlator.videodetector.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renlator.videodetector.R;

public class MainMenu extends LinearLayout {

	private Context mContext;
	private int position;
	private RadioClickNotify clickNotify;
	public MainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemLayout);
		// position is 0 when the ItemLayout position attribute is absent.
		position = ta.getInt(R.styleable.ItemLayout_position, 0);
		context.obtainStyledAttributes(attrs, R.styleable.MainMenu);
		mContext = context;
	}
	public MainMenu setPosition(int position) {
		this.position = position;
		return this;
	}
	public MainMenu setClickNotify(RadioClickNotify clickNotify) {
		this.clickNotify = clickNotify;
		return this;
	}
	@Override
	public boolean performClick() {
		if(clickNotify != null){
			// The notifier runs before super.performClick, so it sees the click ahead of any
			// OnClickListener on this view.
			clickNotify.clickNotify(this, position);
		}
		return super.performClick();
	}
	public MainMenu(Context context) {
		super(context);
		mContext = context;
	}
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}
	
}
