/*
 * Static builders for two dialogs: a ProgressDialog with the caller's title and a message from a
 * string resource, and a confirm/cancel AlertDialog shown immediately.
 */
package cn.calvalia.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框工具类
 */
public class PromptManager {

	// 进度对话框，由调用者show()
	public static ProgressDialog getProgressDialog(Context context, String title, int messageResId) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(context.getString(messageResId));
		return dialog;
	}

	// 显示带 确定 / 取消 的提示框
	public static void alertDialog(Context context, String message, DialogInterface.OnClickListener listener) {
		// Only 确定 runs the caller's listener; 取消 has none and just closes the dialog.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("确定", listener)
				.setNegativeButton("取消", null)
				.show();
	}
}
