/*
 * Single-line text input popup: 确定 passes the entered text to the listener and 取消 just closes;
 * both dismiss the popup afterwards.
 */
package cn.calvalia.popup;

import android.content.Context;
import android.widget.EditText;

/**
 * 输入文字的弹窗（昵称、设备改名）
 */
public class EditTextPopup extends BasePopupWindow {

	public interface EditTextOnSubmitListener {
		void onSubmit(String text);
	}

	public EditTextPopup(Context context, String title, final EditTextOnSubmitListener listener) {
		super(context, title);
		final EditText editText = new EditText(context);
		editText.setSingleLine(true);
		panel.addView(editText);
		addButtons(new Runnable() {
			@Override
			public void run() {
				// The text is sent exactly as typed, including when it is empty.
				listener.onSubmit(editText.getText().toString());
			}
		});
	}
}
