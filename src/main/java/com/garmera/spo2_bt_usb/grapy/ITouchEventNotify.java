package com.garmera.spo2_bt_usb.grapy;

/**
 * @brief 触摸通知接口类.
 */
public interface ITouchEventNotify {
	public void addNotify(ITouchEventResponse notify);// 将对象放入这个管理类中.

	public void removeNotify(int id);// 删除一个通知对象

	public void removeAllNotify();// 释放所有的集合对象

	/**
	 * Passes the chart that was touched to every registered response.
	 */
	public void notifyEventAll(GridChart gridchart);// 通知所有对象
}
