/*
 * Hour and minute popup: it shows the current time, opens both wheels on the current values and,
 * on 确定, submits the two selected strings joined as HH:mm.
 */
package cn.calvalia.popup;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 小时、分钟两个滚轮的弹窗，提交 "HH:mm"
 */
public class TwoWheelView extends BasePopupWindow {

	public TwoWheelView(Context context, final String[] hours, final String[] minutes,
			String currentHour, String currentMinute, final OnSubmitListener listener) {
		super(context, null);
		addLine("当前：" + currentHour + ":" + currentMinute);
		LinearLayout wheels = new LinearLayout(context);
		final NumberPicker hourWheel = addWheel(wheels, hours, currentHour);
		final NumberPicker minuteWheel = addWheel(wheels, minutes, currentMinute);
		panel.addView(wheels);
		addButtons(new Runnable() {
			@Override
			public void run() {
				// Each wheel value is an index into its array, e.g. 7 and 30 on the DateUtils
				// lists give 07:30.
				listener.onSubmit(hours[hourWheel.getValue()] + ":" + minutes[minuteWheel.getValue()]);
			}
		});
	}
}
