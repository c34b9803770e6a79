/*
 * Extends GridChart to draw the first series in lineData as a white polyline with a filled shadow
 * under it, plus a narrow bar at a chosen point index. Each onDraw creates its paths and paints
 * once, clears the point list, and converts data values to pixel points in preparePathValue,
 * scaled between minValue and maxValue. makePaths then builds the line and shadow paths, and the
 * view draws shadow, line and bar in that order. stop() draws a flat line along the bottom edge
 * until start() is called. Callers must set lineData, maxPointNum, minValue and maxValue before
 * the view draws.
 */
package com.garmera.spo2_bt_usb.grapy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.garmera.spo2_bt_usb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MAChart extends GridChart {
	private final String TAG = "MAChart";
	/**
	 * 数据系列.
	 */
	private List<LineEntity> lineData;

	/**
	 * 数据系列 path.
	 */
	private Path mPathLine1;// 直线

	private Path mPathShadow1;// 阴影

	/**
	 * 单路径 value.
	 */
	private List<java.util.Map<String, Float>> mPath1Value;// 第一个路径使用的Y集合.List
															// 结构当x轴方向的坐标和值。

	private float mDivideLinePos;
	/**
	 * Point index where the bar is drawn. makePaths uses the point before this index while the
	 * list is shorter than maxPointNum, and this index itself once the list is full.
	 */
	private int mDivideIndex = 0;

	/**
	 * 画笔.
	 */
	private Paint mPaintLine;// 直线

	private Paint mPaintShadow;// 阴影

	private Paint mPaintDivide;

	private Path mPathDivide;

	/**
	 * myDY and myDX hold the full view height and width from onSizeChanged and are zero until the
	 * first layout.
	 */
	private int myDY;// y轴的长度。
	private int myDX;// x轴点长度。
	private boolean bStop = false;

	private float mYExceed;// y的缩放区间
	private int myX;
	private int myY;
	private float BOARD_ROUND;

	/**
	 * 最值.
	 */
	private int maxValue;

	private int minValue;

	/**
	 * 构造函数.
	 */
	public MAChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MAChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MAChart(Context context) {
		super(context);
	}

	public void swapLines() {

	}

	/**
	 * Does not invalidate; the new position shows on the next draw.
	 */
	public void setDivideIndex(int x) {
		mDivideIndex = x;
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * Each object is created only while still null, so later frames reuse the same paths and
	 * paints.
	 */
	private void checkPathAndPaints() {
		if (mPathShadow1 == null)
			mPathShadow1 = new Path();

		if (mPathLine1 == null)
			mPathLine1 = new Path();

		if (mPathDivide == null)
			mPathDivide = new Path();


		if (mPaintLine == null) {
			mPaintLine = new Paint();
			mPaintLine.setColor(Color.WHITE);
			mPaintLine.setAntiAlias(true); // 设置抗锯齿
			mPaintLine.setDither(true); // 防止抖动
			mPaintLine.setStrokeWidth(4.0f); // 设置线宽
			mPaintLine.setStrokeCap(Paint.Cap.ROUND); // 结点样式
			mPaintLine.setStrokeJoin(Paint.Join.ROUND);// 线条交叉样式
			mPaintLine.setStyle(Paint.Style.STROKE);// 画笔在描边模式下
		}

		if (mPaintDivide == null) {
			mPaintDivide = new Paint();
			mPaintDivide.setColor(0xff78bcc6);
			mPaintDivide.setAntiAlias(true); // 设置抗锯齿
			mPaintDivide.setDither(true); // 防止抖动
			mPaintDivide.setStrokeWidth(8.0f); // 设置线宽
			mPaintDivide.setStrokeCap(Paint.Cap.ROUND); // 结点样式
			mPaintDivide.setStrokeJoin(Paint.Join.ROUND);// 线条交叉样式
			mPaintDivide.setStyle(Paint.Style.STROKE);// 画笔在描边模式下
		}

		if (mPaintShadow == null) {
			mPaintShadow = new Paint();
			mPaintShadow.setColor(0xffadaa9c);
			mPaintShadow.setAntiAlias(true); // 设置抗锯齿
			mPaintShadow.setStrokeCap(Paint.Cap.ROUND); // 结点样式
			mPaintShadow.setStyle(Paint.Style.FILL);// 画笔在填充模式下
			mPaintShadow.setStrokeJoin(Paint.Join.ROUND);
		}

		if (mPath1Value == null)
			mPath1Value = new ArrayList<Map<String, Float>>();

		if (mYExceed == 0) {
			mYExceed = getResources().getDimension(
					R.dimen.machart_y_exceed);
		}

		// mYExceed ends every call at 0, so adding it elsewhere does not shift any point.
		mYExceed = 0;

		// BOARD_ROUND is loaded once and used as the radius of the shadow's rounded bottom corners
		// and as the line's starting height above the bottom.
		if (BOARD_ROUND == 0) {
			BOARD_ROUND = getResources().getDimension(
					R.dimen.machart_board_round);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		checkPathAndPaints();

		// The point list must be cleared here because preparePathValue inserts by index and would
		// otherwise place new points in front of the previous frame's points.
		mPathShadow1.reset();// 清空路径
		mPathLine1.reset();
		mPath1Value.clear();

		// In the stopped state the data is ignored and a horizontal line spans the full width at
		// the bottom edge.
		if (bStop) {
			mPathLine1.reset();
			mPathLine1.moveTo(0, myDY + mYExceed);
			mPathLine1.lineTo(myDX, myDY + mYExceed);
			drawLine(canvas);
		} else {
			if (lineData != null) {
				preparePathValue();
				makePaths();
				drawUnderLinesShadow(canvas);
				drawLine(canvas);
				drawDivideLine(canvas);
			}
		}
	}

	/**
	 * The bar is 4 px wide and narrowed at the right edge, spanning y 10 to myDY-2; for example,
	 * with myDX 300 and position 298, DX becomes 2.
	 */
	private void drawDivideLine(Canvas canvas) {
		float DX = 4;
		if ((mDivideLinePos + DX) > myDX) {
			DX = myDX - mDivideLinePos;
		}
		mPathDivide.reset();
		mPathDivide.moveTo(mDivideLinePos, 10);
		mPathDivide.lineTo(mDivideLinePos + DX, 10);
		mPathDivide.lineTo(mDivideLinePos + DX, myDY - 2);
		mPathDivide.lineTo(mDivideLinePos, myDY - 2);
		mPathDivide.close();
		canvas.drawPath(mPathDivide, mPaintDivide);
	}

	private void makePaths() {
		float x = 0f;
		float y = 0f;
		x = 0;
		y = myDY + mYExceed;
		mPathLine1.reset();
		// Both paths start at the left edge, BOARD_ROUND above the bottom, so the line rises from
		// there to the first data point.
		mPathLine1.moveTo(0, myDY - BOARD_ROUND);
		mPathShadow1.reset();
		mPathShadow1.moveTo(0, myDY - BOARD_ROUND);

		if (mPath1Value.size() != 0) {
			// For example, with mDivideIndex 5 and a list that is not full, the bar sits at the
			// fifth point (i = 4). If no point matches the index, mDivideLinePos keeps its
			// previous value.
			if (mPath1Value.size() < maxPointNum) {
				for (int i = 0; i < mPath1Value.size(); i++) {
					x = mPath1Value.get(i).get("x");
					y = mPath1Value.get(i).get("y");

					mPathLine1.lineTo(x, y);
					mPathShadow1.lineTo(x, y);
					if (i == (mDivideIndex - 1)) {
						mDivideLinePos = x;
					}
				}
			} else {
				for (int i = 0; i < mPath1Value.size(); i++) {
					x = mPath1Value.get(i).get("x");
					y = mPath1Value.get(i).get("y");

					mPathLine1.lineTo(x, y);
					mPathShadow1.lineTo(x, y);
					if (i == (mDivideIndex)) {
						mDivideLinePos = x;
					}
				}
			}
			// The shadow is closed by dropping to the bottom at the last x, rounding that corner
			// with a quarter arc, running back along the bottom to x 0, rounding the left corner,
			// and closing.
			x = mPath1Value.get(mPath1Value.size() - 1).get("x");
			mPathShadow1.lineTo(x, myDY);
			mPathShadow1.arcTo(new RectF(x - BOARD_ROUND, myDY - BOARD_ROUND,
					x, myDY), 0, 90);

			mPathShadow1.lineTo(0, myDY);
			mPathShadow1.arcTo(new RectF(0, myDY - BOARD_ROUND, BOARD_ROUND,
					myDY), 90, 90);
			mPathShadow1.close();
		}
	}

	private void drawLine(Canvas canvas) {
		canvas.drawPath(mPathLine1, mPaintLine);
	}

	public void stop() {
		bStop = true;
		invalidate();
	}

	public void start() {
		bStop = false;
		invalidate();
	}

	public boolean isStop() {
		return bStop;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		myDX = w;
		myDY = h;
	}

	/*
	 * 绘制阴影.
	 */
	private void drawUnderLinesShadow(Canvas canvas) {
		canvas.drawPath(mPathShadow1, mPaintShadow);
	}

	/**
	 * @Description 设置path路径的值。
	 */
	protected void preparePathValue() {
		// 计算第一条曲线点的坐标。

		int nDisplayPoints = getMaxPointNum();
		// x方向的点数（一个点占得长度、像素）
		float lineLength;
		// A view narrower than maxPointNum pixels gets one pixel per point, and only width points
		// are shown. Otherwise, for example, width 500, left margin 20 and 240 points give
		// (500-20)/240 = 2 px per point.
		if (getWidth() < getMaxPointNum()) {
			lineLength = 1;
			nDisplayPoints = getWidth();
		} else {
			lineLength = (super.getWidth() - super.getAxisMarginLeft())
					/ getMaxPointNum();
		}

		// Vertical middle of the plot area, truncated to a whole pixel.
		float nMiddleInY = (float) ((int) ((super.getHeight() - super
				.getAxisMarginBottom()) / 2.0f));

		// Points are centred in their slots; with 2 px per point and margin 20, x runs 21, 23, 25
		// and so on.
		float startX = lineLength / 2;
		// 开始画线：
		LineEntity line = this.lineData.get(0);
		List<Map<String, Float>> curPathValue = this.mPath1Value;
		List<Float> datas = line.getLineData();
		startX += super.getAxisMarginLeft();

		if (datas != null) {
			for (int j = 0; j < datas.size() && j < nDisplayPoints; j++) {
				// maxValue must differ from minValue for finite results. For example, with min 0,
				// max 100, height 220 and bottom margin 20, the value 95 gives valueY 190 and is
				// drawn at y 10, while the value 0 is drawn at y 200.
				float value = datas.get(j);
				// 计算 实际Y Y=(Y - min)/(max-min)*(画板高-网格线宽)
				float valueY = (value - getMinValue())
						/ (getMaxValue() - getMinValue())
						* (super.getHeight() - super.getAxisMarginBottom());
				float valueDrawY = (super.getHeight()
						- super.getAxisMarginBottom() - valueY);

				// 这是为了处理波形是0
				if (valueY == 0) {
					valueDrawY += mYExceed;
				}

				Map<String, Float> map = new HashMap<String, Float>();
				if (j == 0) {
					map.put("x", 0f);
					map.put("y", nMiddleInY);
				}
				map.put("x", startX);
				map.put("y", valueDrawY);
				startX = startX + lineLength;
				// The list was cleared in onDraw, so index j always appends, keeping data order.
				curPathValue.add(j, map);
			}
		}
	}

	/**
	 * Rewrites data in place, looking only at indices from 4 up to size-5. At each change of value
	 * it counts the run of equal values that follows, then replaces half that run's length,
	 * starting at the change index, with a linear ramp. For example, with a value of 10 followed
	 * by four 20s, step = 10/2 = 5, so the entries become 15 and 20, and i skips 2 more.
	 */
	private void fixValue(List<Float> data) {
		int SAME_VALUE = 4;

		for (int i = 0; i < data.size(); i++) {
			if (i < SAME_VALUE) {
				continue;
			}
			if (data.size() - i - 1 < SAME_VALUE) {
				break;
			}
			int j;
			int nEqualValueNum = 0;
			int nFirstValueIndex = 0;
			float nBaseValue = 0;
			float nOldValue = 0;
			for (j = i; j < data.size() - 1; j++) {
				if (!data.get(j).equals(data.get(j + 1))) {
					nFirstValueIndex = j;
					nBaseValue = data.get(nFirstValueIndex + 1);
					nOldValue = data.get(nFirstValueIndex);
					break;
				}
			}

			for (j = nFirstValueIndex + 1; j < data.size(); j++) {
				if (nBaseValue == data.get(j)) {
					nEqualValueNum++;
				}else{
					break;
				}
			}

			float offset = Math.abs(data.get(nFirstValueIndex)
					- data.get(nFirstValueIndex + 1));
			float step = offset / (nEqualValueNum / 2);

			if (data.get(nFirstValueIndex) < data.get(nFirstValueIndex + 1)) {
				for (j=0; j< nEqualValueNum/2;j++){
					data.set(nFirstValueIndex+j, (j+1)*step+nOldValue);
				}
			} else {
				for (j=0; j< nEqualValueNum/2;j++){
					data.set(nFirstValueIndex+j, nOldValue-(j+1)*step);
				}
			}

			i += (nEqualValueNum / 2);
		}
	}

	/**
	 * @return the lineData
	 */
	public List<LineEntity> getLineData() {
		return lineData;
	}

	/**
	 * @param lineData
	 *            the lineData to set
	 */
	public void setLineData(List<LineEntity> lineData) {
		this.lineData = lineData;
	}

	/**
	 * Horizontal point capacity; it sets the slot width in preparePathValue and the threshold in
	 * makePaths.
	 */
	public int getMaxPointNum() {
		return maxPointNum;
	}

	public void setMaxPointNum(int maxPointNum) {
		this.maxPointNum = maxPointNum;
	}

	/**
	 * 绘图所需的基本数据。
	 */
	private int maxPointNum;

	/**
	 * @return the minValue
	 */
	public int getMinValue() {
		return minValue;
	}

	/**
	 * @param minValue
	 *            the minValue to set
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/**
	 * @return the maxValue
	 */
	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * @param maxValue
	 *            the maxValue to set
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	ArrayList<HashMap<String, Object>> listItem;
}
