package cn.calvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import cn.calvalia.activity.GuideActivity;
import cn.calvalia.activity.LoginActivity;
import cn.calvalia.activity.WelcomeActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: launcher, guide pager on the first run, welcome screen, login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunGoesThroughGuideAndWelcomeToLogin() {
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("cn.calvalia"), 0);
		assertEquals(GuideActivity.class.getName(), launchers.get(0).activityInfo.name);

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.guide_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		View third = (View) pager.getAdapter().instantiateItem(pager, 2);
		long now = SystemClock.uptimeMillis();
		third.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(app.getSharedPreferences("xiwang_config", Context.MODE_PRIVATE).getBoolean("first_install", true));
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		BaseApplication.welcomeShown = false;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent toLogin = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.login_phone_btn).isShown());

		GuideActivity second = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}
}
