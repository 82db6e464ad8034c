package cn.calvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.calvalia.activity.MainActivity;
import cn.calvalia.activity.NewsDetailActivity;
import cn.calvalia.ble.BluetoothLeService;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.fragment.SportFragment;
import cn.calvalia.listener.StepDetector;
import cn.calvalia.service.StepCounterService;
import cn.calvalia.utils.UserInfoTools;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import server.BackendServer;

/** The sport, shop and news tabs of the main screen, and the news detail page with its share popup. */
@RunWith(RobolectricTestRunner.class)
public class SportShopNewsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start(0, 1.0f);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private MainActivity mainOnTab(int tab) {
		Intent i = new Intent(app, BluetoothLeService.class);
		IBinder b = Robolectric.buildService(BluetoothLeService.class, i).create().get().onBind(i);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), b);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.main_tab.getChildAt(tab).performClick();
		return main;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the first button of the latest popup whose label holds the given text. */
	private void choose(String label) {
		ArrayList<View> found = new ArrayList<>();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static String lastShare() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OnekeyShare");
		return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
	}

	/** Steps of a walk: the acceleration's size rises to a peak of 14 m/s² and falls back, 0.5 s a step. */
	private long clock;

	private void walk(SensorManager sm, Sensor acc, int steps) {
		float[] stride = { 9.8f, 12.5f, 14f, 11f, 8f };
		for (int s = 0; s < steps * stride.length; s++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
					.setValues(new float[] { 0.5f, 0.3f, stride[s % stride.length] })
					.setTimestamp(clock += 100_000_000L).build());
		}
	}

	@Test
	public void sportCountsStepsWhileTheServiceRuns() throws Exception {
		UserInfo user = new UserInfo();
		user.setUserWeight(65);
		user.setUserHeight(180);
		user.setUserAge(30);
		new UserInfoTools(app).saveUserInfoToSp(user);
		StepDetector.CURRENT_SETP = 0;
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);

		long loops = sportLoops();
		MainActivity main = mainOnTab(2);
		assertEquals("65 180 30", text(main, R.id.sport_weight) + " " + text(main, R.id.sport_height) + " "
				+ text(main, R.id.sport_year));
		assertEquals("0 0.00 0.00", text(main, R.id.sport_steps) + " " + text(main, R.id.sport_km) + " "
				+ text(main, R.id.sport_caroca));

		while (shadowOf(app).getNextStartedService() != null) {
		}
		main.findViewById(R.id.sport_btn).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StepCounterService.class.getName(), started.getComponent().getClassName());
		ServiceController<StepCounterService> service = Robolectric.buildService(StepCounterService.class, started).create();
		walk(sm, acc, 90);
		waitFor(() -> "90".equals(text(main, R.id.sport_steps)));
		waitFor(() -> "00:00:01".equals(text(main, R.id.sport_time)));
		// 90 steps: 135 strides of 70 cm = 94.5 m; 60 kg * 94.5 m * 0.001 / 1000
		assertEquals("90 0.09 0.01", text(main, R.id.sport_steps) + " " + text(main, R.id.sport_km) + " "
				+ text(main, R.id.sport_caroca));

		main.findViewById(R.id.sport_btn).performClick();
		assertEquals(StepCounterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		walk(sm, acc, 5);
		assertEquals(90, StepDetector.CURRENT_SETP);

		// a second run, then the tab is left and opened again: the time and the refresh loop stay one
		main.findViewById(R.id.sport_btn).performClick();
		main.findViewById(R.id.sport_btn).performClick();
		String time = text(main, R.id.sport_time);
		assertTrue(time.compareTo("00:00:01") >= 0);
		main.main_tab.getChildAt(3).performClick();
		main.main_tab.getChildAt(2).performClick();
		assertEquals(time, text(main, R.id.sport_time));
		waitFor(() -> sportLoops() == loops + 1);
		assertEquals(loops + 1, sportLoops());
	}

	/** The threads that run a SportFragment's refresh loop. */
	private static long sportLoops() {
		return Thread.getAllStackTraces().values().stream()
				.filter(t -> Arrays.stream(t).anyMatch(f -> f.getClassName().startsWith(SportFragment.class.getName()))).count();
	}

	@Test
	public void sportShareUploadsTheScreenshotForQZoneOnly() throws Exception {
		MainActivity main = mainOnTab(2);
		main.findViewById(R.id.tb_share).performClick();
		choose("QQ");
		assertTrue(lastShare().startsWith("would share to QQ:"));

		main.findViewById(R.id.tb_share).performClick();
		choose("QQ空间");
		waitFor(() -> lastShare().startsWith("would share to QZone"));
		Matcher m = Pattern.compile("title=示例品牌, titleUrl=(http://203.0.113.10:8080(/upload/\\d+\\.jpg)), text=运动分享, url=null, imagePath=.*, imageUrl=\\1$")
				.matcher(lastShare());
		assertTrue(lastShare(), m.find());
		HttpURLConnection shot = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + m.group(2)).openConnection();
		assertEquals("image/jpeg", shot.getContentType());
		assertEquals((byte) 0xFF, (byte) shot.getInputStream().read());
	}

	@Test
	public void shopTabLoadsTheShopPage() {
		MainActivity main = mainOnTab(3);
		assertEquals("商城", text(main, R.id.tb_title));
		WebView web = main.findViewById(R.id.shop_webview);
		assertEquals("http://shop.example/?userid=100000000", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void newsTabListsTheArticlesAndATapOpensOneForSharing() throws Exception {
		MainActivity main = mainOnTab(4);
		assertEquals("资讯", text(main, R.id.tb_title));
		ListView list = main.findViewById(R.id.healthcare_lv);
		waitFor(() -> list.getChildCount() == 3);
		View row = list.getChildAt(0);
		ImageView image = row.findViewById(R.id.item_health_iv);
		waitFor(() -> image.getDrawable() != null);
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		String title = "冬季保暖三个小窍门", remarks = "护住腰腹、膝盖和脚踝，室外注意分层穿衣。";
		assertEquals(title + "|" + remarks + "|阅读128次", ((TextView) row.findViewById(R.id.item_health_title_tv)).getText()
				+ "|" + ((TextView) row.findViewById(R.id.item_health_desc_tv)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.item_health_read_count_tv)).getText());

		list.performItemClick(row, 0, 0);
		NewsDetailActivity news = Robolectric.buildActivity(NewsDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) news.findViewById(R.id.news_detail_webivew)).getLastLoadedUrl();
		assertEquals("http://203.0.113.10:8012/news/1.html", url);
		String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains(title) && page.contains(remarks));

		news.findViewById(R.id.tb_share).performClick();
		choose("微信");
		assertTrue(lastShare(), lastShare().startsWith(
				"would share to Wechat: title=" + title + ", titleUrl=" + url + ", text=" + remarks + ", url=" + url));
	}
}
