/*
 * Fragment that shows and controls one Bluetooth LE heating device. At view creation it loads
 * saved settings from SharedPreferences, takes toolbar views from the host activity and registers
 * a receiver for the service's BLE broadcasts. The BluetoothLeService reference arrives only
 * through the bind-success broadcast. A click reaches the service only when a saved MAC exists,
 * the service reports STATE_BLE_READY and BaseApplication.isServiceBind is set. Status broadcasts
 * drive the temperature ring and battery icon, connect and disconnect broadcasts drive the title,
 * the paired-device list and reconnection, and a main-thread Handler counts keep-heating minutes.
 */
package cn.calvalia.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.calvalia.BaseApplication;
import cn.calvalia.R;
import cn.calvalia.activity.MainActivity;
import cn.calvalia.activity.MyDeviceActivity;
import cn.calvalia.ble.BluetoothLeService;
import cn.calvalia.ble.bean.BleDevice;
import cn.calvalia.popup.BasePopupWindow;
import cn.calvalia.popup.DevicePopupWindow;
import cn.calvalia.popup.TwoWheelView;
import cn.calvalia.popup.WheelViewPopup2;
import cn.calvalia.utils.DateUtils;
import cn.calvalia.view.CircleProgressBar;
import cn.calvalia.view.PromptManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * A single onClick dispatches every control and toolbar tap by view id.
 */
