/*
 * Runs the device screens and BluetoothLeService against a simulated heating pad: advertise()
 * feeds scan results to the app's LE scan callback, accept() completes the GATT link the app
 * opened and wraps its callback so each write is recorded in written as hex, and reply() pushes
 * notification frames straight into the app's callback. Each step idles the main looper so
 * broadcasts and UI updates land before asserts; swipe, click and popup drive list menus and popup
 * windows, and results are read from views, written and the xiwang_config preferences.
 */
package cn.calvalia;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import cn.calvalia.activity.MainActivity;
import cn.calvalia.activity.MyDeviceActivity;
import cn.calvalia.ble.BleConstant;
import cn.calvalia.ble.BluetoothLeService;
import cn.calvalia.fragment.ControlDeviceFragment;
import cn.calvalia.fragment.SearchDeviceFragment;
import cn.calvalia.view.CircleProgressBar;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth screens, the heating pad played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	static final String A = "C8:FD:19:00:00:0A", B = "C8:FD:19:00:00:0B", C = "C8:FD:19:00:00:0C";
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app keeps its paired MACs, aliases and settings in, so tests
	 * seed and check it directly.
	 */
	SharedPreferences sp = app.getSharedPreferences("xiwang_config", Context.MODE_PRIVATE);
	BluetoothLeService svc;
	/**
	 * Hex of each characteristic write, in order, captured by the callback wrapper from accept().
	 */
	List<String> written = new ArrayList<String>();
	/**
	 * The app's own GATT callback, kept so the wrapper can forward to it and reply() can call it.
	 */
	BluetoothGattCallback appCb;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic notifyCh;

	@Before
	public void bindService() {
		// Static app state is cleared so each test starts with no current device and My Devices
		// not showing.
		BaseApplication.currentBleAddress = null;
		BaseApplication.isMyDeviceShowing = false;
		svc = Robolectric.buildService(BluetoothLeService.class).create().get();
		// Any bindService for BluetoothLeService now gets svc's binder, so the activities and the
		// test share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), svc.onBind(null));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** The pad at sender advertises mac reversed in bytes 9..14 and its type in byte 15. */
	void advertise(String sender, String mac, int type, int rssi) {
		byte[] rec = new byte[20];
		String[] p = mac.split(":");
		// For A, "C8" goes to rec[14] and "0A" to rec[9].
		for (int i = 0; i < 6; i++) {
			rec[14 - i] = (byte) Integer.parseInt(p[i], 16);
		}
		rec[15] = (byte) type;
		// Delivers the record to the scan callback the app registered, as if the pad at sender had
		// advertised.
		shadowOf(adapter()).getSingleLeScanCallback().onLeScan(adapter().getRemoteDevice(sender), rssi, rec);
		idle();
	}

	/** The pad at mac accepts the link the app opened: service ffe0, writes to ffe2 recorded, ffe1 notifies. */
	void accept(String mac) {
		List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(mac)).getBluetoothGatts();
		// The newest GATT is used, since each connect attempt adds one; the reconnect check
		// expects two.
		gatt = gatts.get(gatts.size() - 1);
		ShadowBluetoothGatt sg = shadowOf(gatt);
		BluetoothGattService s = new BluetoothGattService(BleConstant.SERVICE_UUID, 0);
		s.addCharacteristic(new BluetoothGattCharacteristic(BleConstant.WRITE_CHARACTER, PROPERTY_WRITE, PERMISSION_WRITE));
		notifyCh = new BluetoothGattCharacteristic(BleConstant.NOTIFY_CHARACTER, PROPERTY_NOTIFY, 0);
		notifyCh.addDescriptor(new BluetoothGattDescriptor(BleConstant.CONFIG_DESCRIPTOR_UUID, 0));
		s.addCharacteristic(notifyCh);
		sg.addDiscoverableService(s);
		sg.allowCharacteristicNotification(notifyCh);
		appCb = sg.getGattCallback();
		// Only connection and discovery events are forwarded; write completions are recorded and
		// not passed on to the app.
		sg.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				appCb.onConnectionStateChange(g, status, state);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCb.onServicesDiscovered(g, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written.add(hex(c.getValue()));
			}
		});
		sg.notifyConnection(mac);
		idle();
	}

	/** The pad notifies a frame on ffe1. */
	void reply(int... frame) {
		byte[] v = new byte[frame.length];
		for (int i = 0; i < v.length; i++) {
			// Ints are taken so values like 0xa8 can be written; the cast keeps the low 8 bits,
			// 0xa8 becoming -88.
			v[i] = (byte) frame[i];
		}
		notifyCh.setValue(v);
		appCb.onCharacteristicChanged(gatt, notifyCh);
		idle();
	}

	String last() {
		return written.get(written.size() - 1);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			// %02x on a Byte prints its unsigned value, so (byte) 0xb8 gives "b8" and {0x14, 0x01}
			// gives "1401".
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		// Depth-first, parent before children, so results follow view-tree order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}

	/** Clicks the text view (button) showing text inside v. */
	static void click(View v, String text) {
		for (TextView t : find(v, TextView.class, new ArrayList<TextView>())) {
			// Only shown views count, so hidden menu buttons are skipped; the first match is
			// clicked and the search ends.
			if (t.isShown() && text.contentEquals(t.getText())) {
				t.performClick();
				idle();
				return;
			}
		}
		fail("no " + text);
	}

	static String row(ListView lv, int position, int id) {
		// Binds a fresh row from the adapter rather than reading an on-screen child.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	static void swipe(ListView lv, int position) {
		// The list is measured and laid out at 480x400 so its rows exist as children to touch.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 400);
		View rowView = lv.getChildAt(position);
		float y = rowView.getTop() + rowView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A 200-pixel leftward drag across the row's middle opens its swipe menu; laying out again
		// afterwards places the menu buttons.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, y, 0));
		lv.layout(0, 0, 480, 400);
	}

	@Test
	public void myDevicesListConnectRenameDeleteDisconnect() {
		sp.edit().putStringSet("mac_set", new HashSet<String>(Arrays.asList(C))).putString(C, "旧护膝").commit();
		MyDeviceActivity act = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
		idle();
		SwipeMenuListView paired = act.findViewById(R.id.mydevice_pared_lv);
		ListView fresh = act.findViewById(R.id.mydevice_new_lv);
		advertise(A, A, 16, -70);
		advertise(B, B, 32, -50);
		// An advertisement from B carrying another device's MAC, with type 48, must not add a row.
		advertise(B, "11:22:33:44:55:66", 48, -40);
		assertEquals(2, fresh.getAdapter().getCount());
		assertEquals("智能理疗护膝", row(fresh, 0, R.id.item_device_name));
		assertEquals("智能理疗护腰", row(fresh, 1, R.id.item_device_name));

		// Position 1 is the pad at A, as the paired row and alias checked below show.
		fresh.performItemClick(null, 1, 1);
		accept(A);
		// After linking, A leaves the new list and joins the paired list as connected, and its MAC
		// and product name are saved.
		assertEquals(1, fresh.getAdapter().getCount());
		assertEquals(2, paired.getAdapter().getCount());
		assertEquals("智能理疗护腰", row(paired, 1, R.id.item_device_name));
		assertEquals("已连接", row(paired, 1, R.id.item_device_state));
		assertEquals(new HashSet<String>(Arrays.asList(A, C)), sp.getStringSet("mac_set", null));
		assertEquals("智能理疗护腰", sp.getString(A, ""));

		// A scan is started first so the check after the swipe shows swiping leaves it running.
		svc.scanLeDevice(true);
		swipe(paired, 1);
		assertTrue(svc.mScanning);
		click(paired, "改名");
		((EditText) find(popup(), EditText.class, new ArrayList<EditText>()).get(0)).setText("我的护腰");
		click(popup(), "确定");
		assertEquals("我的护腰", sp.getString(A, ""));
		assertEquals("我的护腰", row(paired, 1, R.id.item_device_name));

		swipe(paired, 1);
		// Deleting the connected row is refused with a toast; row 0, the unconnected C, is then
		// removed with its MAC and alias.
		click(paired, "删除");
		assertEquals("连接状态，不能删除", ShadowToast.getTextOfLatestToast());
		swipe(paired, 0);
		click(paired, "删除");
		assertEquals(1, paired.getAdapter().getCount());
		assertEquals(Collections.singleton(A), sp.getStringSet("mac_set", null));
		assertNull(sp.getString(C, null));

		// The exit button drops the link, marks the row 不可连接 and sets current_device_mac to an
		// empty string.
		act.findViewById(R.id.mydevice_exit_btn).performClick();
		idle();
		assertFalse(shadowOf(gatt).isConnected());
		assertEquals("不可连接", row(paired, 0, R.id.item_device_state));
		assertEquals("", sp.getString("current_device_mac", null));
	}

	@Test
	public void pairedDevicesSortBySignal() {
		// The saved set is a HashSet, so the first row is read rather than assumed; giving it the
		// weaker signal must flip the order.
		sp.edit().putStringSet("mac_set", new HashSet<String>(Arrays.asList(A, C))).putString(A, "护腰").putString(C, "护膝").commit();
		MyDeviceActivity act = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
		idle();
		ListView paired = act.findViewById(R.id.mydevice_pared_lv);
		String first = row(paired, 0, R.id.item_device_name), second = row(paired, 1, R.id.item_device_name);
		String firstMac = "护腰".equals(first) ? A : C, secondMac = "护腰".equals(first) ? C : A;
		advertise(firstMac, firstMac, 16, -80);
		advertise(secondMac, secondMac, 16, -40);
		assertEquals(second, row(paired, 0, R.id.item_device_name));
	}

	MainActivity startMain() {
		sp.edit().putBoolean("first_main", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	@Test
	public void controlDevicePowerTemperatureStatusTimersDropDownReconnect() throws Exception {
		sp.edit().putInt("temp", 60).putStringSet("mac_set", Collections.singleton(A)).putString(A, "智能理疗护腰").commit();
		MainActivity main = startMain();
		ToggleButton power = main.findViewById(R.id.control_power_tb);
		TextView tempEt = main.findViewById(R.id.control_temp_et), current = main.findViewById(R.id.control_current_temp);
		// With no link, the power click raises a dialog whose search button opens
		// MyDeviceActivity.
		power.performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.control_search).performClick();
		assertEquals(MyDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The test links A itself through the activity's service field.
		main.bluetoothLeService.connect(A);
		accept(A);
		assertTrue(power.isChecked());
		assertEquals(A, sp.getString("current_device_mac", ""));
		power.performClick();
		reply(0x14, 0x43);
		power.performClick();
		// Replies are fed between clicks; the whole write sequence is asserted after the
		// temperature steps.
		assertEquals("1401", last());
		reply(0x14, 0x02);
		reply(0x14, 0x41);
		// Starting from the saved 60, plus stays at 60; minus gives 59, which is also stored under
		// temp.
		main.findViewById(R.id.control_temp_plus).performClick();
		assertEquals("60", tempEt.getText().toString());
		main.findViewById(R.id.control_temp_dec).performClick();
		reply(0x14, 0x41);
		assertEquals(Arrays.asList("1442", "1401", "14401770", "1440170c"), written);
		assertEquals("59", tempEt.getText().toString());
		assertEquals(59, sp.getInt("temp", 0));

		ImageView battery = main.findViewById(R.id.control_battery_state);
		// Status frames go in through reply(); this one must show 36°C and the bat_3 battery
		// image.
		reply(0x14, 0x44, 0x2c, 0x0e, 1, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		assertEquals("36°C", current.getText().toString());
		assertEquals(R.drawable.bat_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
		reply(0x14, 0x44, 0xa8, 0x16, 1, 50, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		assertEquals("59°C", current.getText().toString());
		// progress is private in CircleProgressBar, so it is read by reflection.
		Field progress = CircleProgressBar.class.getDeclaredField("progress");
		progress.setAccessible(true);
		assertEquals(59, progress.getInt(main.findViewById(R.id.control_temp_cpb)));
		assertTrue(((AnimationDrawable) battery.getDrawable()).isRunning());
		assertEquals(View.VISIBLE, main.findViewById(R.id.control_battery_tv).getVisibility());

		main.findViewById(R.id.control_set_start_timer_ll).performClick();
		List<NumberPicker> wheels = find(popup(), NumberPicker.class, new ArrayList<NumberPicker>());
		wheels.get(0).setValue(7);
		// The two wheels are set to hour 7 and minute 30, shown and saved as "07:30".
		wheels.get(1).setValue(30);
		click(popup(), "确定");
		assertEquals("07:30", ((TextView) main.findViewById(R.id.control_start_timer)).getText().toString());
		assertEquals("07:30", sp.getString("start_time", ""));
		main.findViewById(R.id.control_set_keeptime_ll).performClick();
		// Wheel value 2 gives 30 minutes, per the text and keep_time checks that follow.
		find(popup(), NumberPicker.class, new ArrayList<NumberPicker>()).get(0).setValue(2);
		click(popup(), "确定");
		assertEquals("30分钟", ((TextView) main.findViewById(R.id.control_keep_timer)).getText().toString());
		assertEquals(30, sp.getInt("keep_time", 0));
		main.findViewById(R.id.control_timer_keep_tb).performClick();
		// The frame sent by the keep toggle is kept before the pad's reply and the start toggle
		// add more writes.
		String keepFrame = last();
		reply(0x14, 0x49);
		main.findViewById(R.id.control_timer_start_tb).performClick();
		// Both frames share the fixed prefix and suffix, with 12 free hex characters between;
		// characters 8 to 15 of the keep frame must not all be zero.
		assertTrue(keepFrame.matches("144801f1\\w{12}001e170c"));
		assertNotEquals("00000000", keepFrame.substring(8, 16));
		assertTrue(last().matches("144801f1\\w{12}001e170c"));

		// The title opens a popup list of saved devices, here only A, shown connected.
		main.findViewById(R.id.tb_title_ll).performClick();
		ListView list = find(popup(), ListView.class, new ArrayList<ListView>()).get(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("智能理疗护腰", row(list, 0, R.id.item_devices_list_name));
		assertEquals("已连接", row(list, 0, R.id.item_devices_list_state));

		// A dropped link makes the app connect again, which adds a second GATT, turns power off
		// and blanks the temperature.
		shadowOf(gatt).notifyDisconnection(A);
		idle();
		assertEquals(2, shadowOf(adapter().getRemoteDevice(A)).getBluetoothGatts().size());
		assertFalse(power.isChecked());
		assertEquals("--°C", current.getText().toString());
	}

	@Test
	public void searchFragmentListsFoundDeviceAndConnects() {
		MainActivity main = startMain();
		((RadioButton) main.main_tab.getChildAt(1)).performClick();
		idle();
		// B is advertised first with the weaker signal, yet A's row comes first.
		advertise(B, B, 32, -60);
		advertise(A, A, 16, -40);
		ListView fresh = main.findViewById(R.id.device_new_lv);
		assertEquals("智能理疗护腰", row(fresh, 0, R.id.item_device_name));
		assertEquals("智能理疗护膝", row(fresh, 1, R.id.item_device_name));
		// Position 1 is B; linking it saves B, opens the control tab and titles it with B's
		// product name.
		fresh.performItemClick(null, 1, 1);
		accept(B);
		assertEquals(Collections.singleton(B), sp.getStringSet("mac_set", null));
		assertEquals(B, sp.getString("current_device_mac", null));
		assertEquals(R.id.main_tab_control, main.main_tab.getCheckedRadioButtonId());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof ControlDeviceFragment);
		assertEquals("智能理疗护膝", sp.getString(B, null));
		assertEquals("智能理疗护膝", ((TextView) main.findViewById(R.id.tb_title)).getText().toString());
	}

	@Test
	public void searchTabKeepsEachFoundSavedDeviceConnectable() {
		// Both saved pads are found while the search tab is open, so both rows must read 可连接.
		sp.edit().putStringSet("mac_set", new HashSet<String>(Arrays.asList(A, C))).commit();
		MainActivity main = startMain();
		((RadioButton) main.main_tab.getChildAt(1)).performClick();
		idle();
		advertise(A, A, 16, -70);
		advertise(C, C, 16, -50);
		ListView paired = main.findViewById(R.id.device_pared_lv);
		assertEquals("可连接 可连接", row(paired, 0, R.id.item_device_state) + " " + row(paired, 1, R.id.item_device_state));
	}

	@Test
	public void searchTabLeavesAConnectionMadeInMyDevicesAlone() {
		sp.edit().putBoolean("first_main", false).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		((RadioButton) main.main_tab.getChildAt(1)).performClick();
		idle();
		// Pausing, saving state and stopping mirror leaving MainActivity for MyDeviceActivity.
		c.pause().saveInstanceState(new Bundle()).stop();
		MyDeviceActivity act = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
		idle();
		advertise(A, A, 16, -70);
		((ListView) act.findViewById(R.id.mydevice_new_lv)).performItemClick(null, 0, 0);
		accept(A);
		assertEquals(Collections.singleton(A), sp.getStringSet("mac_set", null));
		assertEquals(A, BaseApplication.currentBleAddress);
		// A link made elsewhere must not switch the stopped MainActivity off its search tab.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof SearchDeviceFragment);
	}

	@Test
	public void keepTimerCountsMinutesUntilTheKeepTime() {
		// With a keep time of 2 minutes, counting runs only while the toggle is on and ends at 2
		// minutes by unchecking it.
		sp.edit().putInt("keep_time", 2).commit();
		MainActivity main = startMain();
		main.bluetoothLeService.connect(A);
		accept(A);
		ToggleButton keep = main.findViewById(R.id.control_timer_keep_tb);
		TextView counted = main.findViewById(R.id.control_keep_time_tv);
		keep.performClick();
		// idleFor advances the looper's clock and runs what falls due, so minutes pass at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("1分钟", counted.getText().toString());
		keep.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("1分钟", counted.getText().toString());
		keep.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals("2分钟", counted.getText().toString());
		assertFalse(keep.isChecked());
	}

	@Test
	public void protocolAckResendQueueAndStatusFrame() {
		svc.initialize();
		svc.connect(A);
		accept(A);
		assertEquals(BluetoothLeService.STATE_BLE_READY, svc.getCurrentConnState());
		// Two commands are issued, but only the first is written until the pad replies.
		svc.setConsTemp(30, true);
		svc.stopMeasureTemp(true);
		assertEquals(Arrays.asList("14400bb8"), written);
		reply(0x14, 0x41);
		assertEquals("1442", last());
		reply(0x14, 0x43);
		svc.startMeasureTemp(true);
		// After startMeasureTemp, with no further reply, 1401 appears six times within 400 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
		assertEquals(Arrays.asList("14400bb8", "1442", "1401", "1401", "1401", "1401", "1401", "1401"), written);

		// This status frame adds no write and is broadcast with the parsed fields asserted below.
		reply(0x14, 0x44, 0x42, 0x0e, 1, 85, 0, 3, 0, 0x78, 0x56, 0x34, 0x12, 0x10, 0x0e, 0x94, 0x11);
		assertEquals(8, written.size());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent status = sent.get(sent.size() - 1);
		assertEquals("com.xiangbo.ble.ACTION_RESPONSE_TEMP_BATTERY_STATUS", status.getAction());
		assertEquals(37, status.getIntExtra("current_temp", 0));
		assertEquals(1, status.getIntExtra("current_heated_status", 0));
		assertEquals(85, status.getIntExtra("current_battery", 0));
		assertTrue(status.getBooleanExtra("has_pre_heating", false) && status.getBooleanExtra("is_charging", false));
		assertEquals(0x12345678, status.getIntExtra("current_time", 0));
		assertEquals(36, status.getIntExtra("cons_temp", 0));
		assertEquals(45, status.getIntExtra("preset_temp", 0));
	}
}
