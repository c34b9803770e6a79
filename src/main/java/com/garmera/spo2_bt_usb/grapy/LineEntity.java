package com.garmera.spo2_bt_usb.grapy;

import java.util.List;

/**
 * One data series of a chart: its title, line colour and values.
 */
public class LineEntity {
	private String title;
	private int lineColor;
	private List<Float> lineData;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public List<Float> getLineData() {
		return lineData;
	}

	public void setLineData(List<Float> lineData) {
		this.lineData = lineData;
	}
}
