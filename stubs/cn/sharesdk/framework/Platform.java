// A stand-in for the ShareSDK sign-in and share service: a platform. Sign-in cannot happen here, so
// showUser logs the request and reports an error to the listener on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Platform {
	public static final int ACTION_USERINFOR = 8;

	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
		this.db = new PlatformDb(name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** No platform app is installed here to sign in through, so the setting changes nothing. */
	public void SSOSetting(boolean disabled) {
	}

	public void showUser(String account) {
		Log.i("ShareSDK", "sign-in to " + name + " asked: not possible here");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(Platform.this, ACTION_USERINFOR,
							new Throwable("sign-in is not possible here"));
				}
			}
		});
	}

	/** What is shared to a platform. */
	public static class ShareParams {
		private String title;
		private String titleUrl;
		private String text;
		private String url;
		private String imagePath;
		private String imageUrl;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		@Override
		public String toString() {
			return "title=" + title + ", titleUrl=" + titleUrl + ", text=" + text + ", url=" + url
					+ ", imagePath=" + imagePath + ", imageUrl=" + imageUrl;
		}
	}
}
