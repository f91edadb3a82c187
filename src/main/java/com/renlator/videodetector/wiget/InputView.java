/*
 * A compound input row: a label next to an EditText, both inflated from the input layout and added
 * to this view. The XML constructor fills the label, text, colour and hint from the InputView
 * attributes and can fix the label and field widths. After that, the setters and getters act on
 * the inner EditText.
 */
package com.renlator.videodetector.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlator.videodetector.R;

public class InputView extends LinearLayout {

	private View mView;
	private TextView mLabel;
	private EditText mInputText;
	private int labelWidth;
	private int editWidth;
	private CharSequence lastSequence;

	public void setInputType(int t) {
		mInputText.setInputType(t);
	}

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InputView);
		CharSequence label = ta.getText(R.styleable.InputView_label);
		if (label != null) {
			mLabel.setText(label);
		}
		// -1 is the default when the attribute is absent. It is also MATCH_PARENT, and only
		// positive sizes are applied below.
		labelWidth = ta.getLayoutDimension(R.styleable.InputView_label_width, -1);
		editWidth = ta.getLayoutDimension(R.styleable.InputView_edit_width, -1);
		CharSequence text = ta.getText(R.styleable.InputView_input);
		if (text != null) {
			mInputText.setText(text);
		}
		// The text colour is black when the color attribute is absent.
		int color = ta.getColor(R.styleable.InputView_color, Color.BLACK);
		mInputText.setTextColor(color);
		CharSequence hint = ta.getString(R.styleable.InputView_hint);
		if (hint != null) {
			mInputText.setHint(hint);
		}
		// A width of 120px gives the edit field a fixed 120px width and the parent's height.
		// match_parent or wrap_content resolve to negative values, so the field keeps the inflated
		// layout's params.
		if (editWidth > 0) {
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(editWidth, LayoutParams.MATCH_PARENT);
			mInputText.setLayoutParams(ll);
		}
		if (labelWidth > 0) {
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(labelWidth, LayoutParams.MATCH_PARENT);
			mLabel.setLayoutParams(ll);
		}
		mInputText.setFocusableInTouchMode(true);
		// The edit field carries this view's id as its tag, so code that gets only the EditText,
		// such as a focus listener, can read which InputView it sits in.
		mInputText.setTag(getId());
		ta.recycle();
	}

	public InputView(Context context) {
		super(context);
		init(context);
	}

	public void setLabel(String label) {
		mLabel.setText(label);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public CharSequence getLabelText() {
		return mLabel != null ? mLabel.getText() : null;
	}

	public void setEditFocusChangeListener(OnFocusChangeListener ofcl) {
		mInputText.setOnFocusChangeListener(ofcl);
	}

	public void setTextChangerWather(TextWatcher tw) {
		// Watchers are added, not replaced, so each call keeps the earlier ones active.
		mInputText.addTextChangedListener(tw);
	}

	public void setEditable(boolean able) {
		mInputText.setEnabled(able);
	}

	private void init(Context context) {
		mView = LayoutInflater.from(context).inflate(R.layout.input, null);
		mLabel = (TextView) mView.findViewById(R.id.labelText);
		mInputText = (EditText) mView.findViewById(R.id.inputEdit);
		addView(mView);
	}

	public void setText(String text) {
		if (mInputText != null) {
			// Concatenation turns a null argument into the text "null".
			mInputText.setText(text + "");
		}
	}

	public void setHint(String h) {
		if (mInputText != null) {
			mInputText.setHint(h);
		}
	}

	public String getText() {
		// The returned text is trimmed, so "  ab " gives "ab".
		return mInputText != null ? mInputText.getText().toString().trim() : "";
	}

}
