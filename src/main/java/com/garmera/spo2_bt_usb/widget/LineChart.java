/*
 * Plots the SpO₂ and rate series named in its title as two polylines on a fixed 0–250 scale over
 * 100 columns, and lets the user pick a column and page through data. Data arrives through
 * setFullData or the per-list setters, each copying exactly CHART_COL entries. calcLine1Pos and
 * calcLine2Pos turn every tenth value into a point map with x, y and show; onSizeChanged redoes
 * geometry and points, so data set before layout is placed once the view has a size. onDraw paints
 * both lines with dots and pushes the selected column's date and values into TextViews the caller
 * supplies. Drags page through the callback; short taps change nTouchedIndex.
 */
package com.garmera.spo2_bt_usb.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmera.spo2_bt_usb.R;
import com.garmera.spo2_bt_usb.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineChart extends View {

    private TextView mTVDate;          // textview for the date of the touched point
    private TextView mTVSpo2;
    private TextView mTVPR;

    /**
     * Selected column, 0 to CHART_COL - 1. It indexes the data lists directly and, divided by ten,
     * the point lists.
     */
    private int nTouchedIndex = 0;

    /**
     * Called once per drag step; bToLeft is true when the finger moved right.
     */
    public interface loadDataCallback {
        void loadData(boolean bToLeft);
    }

    private loadDataCallback mCallback;

    private Bitmap mBitmap;
    private Paint mBitmapPaint;
    private Paint mPaint;            // paint for common texts.
    private Paint mPaintGrid;        // paint for level lines
    private Paint mPaintLine1;       // paint for Spo2 line
    private Paint mPaintLine2;       // paint for PR line
    private Paint mPaintTest;

    // width of plot area
    private int myDX;
    // height of plot area
    private int myDY;
    // height of each row in plot area
    private int mRowHeight;
    // left/right margin of plot area
    private static final int mMarginLeftRight = 10;
    // width of each column in plot area
    private int mColWidth;
    // X of useful chart area
    private int mUsefulChartX;
    // Y of useful chart area
    private int mUsefulChartY;
    // width of useful chart area
    private int mUsefulChartDX;
    // height of useful chart area
    private int mUsefulChartDY;

    private List<Long> mTimesList;         // array list to keep times info;
    private List<Integer> mData1List;        // array list to keep Spo2 data;
    private List<Integer> mData2List;        // array list to keep PR data;
    /**
     * Holds CHART_COL / 10 maps, one per tenth column, in column order; empty until a full-length
     * list is set.
     */
    private List<Map<String, Integer>> mData1Pos;     // array list to keep point info of Spo2 line;
    private List<Map<String, Integer>> mData2Pos;     // array list to keep point info of PR line;
    private List<Map<String, Integer>> mTimePos;      // array list to keep position of each time text;

    private static final int LINE_COLOR_1 = 0xFF5F8BC5;
    private static final int LINE_COLOR_2 = 0xFFFF8040;
    /**
     * Bottom strip in pixels left out of the rows, so the rows fill the height minus 20.
     */
    private static final int CHART_HEAD_HEIGHT = 0;
    private static final int CHART_END_HEIGHT = 20;
    /**
     * Top of the vertical scale; a value of 250 maps to the middle of the first row.
     */
    private static final int MAX_VALUE = 250;
    private static final int CHART_ROW = 10;
    private static final int CHART_COL = 100;

    private static final int LEVEL_TEXT_DX = 0;
    /**
     * Pixel distance a drag must cover to page, and the limit under which a release counts as a
     * tap.
     */
    private static final int TOUCH_MOVE_OFFSET = 100;

    /**
     * Stroke width from the graph_line_width dimension, in pixels; the dot radii always use it,
     * even after setLineWidth.
     */
    private float LINE_WIDTH;
    private float mLineWidth;
    private float mTitleTextSize;
    private float mLevelTextSize;
    private float mValueTextSize;

    public LineChart(Context c) {
        this(c, null);
    }

    public LineChart(Context c, AttributeSet attrs) {
        super(c, attrs);

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        setupPaints();

        mTimesList = new ArrayList<Long>();
        mData1List = new ArrayList<Integer>();
        mData2List = new ArrayList<Integer>();

        mData1Pos = new ArrayList<Map<String, Integer>>();
        mData2Pos = new ArrayList<Map<String, Integer>>();

        mTimePos = new ArrayList<Map<String, Integer>>();
    }

    /**
     * Drag anchor, moved forward after each paging step.
     */
    private float xSave;
    private float ySave;
    /**
     * Touch-down point, kept for the whole gesture to tell a tap from a drag.
     */
    private float xSave2;
    private float ySave2;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action keeps move and up events coming after the down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xSave = event.getX();
                ySave = event.getY();
                xSave2 = xSave;
                ySave2 = ySave;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mCallback != null) {
                    float x = event.getX();
                    float y = event.getY();
                    // Each step fires one callback and moves the anchor, so a 350 px rightward
                    // drag calls loadData(true) three times.
                    if (Math.abs(x - xSave) > TOUCH_MOVE_OFFSET) {
                        if (x > xSave) {
                            mCallback.loadData(true);
                        } else {
                            mCallback.loadData(false);
                        }
                        xSave = x;
                        ySave = x;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                float x = event.getX();
                float y = event.getY();
                // a short tap selects the touched column
                if (Math.abs(x - xSave2) < TOUCH_MOVE_OFFSET) {
                    checkToShowValues(xSave, ySave);
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void checkToShowValues(float x, float y) {
        // The division is float, and points are drawn ten columns to the right of their data
        // column. With mUsefulChartX 10 and mColWidth 7, x = 80, point 0, gives 0. A tap left of
        // point 0 gives a negative index. A mColWidth of 0 gives Integer.MAX_VALUE - 10. The range
        // check rejects both.
        int index = (int) ((x - mUsefulChartX) / mColWidth) - 10;

        // With no times loaded, or an index outside 0..99, the previous selection stays.
        if (mTimesList.size() != 0) {
            if ((index >= 0) && (index <= CHART_COL - 1)) {
                nTouchedIndex = index;
            }
        }
    }

    private void updateValues() {
        // Runs from onDraw, so the outside TextViews follow the selection on every redraw.
        // nTouchedIndex must be below each list's size, which holds once a setter has filled
        // CHART_COL entries.
        if (mTimesList.size() != 0) {

            if (mTVDate != null)
                mTVDate.setText(Utils.getFullDate(mTimesList.get(nTouchedIndex)));

            if ((mData1List.size() != 0) && (mData2List.size() != 0)) {
                int nSpo2 = mData1List.get(nTouchedIndex);
                int nPr = mData2List.get(nTouchedIndex);

                if (mTVSpo2 != null)
                    mTVSpo2.setText(Integer.toString(nSpo2));
                if (mTVPR != null)
                    mTVPR.setText(Integer.toString(nPr));
            }
        }
    }

    /**
     * Copies the first CHART_COL times; a shorter list throws IndexOutOfBoundsException. Times do
     * not move points, so no position pass follows.
     */
    public void setTimeList(ArrayList<Long> timeList) {
        mTimesList.clear();
        for (int i = 0; i < CHART_COL; i++) mTimesList.add(timeList.get(i));
        invalidate();
    }

    /**
     * Stores the values, recomputes the points and redraws. The list needs at least CHART_COL
     * entries.
     */
    public void setData1List(ArrayList<Integer> list) {
        mData1List.clear();
        for (int i = 0; i < CHART_COL; i++) {
            mData1List.add(list.get(i));
        }
        // Points are recomputed before invalidate so onDraw sees them. Before the first layout
        // mColWidth is 0, and onSizeChanged redoes this pass.
        calcLine1Pos();
        invalidate();
    }

    /**
     * Same as setData1List, for the second series.
     */
    public void setData2List(ArrayList<Integer> list) {
        mData2List.clear();
        for (int i = 0; i < CHART_COL; i++) {
            mData2List.add(list.get(i));
        }
        calcLine2Pos();
        invalidate();
    }

    /**
     * Fills all three lists at once, reading the input backwards: entry 99 becomes column 0 and
     * entry 0 the last column. Each map needs "spo2", "pr" and "date"; a missing spo2 or pr value
     * makes intValue throw NullPointerException.
     */
    public void setFullData(ArrayList<Map<String, Long>> list) {
        mData1List.clear();
        mData2List.clear();
        mTimesList.clear();
        Log.d("meauserData", "get Spo2= **************");
        for (int i = CHART_COL - 1; i >= 0; i--) {
            Map<String, Long> map = list.get(i);
            Long dataSpo2 = map.get("spo2");
            Long dataPR = map.get("pr");
            Long dataDate = map.get("date");
            Log.d("meauserData", "get Spo2=" + dataSpo2);
            mData1List.add(dataSpo2.intValue());
            mData2List.add(dataPR.intValue());
            mTimesList.add(dataDate);
        }
        Log.d("meauserData", "get Spo2= **************");
        calcLine1Pos();
        calcLine2Pos();
        invalidate();
    }

    public void setDateTextView(TextView textView) {
        mTVDate = textView;
    }

    public void setValueTextView(TextView tvSpo2, TextView tvPr) {
        mTVSpo2 = tvSpo2;
        mTVPR = tvPr;
    }

    public void setLoadDataCallback(loadDataCallback cb) {
        mCallback = cb;
    }

    /**
     * Only stores the sizes for the text-drawing helpers; no redraw is requested.
     */
    public void setTextSize(float titleSize, float levelSize, float valueSize) {
        mTitleTextSize = titleSize;
        mLevelTextSize = levelSize;
        mValueTextSize = valueSize;
    }

    /**
     * Only the path strokes change; the dot radii keep using LINE_WIDTH.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
        mPaintLine1.setStrokeWidth(width);
        mPaintLine2.setStrokeWidth(width);
    }

    /**
     * Anchors each column's time label at its left edge, six rows down. drawTime reads one anchor
     * per column, so this must fill mTimePos before drawTime runs.
     */
    private void calcTimePos() {
        mTimePos.clear();
        for (int i = 0; i < CHART_COL; i++) {
            Map<String, Integer> data = new HashMap<String, Integer>();
            data.put("x", mUsefulChartX + (mColWidth * i));
            data.put("y", mRowHeight * 6);
            mTimePos.add(data);
        }
    }

    private void calcLine1Pos() {
        int nRowWidth = mColWidth * 10;
        mData1Pos.clear();
        // A list of any other length leaves the points empty, so drawLine1 strokes an empty path
        // and draws no dots.
        if (mData1List.size() != CHART_COL) return;
        // only every tenth value becomes a point of the line
        for (int i = 0; i < CHART_COL; i++) {
            if ((i % 10) != 0) continue;
            int nValue = mData1List.get(i);
            Map<String, Integer> data = new HashMap<String, Integer>();
            // Points sit one block of ten columns right of their data column. With mUsefulChartX
            // 10 and mColWidth 7, data index 0 lands at x 80 and index 90 at 710.
            data.put("x", mUsefulChartX + nRowWidth + (mColWidth * i));
            // Multiplying before dividing keeps precision. With myDY 220, mUsefulChartDY 200 and
            // mRowHeight 20, value 98 gives 200 * 98 / 250 = 78, so y = 220 - 20 - 78 + 10 = 132.
            // Value 250 gives 10 and 0 would give 210, matching the level labels.
            data.put("y", myDY - CHART_END_HEIGHT - (mUsefulChartDY * nValue / MAX_VALUE) + mRowHeight / 2);
            // A 0 value is kept as a hidden point: the path joins its neighbours across it and no
            // dot is drawn.
            if (nValue == 0) {
                data.put("show", 0);
            } else {
                data.put("show", 1);
            }
            mData1Pos.add(data);
        }
    }

    /**
     * Same mapping as calcLine1Pos on the shared 0–250 scale, for the second series.
     */
    private void calcLine2Pos() {
        int nRowWidth = mColWidth * 10;
        mData2Pos.clear();
        if (mData2List.size() != CHART_COL) return;
        for (int i = 0; i < CHART_COL; i++) {
            if ((i % 10) != 0) continue;
            int nValue = mData2List.get(i);
            Map<String, Integer> data = new HashMap<String, Integer>();
            data.put("x", mUsefulChartX + nRowWidth + (mColWidth * i));
            data.put("y", myDY - CHART_END_HEIGHT - (mUsefulChartDY * nValue / MAX_VALUE) + mRowHeight / 2);
            if (nValue == 0) {
                data.put("show", 0);
            } else {
                data.put("show", 1);
            }
            mData2Pos.add(data);
        }
    }

    private void setupPaints() {
        LINE_WIDTH = getResources().getDimension(R.dimen.graph_line_width);
        mPaint = new Paint();

        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(6);
        mPaint.setTextAlign(Paint.Align.LEFT);

        mPaintGrid = new Paint();
        mPaintGrid.setColor(Color.WHITE);
        mPaintGrid.setAntiAlias(false);
        mPaintGrid.setStrokeWidth(4);

        mPaintLine1 = new Paint();
        mPaintLine1.setAntiAlias(true);
        mPaintLine1.setDither(true);
        mPaintLine1.setColor(LINE_COLOR_1);
        mPaintLine1.setStyle(Paint.Style.STROKE);
        mPaintLine1.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine1.setStrokeCap(Paint.Cap.ROUND);
        mPaintLine1.setStrokeWidth(LINE_WIDTH);

        mPaintLine2 = new Paint();
        mPaintLine2.setAntiAlias(true);
        mPaintLine2.setDither(true);
        mPaintLine2.setColor(LINE_COLOR_2);
        mPaintLine2.setStyle(Paint.Style.STROKE);
        mPaintLine2.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine2.setStrokeCap(Paint.Cap.ROUND);
        mPaintLine2.setStrokeWidth(LINE_WIDTH);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Geometry comes first, because both point passes read mColWidth, mUsefulChartDY and
        // mRowHeight.
        calcPositions(w, h);

        // A blank bitmap the size of the view, drawn as the background of each frame.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        calcLine1Pos();
        calcLine2Pos();
    }

    private void calcPositions(int w, int h) {
        myDX = w;
        myDY = h;
        // With h 220, rows are (220 - 20) / 10 = 20 px high and mUsefulChartDY is 200.
        mRowHeight = (myDY + CHART_HEAD_HEIGHT - CHART_END_HEIGHT) / CHART_ROW;

        mUsefulChartX = LEVEL_TEXT_DX + mMarginLeftRight;
        mUsefulChartDX = myDX - mUsefulChartX;

        mUsefulChartY = CHART_HEAD_HEIGHT;
        mUsefulChartDY = myDY + CHART_HEAD_HEIGHT - CHART_END_HEIGHT;

        // With w 710, 700 / 100 gives 7 px per column. Integer division means w 715 also gives 7,
        // leaving 5 px unused on the right.
        mColWidth = mUsefulChartDX / CHART_COL;
    }

    private void drawLevelText(Canvas canvas) {
        int nDY = mRowHeight;
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(mLevelTextSize);
        // Each label sits at the middle of an even row: with mRowHeight 20, "250" is at y 10 and
        // "0" at 210, the same y values calcLine1Pos gives those values.
        canvas.drawText("250", mMarginLeftRight, nDY + CHART_HEAD_HEIGHT + (mRowHeight * 0) - mRowHeight / 2, mPaint);
        canvas.drawText("200", mMarginLeftRight, nDY + CHART_HEAD_HEIGHT + (mRowHeight * 2) - mRowHeight / 2, mPaint);
        canvas.drawText("150", mMarginLeftRight, nDY + CHART_HEAD_HEIGHT + (mRowHeight * 4) - mRowHeight / 2, mPaint);
        canvas.drawText("100", mMarginLeftRight, nDY + CHART_HEAD_HEIGHT + (mRowHeight * 6) - mRowHeight / 2, mPaint);
        canvas.drawText("50", mMarginLeftRight, nDY + CHART_HEAD_HEIGHT + (mRowHeight * 8) - mRowHeight / 2, mPaint);
        canvas.drawText("0", mMarginLeftRight, nDY + CHART_HEAD_HEIGHT + (mRowHeight * 10) - mRowHeight / 2, mPaint);
    }

    private void drawGrid(Canvas canvas) {
        // Eleven horizontal lines bound the ten rows across the full width.
        for (int i = 0; i <= CHART_ROW; i++) {
            // draw horizontal line
            canvas.drawLine(
                    0,
                    CHART_HEAD_HEIGHT + (mRowHeight * i),
                    myDX,
                    CHART_HEAD_HEIGHT + (mRowHeight * i), mPaintGrid);
        }

        // CHART_COL + 1 vertical lines bound the 100 columns.
        for (int i = 0; i <= CHART_COL; i++) {
            // draw vertical line
            canvas.drawLine(
                    mUsefulChartX + mColWidth * i, mRowHeight,
                    mUsefulChartX + mColWidth * i, mRowHeight * 100, mPaintGrid);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background bitmap goes first, then both series on top, then the external TextViews
        // are synced.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        drawLine1(canvas);
        drawLine2(canvas);
        updateValues();
    }

    private void drawTitle(Canvas canvas) {
        int nDY = mRowHeight / 2 + 20;
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setTextSize(mTitleTextSize);
        // The chart width is split into sixths. Right-aligned titles end at two and four sixths,
        // and each is followed by a legend stroke in its series paint, running from 20 px after
        // the title to one sixth on.
        int m1 = (mUsefulChartDX / 6);
        int nX1 = mUsefulChartX + m1 * 2;
        int nX2 = mUsefulChartX + m1 * 4;
        canvas.drawText("SpO\u2082", nX1, nDY, mPaint);
        canvas.drawText("Rate", nX2, nDY, mPaint);

        canvas.drawLine(nX1 + 20, mRowHeight, nX1 + m1, mRowHeight, mPaintLine1);
        canvas.drawLine(nX2 + 20, mRowHeight, nX2 + m1, mRowHeight, mPaintLine2);

    }

    private void drawValue(Canvas canvas) {
        if ((mData1List.size() != 0) && (mData2List.size() != 0)) {
            int nSpo2 = mData1List.get(nTouchedIndex);
            int nPr = mData2List.get(nTouchedIndex);

            int nDY = mRowHeight / 2 + 5;
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setTextSize(mValueTextSize);
            // Values start half a sixth past each title anchor, at 2.5 and 4.5 sixths.
            int m1 = (mUsefulChartDX / 6);
            int m2 = m1 / 2;
            int nX1 = mUsefulChartX + m1 * 2 + m2;
            int nX2 = mUsefulChartX + m1 * 4 + m2;
            canvas.drawText(Integer.toString(nSpo2), nX1, nDY, mPaint);
            canvas.drawText(Integer.toString(nPr), nX2, nDY, mPaint);

        }
    }

    private void drawTime(Canvas canvas) {
        if (mTimesList.size() == 0) return;

        int nDY = mRowHeight / 2 + 20;
        // Labels are centered in their column. mPaint is shared, so the alignment goes back to
        // LEFT afterwards.
        int nXOffset = mColWidth / 2;
        mPaint.setTextSize(mLevelTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < CHART_COL; i++) {
            String strTime = Utils.getTime(mTimesList.get(i));
            Map<String, Integer> data = mTimePos.get(i);
            canvas.drawText(strTime, data.get("x") + nXOffset, data.get("y") + nDY, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLine1(Canvas canvas) {
        if (mData1List.size() == 0) return;

        // The path starts with moveTo at the first shown point and joins later shown points in
        // order.
        Path mLin1 = new Path();
        boolean bFirst = true;
        for (int i = 0; i < mData1Pos.size(); i++) {
            Map<String, Integer> data = mData1Pos.get(i);
            if (data.get("show") == 0) continue;
            if (bFirst) {
                mLin1.moveTo(data.get("x"), data.get("y"));
                bFirst = false;
            } else {
                mLin1.lineTo(data.get("x"), data.get("y"));
            }
        }
        canvas.drawPath(mLin1, mPaintLine1);

        for (int i = 0; i < mData1Pos.size(); i++) {
            Map<String, Integer> data = mData1Pos.get(i);
            if (data.get("show") == 0) continue;
            canvas.drawCircle(data.get("x"), data.get("y"), LINE_WIDTH - 2, mPaintLine1);
            // Position i holds data column i * 10, so the selected column rounds down to its
            // block: nTouchedIndex 37 enlarges dot 3, which is column 30.
            if (i == (nTouchedIndex / 10)) {
                canvas.drawCircle(data.get("x"), data.get("y"), LINE_WIDTH + 2, mPaintLine1);
            }
        }

    }

    private void drawLine2(Canvas canvas) {
        // Same drawing as drawLine1, for the second series and its paint.
        if (mData2List.size() == 0) return;

        Path mLine = new Path();
        boolean bFirst = true;
        for (int i = 0; i < mData2Pos.size(); i++) {
            Map<String, Integer> data = mData2Pos.get(i);
            if (data.get("show") == 0) continue;
            if (bFirst) {
                mLine.moveTo(data.get("x"), data.get("y"));
                bFirst = false;
            } else {
                mLine.lineTo(data.get("x"), data.get("y"));
            }
        }
        canvas.drawPath(mLine, mPaintLine2);

        for (int i = 0; i < mData2Pos.size(); i++) {
            Map<String, Integer> data = mData2Pos.get(i);
            if (data.get("show") == 0) continue;
            canvas.drawCircle(data.get("x"), data.get("y"), LINE_WIDTH - 2, mPaintLine2);
            if (i == (nTouchedIndex / 10)) {
                canvas.drawCircle(data.get("x"), data.get("y"), LINE_WIDTH + 2, mPaintLine2);
            }
        }
    }
}
