/*
 * Hosts the home screen: a five-tab RadioGroup swaps the fragments held in one array, and a
 * title-bar button opens a personal-center menu that launches one of seven pages with the saved
 * user info. On creation it binds BluetoothLeService, sets the shared bind flag once connected and
 * broadcasts that. It also listens for an exit broadcast that returns to login, and shows a guide
 * once on first entry. replaceFragment is the single path for switching tabs, whether from code or
 * from a tap.
 */
package cn.calvalia.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import cn.calvalia.BaseApplication;
import cn.calvalia.R;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.ble.BluetoothLeService;
import cn.calvalia.fragment.ControlDeviceFragment;
import cn.calvalia.fragment.HealthcareFragment;
import cn.calvalia.fragment.SearchDeviceFragment;
import cn.calvalia.fragment.ShopFragment;
import cn.calvalia.fragment.SportFragment;
import cn.calvalia.utils.UserInfoTools;

/**
 * 首页面: 标题栏、底部五个标签页, 绑定蓝牙服务
 */
public class MainActivity extends BaseActivity implements OnCheckedChangeListener {

	/**
	 * Its radio buttons, in child order, map one-to-one onto the indexes of the fragments array.
	 */
	public RadioGroup main_tab;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	public BluetoothLeService bluetoothLeService;

	// 0: 设备控制 1: 搜索设备 2: 运动 3: 商城 4: 资讯
	private Fragment[] fragments = { new ControlDeviceFragment(),
			new SearchDeviceFragment(), new SportFragment(), new ShopFragment(),
			new HealthcareFragment() };

	private static final String[] CENTER_ITEMS = { "个人信息", "我的设备", "安全中心",
			"意见反馈", "系统设置", "使用指南", "关于" };

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is initialized before the flag is raised and the broadcast sent, so
			// anything reacting to either finds it ready.
			bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			bluetoothLeService.initialize();
			BaseApplication.isServiceBind = true;
			sendBroadcast(new Intent("com.xiangbo.ble.ACTION_BIND_SERVICE_SUCCESS"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bluetoothLeService = null;
			BaseApplication.isServiceBind = false;
		}
	};

	// 系统设置中退出登录时关闭首页面
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing the task removes this and every other activity under the new login screen;
			// finish() ends this one explicitly as well.
			startActivity(new Intent(MainActivity.this, LoginActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		}
	};

	@Override
	protected void initView() {
		setContentView(R.layout.activity_main);
		main_tab = (RadioGroup) findViewById(R.id.main_tab);
		main_tab.setOnCheckedChangeListener(this);
		Button personalBtn = (Button) findViewById(R.id.tb_gr);
		personalBtn.setText("我的");
		personalBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPersonalCenter();
			}
		});
	}

	@Override
	protected void initData() {
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(exitReceiver, new IntentFilter("com.xiangbo.ble.ACTION_EXIT_MAIN_ACTIVITY"));
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		// Tab 0 is shown first; this needs main_tab, which initView has already looked up.
		replaceFragment(0);

		// 第一次进入首页面时显示使用引导
		SharedPreferences sp = getSharedPreferences("xiwang_config", MODE_PRIVATE);
		if (sp.getBoolean("first_main", true)) {
			// commit writes synchronously, so the flag is already false when the guide opens and
			// the guide appears only once.
			sp.edit().putBoolean("first_main", false).commit();
			startActivity(new Intent(this, Guide1Activity.class));
		}
	}

	/**
	 * 切换到第index个标签页
	 */
	public void replaceFragment(int index) {
		// 标题栏恢复默认，各标签页再设置自己需要的
		findViewById(R.id.tb_title_ll).setOnClickListener(null);
		// The shared title bar is reset before switching: its click listener is cleared, the share
		// button hidden and the title taken from the tab's text. The new fragment may then
		// override these.
		findViewById(R.id.tb_share).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tb_title)).setText(((RadioButton) main_tab.getChildAt(index)).getText());
		getFragmentManager().beginTransaction()
				.replace(R.id.main_content, fragments[index]).commitAllowingStateLoss();
		// Runs the replacement now, so the fragment's view is created after the defaults above and
		// can set its own title.
		getFragmentManager().executePendingTransactions();
		// The listener is detached while the button is checked; otherwise setChecked would call
		// onCheckedChanged and re-enter replaceFragment.
		main_tab.setOnCheckedChangeListener(null);
		((RadioButton) main_tab.getChildAt(index)).setChecked(true);
		main_tab.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Turns the checked id into a position among the group's children, e.g. the third button
		// gives index 2, the sport fragment.
		replaceFragment(group.indexOfChild(group.findViewById(checkedId)));
	}

	private void showPersonalCenter() {
		new AlertDialog.Builder(this).setTitle("个人中心")
				.setItems(CENTER_ITEMS, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserInfo userInfo = new UserInfoTools(MainActivity.this).loadUserInfoFromSp();
						// Indexed by which, parallel to CENTER_ITEMS: item 1, 我的设备, opens
						// MyDeviceActivity.
						Class<?>[] targets = { PersonalInfoActivity.class, MyDeviceActivity.class,
								SafeCenterActivity.class, FeedbackActivity.class,
								SysSettingActivity.class, UserGuideActivity.class, AboutActivity.class };
						Intent intent = new Intent(MainActivity.this, targets[which]);
						intent.putExtra("userInfo", userInfo);
						// The uid is also passed on its own as a string under the key UID.
						intent.putExtra("UID", userInfo.getUid() + "");
						startActivity(intent);
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		unbindService(mServiceConnection);
		// Unbinding does not trigger onServiceDisconnected, so the flag is cleared here by hand.
		BaseApplication.isServiceBind = false;
		super.onDestroy();
	}
}
