/*
 * Builds a horizontal settings row from the setting_item layout: a label, a value text and an
 * arrow image. The attribute constructor reads the label text (index 0) and value text (index 1)
 * from the setting_item styleable. It then recycles it, inflates, finds the children and applies
 * any text that was set. The setters write straight to the children, and getArrow lets callers
 * change or hide the image.
 */
package com.garmera.spo2_bt_usb.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.R;

public class SettingItemWidget extends LinearLayout {
	private TextView mLabel;
	private TextView mText;
	private ImageView mArrow;

	/**
	 * Inflates nothing; the child fields stay null, so only the attribute constructor gives a
	 * usable row.
	 */
	public SettingItemWidget(Context context) {
		super(context);
	}

	public SettingItemWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		// 获取自定义View在layout文件中指定的属性
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.setting_item);
		CharSequence labelText = ta.getText(0);
		CharSequence textText = ta.getText(1);
		ta.recycle();

		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.setting_item, this, true);

		// 获取自定义View中的控件
		mLabel = (TextView) findViewById(R.id.label);
		mText = (TextView) findViewById(R.id.text);
		mArrow = (ImageView) findViewById(R.id.arrow);
		
		// 把属性添加到新的控件中
		if (labelText != null)
			setLabel(labelText);
		// A text attribute left out comes back null, and the layout's own text stays.
		if (textText != null)
			mText.setText(textText);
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

	public ImageView getArrow() {
		return mArrow;
	}

}
