/*
 * Picks one view out of a set and clears the rest, like a radio group. The buttons are given
 * either as views or as ids looked up inside the layout view. setSelected and noSelecte visit each
 * of the first length buttons. When an OnSelectChangedListener is set, it receives each state in
 * place of the views' own setSelected.
 */
package com.renlator.videodetector.wiget;

import android.view.View;

public class LayoutSelectorAction {
	private View[] radioButtons;
	private OnSelectChangedListener mSelectChangedListener;
	private View layouyView;
	private int length;
	public LayoutSelectorAction setSelectChangedListener(OnSelectChangedListener osc) {
		this.mSelectChangedListener = osc;
		return this;
	}
	public static interface OnSelectChangedListener{
		public void onSelect(boolean selected,View v);
	}
	public LayoutSelectorAction(View layouyView){
		this.layouyView = layouyView;
	}
	public LayoutSelectorAction() {
	}
	public LayoutSelectorAction setLayouyView(View layouyView) {
		this.layouyView = layouyView;
		return this;
	}
	/**
	 * length becomes the array's length, 0 for a null array.
	 */
	public LayoutSelectorAction setRadioButtons(View[] radioButtons) {
		this.radioButtons = radioButtons;
		length = radioButtons != null ? radioButtons.length : 0;
		return this;
	}
	public LayoutSelectorAction setRadioButtons(int[] resId,View.OnClickListener listener) {
		// The ids are resolved inside layouyView, so it must be set through the constructor or
		// setLayouyView first.
		if (layouyView == null) {
			throw new IllegalArgumentException("setLayouyView first!");
		}
		if(resId == null){
			return this;
		}
		length = resId.length;
		// For an empty id array the earlier buttons remain, but length becomes 0, so the select
		// methods do nothing.
		if(length > 0){
			radioButtons = new View[length];
		}
		for (int i = 0; i < length; i++) {
			// Every id has to match a view in layouyView, because the found view is used at once.
			radioButtons[i] = layouyView.findViewById(resId[i]);
			radioButtons[i].setOnClickListener(listener);
		}
		return this;
	}
	public void setSelected(View v) {
		for (int i = 0; i < length; i++) {
			boolean isSelected = radioButtons[i] == v;
			if (mSelectChangedListener != null) {
				mSelectChangedListener.onSelect(isSelected, radioButtons[i]);
			} else {
				radioButtons[i].setSelected(isSelected);				
			}
		}
	}
	public void noSelecte() {
		for (int i = 0; i < length; i++) {
			boolean isSelected = false;
			if (mSelectChangedListener != null) {
				mSelectChangedListener.onSelect(isSelected, radioButtons[i]);
			} else {
				radioButtons[i].setSelected(isSelected);				
			}
		}
	}
	public void performClick(int resId) {
		View v = layouyView.findViewById(resId);
		if(v != null){
			v.performClick();
		}
	}
	public void performClick(View v) {
		if(v != null){
			v.performClick();
		}
	}
	public void setSelected(int id) {
		for (int i = 0; i < length; i++) {
			// Buttons are matched by id: with ids {a, b, c} and id b, the calls are
			// onSelect(false, a), onSelect(true, b), onSelect(false, c).
			boolean isSelected = radioButtons[i].getId() == id;
			if (mSelectChangedListener != null) {
				mSelectChangedListener.onSelect(isSelected, radioButtons[i]);
			} else {
				radioButtons[i].setSelected(isSelected);				
			}
		}
	}
}
