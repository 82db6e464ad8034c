/*
 * Checks the row binding of two device adapters and the UserInfoTools save/load round trip against
 * Robolectric's application, whose SharedPreferences are written directly to set up aliases.
 */
package cn.calvalia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.calvalia.adapter.DeviceListAdapter;
import cn.calvalia.adapter.NewDeviceListAdapter;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.ble.bean.BleDevice;
import cn.calvalia.utils.UserInfoTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list adapters' rows and the saved user. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Joins the texts of the given views in order with "|", so one string compares a whole row.
	 */
	private static String row(View row, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			s.append(s.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
		}
		return s.toString();
	}

	private static BleDevice device(String mac, String name, String state) {
		BleDevice d = new BleDevice();
		d.setMacAddress(mac);
		d.setDeviceName(name);
		d.setState(state);
		return d;
	}

	@Test
	public void deviceRowsShowNumberStateAndAliasOrName() {
		// Aliases live in xiwang_config under the MAC address; only AA:00 has one, so the second
		// row must fall back to its device name.
		app.getSharedPreferences("xiwang_config", Context.MODE_PRIVATE).edit().putString("AA:00", "卧室暖垫").commit();
		ArrayList<BleDevice> list = new ArrayList<>(Arrays.asList(device("AA:00", "XW-1", "已连接"),
				device("BB:11", "XW-2", "可连接")));
		// LinkedHashMap keeps insertion order, so the map-fed adapter has the same positions as
		// the list-fed one.
		Map<String, BleDevice> found = new LinkedHashMap<>();
		for (BleDevice d : list) {
			found.put(d.getMacAddress(), d);
		}
		DeviceListAdapter paired = new DeviceListAdapter(app);
		paired.setData(list);
		NewDeviceListAdapter fresh = new NewDeviceListAdapter(app);
		fresh.setData(found, new ArrayList<BleDevice>());
		// Both adapters must bind alike: a 1-based number, the state text, and the alias when one
		// exists.
		for (BaseAdapter adapter : new BaseAdapter[] { paired, fresh }) {
			assertEquals(2, adapter.getCount());
			int[] ids = { R.id.item_device_number, R.id.item_device_state, R.id.item_device_name };
			// Null as convertView and a fresh FrameLayout as parent make each call inflate a new
			// row.
			assertEquals("1|已连接|卧室暖垫", row(adapter.getView(0, null, new FrameLayout(app)), ids));
			assertEquals("2|可连接|XW-2", row(adapter.getView(1, null, new FrameLayout(app)), ids));
		}
	}

	@Test
	public void userInfoIsSavedAndLoadedWithDefaultsWhenEmpty() {
		UserInfoTools tools = new UserInfoTools(app);
		UserInfo empty = tools.loadUserInfoFromSp();
		// With nothing saved the loaded user has uid 0, empty phone and nickname, sex 2, age 18,
		// height 172 and weight 50.
		assertEquals("0||2|18|172|50|", empty.getUid() + "|" + empty.getUserPhone() + "|" + empty.getUserSex() + "|"
				+ empty.getUserAge() + "|" + empty.getUserHeight() + "|" + empty.getUserWeight() + "|" + empty.getUserNickname());

		UserInfo u = new UserInfo();
		u.setUid(9);
		u.setUserName("13800138000");
		u.setUserPhone("13800138000");
		u.setUserNickname("阿暖");
		u.setUserSex(1);
		u.setUserAge(41);
		u.setUserHeight(165);
		u.setUserWeight(58);
		u.setUserImageUrl("/upload/3.jpg");
		tools.saveUserInfoToSp(u);
		// A new UserInfoTools instance reads back, so the values must come from the saved
		// preferences, not an object in memory.
		UserInfo back = new UserInfoTools(app).loadUserInfoFromSp();
		assertEquals("9|13800138000|13800138000|阿暖|1|41|165|58|/upload/3.jpg",
				back.getUid() + "|" + back.getUserName() + "|" + back.getUserPhone() + "|" + back.getUserNickname() + "|"
						+ back.getUserSex() + "|" + back.getUserAge() + "|" + back.getUserHeight() + "|"
						+ back.getUserWeight() + "|" + back.getUserImageUrl());
	}
}
