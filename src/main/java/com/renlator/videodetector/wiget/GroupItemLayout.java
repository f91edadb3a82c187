/*
 * A LinearLayout row that shows one group name. It is inflated from group_in_home_item through
 * getInstance and set up through chained setters. A click on its text view reports this row, the
 * clicked view and the row's position to the listener given to setOnItemClick. The position comes
 * from the ItemLayout position attribute or from setPosition.
 */
package com.renlator.videodetector.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlator.videodetector.R;

public class GroupItemLayout extends LinearLayout {

	private Context mContext;
	private TextView text;
	private OnItemClickListener mOnItemClick;
	private View lineView;
	private int position;
	/**
	 * These fields are static, so they hold the size of whichever instance was resized last.
	 */
	public static int height;
	public static int width;
	public GroupItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemLayout);
		// position is 0 when the ItemLayout position attribute is absent.
		position = ta.getInt(R.styleable.ItemLayout_position, 0);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
	}
	
	public GroupItemLayout(Context context) {
		super(context);
		mContext = context;
	}
	public GroupItemLayout setOnItemClick(OnItemClickListener l){
		mOnItemClick = l;
		return this;
	}
	private void init() {
		// The text view is looked up once and cached, so the layout must contain a view with id
		// groupId.
		if (text == null) {
			text = (TextView) findViewById(R.id.groupId);			
		}
	}
	public GroupItemLayout hideLine(){
		if(lineView == null){
			lineView = findViewById(R.id.lineView);
		}
		if(lineView != null){
			lineView.setVisibility(View.GONE);
		}
		return this;
	}
	public GroupItemLayout setText(String txt){
		// Null or non-empty text is applied and the click listener attached; an empty string
		// leaves the row as it was.
		if(txt == null || !"".equals(txt)){
			init();
			text.setText(txt);
			text.setOnClickListener(new ViewClickListener());
		}
		return this;
	}
	
	private class ViewClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(mOnItemClick != null){
				mOnItemClick.onItemClick(GroupItemLayout.this, v, position);
			}
		}
	}
	public GroupItemLayout set(String text,int position){
		// The position is read only when a click happens, so the order of these two calls does not
		// change what is reported.
		return setPosition(position).setText(text);
	}
	public static GroupItemLayout getInstance(LayoutInflater inflater,ViewGroup parent){
		// The inflated root is returned, not attached: the caller adds it to its container.
		View view = inflater.inflate(R.layout.group_in_home_item,parent,false);
		return view !=  null ? (GroupItemLayout) view : null;
	}
	public GroupItemLayout setPosition(int position){
		this.position = position;
		return this;
	}
	public int getPosition() {
		return position;
	}
}
