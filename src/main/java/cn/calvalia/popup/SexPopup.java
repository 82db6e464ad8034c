/*
 * Popup for choosing sex with two radio buttons in one group; it preselects from the current value
 * and submits 1 or 2.
 */
package cn.calvalia.popup;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 选择性别的弹窗：1 = 男，2 = 女
 */
public class SexPopup extends BasePopupWindow {

	public interface SexOnSubmitListener {
		void onSubmit(int sex);
	}

	public SexPopup(Context context, int currentSex, final SexOnSubmitListener listener) {
		super(context, "性 别");
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.HORIZONTAL);
		final RadioButton male = new RadioButton(context);
		male.setText("男");
		RadioButton female = new RadioButton(context);
		female.setText("女");
		group.addView(male);
		// Any current value other than 1, including 0, preselects 女.
		group.addView(female);
		(currentSex == 1 ? male : female).setChecked(true);
		panel.addView(group);
		addButtons(new Runnable() {
			@Override
			public void run() {
				// Only a checked 男 gives 1; any other state reports 2.
				listener.onSubmit(male.isChecked() ? 1 : 2);
			}
		});
	}
}
