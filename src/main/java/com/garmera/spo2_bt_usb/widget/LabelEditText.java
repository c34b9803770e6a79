/*
 * Builds a horizontal row from the label_edit_text layout: a label TextView, an editable field and
 * a third TextView, mComm, which always takes the label's color and size. The attribute
 * constructor works in a fixed order. It reads the labeltext styleable, recycles it, inflates the
 * layout, looks up the children and only then applies the values, because each setter writes
 * straight to a child. Callers read the entered text through getText or take the EditText itself.
 */
package com.garmera.spo2_bt_usb.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.R;

public class LabelEditText extends LinearLayout {
	private TextView mLabel;
	private EditText mText;
	private TextView mComm;

	/**
	 * Inflates nothing, so the child fields stay null and the setters need the attribute
	 * constructor.
	 */
	public LabelEditText(Context context) {
		super(context);
	}

	public LabelEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.labeltext);
		// Indexes follow the labeltext styleable order: 0 label, 1 field text, 2 and 3 colors, 4
		// and 5 sizes.
		CharSequence labelText = ta.getText(0);
		CharSequence textText = ta.getText(1);
		int labelColor = ta.getColor(2,
				Color.RED);
		int textColor = ta.getColor(3,
				Color.BLACK);
		int labelSize = ta.getInteger(4, 30);
		int textSize = ta.getInteger(5, 30);
		ta.recycle();

		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.label_edit_text, this, true);

		// 获取自定义View中的控件
		mLabel = (TextView) findViewById(R.id.label);
		mText = (EditText) findViewById(R.id.text);
		mComm = (TextView) findViewById(R.id.commar);

		// 把属性添加到新的控件中
		if (labelColor != 0)
			setLabelColor(labelColor);
		// A color that resolves to 0 (fully transparent) is skipped for both label and field, so
		// the layout's colors stay.
		if (textColor != 0)
			setTextColor(textColor);
		if (labelText != null)
			setLabel(labelText);
		if (textText != null)
			mText.setText(textText);
		// Sizes go through TextView.setTextSize, which reads them as sp. A size of 0 keeps the
		// layout's size, and mComm takes the label size.
		if (labelSize != 0) {
			mLabel.setTextSize(labelSize);
			mComm.setTextSize(labelSize);
		}
		if (textSize != 0)
			mText.setTextSize(textSize);
	}

	public void setLabel(CharSequence t) {
		mLabel.setText(t);
	}

	public void setLabel(int resid) {
		setLabel(getContext().getResources().getText(resid));
	}

	public void setText(CharSequence t) {
		mText.setText(t);
	}

	public void setText(int id) {
		setText(getContext().getResources().getText(id));
	}

	public void setLabelColor(int color) {
		mLabel.setTextColor(color);
		mComm.setTextColor(color);
	}

	public void setTextColor(int color) {
		mText.setTextColor(color);
	}

	/**
	 * Returns the field's live Editable, so later edits show through it.
	 */
	public CharSequence getText() {
		return mText.getText();
	}

	public EditText getEditText() {
		return mText;
	}

}
