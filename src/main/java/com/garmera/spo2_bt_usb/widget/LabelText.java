/*
 * Builds a horizontal read-only row from the labletext layout: a label TextView, a value TextView
 * and mComm, which follows the label's color and size. The attribute constructor reads the
 * labeltext styleable: label text, value text, label and value colors (red and black by default)
 * and sizes (30 by default). It recycles the styleable, inflates, finds the children and then
 * applies the values, since the setters write directly to those children.
 */
package com.garmera.spo2_bt_usb.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.R;

public class LabelText extends LinearLayout {
    private TextView mLabel;
    private TextView mText;
    private TextView mComm;

    /**
     * Leaves the children uninflated and their fields null; the setters work only after the
     * attribute constructor.
     */
    public LabelText(Context context) {
        super(context);
    }

    public LabelText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        // 获取自定义View在layout文件中指定的属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.labeltext);
        CharSequence labelText = ta.getText(0);
        CharSequence textText = ta.getText(1);
        int labelColor = ta.getColor(2, Color.RED);
        int textColor = ta.getColor(3, Color.BLACK);
        int labelSize = ta.getInteger(4, 30);
        int textSize = ta.getInteger(5, 30);
        ta.recycle();

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.labletext, this, true);

        // 获取自定义View中的控件
        mLabel = (TextView) findViewById(R.id.label);
        mText = (TextView) findViewById(R.id.text);
        mComm = (TextView) findViewById(R.id.commar);

        // 把属性添加到新的控件中
        if (labelColor != 0) setLabelColor(labelColor);
        if (textColor != 0) setTextColor(textColor);
        if (labelText != null) setLabel(labelText);
        if (textText != null) mText.setText(textText);
        // Sizes go through TextView.setTextSize, read as sp; 0 keeps the layout's size.
        if (labelSize != 0) {
            mLabel.setTextSize(labelSize);
            mComm.setTextSize(labelSize);
        }
        if (textSize != 0) mText.setTextSize(textSize);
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

    /**
     * mComm is recolored with the label so the two stay matched.
     */
    public void setLabelColor(int color) {
        mLabel.setTextColor(color);
        mComm.setTextColor(color);
    }

    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    public CharSequence getText() {
        return mText.getText();
    }
}
