/*
 * Popup with a value wheel and a unit wheel. The public constructor turns the list into an array
 * and delegates to the protected constructor, which WheelViewPopup2 also calls.
 */
package cn.calvalia.popup;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * 单个数值滚轮加单位滚轮的弹窗（年龄、身高、体重）
 */
public class WheelViewPopup extends BasePopupWindow {

	public interface OnWheelViewSubmitListener {
		void onSubmit(String text);
	}

	public WheelViewPopup(Context context, ArrayList<String> list, ArrayList<String> wheelList,
			String current, String unit, String title, final OnWheelViewSubmitListener listener) {
		this(context, list.toArray(new String[0]), wheelList, current, unit, title, listener);
	}

	protected WheelViewPopup(Context context, final String[] values, ArrayList<String> wheelList,
			String current, String unit, String title, final OnWheelViewSubmitListener listener) {
		super(context, title);
		addLine("当前：" + current + " " + unit);
		LinearLayout wheels = new LinearLayout(context);
		final NumberPicker valueWheel = addWheel(wheels, values, current);
		// The unit wheel opens on unit, or on its first entry if unit is not in the list.
		addWheel(wheels, wheelList.toArray(new String[0]), unit);
		panel.addView(wheels);
		addButtons(new Runnable() {
			@Override
			public void run() {
				// The value wheel's index picks the submitted text; the unit is not appended.
				listener.onSubmit(values[valueWheel.getValue()]);
			}
		});
	}
}
