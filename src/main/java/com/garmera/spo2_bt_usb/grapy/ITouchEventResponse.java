package com.garmera.spo2_bt_usb.grapy;

/**
 * @brief 响应Chart TouchEvent 这将用于用于视图的相互影响.
 */
public interface ITouchEventResponse {
	/**
	 * Receives the chart that raised the touch event.
	 */
	public void notifyEvent(GridChart gridchart);// 当触摸屏幕是通知所有的子类.
}
