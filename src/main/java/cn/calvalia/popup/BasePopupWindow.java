/*
 * Base for the app's popups: the constructor builds a vertical panel, adds an optional title and
 * wraps the panel in a focusable, full-width PopupWindow. Subclasses add their own views to panel
 * and use addButton, addButtons and addWheel. Every button these helpers create runs its action
 * and then dismisses the popup. The show and dismiss methods forward to the wrapped window.
 */
package cn.calvalia.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 弹出窗口的基类：持有一个PopupWindow（不继承它），内容是一个竖直的LinearLayout
 */
public class BasePopupWindow {

	/**
	 * Submits one string; TwoWheelView reports HH:mm through it.
	 */
	public interface OnSubmitListener {
		void onSubmit(String value);
	}

	protected Context context;
	protected PopupWindow popupWindow;
	// 弹窗内容，子类往里面添加控件
	protected LinearLayout panel;

	public BasePopupWindow(Context context, String title) {
		this.context = context;
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		// 16 dp converted to pixels, e.g. 32 px at density 2.0.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		panel.setPadding(padding, padding, padding, padding);
		if (title != null) {
			addLine(title).setTextSize(18);
		}
		// The last argument makes the window focusable, so views inside it, such as an EditText,
		// can take keyboard input.
		popupWindow = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	// 居中显示一行文字
	protected TextView addLine(String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(Color.DKGRAY);
		tv.setGravity(Gravity.CENTER);
		panel.addView(tv);
		return tv;
	}

	// 按钮：先执行action（可为null），再关闭弹窗
	protected Button addButton(ViewGroup parent, String text, final Runnable action) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action != null) {
					action.run();
				}
				dismiss();
			}
		});
		// A zero width with weight 1 splits a bar equally, e.g. two buttons get half the width
		// each.
		parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	// 底部的 取消 / 确定 两个按钮
	protected void addButtons(Runnable onConfirm) {
		LinearLayout bar = new LinearLayout(context);
		addButton(bar, "取消", null);
		// 取消 passes null, so it only closes the popup.
		addButton(bar, "确定", onConfirm);
		panel.addView(bar);
	}

	// 滚轮：显示values，选中current（不在列表中时选第一个）
	protected NumberPicker addWheel(ViewGroup parent, String[] values, String current) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		// Keeps the picker's text field from taking focus, so tapping does not start editing the
		// value.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// indexOf returns -1 for a missing value, and max turns that into 0.
		picker.setValue(Math.max(0, Arrays.asList(values).indexOf(current)));
		parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void showAsDropDown(View anchor, int xoff, int yoff) {
		popupWindow.showAsDropDown(anchor, xoff, yoff);
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
