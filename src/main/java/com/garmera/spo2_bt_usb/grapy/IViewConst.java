/*
 * Declares no constants or methods; implementing it adds nothing to a class.
 */
package com.garmera.spo2_bt_usb.grapy;

public interface IViewConst {
}
