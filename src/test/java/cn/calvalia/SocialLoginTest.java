/*
 * Checks the login screen's three social sign-in buttons and the listener that handles a
 * platform's answer. The first test relies on each platform's request failing in the test
 * environment, which shows the error toast and adds one ShareSDK log line naming that platform.
 * The second test takes the listener from the QQ button and feeds it a cancel, then a completion
 * carrying profile values placed in the platform's db. It checks that the app logs in through a
 * local BackendServer, saves the user and moves on to MainActivity.
 */
package cn.calvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.calvalia.activity.LoginActivity;
import cn.calvalia.activity.MainActivity;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.utils.UserInfoTools;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** QQ / WeChat / Weibo sign-in on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

	@Test
	public void eachButtonAsksItsPlatformAndShowsTheFailure() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		int[] buttons = { R.id.login_qq_btn, R.id.login_wexin_btn, R.id.login_weibo_btn };
		String[] platforms = { QQ.NAME, Wechat.NAME, SinaWeibo.NAME };
		for (int i = 0; i < buttons.length; i++) {
			// Cleared each pass so the latest toast belongs to this click.
			ShadowToast.reset();
			login.findViewById(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(login.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
			List<ShadowLog.LogItem> asked = ShadowLog.getLogsForTag("ShareSDK");
			// The log keeps growing across passes: after button i there are i+1 entries, and the
			// newest must name this platform with spaces on both sides.
			assertEquals(i + 1, asked.size());
			assertTrue(asked.get(i).msg.contains(" " + platforms[i] + " "));
		}
	}

	@Test
	public void completedSignInLogsInThroughTheServerAndCancelIsShown() throws Exception {
		BackendServer server = BackendServer.start(0, 1.0f);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			// the listener the app hands to the platform is the one its QQ button holds
			PlatformActionListener listener = (PlatformActionListener) shadowOf((android.view.View) login.findViewById(R.id.login_qq_btn))
					.getOnClickListener();
			QQ qq = new QQ();
			qq.getDb().put("userID", "qq-7f3a");
			qq.getDb().put("nickname", "小暖");
			// no "gender": a platform may give none
			qq.getDb().put("icon", "http://q.example/7f3a.png");

			// A cancel only shows a toast; nothing is started yet.
			listener.onCancel(qq, Platform.ACTION_USERINFOR);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(login.getString(R.string.auth_cancel), ShadowToast.getTextOfLatestToast());

			// The map is empty, so the profile has to come from the platform's db.
			listener.onComplete(qq, Platform.ACTION_USERINFOR, new HashMap<String, Object>());
			// About 5 seconds of polling while the login request runs off the main thread; the
			// activity finishes once it succeeds.
			for (int n = 0; n < 250 && !login.isFinishing(); n++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			Intent next = shadowOf(login).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(login.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("login_status", false));
			UserInfo saved = new UserInfoTools(login).loadUserInfoFromSp();
			assertEquals(1, saved.getUid());
			assertEquals("qq-7f3a 小暖 http://q.example/7f3a.png",
					saved.getUserName() + " " + saved.getUserNickname() + " " + saved.getUserImageUrl());
		} finally {
			server.stop();
		}
	}
}
