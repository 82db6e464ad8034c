/*
 * Drives the main screen and its side pages under Robolectric. setUp seeds the user_info
 * preferences as a logged-in user with uid 42 and weight 65. startMain follows the real start
 * path: it registers the service's own binder with the shadow application, lets LoginActivity
 * forward to MainActivity, builds MainActivity from that forwarded intent, and drains the main
 * looper. Tests then click tabs, title-bar buttons and dialog items. They read the results back
 * through shadow intents, toasts, dialogs and the fragment held in main_content. The
 * BaseApplication static flags are reset before each test because static state outlives any one
 * activity.
 */
package cn.calvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.calvalia.activity.*;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.ble.BluetoothLeService;
import cn.calvalia.fragment.*;
import cn.calvalia.utils.UserInfoTools;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main screen: tabs, BLE service binding, personal centre, system settings, about and guide pages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Application app;
	/**
	 * Handle on the user_info preferences, which setUp fills and which logout is expected to leave
	 * empty.
	 */
	private SharedPreferences userSp;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These statics keep their values between tests run in the same JVM; without this reset, a
		// value left by an earlier test would carry into this one.
		BaseApplication.isServiceBind = false;
		BaseApplication.isMyDeviceShowing = false;
		BaseApplication.currentBleAddress = null;
		userSp = app.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		UserInfo user = new UserInfo();
		user.setUid(42);
		user.setUserWeight(65);
		// uid 42 and weight 65 are the values later checked on the sport tab and in the extras
		// passed by the personal-centre menu.
		new UserInfoTools(app).saveUserInfoToSp(user);
		// commit rather than apply, so the flag is written synchronously before any activity reads
		// it.
		userSp.edit().putBoolean("login_status", true).commit();
	}

	/** A logged-in start: LoginActivity opens MainActivity, which binds the real BluetoothLeService. */
	private ActivityController<MainActivity> startMain() {
		// Robolectric does not run a bound service by itself. Creating the real service and
		// registering its onBind binder lets MainActivity's bindService deliver that binder to its
		// connection.
		Intent i = new Intent(app, BluetoothLeService.class);
		IBinder b = Robolectric.buildService(BluetoothLeService.class, i).create().get().onBind(i);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), b);
		// LoginActivity runs first to confirm that a stored login_status of true forwards straight
		// on; its intent is reused so MainActivity receives the same extras.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
		// Draining runs the posted service-connection callback and whatever it queues, which the
		// tests check right after.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/**
	 * Each screen checked here includes the shared tb_title view; a screen without it would throw
	 * here.
	 */
	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tb_title)).getText().toString();
	}

	/**
	 * Tabs are checked by the class of the fragment in main_content, not by visible text.
	 */
	private static Object shown(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.main_content);
	}

	/**
	 * Pops the next started-activity intent, so a second call reads the start after it; it throws
	 * if nothing was started.
	 */
	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void mainBindsServiceAndSwitchesTabs() {
		ActivityController<MainActivity> c = startMain();
		MainActivity main = c.get();
		assertTrue(main.bluetoothLeService != null && BaseApplication.isServiceBind);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(x -> "com.xiangbo.ble.ACTION_BIND_SERVICE_SUCCESS".equals(x.getAction())));
		// Only the first start of MainActivity opens the guide overlay; the last line of this test
		// shows a second start opens nothing.
		assertEquals(Guide1Activity.class.getName(), started(main));
		assertTrue(shown(main) instanceof ControlDeviceFragment);
		assertEquals("示例设备", title(main));

		// main_tab children by index: 0 control, 1 search, 2 sport, 3 shop, as the fragment checks
		// that follow show.
		main.main_tab.getChildAt(1).performClick();
		assertTrue(shown(main) instanceof SearchDeviceFragment);
		main.main_tab.getChildAt(2).performClick();
		assertTrue(shown(main) instanceof SportFragment);
		assertEquals("运动", title(main));
		// 65 is the weight saved in setUp, shown as a bare number.
		assertEquals("65", ((TextView) main.findViewById(R.id.sport_weight)).getText().toString());
		main.main_tab.getChildAt(3).performClick();
		assertTrue(shown(main) instanceof ShopFragment);
		assertEquals("商城", title(main));
		WebView web = main.findViewById(R.id.shop_webview);
		assertEquals("http://shop.example/?userid=100000000", shadowOf(web).getLastLoadedUrl());
		main.main_tab.getChildAt(1).performClick();
		assertTrue(shown(main) instanceof SearchDeviceFragment);
		// Called directly rather than by a click; the checks below expect it to also check the
		// control radio button and restore the device title.
		main.replaceFragment(0);
		assertTrue(shown(main) instanceof ControlDeviceFragment);
		assertEquals(R.id.main_tab_control, main.main_tab.getCheckedRadioButtonId());
		assertEquals("示例设备", title(main));

		// Destroying the activity must unbind exactly the one connection made in startMain and
		// clear the static bind flag.
		c.pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(BaseApplication.isServiceBind);
		// The exit broadcast is sent after destroy; nothing new may be started from the destroyed
		// screen.
		app.sendBroadcast(new Intent("com.xiangbo.ble.ACTION_EXIT_MAIN_ACTIVITY"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());

		// the guide overlay is shown only the first time
		assertNull(shadowOf(startMain().get()).getNextStartedActivity());
	}

	@Test
	public void aControlTapBeforeTheServiceIsBoundShowsTheSearchDialog() {
		// A stored MAC gives the control screen a current device. Declaring the service unbindable
		// makes bindService fail, so the power toggle is pressed while no service is bound.
		app.getSharedPreferences("xiwang_config", Context.MODE_PRIVATE).edit().putString("current_device_mac", "C8:FD:19:00:00:0A").commit();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
		// Built directly: no binder is registered here, and the login hop is not needed.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.control_power_tb).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.control_search));
	}

	@Test
	public void eachTabStartsFromAPlainTitleBar() {
		MainActivity main = startMain().get();
		main.main_tab.getChildAt(2).performClick();
		// Only the sport tab shows the share button. Moving to shop must hide it again, so the
		// title bar is reset on each tab switch.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tb_share).getVisibility());
		main.main_tab.getChildAt(3).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.tb_share).getVisibility());
		// Whatever the title-area click changes, the search tab must still show its own title
		// afterwards.
		main.findViewById(R.id.tb_title_ll).performClick();
		main.main_tab.getChildAt(1).performClick();
		assertEquals("搜索", title(main));
	}

	@Test
	public void personalCentreOpensEachEntry() {
		MainActivity main = startMain().get();
		// Discards the guide-overlay start so the queue holds only what the menu items start.
		shadowOf(main).getNextStartedActivity();
		// Array order matches the menu: dialog item i must open targets[i], and the item count
		// must equal the array length.
		Class<?>[] targets = { PersonalInfoActivity.class, MyDeviceActivity.class, SafeCenterActivity.class,
				FeedbackActivity.class, SysSettingActivity.class, UserGuideActivity.class, AboutActivity.class };
		for (int i = 0; i < targets.length; i++) {
			// The menu is reopened on each pass and the latest dialog is taken, so every item is
			// clicked on a fresh dialog.
			main.findViewById(R.id.tb_gr).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(targets.length, shadowOf(dialog).getItems().length);
			shadowOf(dialog).clickOnItem(i);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
			// Only these two entries carry the user: SafeCenter gets the whole UserInfo as a
			// serializable, and Feedback gets the uid as a string.
			if (targets[i] == SafeCenterActivity.class) {
				assertEquals(42, ((UserInfo) next.getSerializableExtra("userInfo")).getUid());
			} else if (targets[i] == FeedbackActivity.class) {
				assertEquals("42", next.getStringExtra("UID"));
			}
		}
	}

	@Test
	public void logoutClearsUserAndEndsAtLogin() {
		MainActivity main = startMain().get();
		shadowOf(main).getNextStartedActivity();
		// Settings is built separately; its logout must reach the already running MainActivity,
		// which is expected to finish and start LoginActivity.
		SysSettingActivity settings = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
		settings.findViewById(R.id.sys_setting_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TASK keeps Back from returning to the old screens.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// With user_info emptied, the new LoginActivity must stay put rather than forwarding on.
		assertTrue(userSp.getAll().isEmpty());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void clearCacheEmptiesFoldersAndKeepsUser() throws Exception {
		// One file in the cache dir, one in the files dir and one preferences file; all three are
		// expected to go.
		File cached = new File(app.getCacheDir(), "img.tmp");
		File kept = new File(app.getFilesDir(), "shot.png");
		assertTrue(cached.createNewFile() && kept.createNewFile());
		app.getSharedPreferences("xiwang_config", Context.MODE_PRIVATE).edit().putString("temp", "1").commit();
		// The data directory is the parent of filesDir, so for example <data>/files gives
		// <data>/shared_prefs/xiwang_config.xml.
		File prefs = new File(app.getFilesDir().getParentFile(), "shared_prefs/xiwang_config.xml");
		assertTrue(prefs.exists());

		SysSettingActivity settings = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
		assertEquals("系统设置", title(settings));
		settings.findViewById(R.id.sys_setting_clear_cache).performClick();
		assertFalse(cached.exists() || kept.exists() || prefs.exists());
		assertEquals("清理成功！", ShadowToast.getTextOfLatestToast());
		// The uid still loads while login_status now reads false. Clearing the cache therefore
		// keeps the user record but marks the user as logged out, and the screen stays open.
		assertEquals(42, new UserInfoTools(app).loadUserInfoFromSp().getUid());
		assertFalse(userSp.getBoolean("login_status", true));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void aboutPagesShowTitleAndBackCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("关于", title(about));
		about.findViewById(R.id.about_us_ll).performClick();
		assertEquals(AboutUsActivity.class.getName(), started(about));
		Activity[] pages = { about, Robolectric.buildActivity(AboutUsActivity.class).setup().get(),
				Robolectric.buildActivity(UserGuideActivity.class).setup().get() };
		String[] titles = { "关于", "关于我们", "用户指南" };
		for (int i = 0; i < pages.length; i++) {
			assertEquals(titles[i], title(pages[i]));
			// On these pages tb_gr is expected to finish the activity, whereas on MainActivity the
			// same id opens the menu.
			pages[i].findViewById(R.id.tb_gr).performClick();
			assertTrue(pages[i].isFinishing());
		}
	}

	@Test
	public void guideOverlayTapsThroughAndCloses() {
		Guide1Activity g1 = Robolectric.buildActivity(Guide1Activity.class).setup().get();
		// Tapping each overlay's root layout finishes that overlay; only the first one starts the
		// next.
		g1.findViewById(R.id.activity_guide1).performClick();
		assertTrue(g1.isFinishing());
		Intent next = shadowOf(g1).getNextStartedActivity();
		assertEquals(Guide2Activity.class.getName(), next.getComponent().getClassName());
		// Built from the intent Guide1 started, so any extras it set carry over.
		Guide2Activity g2 = Robolectric.buildActivity(Guide2Activity.class, next).setup().get();
		g2.findViewById(R.id.activity_guide2).performClick();
		assertTrue(g2.isFinishing());
	}
}
