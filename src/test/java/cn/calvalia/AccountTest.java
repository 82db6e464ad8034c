/*
 * Drives the account screens end to end under Robolectric: each test gets a fresh BackendServer,
 * may seed accounts over HTTP through BackendServerTest.post, then types into views, clicks, and
 * polls the main looper until a toast, a started activity, a dialog or a field result appears. A
 * field is typed before the click that reads it, and each started Intent is opened with open() to
 * continue the flow on the next screen.
 */
package cn.calvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.calvalia.activity.*;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.utils.UserInfoTools;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

/** The account screens through their activities, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 and version 1.0f; the update-check test restarts with 1.1f and then expects the
		// new-version dialog, so the second argument decides that outcome.
		server = use(BackendServer.start(0, 1.0f));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static BackendServer use(BackendServer s) {
		// Every server in this class is started through use(), so http.proxyPort always names the
		// port of the current server, including after the restart in the update-check test.
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		return s;
	}

	private void register(String phone, String password) throws Exception {
		// Seeds an account without the UI: the regex keeps the digits of the "msg" field of the
		// code reply, and the register form sends them back with nickname Tom.
		String code = BackendServerTest.post(server, "/messagecode/code", "Phone=" + phone).replaceAll(".*\"msg\":\"(\\d+)\".*", "$1");
		assertTrue(BackendServerTest.post(server, "/passport/register", "Phone=" + phone + "&Password=" + password + "&Nickname=Tom&Code=" + code).contains("\"ok\""));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each pass; each pass drains the main looper, then sleeps
		// 20 ms in the update clause, so 250 passes give background replies about 5 s to post
		// their callbacks.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++, Thread.sleep(20)) { // up to 5 s
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Rechecked after the loop so a timeout fails with "timed out" instead of returning
		// quietly.
		assertTrue("timed out", done.getAsBoolean());
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks and returns the toast it brings. */
	private static String toast(Activity a, int id) throws InterruptedException {
		// Counting first means a toast left from an earlier step can't satisfy the wait; only a
		// newer one does.
		int shown = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks and returns the activity it starts. */
	private static Intent started(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one-slot array keeps it
		// once found and the short-circuit stops asking again.
		await(() -> next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Asks for a code with the phone typed and returns the code the app received (the "SMS"). */
	private static String code(Activity a, int phoneEt, int button, String phone) throws InterruptedException {
		type(a, phoneEt, phone);
		a.findViewById(button).performClick();
		// requestResult is read by reflection from the activity; it stays null until the code
		// reply arrives, and the code is taken from its first data entry.
		await(() -> ReflectionHelpers.getField(a, "requestResult") != null);
		return ReflectionHelpers.<RequestResult>getField(a, "requestResult").data.get(0).msg;
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views and listeners exist before typing.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static void assertStarts(Class<?> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
	}

	@Test
	public void phoneLoginSavesUserAndOpensMain() throws Exception {
		register("13800000001", "secret1");
		PhoneLoginActivity a = open(PhoneLoginActivity.class, new Intent());
		type(a, R.id.phone_login_num, "13800000001");
		type(a, R.id.phone_login_pwd, "wrong12");
		assertEquals("用户名密码错误，请重新输入！", toast(a, R.id.phone_login_btn));
		type(a, R.id.phone_login_pwd, "secret1");
		assertStarts(MainActivity.class, started(a, R.id.phone_login_btn));
		// A successful login finishes the login screen, sets login_status in user_info and stores
		// the account; uid 1 is expected because setUp gives each test an empty server.
		assertTrue(a.isFinishing());
		assertTrue(a.getSharedPreferences("user_info", 0).getBoolean("login_status", false));
		UserInfo u = new UserInfoTools(a).loadUserInfoFromSp();
		assertEquals(1, u.getUid());
		assertEquals("13800000001", u.getUserPhone());
		assertEquals("Tom", u.getUserNickname());

	}

	@Test
	public void registerChecksCodeThenOpensPhoneLoginWithPhone() throws Exception {
		Regist1Activity r1 = open(Regist1Activity.class, new Intent());
		String code = code(r1, R.id.regist1_phone_et, R.id.regist1_get_vcode_btn, "13900000002");
		type(r1, R.id.regist1_vcode_et, "12345");
		assertEquals("验证码输入有误，请重新输入！", toast(r1, R.id.regist1_next_btn));
		type(r1, R.id.regist1_vcode_et, code);
		type(r1, R.id.regist1_phone_et, "13900000009"); // a number that got no code
		// With the right code but a phone that never received one, Regist1 still moves on; only
		// the commit in Regist2 is rejected, showing the server matches code to phone.
		Regist2Activity r2 = open(Regist2Activity.class, started(r1, R.id.regist1_next_btn));
		type(r2, R.id.regist2_nickname, "Ann");
		type(r2, R.id.regist2_password, "secret2");
		type(r2, R.id.regist2_confirm_password, "secret2");
		assertEquals("验证码不正确！", toast(r2, R.id.regist2_commit_btn));
		// Restoring the phone gives a matching pair; a second Intent is taken, and the rejected
		// Regist2 is simply left behind.
		type(r1, R.id.regist1_phone_et, "13900000002");
		Intent next = started(r1, R.id.regist1_next_btn);
		assertStarts(Regist2Activity.class, next);

		r2 = open(Regist2Activity.class, next);
		type(r2, R.id.regist2_nickname, "Ann");
		type(r2, R.id.regist2_password, "secret2");
		type(r2, R.id.regist2_confirm_password, "secret2");
		next = started(r2, R.id.regist2_commit_btn);
		assertStarts(PhoneLoginActivity.class, next);
		PhoneLoginActivity login = open(PhoneLoginActivity.class, next);
		// The phone arrives in the Intent and is prefilled, so only the password is typed.
		assertEquals("13900000002", text(login, R.id.phone_login_num));
		type(login, R.id.phone_login_pwd, "secret2");
		assertStarts(MainActivity.class, started(login, R.id.phone_login_btn));
		assertEquals("Ann", new UserInfoTools(login).loadUserInfoFromSp().getUserNickname());
	}

	@Test
	public void findPasswordThenLoginWithNewPassword() throws Exception {
		register("13700000003", "oldpass");
		FindPasswordActivity f = open(FindPasswordActivity.class, new Intent());
		type(f, R.id.find_pwd_vcode_et, code(f, R.id.find_pwd_phone_et, R.id.find_pwd_get_vcode_btn, "13700000003"));
		type(f, R.id.find_pwd_new_password_et, "newpass");
		type(f, R.id.find_pwd_confirm_password_et, "newpass");
		Intent next = started(f, R.id.find_pwd_commit_btn);
		assertStarts(PhoneLoginActivity.class, next);

		PhoneLoginActivity login = open(PhoneLoginActivity.class, next);
		// The phone field is not typed; the Intent from FindPasswordActivity fills it.
		type(login, R.id.phone_login_pwd, "newpass");
		assertStarts(MainActivity.class, started(login, R.id.phone_login_btn));
	}

	@Test
	public void safeCentreChangesBoundPhoneAndPassword() throws Exception {
		register("13600000004", "secret4");
		UserInfo user = new UserInfo();
		user.setUid(1);
		user.setUserPhone("13600000004");
		SafeCenterActivity safe = open(SafeCenterActivity.class, new Intent().putExtra("userInfo", user));
		assertEquals("136****0004", text(safe, R.id.safe_phone));

		Intent toPhone = started(safe, R.id.safe_change_bind_phone);
		ChangeBindPhoneActivity cp = open(ChangeBindPhoneActivity.class, toPhone);
		type(cp, R.id.change_phone_vcode_et, code(cp, R.id.change_phone_num_et, R.id.change_phone_get_vcode_btn, "13500000005"));
		cp.findViewById(R.id.change_phone_commit_btn).performClick();
		// The commit brings no toast to wait for, so the wait is on the activity finishing.
		await(cp::isFinishing);
		assertEquals(1, shadowOf(cp).getResultCode());
		// Robolectric does not route the result back by itself; it is handed to SafeCenterActivity
		// for the Intent it started, with result code 1 and cp's result Intent.
		shadowOf(safe).receiveResult(toPhone, 1, shadowOf(cp).getResultIntent());
		assertEquals("135****0005", text(safe, R.id.safe_phone));
		assertEquals("13500000005", new UserInfoTools(safe).loadUserInfoFromSp().getUserPhone());

		ChangePasswordActivity pw = open(ChangePasswordActivity.class, started(safe, R.id.safe_change_password));
		type(pw, R.id.change_pwd_old_pwd_et, "secret4");
		type(pw, R.id.change_pwd_new_pwd_et, "secret5");
		type(pw, R.id.change_pwd_new_pwd2_et, "secret5");
		assertEquals("修改成功！", toast(pw, R.id.change_pwd_commit_btn));
		assertTrue(pw.isFinishing());

		// A fresh login screen with the new phone in the "phone" extra shows both the rebinding
		// and the password change reached the server.
		PhoneLoginActivity login = open(PhoneLoginActivity.class, new Intent().putExtra("phone", "13500000005"));
		type(login, R.id.phone_login_pwd, "secret5");
		assertStarts(MainActivity.class, started(login, R.id.phone_login_btn));
	}

	@Test
	public void feedbackCountsAndShowsSuccessDialog() throws Exception {
		FeedbackActivity f = open(FeedbackActivity.class, new Intent().putExtra("UID", "1"));
		type(f, R.id.feedback_content, "很好用");
		// The counter shows 300 minus the length: "很好用" is 3 characters, so 297.
		assertEquals("你还可以输入297字", text(f, R.id.feedback_num_tx));
		assertEquals("内容或联系方式不能为空", toast(f, R.id.tb_finish));
		type(f, R.id.feedback_phone, "13800000001");
		f.findViewById(R.id.tb_finish).performClick();
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d.isShowing() && d.findViewById(R.id.dialog_feedback_btn) != null;
		});
		// After success the content is cleared and the counter returns to 300.
		assertEquals("", text(f, R.id.feedback_content));
		assertEquals("你还可以输入300字", text(f, R.id.feedback_num_tx));
	}

	@Test
	public void feedbackTrimsPastedTextToTheLimit() {
		FeedbackActivity f = open(FeedbackActivity.class, new Intent().putExtra("UID", "1"));
		EditText content = f.findViewById(R.id.feedback_content);
		content.setText("好".repeat(290));
		// The caret goes to the end so the insert acts like a paste there; 290 + 20 = 310
		// characters are cut to 300, leaving 0.
		content.setSelection(290);
		content.getText().insert(290, "多".repeat(20));
		assertEquals(300, content.length());
		assertEquals("你还可以输入0字", text(f, R.id.feedback_num_tx));
	}

	@Test
	public void aboutUpdateCheckComparesServerVersion() throws Exception {
		AboutActivity a = open(AboutActivity.class, new Intent());
		assertEquals("已是最新版本！", toast(a, R.id.about_check_ll));

		// Restarting with 1.1f through use() repoints the proxy port at the new server; the same
		// button then brings an alert instead of a toast.
		server.stop();
		server = use(BackendServer.start(0, 1.1f));
		a.findViewById(R.id.about_check_ll).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "发现新版本！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}
}
