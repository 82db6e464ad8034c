// A stand-in for the ShareSDK sign-in and share service: show() builds the share (a screenshot of the
// view to share, then the content callback) and logs what would be shared; nothing is sent.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
	private static final String TAG = "OnekeyShare";
	private String platform;
	private View viewToShare;
	private ShareContentCustomizeCallback customizeCallback;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/** The view is drawn into an image file whose path goes into the share. */
	public void setViewToShare(View viewToShare) {
		this.viewToShare = viewToShare;
	}

	/** No platform app is installed here to sign in through, so this changes nothing. */
	public void disableSSOWhenAuthorize() {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void show(Context context) {
		if (platform == null) {
			Log.i(TAG, "no platform chosen: nothing to share");
			return;
		}
		ShareSDK.initSDK(context);
		Platform.ShareParams params = new Platform.ShareParams();
		if (viewToShare != null) {
			params.setImagePath(saveImage(context, viewToShare));
		}
		if (customizeCallback != null) {
			customizeCallback.onShare(ShareSDK.getPlatform(platform), params);
		}
		Log.i(TAG, "would share to " + platform + ": " + params);
	}

	private static String saveImage(Context context, View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(context.getCacheDir(), "share_image.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.w(TAG, "share image not saved", e);
			return null;
		} finally {
			bitmap.recycle();
		}
	}
}
