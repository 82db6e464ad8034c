/*
 * Popup listing four share platforms as buttons; each button passes its platform NAME constant to
 * the listener, and a separate row holds 取消.
 */
package cn.calvalia.popup;

import android.content.Context;
import android.widget.LinearLayout;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * 选择分享平台的弹窗，提交平台名
 */
public class SharePopup extends BasePopupWindow {

	public interface OnSubmitListener {
		void onSubmit(String platform);
	}

	public SharePopup(Context context, final OnSubmitListener listener) {
		super(context, "分享到");
		LinearLayout platforms = new LinearLayout(context);
		String[] labels = { "QQ", "QQ空间", "微信", "微博" };
		// Paired with labels by index, e.g. index 1 shows QQ空间 and submits QZone.NAME.
		String[] names = { QQ.NAME, QZone.NAME, Wechat.NAME, SinaWeibo.NAME };
		for (int i = 0; i < names.length; i++) {
			// A final copy made on each iteration lets each Runnable capture its own name.
			final String name = names[i];
			addButton(platforms, labels[i], new Runnable() {
				@Override
				public void run() {
					listener.onSubmit(name);
				}
			});
		}
		panel.addView(platforms);
		LinearLayout bar = new LinearLayout(context);
		addButton(bar, "取消", null);
		panel.addView(bar);
	}
}
