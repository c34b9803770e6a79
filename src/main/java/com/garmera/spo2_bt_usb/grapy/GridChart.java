/*
 * Draws a chart frame: a border round the whole view, the X axis along the bottom margin and the Y
 * axis along the left margin. Y titles are spread evenly from the X axis up to the top margin,
 * first at the bottom and last at the top, each with an optional horizontal grid line. X titles
 * start at the left margin and step across the width, each with an optional vertical grid line.
 * All settings are plain fields read on each onDraw, and one Paint is reused with its colour set
 * before each element.
 */
package com.garmera.spo2_bt_usb.grapy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Base chart view: a border, the X and Y axes, latitude (horizontal) and longitude (vertical) grid
 * lines, one for each axis title, and the titles themselves.
 */
public class GridChart extends View {
	private int axisXColor;
	private int axisYColor;
	private int borderColor;
	private int latitudeColor;
	private int longitudeColor;
	private int latitudeFontColor;
	private int longtitudeFontColor;
	/**
	 * Text size in pixels used for both the X and Y titles; 10 unless set.
	 */
	private int longtitudeFontSize = 10;
	/**
	 * The three margins default to 0, which puts the axes on the border.
	 */
	private float axisMarginTop;
	private float axisMarginLeft;
	private float axisMarginBottom;
	private List<String> axisXTitles;
	private List<String> axisYTitles;
	private boolean displayAxisXTitle = true;
	private boolean displayAxisYTitle = true;
	private boolean displayLatitude = true;
	private boolean displayLongitude = true;
	private final Paint mPaint = new Paint();

	public GridChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GridChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridChart(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// One less than the view size, so the right and bottom border lines fall on the last pixel
		// row and column inside the view.
		float width = getWidth() - 1;
		// Y coordinate of the X axis: the bottom margin is left free below it for the X titles.
		float bottom = getHeight() - axisMarginBottom - 1;
		mPaint.setStyle(Paint.Style.STROKE);

		mPaint.setColor(borderColor);
		canvas.drawRect(0, 0, width, getHeight() - 1, mPaint);

		mPaint.setColor(axisXColor);
		canvas.drawLine(axisMarginLeft, bottom, width, bottom, mPaint);
		mPaint.setColor(axisYColor);
		canvas.drawLine(axisMarginLeft, axisMarginTop, axisMarginLeft, bottom, mPaint);

		mPaint.setTextSize(longtitudeFontSize);
		// At least two Y titles are needed, because the step divides by size - 1; a single title
		// would divide by zero.
		if (axisYTitles != null && axisYTitles.size() > 1) {
			// Example: bottom 200, top margin 20 and four titles give step 60, so the lines sit at
			// y = 200, 140, 80 and 20.
			float step = (bottom - axisMarginTop) / (axisYTitles.size() - 1);
			for (int i = 0; i < axisYTitles.size(); i++) {
				float y = bottom - step * i;
				if (displayLatitude) {
					mPaint.setColor(latitudeColor);
					canvas.drawLine(axisMarginLeft, y, width, y, mPaint);
				}
				if (displayAxisYTitle) {
					mPaint.setColor(latitudeFontColor);
					// Each Y title starts at the left edge with its baseline on its grid line,
					// inside the left margin.
					canvas.drawText(axisYTitles.get(i), 0, y, mPaint);
				}
			}
		}
		if (axisXTitles != null && axisXTitles.size() > 0) {
			// The width is divided by the count, not count - 1, so no title sits on the right
			// border. Example: width 309, left margin 9 and three titles give step 100 and x = 9,
			// 109, 209.
			float step = (width - axisMarginLeft) / axisXTitles.size();
			for (int i = 0; i < axisXTitles.size(); i++) {
				float x = axisMarginLeft + step * i;
				if (displayLongitude) {
					mPaint.setColor(longitudeColor);
					canvas.drawLine(x, axisMarginTop, x, bottom, mPaint);
				}
				if (displayAxisXTitle) {
					mPaint.setColor(longtitudeFontColor);
					// X titles have their baseline at the view's bottom pixel, inside the bottom
					// margin.
					canvas.drawText(axisXTitles.get(i), x, getHeight() - 1, mPaint);
				}
			}
		}
	}

	public float getAxisMarginLeft() {
		return axisMarginLeft;
	}

	public float getAxisMarginBottom() {
		return axisMarginBottom;
	}

	public void setAxisMarginLeft(float axisMarginLeft) {
		this.axisMarginLeft = axisMarginLeft;
	}

	public void setAxisMarginTop(float axisMarginTop) {
		this.axisMarginTop = axisMarginTop;
	}

	public void setAxisXColor(int axisXColor) {
		this.axisXColor = axisXColor;
	}

	public void setAxisYColor(int axisYColor) {
		this.axisYColor = axisYColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setLatitudeColor(int latitudeColor) {
		this.latitudeColor = latitudeColor;
	}

	public void setLongitudeColor(int longitudeColor) {
		this.longitudeColor = longitudeColor;
	}

	public void setLatitudeFontColor(int latitudeFontColor) {
		this.latitudeFontColor = latitudeFontColor;
	}

	public void setLongtitudeFontColor(int longtitudeFontColor) {
		this.longtitudeFontColor = longtitudeFontColor;
	}

	public void setLongtitudeFontSize(int longtitudeFontSize) {
		this.longtitudeFontSize = longtitudeFontSize;
	}

	public void setAxisXTitles(List<String> axisXTitles) {
		this.axisXTitles = axisXTitles;
	}

	public void setAxisYTitles(List<String> axisYTitles) {
		this.axisYTitles = axisYTitles;
	}

	public void setDisplayAxisXTitle(boolean displayAxisXTitle) {
		this.displayAxisXTitle = displayAxisXTitle;
	}

	public void setDisplayAxisYTitle(boolean displayAxisYTitle) {
		this.displayAxisYTitle = displayAxisYTitle;
	}

	public void setDisplayLatitude(boolean displayLatitude) {
		this.displayLatitude = displayLatitude;
	}

	public void setDisplayLongitude(boolean displayLongitude) {
		this.displayLongitude = displayLongitude;
	}
}