public class ControlDeviceFragment extends BaseFragment implements
		View.OnClickListener {

	protected static final String TAG = "bleSevice";

	/**
	 * Created in registerReceiver during intitView and unregistered in onDestroyView, so the two
	 * calls must stay paired.
	 */
	private BroadcastReceiver bleBeceiver;

	/**
	 * Null until the bind-success broadcast copies it from MainActivity, so several paths test it
	 * before use.
	 */
	private BluetoothLeService bLeService;

	private RelativeLayout controlMainLayout;

	private ToggleButton powerToggle;
	private ToggleButton timerStartToggle, timerKeepToggle;

	private CircleProgressBar tmepProgressBar;
	private ImageView batteryStateIv;
	private TextView batteryStateTv;
	private TextView currentTempTv;

	private LinearLayout setKeepTime;
	private LinearLayout setStartTime;

	private EditText setTempEt;

	private TextView keepTimeTimerTv;
	private TextView keepTimeTv;
	private TextView startTimerTv;

	private ImageButton decTemp;
	private ImageButton plusTemp;

	private SharedPreferences sp;

	private boolean connFlag;
	/**
	 * Minutes counted since startKeepTimer; the handler compares it with keepTimeValue.
	 */
	private int keepTimer;
	/**
	 * Stored as hour and minute joined by a colon (default "02:00"); callers split on the colon
	 * and parseInt both halves, so the value must keep that form.
	 */
	private String startTimeValue;
	/**
	 * Keep-heating duration in minutes, default 120.
	 */
	private int keepTimeValue;
	/**
	 * Target temperature in degrees, default 25; the plus and minus buttons and the text watcher
	 * keep it within 20..60.
	 */
	private int temp;

	/**
	 * Seconds since local midnight at the moment a timed-heating command was sent.
	 */
	private int currentTimeSecond;

	private AnimationDrawable ad;

	private String currentMacAddress;

	/**
	 * Device last chosen in the popup; the connected broadcast marks it connected and moves it to
	 * the end of the list.
	 */
	private BleDevice currentPairedDevice;

	private TempTextWatcher tempTextWatcher;

	private DevicePopupWindow devicePopupWindow;

	private PopupDeviceAdapter mPopupDevicesAdapter;

	/**
	 * Backs PopupDeviceAdapter; rebuilt from the "mac_set" preference and extended by scan
	 * results.
	 */
	private ArrayList<BleDevice> mPairedDevices = new ArrayList<BleDevice>();

	/**
	 * The message content is ignored: each message refreshes the elapsed-minutes label, and once
	 * the count reaches keepTimeValue it unchecks the keep toggle.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (keepTimeValue == keepTimer) {
				timerKeepToggle.setChecked(false);
			}
			keepTimeTimerTv.setText(keepTimer + "分钟");
		};
	};

	// 定时加热运行时每分钟计时一次，到持续时间为止
	private Runnable keepTimerTask = new Runnable() {
		@Override
		public void run() {
			// Counts one minute, refreshes the UI, and reschedules only while the count is below
			// the duration. With keepTimeValue 3 it runs at minutes 1, 2 and 3; on the third run
			// the count equals 3, the handler unchecks the toggle and no further run is posted.
			keepTimer++;
			handler.sendEmptyMessage(0);
			if (keepTimer < keepTimeValue) {
				handler.postDelayed(this, 60 * 1000);
			}
		}
	};

	/**
	 * Resets the count to 0 and shows it at once; the first tick follows one minute later.
	 */
	private void startKeepTimer() {
		keepTimer = 0;
		handler.sendEmptyMessage(0);
		// Removing any pending run first keeps at most one counting chain alive when the toggles
		// are tapped repeatedly.
		handler.removeCallbacks(keepTimerTask);
		handler.postDelayed(keepTimerTask, 60 * 1000);
	}

	private RelativeLayout tbLayout;

	private ProgressDialog alertDialog;

	private TextView mTbTitle;

	private LinearLayout tbTitleLl;

	private ImageView arrowIv;

	private Runnable toSearchDeviceTask = new Runnable() {

		@Override
		public void run() {
			// Closes the loading dialog if it is open, resets the panel and opens
			// MyDeviceActivity.
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			initViewStatus();
			startActivity(new Intent(mActivity, MyDeviceActivity.class));
		}

	};

	// 选择已配对的设备并连接
	private AdapterView.OnItemClickListener mPairedDeviceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Choosing the device already at BaseApplication.currentBleAddress only shows a toast;
			// any other choice shows the loading dialog, which is created once and reused, then
			// switches connection.
			if (mPairedDevices != null) {
				currentPairedDevice = mPairedDevices.get(position);
				if (currentPairedDevice.getMacAddress().equals(
						BaseApplication.currentBleAddress)) {
					Toast.makeText(mActivity, "已是连接状态", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (alertDialog == null) {
						alertDialog = PromptManager.getProgressDialog(
								mActivity, "", R.string.tip_loading);
					}
					alertDialog.show();
					// The old link is dropped and the scan stopped before connecting to the chosen
					// address; the loading dialog stays up until the first temperature and battery
					// status broadcast dismisses it.
					bLeService.disconnect();
					BaseApplication.currentBleName = currentPairedDevice
							.getDeviceName();
					// The disconnected handler reconnects to this address, and the connected
					// handler reads the toolbar name stored under it.
					currentMacAddress = currentPairedDevice.getMacAddress();
					bLeService.scanLeDevice(false);
					bLeService.connect(currentPairedDevice.getMacAddress());
				}
			}
		}
	};

	@Override
	protected View intitView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The receiver is registered at view creation, so broadcasts are handled from here until
		// onDestroyView.
		rootView = inflater.inflate(R.layout.fragment_control_device,
				container, false);
		registerReceiver();

		// The toolbar views are looked up in the host activity, not in rootView, so the activity
		// layout must contain these ids.
		mTbTitle = (TextView) mActivity.findViewById(R.id.tb_title);
		mTbTitle.setText("示例设备");

		arrowIv = (ImageView) mActivity.findViewById(R.id.tb_arraow);
		tbLayout = (RelativeLayout) mActivity.findViewById(R.id.tb_layout);

		tbTitleLl = (LinearLayout) mActivity.findViewById(R.id.tb_title_ll);
		tbTitleLl.setClickable(true);
		mActivity.findViewById(R.id.tb_share).setVisibility(View.GONE);

		// Preference keys used here: start_time, keep_time, temp, current_device_mac, mac_set, and
		// one device-name entry keyed by each MAC address.
		sp = mActivity.getSharedPreferences("xiwang_config", Context.MODE_PRIVATE);
		startTimeValue = sp.getString("start_time", "02:00");
		keepTimeValue = sp.getInt("keep_time", 120);
		temp = sp.getInt("temp", 25);

		powerToggle = (ToggleButton) rootView.findViewById(R.id.control_power_tb);
		timerStartToggle = (ToggleButton) rootView
				.findViewById(R.id.control_timer_start_tb);
		timerKeepToggle = (ToggleButton) rootView
				.findViewById(R.id.control_timer_keep_tb);
		tmepProgressBar = (CircleProgressBar) rootView
				.findViewById(R.id.control_temp_cpb);
		batteryStateIv = (ImageView) rootView
				.findViewById(R.id.control_battery_state);
		batteryStateTv = (TextView) rootView
				.findViewById(R.id.control_battery_tv);
		currentTempTv = (TextView) rootView.findViewById(R.id.control_current_temp);
		setTempEt = (EditText) rootView.findViewById(R.id.control_temp_et);
		keepTimeTimerTv = (TextView) rootView
				.findViewById(R.id.control_keep_time_tv);
		keepTimeTv = (TextView) rootView.findViewById(R.id.control_keep_timer);
		startTimerTv = (TextView) rootView.findViewById(R.id.control_start_timer);
		decTemp = (ImageButton) rootView.findViewById(R.id.control_temp_dec);
		plusTemp = (ImageButton) rootView.findViewById(R.id.control_temp_plus);
		setKeepTime = (LinearLayout) rootView
				.findViewById(R.id.control_set_keeptime_ll);
		setStartTime = (LinearLayout) rootView
				.findViewById(R.id.control_set_start_timer_ll);
		setKeepTime.setOnClickListener(this);
		setKeepTime.setOnClickListener(this);
		setStartTime.setOnClickListener(this);

		controlMainLayout = (RelativeLayout) rootView
				.findViewById(R.id.control_main_layout);
		controlMainLayout.setOnClickListener(this);

		tempTextWatcher = new TempTextWatcher();
		// The watcher is attached only while the field has focus and removed when focus leaves, so
		// setText calls made while the field is unfocused do not reach it.
		setTempEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!BaseApplication.isServiceBind&&!powerToggle.isChecked()) {
						closeKeyboard(controlMainLayout);
						Toast.makeText(mActivity, "请开启电源设备!", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Clearing the field makes the user type a fresh value; the watcher
						// ignores input shorter than two characters.
						setTempEt.setText("");
						setTempEt.addTextChangedListener(tempTextWatcher);
					}
				} else {
					setTempEt.removeTextChangedListener(tempTextWatcher);
				}
			}
		});

		initToggle();
		initData();

		mPopupDevicesAdapter = new PopupDeviceAdapter();

		return rootView;
	}

	private void initToggle() {
	}

	private void initData() {
		// Fills the views from the loaded settings; keepTimer is still 0 at this point.
		setTempEt.setText(temp + "");
		startTimerTv.setText(startTimeValue);
		keepTimeTv.setText(keepTimeValue + "分钟");
		keepTimeTimerTv.setText(keepTimer + "分钟");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The saved MAC is reloaded on every resume, while the title name is looked up under the
		// in-memory current address and falls back to the default name.
		currentMacAddress = sp.getString("current_device_mac", "");
		String deviceName = sp.getString(BaseApplication.currentBleAddress, "示例设备");
		BaseApplication.currentBleName = deviceName;
		mTbTitle.setText(deviceName);
		arrowIv.setVisibility(View.VISIBLE);
		// The click listeners are set on every resume; setting a listener again replaces the
		// earlier one.
		tbTitleLl.setOnClickListener(this);
		decTemp.setOnClickListener(this);
		plusTemp.setOnClickListener(this);
		powerToggle.setOnClickListener(this);
		timerStartToggle.setOnClickListener(this);
		timerKeepToggle.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The arrow shows only while the fragment is resumed; onResume shows it again.
		arrowIv.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		// Unregistered before super so the receiver stops before the view is torn down.
		mActivity.unregisterReceiver(bleBeceiver);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// A present but disabled adapter is asked to enable before the tap is handled.
		if (bLeService!=null&&bLeService.mBluetoothAdapter!=null&&!bLeService.mBluetoothAdapter.isEnabled()) {
			bLeService.mBluetoothAdapter.enable();
		}
		// Re-read on every click because the connected broadcast rewrites this key.
		currentMacAddress = sp.getString("current_device_mac", "");
		// No saved device, or a connection state other than STATE_BLE_READY, resets the panel and shows the
		// search dialog instead of acting on the tapped control. Controls only act while the
		// service is bound.
		if (TextUtils.isEmpty(currentMacAddress)) {
			initViewStatus();
			toSearchDevice();
		} else {
			// Until the bind-success broadcast hands over the service, nothing is connected.
			int currentConnState = bLeService != null ? bLeService.getCurrentConnState() : 0;
			if (currentConnState != BluetoothLeService.STATE_BLE_READY) {
				initViewStatus();
				toSearchDevice();
			} else {
				if (BaseApplication.isServiceBind) {
					switch (v.getId()) {
					// 关闭键盘
					case R.id.control_main_layout:
						closeKeyboard(v);
						break;

					// 开启电源
					case R.id.control_power_tb:
						// By the time onClick runs the toggle has already flipped, so isChecked is
						// the new state: on starts measuring and sends the target temperature, off
						// stops measuring and blanks the reading.
						if (powerToggle.isChecked()) {
							if (bLeService != null) {
								bLeService.startMeasureTemp(false);
								bLeService.setConsTemp(temp, true);
							}
						} else {
							if (bLeService != null) {
								bLeService.stopMeasureTemp(false);
								tmepProgressBar.setProgress(0);
								currentTempTv.setText("--°C");
							}
						}
						break;

					case R.id.control_temp_dec:
						// Acts only for 21..60 after the check, so the value never drops below 20;
						// at 20 a tap changes nothing.
						if (temp > 20 && temp <= 60) {
							temp--;
							setTempEt.setText(temp + "");
							// commit writes synchronously, so the stored value matches temp before
							// the command is sent.
							sp.edit().putInt("temp", temp).commit();
							bLeService.setConsTemp(temp, false);
						}
						break;
					case R.id.control_temp_plus:
						// Acts only for 20..59, so the value never rises above 60.
						if (temp >= 20 && temp < 60) {
							temp++;
							setTempEt.setText(temp + "");
							sp.edit().putInt("temp", temp).commit();
							bLeService.setConsTemp(temp, false);
						}
						break;
					case R.id.control_set_start_timer_ll:
						// The saved hour and minute preselect the wheels; submit updates the
						// label, the field and the preference together.
						String[] startTimeArr = startTimeValue.split("\\:");
						TwoWheelView beginTimePopup = new TwoWheelView(mActivity,
								DateUtils.getHour(), DateUtils.getMinute(),
								startTimeArr[0], startTimeArr[1],
								new BasePopupWindow.OnSubmitListener() {
									@Override
									public void onSubmit(String time) {
										startTimerTv.setText(time);
										startTimeValue = time;
										sp.edit().putString("start_time", time).commit();
									}
								});
						beginTimePopup.showAtLocation(
								rootView.findViewById(R.id.control_main_layout),
								Gravity.CENTER, 0, 0);
						break;
					case R.id.control_timer_start_tb:
						// Checking it sends the minutes until the start time; with the keep toggle
						// also on it sends mode 1 with the current seconds, the delay, the
						// duration and the target temperature, and restarts the counter; otherwise
						// it sends mode 2 with zeros. Unchecking sends nothing.
						if (timerStartToggle.isChecked()) {
							String[] startTimeArr1 = startTimeValue.split("\\:");
							int hour = Integer.parseInt(startTimeArr1[0]);
							int minute = Integer.parseInt(startTimeArr1[1]);
							// For example, at 14:00 with a start time of 02:00 this gives 720
							// minutes.
							int startTime = getStartTime(hour, minute);
							if (timerKeepToggle.isChecked()) {
								// 持续时间
								int keepTime = keepTimeValue;
								if (bLeService != null) {
									timerKeepToggle.setChecked(true);
									currentTimeSecond = getCurrentTimeSecond();
									bLeService.setTimedHeating(1, currentTimeSecond,
											startTime, keepTime, temp, false);
									startKeepTimer();
								}
							} else {
								if (bLeService != null) {
									bLeService.setTimedHeating(2, 0, 0, 0, 0,
											false);
								}
							}
						}
						break;
					case R.id.control_set_keeptime_ll:
						ArrayList<String> minuteUnit = new ArrayList<String>();
						minuteUnit.add("分钟");
						// The minute wheel lists DateUtils.getMinuteAera with the current duration
						// preselected; an empty submission is ignored, and any other is parsed as
						// whole minutes and stored.
						WheelViewPopup2 keepTimePopup2 = new WheelViewPopup2(
								mActivity, DateUtils.getMinuteAera(), minuteUnit,
								keepTimeValue + "", "分钟",
								new WheelViewPopup2.OnWheelViewSubmitListener() {
									@Override
									public void onSubmit(String time) {
										if (!TextUtils.isEmpty(time)) {
											int keepMinute = Integer.parseInt(time);
											keepTimeValue = keepMinute;
											keepTimeTv.setText(keepMinute + "分钟");
											sp.edit().putInt("keep_time", keepMinute)
													.commit();
										}
									}
								});
						keepTimePopup2.showAtLocation(
								rootView.findViewById(R.id.control_main_layout),
								Gravity.CENTER, 0, 0);
						break;

					case R.id.control_timer_keep_tb:
						// Checking it always restarts the counter and sends a mode-1 command with
						// the same arguments in either start-toggle state.
						if (timerKeepToggle.isChecked()) {
							// 持续时间
							int keepTime = keepTimeValue;
							String[] startTimeArr2 = startTimeValue.split("\\:");
							int hour = Integer.parseInt(startTimeArr2[0]);
							int minute = Integer.parseInt(startTimeArr2[1]);
							int startTime = getStartTime(hour, minute);
							currentTimeSecond = getCurrentTimeSecond();
							startKeepTimer();
							if (timerStartToggle.isChecked()) {
								if (bLeService != null) {
									bLeService.setTimedHeating(1, currentTimeSecond,
											startTime, keepTime, temp, false);
								}
							} else {
								if (bLeService != null) {
									bLeService.setTimedHeating(1, currentTimeSecond,
											startTime, keepTime, temp, false);
								}
							}
						} else {
							// Unchecking only stops the counter; keepTimer keeps its last value
							// and no command is sent.
							handler.removeCallbacks(keepTimerTask);
						}
						break;
					case R.id.tb_title_ll:
						// The list is rebuilt from saved MACs, but here only the entry matching
						// the current address is added and marked connected; other known devices
						// are added by BLE_DEVICE_FOUND once the scan below finds them.
						mPairedDevices.clear();
						Set<String> set = sp.getStringSet("mac_set", null);
						if (set != null) {
							List<String> list = new ArrayList<String>(set);
							for (int i = 0; i < list.size(); i++) {
								String mac = list.get(i);
								Log.d(TAG, "====连接过的设备====" + mac);
								String deviceName = sp.getString(mac, "");
								BleDevice pairedDevice = new BleDevice();
								pairedDevice.setMacAddress(mac);
								pairedDevice.setDeviceName(deviceName);
								if (pairedDevice.getMacAddress().equals(
										BaseApplication.currentBleAddress)) {
									pairedDevice.setState("已连接");
									if (!mPairedDevices.contains(pairedDevice)) {
										mPairedDevices.add(pairedDevice);
									}
								}
							}
							mPopupDevicesAdapter.notifyDataSetChanged();
						}
						// The popup is created once and reuses the same adapter and item listener.
						if (devicePopupWindow == null) {
							devicePopupWindow = new DevicePopupWindow(mActivity,
									mPopupDevicesAdapter, mPairedDeviceClickListener);
						}
						// The scan started here stops when a device is chosen or when the
						// connected broadcast closes the popup.
						bLeService.scanLeDevice(true);
						devicePopupWindow.showAsDropDown(tbLayout, 0, 0);
						break;
					}
				}
			}
		}
	}

	//隐藏关闭软键盘
	private void closeKeyboard(View v) {
		// Hides the soft keyboard for v's window, then requests focus on v; when v can take focus,
		// the text field loses focus and its watcher is detached.
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		v.requestFocus();
	}

	private void toSearchDevice() {
		// A new dialog is built on each call; its search icon closes it and opens
		// MyDeviceActivity.
		View view = View.inflate(mContext, R.layout.dialog_search, null);
		final Dialog dialog = new Dialog(getActivity(),
				R.style.Dialog_Translucent_NoTitle);
		dialog.setContentView(view);
		dialog.show();

		ImageView serarchView = (ImageView) view
				.findViewById(R.id.control_search);
		serarchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(mActivity, MyDeviceActivity.class));
			}
		});
	}

	private void registerReceiver() {
		// Dispatches on the intent action; every action listed in the filter below has a branch
		// here.
		bleBeceiver = new BroadcastReceiver() {
			// Kept between broadcasts so a later non-charging status can stop the animation
			// started by an earlier charging one.
			private AnimationDrawable batAnimDrawable;

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("com.xiangbo.ble.ACTION_BLE_NONSUPPORT".equals(action)) {
					Toast.makeText(mActivity, "BluetoothLE Non Support.",
							Toast.LENGTH_LONG).show();
				} else if ("com.xiangbo.ble.ACTION_BIND_SERVICE_SUCCESS".equals(action)) {
					// Assumes the host is MainActivity; this is the only place the service
					// reference is set.
					bLeService = ((MainActivity) mActivity).bluetoothLeService;
				} else if ("com.xiangbo.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
					Log.d(TAG, "断开连接！");
					// Unless BaseApplication.isMyDeviceShowing is set, a disconnect clears the current
					// address and immediately reconnects to currentMacAddress.
					if (!BaseApplication.isMyDeviceShowing) {
						BaseApplication.currentBleAddress = null;
						bLeService.connect(currentMacAddress);
						BaseApplication.currentBleName = "示例设备";
					}
					// Runs for every disconnect, so the panel shows no reading until the next
					// connection.
					initViewStatus();
				} else if ("com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					// 发现服务时不做处理
				} else if ("com.xiangbo.ble.ACTION_GATT_CONNECTED".equals(action)) {
					// 连接成功
					if (!BaseApplication.isMyDeviceShowing) {
						// The name is looked up under the address this fragment asked to connect
						// to.
						String deviceName = sp.getString(currentMacAddress,
								"示例设备");
						mTbTitle.setText(deviceName);
						// A successful connection closes the device popup and stops the scan it
						// started.
						if (devicePopupWindow != null
								&& devicePopupWindow.isShowing()) {
							devicePopupWindow.dismiss();
							bLeService.scanLeDevice(false);
						}
						if (currentPairedDevice != null) {
							// Removing before re-adding moves the chosen device to the end of the
							// list with its new state.
							mPairedDevices.remove(currentPairedDevice);
							currentPairedDevice.setState("已连接");
							mPairedDevices.add(currentPairedDevice);
							mPopupDevicesAdapter.notifyDataSetChanged();
						}
					} else {
						mTbTitle.setText(BaseApplication.currentBleName);
					}
					// setChecked does not fire the click listener, so no power command is sent
					// here.
					powerToggle.setChecked(true);
					// Measurement and the target temperature are sent 2000 ms after the
					// connection; bLeService is checked again when the delayed task runs.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (bLeService != null) {
								bLeService.startMeasureTemp(true);
								bLeService.setConsTemp(temp, true);
							}
						}
					}, 2000);
					// Saves the connected address as the current device, which onClick reads to
					// decide whether controls may act.
					sp.edit()
							.putString("current_device_mac",
									BaseApplication.currentBleAddress)
							.commit();
				} else if ("com.xiangbo.ble.BLE_DEVICE_FOUND".equals(action)) {
					// A scanned device is added to the popup only when its MAC is among the saved
					// ones.
					BleDevice bleDevice = (BleDevice) intent
							.getSerializableExtra("extra_device");
					Set<String> set = sp.getStringSet("mac_set", null);
					if (set != null) {
						List<String> list = new ArrayList<String>(set);
						for (int i = 0; i < list.size(); i++) {
							String mac = list.get(i);
							Log.d(TAG, "====ControlDevice--连接过的设备====" + mac);
							String deviceName = sp.getString(mac, "");
							BleDevice pairedDevice = new BleDevice();
							pairedDevice.setMacAddress(mac);
							pairedDevice.setDeviceName(deviceName);
							if (pairedDevice.getMacAddress().equals(
									bleDevice.getMacAddress())) {
								if (!mPairedDevices.contains(pairedDevice)) {
									mPairedDevices.add(pairedDevice);
								}
							}
						}
						mPopupDevicesAdapter.notifyDataSetChanged();
					}
				} else if ("com.xiangbo.ble.ACTION_RESPONSE_TEMP_BATTERY_STATUS"
						.equals(action)) {
					// The first status after a device switch closes the loading dialog.
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					// Missing extras fall back to these defaults, for example 20 degrees and 0
					// percent battery.
					int currentTemp = intent.getIntExtra("current_temp", 20);
					int currentBattery = intent.getIntExtra("current_battery",
							0);
					int currentHeatedStatus = intent.getIntExtra(
							"current_heated_status", 0);
					boolean hasPreHeating = intent.getBooleanExtra(
							"has_pre_heating", false);
					boolean isCharging = intent.getBooleanExtra("is_charging",
							false);
					long currentTime = intent.getIntExtra(
							"current_time", 0);
					int consTemp = intent.getIntExtra("cons_temp", 0);
					int presetTemp = intent.getIntExtra("preset_temp", 0);

					// Readings are shown only while power is on, clamped to 0..60; a reading one
					// degree either side of the target shows the target. With temp 40, a reading
					// of 39 shows 40 and a reading of 38 shows 38.
					if (powerToggle.isChecked()) {
						if (currentTemp < 0) {
							currentTempTv.setText("0°C");
							tmepProgressBar.setProgress(0);
						} else if (currentTemp > 60) {
							currentTempTv.setText("60°C");
							tmepProgressBar.setProgress(60);
						} else if (currentTemp + 1 == temp
								|| currentTemp - 1 == temp) {
							// 为了ui变化
							currentTempTv.setText(temp + "°C");
							tmepProgressBar.setProgress(temp);
						} else {
							currentTempTv.setText(currentTemp + "°C");
							tmepProgressBar.setProgress(currentTemp);
						}
					}
					// 充电时的显示状态
					if (isCharging) {
						batteryStateTv.setVisibility(View.VISIBLE);
						batteryStateIv.setImageResource(R.drawable.bat_anim_list);
						batAnimDrawable = (AnimationDrawable) batteryStateIv
								.getDrawable();
						batAnimDrawable.start();
					} else {
						// The animation is stopped, and its label hidden, only when it is running.
						if (batAnimDrawable != null
								&& batAnimDrawable.isRunning()) {
							batAnimDrawable.stop();
							batteryStateTv.setVisibility(View.INVISIBLE);
						}

						// 0–20 shows the red icon, 21–40 bat_2, 41–60 bat_3, 61–80 bat_4, 81–100
						// bat_5, and any value outside 0..100 falls back to red.
						if (currentBattery >= 0 && currentBattery <= 20) {
							batteryStateIv
									.setImageResource(R.drawable.bat_1_red);
						} else if (currentBattery > 20
								&& currentBattery <= 40) {
							batteryStateIv.setImageResource(R.drawable.bat_2);
						} else if (currentBattery > 40
								&& currentBattery <= 60) {
							batteryStateIv.setImageResource(R.drawable.bat_3);
						} else if (currentBattery > 60
								&& currentBattery <= 80) {
							batteryStateIv.setImageResource(R.drawable.bat_4);
						} else if (currentBattery > 80
								&& currentBattery <= 100) {
							batteryStateIv.setImageResource(R.drawable.bat_5);
						} else {
							batteryStateIv
									.setImageResource(R.drawable.bat_1_red);
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		// The priority only affects ordering for ordered broadcasts.
		filter.setPriority(500);
		filter.addAction("com.xiangbo.ble.ACTION_BLE_NONSUPPORT");
		filter.addAction("com.xiangbo.ble.BLE_DEVICE_FOUND");
		filter.addAction("com.xiangbo.ble.ACTION_GATT_CONNECTED");
		filter.addAction("com.xiangbo.ble.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.xiangbo.ble.ACTION_RESPONSE_TEMP_BATTERY_STATUS");
		filter.addAction("com.xiangbo.ble.ACTION_BIND_SERVICE_SUCCESS");
		mActivity.registerReceiver(bleBeceiver, filter);
	}

	public void setTempValue() {
		// Resets only the field to the lower bound; temp and the stored value are left as they
		// were.
		setTempEt.setText("20");
	}

	private void initViewStatus() {
		// Returns the panel to its disconnected look; unchecking the power toggle here sends no
		// command because setChecked does not fire onClick.
		mTbTitle.setText(BaseApplication.currentBleName);
		tmepProgressBar.setProgress(0);
		currentTempTv.setText("--°C");
		batteryStateIv.setImageResource(R.drawable.bat_bg);
		powerToggle.setChecked(false);
	}

	/**
	 * 获取当前系统时间，转秒
	 */
	private int getCurrentTimeSecond() {
		// For example, 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		return hour * 60 * 60 + minute * 60 + second;
	}

	/**
	 * 获取距开始时间的分钟数
	 */
	private int getStartTime(int hour, int minute) {
		// Works in minutes of the day and wraps past midnight: at 14:00 a start of 02:00 gives 120
		// - 840 + 1440 = 720, and a start equal to the current minute gives a full 1440.
		Calendar c = Calendar.getInstance();
		int currentHour = c.get(Calendar.HOUR_OF_DAY);
		int currentMinute = c.get(Calendar.MINUTE);

		int currentTime = currentHour * 60 + currentMinute;
		int preStartTime = hour * 60 + minute;
		int startTime;
		if (preStartTime > currentTime) {
			startTime = preStartTime - currentTime;
		} else {
			startTime = preStartTime - currentTime + 24 * 60;
		}
		return startTime;

	}

	/**
	 * Reads mPairedDevices directly, so notifyDataSetChanged must follow every change to the list.
	 */
	private class PopupDeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPairedDevices != null ? mPairedDevices.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mPairedDevices != null ? mPairedDevices.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated only when no convertView is given, and its
			// views are cached in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity,
						R.layout.item_popup_devices, null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.item_devices_list_name);
				holder.deviceStatus = (TextView) convertView
						.findViewById(R.id.item_devices_list_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.deviceName.setText(mPairedDevices.get(position)
					.getDeviceName());
			holder.deviceStatus.setText(mPairedDevices.get(position).getState());
			return convertView;
		}
	}

	private class TempTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Input shorter than two characters is ignored; every allowed value from 20 to 60 has
			// two digits.
			if (TextUtils.isEmpty(s.toString()) || s.toString().length() < 2) {
				return;
			}
			int tempValue = Integer.parseInt(s.toString());
			// An in-range value is saved, becomes the target and is sent to the device; an
			// out-of-range value resets the field to 20 and shows a toast while temp stays
			// unchanged.
			if (tempValue >= 20 && tempValue <= 60) {
				sp.edit().putInt("temp", tempValue).commit();
				temp = tempValue;
				bLeService.setConsTemp(tempValue, false);
				closeKeyboard(controlMainLayout);
			} else {
				closeKeyboard(controlMainLayout);
				setTempValue();
				Toast.makeText(mActivity, "请输入20-60之间的数值", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Caches a row's name and state views so getView skips findViewById on recycled rows.
	 */
	private class ViewHolder {

		TextView deviceName;
		TextView deviceStatus;

	}

}
