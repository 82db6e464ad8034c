/*
 * Handles third-party login: each login button click fetches a loading dialog and asks one
 * ShareSDK platform (Sina Weibo, QQ or WeChat) for the user's profile, with this object as that
 * platform's callback. The callbacks react to the user-info action, send the caller's handler a
 * LoginResult code, and on success attach a UserInfo built from the platform's stored data as
 * msg.obj. Each callback then dismisses the dialog if it is showing.
 */
package cn.calvalia.listener;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.calvalia.R;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.view.PromptManager;

import java.util.HashMap;

public class ShareLoginOnClickListener implements View.OnClickListener,
		PlatformActionListener {
	private Context context;
	private ProgressDialog alertDialog;
	private Handler handler;
	
	/**
	 * Message codes the caller's handler receives in msg.what.
	 */
	public static final class LoginResult{
		public static final int MSG_AUTH_CANCEL = 2;
		public static final int MSG_AUTH_COMPLETE = 4;
		public static final int MSG_AUTH_ERROR = 3;
	}

	public ShareLoginOnClickListener(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

		// The SDK is initialised once per listener, before any platform lookup in onClick.
		initShareSDK();
	}

	private void initShareSDK() {
		ShareSDK.initSDK(context);
	}

	@Override
	public void onClick(View v) {
		// A new dialog is fetched on each click; the callbacks dismiss whichever one is current.
		alertDialog = PromptManager.getProgressDialog(context, "", R.string.tip_loading);
		
		switch (v.getId()) {
		case R.id.login_weibo_btn:
			Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
			authorize(sina);
			break;
		case R.id.login_qq_btn:
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			authorize(qq);
			break;
		case R.id.login_wexin_btn:
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			if (wechat != null) {
				wechat.setPlatformActionListener(this);
				// WeChat passes true to SSOSetting, while the other two platforms go through
				// authorize with false.
				wechat.SSOSetting(true);
				wechat.showUser(null);
			}
			break;

		default:
			break;
		}

	}

	// 通过SSO授权实现
	private void authorize(Platform plat) {
		if (plat != null) {
			plat.setPlatformActionListener(this);
			plat.SSOSetting(false);
			plat.showUser(null);
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USERINFOR) {
			handler.sendEmptyMessage(LoginResult.MSG_AUTH_CANCEL);

			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> arg2) {
		if (action == Platform.ACTION_USERINFOR) {
			Message msg = new Message();
			msg.what = LoginResult.MSG_AUTH_COMPLETE;
			msg.obj = convertUserInfo(platform.getDb());

			handler.sendMessage(msg);

			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USERINFOR) {
			// Only user-info errors are reported to the handler, but the dialog is dismissed for
			// errors of any action.
			handler.sendEmptyMessage(LoginResult.MSG_AUTH_ERROR);
		}

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		
		t.printStackTrace();
	}

	/**
	 * Codes the platform name as QQ 1, WeChat 2, Sina Weibo 3 and anything else 0; the name must
	 * not be null, since equals is called on it.
	 */
	private int getLoginType(String platformName) {
		int type = 0;

		if (platformName.equals(QQ.NAME)) {
			type = 1;
		}

		if (platformName.equals(Wechat.NAME)) {
			type = 2;
		}

		if (platformName.equals(SinaWeibo.NAME)) {
			type = 3;
		}

		return type;
	}

	/**
	 * The platform's user id becomes the user name, and its display name becomes the nickname.
	 */
	private UserInfo convertUserInfo(PlatformDb platformDb) {
		UserInfo userInfo = new UserInfo();
		userInfo.setUserImageUrl(platformDb.getUserIcon());
		userInfo.setLoginType(getLoginType(platformDb.getPlatformNname()));
		userInfo.setUserSex(getSex(platformDb.getUserGender()));
		userInfo.setUserNickname(platformDb.getUserName());
		userInfo.setUserName(platformDb.getUserId());

		return userInfo;

	}

	/**
	 * 获取sex
	 */
	private int getSex(String desc) {
		// Only the listed male spellings give 1; anything else, or no gender (null), gives 0.
		int sex = 0;

		if ("m".equals(desc) || "男".equals(desc) || "M".equals(desc)
				|| "Male".equals(desc) || "male".equals(desc)) {
			sex = 1;
		}
		
		return sex;
	}

}
