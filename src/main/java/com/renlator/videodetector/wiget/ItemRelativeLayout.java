package com.renlator.videodetector.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renlator.videodetector.R;

/**
 * A list row whose setting and delete children, or other ids given by setItemIds, report clicks to
 * one OnItemClickListener along with the row's position. Click handlers are attached only when
 * setOnItemClickListener runs init, so setItemIds has to come first.
 */
public class ItemRelativeLayout extends RelativeLayout{

	private OnItemClickListener mOnItemClickListener;
	private int[] mResIds = {R.id.setting,R.id.delete}; 
	private int position;
	
	public ItemRelativeLayout(Context context) {
		super(context);
	}
	public ItemRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemLayout);
		// The position is 0 when the attribute is absent. No setter changes it, so this stays the
		// row's position.
		position = ta.getInt(R.styleable.ItemLayout_position, 0);
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		mOnItemClickListener = l;
		init();
	}
	public OnItemClickListener getOnItemClickListener(){
		return mOnItemClickListener;
	}
	
	public void setItemIds(int[] resIds){
		mResIds = resIds;
	}
	
	public void init(){
		if(mResIds != null && mResIds.length > 0){
			for (int i = 0; i < mResIds.length; i++) {
				View v = findViewById(mResIds[i]);
				// Ids that are not present in this row are skipped.
				if(v != null){
					v.setOnClickListener(new ViewClickInItemListener());
				}
			}
		}
	}
	public class ViewClickInItemListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(mOnItemClickListener != null){
				mOnItemClickListener.onItemClick(ItemRelativeLayout.this, v, position);
			}
		}
	}
}
