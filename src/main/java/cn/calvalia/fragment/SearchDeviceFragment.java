/*
 * Scans for Bluetooth LE devices and shows them in two lists: addresses saved under "mac_set" in
 * preferences (devices connected before) and devices newly seen in the scan. A broadcast receiver
 * set up in intitView takes scan results and connection events from the activity's service. For
 * each found device it either rebuilds the saved list, marking that device connectable, or adds
 * the device to the new list, then sorts the list and hands it to its adapter. A tap stops the
 * scan, records the address and name, and asks the service to connect. On the connected broadcast
 * the address is saved and fragment 0 is shown.
 */
package cn.calvalia.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.calvalia.BaseApplication;
import cn.calvalia.R;
import cn.calvalia.activity.MainActivity;
import cn.calvalia.adapter.DeviceListAdapter;
import cn.calvalia.ble.BluetoothLeService;
import cn.calvalia.ble.bean.BleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchDeviceFragment extends BaseFragment {

	protected static final String TAG = "bleSevice";

	// 已经配对的
	private ArrayList<BleDevice> mPairedDevices = new ArrayList<BleDevice>();
	/**
	 * Devices found by the scan whose address is not in the saved set; the adapter is given this
	 * same list, so a row position indexes it directly.
	 */
	private ArrayList<BleDevice> mNewDevices = new ArrayList<BleDevice>();

	// 已经配对的
	private ListView paredDeviceLv;

	// 新发现的
	private ListView newDeviceLv;

	// Adapter
	private DeviceListAdapter mPairedDevicesAdapter;
	private DeviceListAdapter mNewDevicesAdapter;

	private BluetoothLeService bLeService;

	private BroadcastReceiver receiver;
	private SharedPreferences sp;
	/**
	 * Set by a row tap and cleared after the connected broadcast is handled; while it is null,
	 * connected broadcasts are ignored here.
	 */
	private String currentMacAddress;
	private String currentDeviceName;


	@Override
	protected View intitView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_device, container, false);

		sp = mActivity.getSharedPreferences("xiwang_config",
				Context.MODE_PRIVATE);

		// The hosting activity must be MainActivity with its service already set, or this cast or
		// the scan call fails.
		bLeService = ((MainActivity) mActivity).bluetoothLeService;
		bLeService.scanLeDevice(true);

		registerReceiver();

		paredDeviceLv = (ListView) rootView.findViewById(R.id.device_pared_lv);
		newDeviceLv = (ListView) rootView.findViewById(R.id.device_new_lv);

		mPairedDevicesAdapter = new DeviceListAdapter(mActivity);
		mNewDevicesAdapter = new DeviceListAdapter(mActivity);

		newDeviceLv.setAdapter(mNewDevicesAdapter);
		paredDeviceLv.setAdapter(mPairedDevicesAdapter);

		newDeviceLv.setOnItemClickListener(mNewDeviceClickListener);
		paredDeviceLv.setOnItemClickListener(mParedDeviceClickListener);

		return rootView;
	}

	private void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				final String action = intent.getAction();
				if ("com.xiangbo.ble.ACTION_BLE_NONSUPPORT".equals(action)) {
					Toast.makeText(mActivity, "BluetoothLE Non Support.",
							Toast.LENGTH_LONG).show();
				} else if ("com.xiangbo.ble.ACTION_GATT_CONNECTED".equals(action) && currentMacAddress != null) {
					Log.d(TAG, "连接成功！");
					//获取已经连接过的地址
					Set<String> set = sp.getStringSet("mac_set",
							null);
					// A copy: the preferences' own set is not to be changed, or the commit sees no change.
					set = set == null ? new HashSet<String>() : new HashSet<String>(set);

					// currentMacAddress is set by a list tap just before connect, so the saved
					// address is the one the user picked; a connection started elsewhere is not ours.
					set.add(currentMacAddress);
					
					//记录当前连接的地址
					BaseApplication.currentBleAddress = currentMacAddress;
					// A name saved under the address wins over the list name; for a saved device
					// the list name is the address itself, so a stored name is kept.
					BaseApplication.currentBleName = sp.getString(currentMacAddress, currentDeviceName);

					sp.edit().putStringSet("mac_set", set)
							.putString("current_device_mac", currentMacAddress)
							.putString(currentMacAddress, BaseApplication.currentBleName).commit();
					// Cleared so that a later connected broadcast, such as a reconnect, neither
					// saves again nor switches fragments.
					currentMacAddress = null;
					//自动切换Fragment
					((MainActivity)mActivity).replaceFragment(0);

				} else if ("com.xiangbo.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
					Log.d(TAG, "断开连接！");
					// Only the address is cleared; the current name is left as it was.
					BaseApplication.currentBleAddress=null;
				} else if ("com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
				} else if ("com.xiangbo.ble.BLE_DEVICE_FOUND".equals(action)) {
					Log.d(TAG, "发现设备！");
					// The extra must hold a serialized BleDevice; a broadcast without one is
					// dropped.
					final BleDevice device = (BleDevice) intent
							.getSerializableExtra("extra_device");
					if (device == null) {
						return;
					}

					// The RSSI comes inside the found BleDevice.
					int rssi = device.getRssi();
					intent.getByteArrayExtra("extra_scan_record");
					// 从本地获取已经连接过的设备

					Set<String> set = sp.getStringSet("mac_set",
							null);
					if (set != null) {

						// The saved set is copied to a list for indexed access; its order is not
						// fixed, so the rows are sorted afterwards.
						List<String> macList = new ArrayList<String>(set);

						// 清空已配对列表; devices found by earlier broadcasts keep their state and signal
						List<BleDevice> lastPaired = new ArrayList<BleDevice>(mPairedDevices);
						mPairedDevices.clear();
						for (int i = 0; i < macList.size(); i++) {

							String mac = macList.get(i);

							Log.d(TAG, "====连接过的设备====" + mac);
							BleDevice bd = new BleDevice();
							bd.setMacAddress(mac);
							bd.setDeviceName(mac);
							bd.setState("不可连接");
							// An earlier entry is matched through BleDevice.equals; when there is
							// one, its state and signal carry over, so a device found earlier
							// stays connectable.
							int last = lastPaired.indexOf(bd);
							if (last >= 0) {
								bd.setState(lastPaired.get(last).getState());
								bd.setRssi(lastPaired.get(last).getRssi());
							}

							// Example: saved {A, B}, B found at -60: A keeps its earlier state or
							// gets "不可连接", while B gets "可连接" with signal -60.
							if (device.getMacAddress().equals(mac)) {
								Log.d(TAG, "======可连接判断=====" + device.getMacAddress()
										+ "=====" + mac);
								bd.setState("可连接");
								bd.setRssi(rssi);
							}

							mPairedDevices.add(bd);

						
							sortDeviceByRssi(mPairedDevices);
							// Adapter updates go through the UI thread; a receiver registered
							// without a handler already runs there, so this runs at once.
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mPairedDevicesAdapter.setData(mPairedDevices);

								}
							});

						}
						
						
						// A found device whose address was never saved is offered in the
						// new-devices list instead.
						if (!macList.contains(device.getMacAddress())) {

							Log.d(TAG, "======不存在的MAC====>" + device.getMacAddress());
							BleDevice bd = new BleDevice();
							bd.setMacAddress(device.getMacAddress());
							bd.setDeviceName(device.getDeviceName());
							bd.setState("可连接");
							bd.setRssi(rssi);

							// When an equal entry is already listed, that entry is kept as it is,
							// so its signal is not refreshed.
							if (!mNewDevices.contains(bd)) {
							mNewDevices.add(bd);	
							}
							
							//排序
							sortDeviceByRssi(mNewDevices);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mNewDevicesAdapter.setData(mNewDevices);

								}
							});
						}
					} else {

						// With nothing saved yet, every found device goes to the new list.
						BleDevice bd = new BleDevice();
						bd.setMacAddress(device.getMacAddress());
						bd.setDeviceName(device.getDeviceName());
						bd.setState("可连接");
						bd.setRssi(rssi);
						
						if (!mNewDevices.contains(bd)) {
						mNewDevices.add(bd);	
						}
					
						//排序
						sortDeviceByRssi(mNewDevices);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mNewDevicesAdapter.setData(mNewDevices);

							}
						});		
						Log.d(TAG, "=====刚安装======>" + bd.getMacAddress());
					}
					

				}

			}

		};

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xiangbo.ble.ACTION_BLE_NONSUPPORT");
		intentFilter.addAction("com.xiangbo.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.xiangbo.ble.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.xiangbo.ble.BLE_DEVICE_FOUND");
		// From API 33 on the receiver is registered as not exported, so broadcasts from other apps
		// are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(receiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(receiver, intentFilter);
		}
	}

	// 连接没有配对过的
	private AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The scan is stopped before connecting, and no more found broadcasts are expected
			// while the connection is made.
			bLeService.scanLeDevice(false);

			currentMacAddress = mNewDevices.get(position).getMacAddress();
			currentDeviceName = mNewDevices.get(position).getDeviceName();
			bLeService.connect(currentMacAddress);

		}
	};

	// 连接已经配对过的
	private AdapterView.OnItemClickListener mParedDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Same steps as for a new device, but the row indexes the saved-devices list.
			bLeService.scanLeDevice(false);

			currentMacAddress = mPairedDevices.get(position).getMacAddress();
			currentDeviceName = mPairedDevices.get(position).getDeviceName();
			bLeService.connect(currentMacAddress);

		}
	};

	/**
	 * 根据信号强度排序
	 */
	private void sortDeviceByRssi(List<BleDevice> list) {

		// Bubble sort by signal, strongest (closest to zero) first. Example: [-80, -50]: at j=1,
		// -50 is below 0 and greater than -80, so the two swap to give [-50, -80]. An entry whose
		// value is not negative is never moved forward.
		for (int i = list.size(); i > 1; i--) {
			for (int j = 1; j < i; j++) {

				if (list.get(j).getRssi()<0&&list.get(j).getRssi() > list.get(
						j - 1).getRssi()) {

					Collections.swap(list, j - 1, j);
				}
			}

		}

	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in intitView, so each view created registers once and
		// unregisters once.
		mActivity.unregisterReceiver(this.receiver);
		super.onDestroyView();
	}

}
