/*
 * Popup for choosing an avatar source: 拍照 starts the camera with request code 1 and 相册 starts the
 * gallery picker with request code 2. The result then arrives in the activity's onActivityResult.
 */
package cn.calvalia.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import java.io.File;

/**
 * 选择头像来源的弹窗：拍照（请求码1）或相册（请求码2）
 */
public class PicSelectView extends BasePopupWindow {

	public interface PicOnSelectListener {
		// 拍照时照片写入的临时文件
		void onSelect(Uri tempUri);
	}

	public PicSelectView(final Activity activity, final PicOnSelectListener listener) {
		super(activity, "设置头像");
		LinearLayout bar = new LinearLayout(activity);
		addButton(bar, "拍照", new Runnable() {
			@Override
			public void run() {
				File dir = activity.getExternalCacheDir();
				// Falls back to the internal cache when the external cache directory is
				// unavailable.
				Uri tempUri = Uri.fromFile(new File(dir != null ? dir : activity.getCacheDir(), "head_temp.jpg"));
				// The listener receives the file before the camera starts, so it can read the
				// photo when the result for code 1 comes back.
				listener.onSelect(tempUri);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
				activity.startActivityForResult(intent, 1);
			}
		});
		addButton(bar, "相册", new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				activity.startActivityForResult(intent, 2);
			}
		});
		addButton(bar, "取消", null);
		panel.addView(bar);
	}
}
