/*
 * Runs PersonalInfoActivity under Robolectric against a local BackendServer, with the
 * http.proxyPort system property pointed at it so the app's HTTP calls reach that server. setUp
 * registers a phone using the message code the server issues. It then saves the matching profile,
 * plus a 6x4 JPEG head photo in Base64, into preferences. Tests open a row's popup, change its
 * widgets (found by class or by exact text), and press the confirm button. They then poll the main
 * looper in real time until the request dialog closes or a toast appears. Results are checked in
 * the activity's views, in the saved UserInfo, and through a fresh login to the server.
 */
package cn.calvalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.calvalia.activity.PersonalInfoActivity;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.utils.UserInfoTools;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Personal info: the saved user shown, profile edits through the popups, the head photo. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

	/** The "media" provider Android asks to scan the camera's output file. */
	public static class FakeMedia extends ContentProvider {
		/**
		 * Answers every method name with the same Bundle, holding a content Uri under the stream
		 * extra; the other provider methods do nothing.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable("android.intent.extra.STREAM", Uri.parse("content://media/external/file/1"));
			return b;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Started fresh for each test and stopped in tearDown.
	 */
	private BackendServer server;
	private UserInfo user;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the actual port is read back through port().
		server = BackendServer.start(0, 1.0f);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		user = new UserInfo();
		// Registration needs the code the server issued for this phone, so the code is requested
		// first and its msg is reused.
		String code = post("/messagecode/code", "Phone=13800000001").msg;
		// Keeping the server's UID makes the saved user match the record that later logins return.
		user.setUid(post("/passport/register", "Phone=13800000001&Password=pw&Code=" + code).UID);
		user.setUserPhone("13800000001");
		user.setUserNickname("阿花");
		// Sex 2 is expected to show as 女, as showsTheSavedUser checks.
		user.setUserSex(2);
		user.setUserAge(20);
		user.setUserHeight(160);
		user.setUserWeight(50);
		// The head photo is kept as a Base64 JPEG string in the image-url field; its 6x4 size lets
		// the displayed bitmap be identified.
		user.setUserImageUrl(Base64.encodeToString(jpeg(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)), 0));
		new UserInfoTools(RuntimeEnvironment.getApplication()).saveUserInfoToSp(user);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsTheSavedUser() {
		PersonalInfoActivity a = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		assertEquals("阿花", text(a, R.id.personal_nickname_tv));
		assertEquals("女", text(a, R.id.personal_sex_tv));
		assertEquals("20 岁", text(a, R.id.personal_age_tv));
		assertEquals("160 cm", text(a, R.id.personal_height_tv));
		assertEquals("50 kg", text(a, R.id.personal_weight_tv));
		// Decoded from the saved string; JPEG keeps the dimensions, so 6x4 comes back.
		Bitmap photo = photo(a);
		assertEquals(6, photo.getWidth());
		assertEquals(4, photo.getHeight());
	}

	@Test
	public void profileEditsPostToTheServerAndSave() throws Exception {
		PersonalInfoActivity a = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		// Each popup's title label is checked to be sure the click opened the right popup.
		View p = open(a, R.id.personal_nickname_ll);
		assertNotNull(byText(p, "昵 称"));
		find(p, EditText.class).get(0).setText("小明");
		click(p, "确定");
		// The label changes at once; the wait below then lets the latest dialog close before the
		// next edit, so requests never overlap.
		assertEquals("小明", text(a, R.id.personal_nickname_tv));
		waitFor(PersonalInfoTest::answered);

		p = open(a, R.id.personal_sex_ll);
		assertTrue(byText(p, "性 别") != null && ((RadioButton) byText(p, "女")).isChecked());
		((RadioButton) byText(p, "男")).setChecked(true);
		click(p, "确定");
		assertEquals("男", text(a, R.id.personal_sex_tv));
		waitFor(PersonalInfoTest::answered);

		// Each row holds the row id, the value view, the popup title, the current text and the new
		// text. For age, "20 岁" splits to "20", which must be the displayed value at the wheel's
		// current index. "31" is then chosen by its index in the displayed values.
		Object[][] wheels = {{R.id.personal_age_ll, R.id.personal_age_tv, "年 龄", "20 岁", "31 岁"},
				{R.id.personal_height_ll, R.id.personal_height_tv, "身 高", "160 cm", "175 cm"},
				{R.id.personal_weight_ll, R.id.personal_weight_tv, "体 重", "50 kg", "64 kg"}};
		for (Object[] w : wheels) {
			p = open(a, (Integer) w[0]);
			assertNotNull(byText(p, (String) w[2]));
			assertNotNull(byText(p, "当前：" + w[3]));
			NumberPicker wheel = find(p, NumberPicker.class).get(0);
			List<String> values = Arrays.asList(wheel.getDisplayedValues());
			assertEquals(((String) w[3]).split(" ")[0], values.get(wheel.getValue()));
			wheel.setValue(values.indexOf(((String) w[4]).split(" ")[0]));
			click(p, "确定");
			assertEquals(w[4], text(a, (Integer) w[1]));
			waitFor(PersonalInfoTest::answered);
		}

		// A fresh activity reads only saved preferences, so this shows all five edits were saved.
		// The login below shows they reached the server, with 男 stored as sex 1.
		PersonalInfoActivity again = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		assertEquals("小明 男 31 岁 175 cm 64 kg", text(again, R.id.personal_nickname_tv) + " "
				+ text(again, R.id.personal_sex_tv) + " " + text(again, R.id.personal_age_tv) + " "
				+ text(again, R.id.personal_height_tv) + " " + text(again, R.id.personal_weight_tv));
		RequestResult.Data s = post("/passport/login", "UserName=13800000001&Password=pw");
		assertEquals("小明 1 31 175 64", s.NickName + " " + s.Sex + " " + s.Age + " " + s.Height + " " + s.Weight);

		// the server refuses an empty nickname: its msg is shown and nothing is saved
		p = open(a, R.id.personal_nickname_ll);
		find(p, EditText.class).get(0).setText(" ");
		click(p, "确定");
		waitFor(() -> "昵称不能为空！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("小明", saved().getUserNickname());

		// a failed request is told (a server answering 500: a refused proxy would make Java go direct)
		HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path answers 500 with no body (length -1).
		down.createContext("/", ex -> ex.sendResponseHeaders(500, -1));
		down.start();
		System.setProperty("http.proxyPort", String.valueOf(down.getAddress().getPort()));
		// Confirming the sex popup unchanged still sends an update, which now reaches the failing
		// server.
		click(open(a, R.id.personal_sex_ll), "确定");
		waitFor(() -> "用户信息更新失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		down.stop(0);
	}

	@Test
	public void headPhotoFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
		// Registers FakeMedia under the media authority so the camera flow's call to that provider
		// gets a reply.
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		PersonalInfoActivity a = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		// Request codes: camera 1, gallery 2, crop 3.
		click(open(a, R.id.personal_photo_ll), "拍照");
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 1", camera.intent.getAction() + " " + camera.requestCode);
		// The camera returns no data intent, so the crop has to start from the file the app itself
		// chose.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		// the temp file Uri the picker handed to the listener (Android hands the camera a media Uri for it)
		assertEquals("file", crop.intent.getData().getScheme());

		click(open(a, R.id.personal_photo_ll), "相册");
		IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, gallery.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The gallery's picked Uri is expected to go to the crop unchanged.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(picked + " 3", crop.intent.getData() + " " + crop.requestCode);

		Bitmap cropped = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		// The crop returns a bitmap under "data", and the image view must show that very object.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertSame(cropped, photo(a));
		// Polls until the saved image string differs from the one set in setUp, meaning the upload
		// was answered and the result stored.
		waitFor(() -> !user.getUserImageUrl().equals(saved().getUserImageUrl()));
		byte[] sent = Base64.decode(saved().getUserImageUrl(), 0);
		// Encoding the crop as JPEG at quality 100 must give exactly the bytes the app saved.
		assertArrayEquals(jpeg(cropped), sent);
		String path = post("/passport/login", "UserName=13800000001&Password=pw").HeadPhotos;
		// The login answer gives the photo's server path; fetching that path from the server's
		// port must return the same bytes.
		assertArrayEquals(sent, read((HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection()));
	}

	/**
	 * Assumes the click opens a popup; the looper is drained first so the popup is showing before
	 * its content view is read.
	 */
	private static View open(Activity a, int row) {
		a.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Depth-first and in layout order, including the root itself, so get(0) is the first match
	 * from the top.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return found;
	}

	/**
	 * Exact match on the whole text. Subclasses such as RadioButton and Button count, and null is
	 * returned when nothing matches.
	 */
	private static TextView byText(View root, String text) {
		for (TextView tv : find(root, TextView.class)) {
			if (text.equals(tv.getText().toString())) {
				return tv;
			}
		}
		return null;
	}

	/**
	 * Throws if no dialog has been shown yet, since the latest dialog would then be null.
	 */
	private static boolean answered() {
		return !ShadowDialog.getLatestDialog().isShowing();
	}

	/**
	 * Throws if no view has that text.
	 */
	private static void click(View root, String text) {
		byText(root, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Assumes the image view holds a BitmapDrawable.
	 */
	private static Bitmap photo(Activity a) {
		return ((BitmapDrawable) ((android.widget.ImageView) a.findViewById(R.id.personal_userphoto)).getDrawable()).getBitmap();
	}

	private static UserInfo saved() {
		return new UserInfoTools(RuntimeEnvironment.getApplication()).loadUserInfoFromSp();
	}

	/**
	 * Quality 100, the same setting used when checking the uploaded bytes.
	 */
	private static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * At most 250 rounds of drain-then-sleep-20-ms, about 5 seconds, because requests answer on
	 * other threads. The final assert fails the test if the condition never became true.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Calls the stand-in server directly and returns the record it answers. */
	private RequestResult.Data post(String path, String form) throws Exception {
		// Parses the JSON reply into RequestResult and returns the first data record.
		return new Gson().fromJson(BackendServerTest.post(server, path, form), RequestResult.class).data.get(0);
	}

	private static byte[] read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
