package cn.calvalia.popup;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * 数值滚轮加单位滚轮的弹窗，数值来自数组（持续时间）
 */
public class WheelViewPopup2 extends BasePopupWindow {

	public interface OnWheelViewSubmitListener {
		void onSubmit(String text);
	}

	public WheelViewPopup2(Context context, final String[] values, ArrayList<String> wheelList,
			String current, String unit, final OnWheelViewSubmitListener listener) {
		super(context, null);
		addLine("当前：" + current + " " + unit);
		LinearLayout wheels = new LinearLayout(context);
		final NumberPicker valueWheel = addWheel(wheels, values, current);
		addWheel(wheels, wheelList.toArray(new String[0]), unit);
		panel.addView(wheels);
		addButtons(new Runnable() {
			@Override
			public void run() {
				listener.onSubmit(values[valueWheel.getValue()]);
			}
		});
	}
}
