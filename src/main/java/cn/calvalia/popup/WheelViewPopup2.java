/*
 * Array-based variant of WheelViewPopup without a title, used for duration choices.
 */
package cn.calvalia.popup;

import android.content.Context;

import java.util.ArrayList;

/**
 * 数值滚轮加单位滚轮的弹窗，数值来自数组（持续时间）
 */
public class WheelViewPopup2 extends WheelViewPopup {

	/**
	 * Extends the parent listener, so it can be passed to the parent constructor unchanged.
	 */
	public interface OnWheelViewSubmitListener extends WheelViewPopup.OnWheelViewSubmitListener {
	}

	public WheelViewPopup2(Context context, String[] values, ArrayList<String> wheelList,
			String current, String unit, OnWheelViewSubmitListener listener) {
		super(context, values, wheelList, current, unit, null, listener);
	}
}
