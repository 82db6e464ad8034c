/*
 * Lists Bluetooth LE devices in two lists: previously connected ones in a swipeable list and newly
 * discovered ones in a plain list. The user can connect, rename or forget them. initView binds
 * BluetoothLeService, whose binder callback starts a scan, and registers a receiver that turns the
 * service's connect, disconnect and device-found broadcasts into list moves, state labels and RSSI
 * ordering. Known MAC addresses persist in SharedPreferences as the "mac_set" string set, each
 * address also keying its display name, and "current_device_mac" records the connected one.
 * BaseApplication.currentBleAddress is the shared marker the code compares against to decide which
 * device counts as connected.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.BaseApplication;
import cn.calvalia.R;
import cn.calvalia.adapter.DeviceListAdapter;
import cn.calvalia.ble.BluetoothLeService;
import cn.calvalia.ble.bean.BleDevice;
import cn.calvalia.popup.EditTextPopup;
import cn.calvalia.utils.UIUtils;
import cn.calvalia.view.PromptManager;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyDeviceActivity extends BaseActivity implements View.OnClickListener{

    protected static final String TAG = "bleSevice";
    private Handler mainHandler;
    private SharedPreferences sp;
    private BroadcastReceiver receiver;
    /**
     * Devices reported by scans that are not in the paired list; kept sorted by RSSI and handed to
     * mNewDevicesAdapter, so click positions index straight into this list.
     */
    private ArrayList<BleDevice> mNewDevices = new ArrayList<BleDevice>();
    private DeviceListAdapter mPairedDevicesAdapter;
    private DeviceListAdapter mNewDevicesAdapter;
    /**
     * Device the user last tapped to connect; the connected broadcast uses it to move the device
     * into the paired list and to save its name under its MAC.
     */
    private BleDevice currentConnectDevice;
    private ProgressDialog alertDialog;
    private SwipeMenuListView paredDeviceLv;
    private ListView newDeviceLv;
    /**
     * In-memory copy of the "mac_set" preference; it stays null until a saved set exists or the
     * first connection creates one, and every change is written back as a whole set.
     */
    private Set<String> macSet;


    /**
     * Null until onServiceConnected runs, which is why the click handlers check it before use.
     */
    public BluetoothLeService bLeService;

    /**
     * Paired devices rebuilt from preferences in initView; a state is "已连接" for the current
     * address, "不可连接" until a scan reports the device, and "可连接" after one does.
     */
    private ArrayList<BleDevice> mPairedDevices = new ArrayList<BleDevice>();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_device);
        // Set here and cleared in onDestroy, so code elsewhere can tell this screen is open.
        BaseApplication.isMyDeviceShowing = true;
        Intent gattServiceIntent = new Intent(UIUtils.getContext(), BluetoothLeService.class);
        // Binding completes asynchronously; bLeService is only assigned later in conn, so nothing
        // else in initView can use the service.
        bindService(gattServiceIntent, conn, BIND_AUTO_CREATE);
        TextView tv_title = (TextView) findViewById(R.id.tb_title);
        tv_title.setText("我的设备");
        Button back = (Button)findViewById(R.id.tb_gr);
        back.setBackgroundResource(R.drawable.return1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mainHandler = UIUtils.getMainHandler();
        sp = getSharedPreferences("xiwang_config", Context.MODE_PRIVATE);
        registerReceiver();
        paredDeviceLv = (SwipeMenuListView) findViewById(R.id.mydevice_pared_lv);
        newDeviceLv = (ListView) findViewById(R.id.mydevice_new_lv);
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // 第一個按鈕
                SwipeMenuItem renameItem = new SwipeMenuItem(
                        getApplicationContext());

                // 設定按鈕背景色
                renameItem.setBackground(new ColorDrawable(Color.rgb(201, 201,
                        206)));

                // 設定按鈕寬度
                renameItem.setWidth(UIUtils.dip2px(90));

                renameItem.setTitle("改名");
                renameItem.setTitleSize(18);
                renameItem.setTitleColor(Color.WHITE);

                // 加入menu
                menu.addMenuItem(renameItem);

                // 第二個按鈕
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                        37)));
                deleteItem.setWidth(UIUtils.dip2px(90));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitle("删除");
                menu.addMenuItem(deleteItem);
            }
        };
        paredDeviceLv.setMenuCreator(creator);
        paredDeviceLv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Index 0 is the rename item, added first in the creator; a new name is
                        // kept only when non-empty and is saved under the device's MAC, the same
                        // key initView reads names from.
                        EditTextPopup editTextPopup = new EditTextPopup(MyDeviceActivity.this, "改 名", new EditTextPopup.EditTextOnSubmitListener() {
                            @Override
                            public void onSubmit(String text) {
                                if (!TextUtils.isEmpty(text)) {
                                    BleDevice bleDevice = mPairedDevices.get(position);
                                    bleDevice.setDeviceName(text);
                                    mPairedDevicesAdapter.notifyDataSetChanged();
                                    sp.edit().putString(bleDevice.getMacAddress(), text).commit();
                                }
                            }
                        });
                        editTextPopup.showAtLocation(MyDeviceActivity.this.findViewById(R.id.mydevice_layout), Gravity.CENTER, 0, 0);
                        break;
                    case 1:
                        BleDevice bleDevice = mPairedDevices.get(position);
                        // The connected device cannot be forgotten; any other one is dropped from
                        // the list, from macSet and from its saved name, then the whole "mac_set"
                        // value is rewritten.
                        if (bleDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                            Toast.makeText(MyDeviceActivity.this, "连接状态，不能删除", Toast.LENGTH_SHORT).show();
                        } else {
                            mPairedDevices.remove(bleDevice);
                            mPairedDevicesAdapter.notifyDataSetChanged();
                            macSet.remove(bleDevice.getMacAddress());
                            sp.edit().remove(bleDevice.getMacAddress()).commit();
                            sp.edit().remove("mac_set").commit();
                            sp.edit().putStringSet("mac_set", macSet).commit();
                        }
                        // Restarting the scan lets a forgotten device that is still in range come
                        // back through the device-found broadcast, this time into the new-device
                        // list because it is no longer paired.
                        if (bLeService != null) {
                            bLeService.scanLeDevice(false);
                            bLeService.scanLeDevice(true);
                        }
                        break;
                }
                return false;
            }
        });
        mPairedDevicesAdapter = new DeviceListAdapter(this);
        mNewDevicesAdapter = new DeviceListAdapter(this);
        newDeviceLv.setAdapter(mNewDevicesAdapter);
        paredDeviceLv.setAdapter(mPairedDevicesAdapter);
        newDeviceLv.setOnItemClickListener(mNewDeviceClickListener);
        paredDeviceLv.setOnItemClickListener(mParedDeviceClickListener);

        // Rebuild the paired list from the saved MAC set; the order follows the set's iteration
        // order until scan results sort it by RSSI.
        macSet = sp.getStringSet("mac_set", null);
        if (macSet != null) {
            List<String> list = new ArrayList<String>(macSet);
            for (int i = 0; i < list.size(); i++) {
                String mac = list.get(i);
                Log.d("bleSevice", "====MyDeviceActivity--连接过的设备====" + mac);
                String deviceName = sp.getString(mac, "");
                BleDevice bLeDevice = new BleDevice();
                bLeDevice.setMacAddress(mac);
                bLeDevice.setDeviceName(deviceName);
                // Only the device matching the shared current address starts as connected; all
                // others start as not connectable until a scan reports them.
                if (bLeDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                    bLeDevice.setState("已连接");
                } else {
                    bLeDevice.setState("不可连接");
                }
                mPairedDevices.add(bLeDevice);
            }
            mPairedDevicesAdapter.setData(mPairedDevices);
        }
        paredDeviceLv.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // Stopping the scan stops found-device broadcasts from re-sorting and refreshing
                // the paired list while a row is being swiped; it starts again when the swipe ends.
                if (bLeService.mScanning) {
                    bLeService.scanLeDevice(false);
                }
            }

            @Override
            public void onSwipeEnd(int position) {
                if (!bLeService.mScanning) {
                    bLeService.scanLeDevice(true);
                }
            }
        });
        Button quitBt = (Button) findViewById(R.id.mydevice_exit_btn);
        quitBt.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    private ServiceConnection conn = new ServiceConnection() {
        // service断开连接后回调该方法
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        // service绑定成功后回调该方法
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // initialize runs before the first scan, and scanning only starts once the service
            // reference exists.
            bLeService = ((BluetoothLeService.LocalBinder) service).getService();
            bLeService.initialize();
            bLeService.scanLeDevice(true);
        }
    };
    /**
     *     按rssi从大到小排列
     */
    private void sortDeviceByRssi(List<BleDevice> bLeList) {
        int size = bLeList.size();
        for (int i = size; i > 1; i--) {
            for (int j = 1; j < i; j++) {
                if ((bLeList.get(j).getRssi() < 0) && (bLeList.get(j).getRssi() > bLeList.get(j - 1).getRssi())) {
                    Collections.swap(bLeList, j - 1, j);
                }
            }
        }
    }

    private AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (bLeService != null) {
                // Positions map directly into mNewDevices because the adapter was given this list.
                // New devices get no state check: tapping one drops the current link, shows the
                // progress dialog, stops scanning and connects by MAC.
                currentConnectDevice = mNewDevices.get(position);
                if (currentConnectDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                    Toast.makeText(MyDeviceActivity.this, "已是连接状态", Toast.LENGTH_SHORT).show();
                } else {
                    bLeService.disconnect();
                    if (alertDialog == null) {
                        alertDialog = PromptManager.getProgressDialog(MyDeviceActivity.this, "", R.string.tip_loading);
                    }
                    alertDialog.show();
                    bLeService.scanLeDevice(false);
                    bLeService.connect(currentConnectDevice.getMacAddress());

                }
            }
        }
    };
    private AdapterView.OnItemClickListener mParedDeviceClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (bLeService != null) {
                currentConnectDevice = mPairedDevices.get(position);
                // A paired device must have been reported by the current scan ("可连接") before
                // tapping it connects; the connected one only gets a toast.
                if ("不可连接".equals(currentConnectDevice.getState())) {
                    Toast.makeText(UIUtils.getContext(), "当前状态不可连接", Toast.LENGTH_SHORT).show();
                } else if (currentConnectDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                    Toast.makeText(UIUtils.getContext(), "已是连接状态", Toast.LENGTH_SHORT).show();
                } else {
                    // Disconnect first so only one link is attempted; the scan is stopped before
                    // connect, and both the connected and the disconnected broadcast start it
                    // again.
                    bLeService.disconnect();
                    if (alertDialog == null) {
                        alertDialog = PromptManager.getProgressDialog(MyDeviceActivity.this,"", R.string.tip_loading);
                    }
                    alertDialog.show();
                    bLeService.scanLeDevice(false);
                    bLeService.connect(currentConnectDevice.getMacAddress());

                }
            }

        }
    };
    private View.OnTouchListener mParedDeviceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.xiangbo.ble.ACTION_BLE_NONSUPPORT".equals(action)) {
                    Toast.makeText(MyDeviceActivity.this, "BluetoothLE Non Support.", Toast.LENGTH_LONG).show();
                } else if ("com.xiangbo.ble.ACTION_GATT_CONNECTED".equals(action)) {
                    // The progress dialog closes 5 seconds after connecting unless a
                    // battery-status response closes it sooner.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        }
                    }, 5 * 1000);
                    if (currentConnectDevice != null) {
                        BaseApplication.currentBleName = currentConnectDevice.getDeviceName();
                        // Moves the tapped device from the new list to the paired list, judged by
                        // BleDevice equality; a device that is already paired stays where it is.
                        if (!mPairedDevices.contains(currentConnectDevice)) {
                            mPairedDevices.add(currentConnectDevice);
                            mNewDevices.remove(currentConnectDevice);
                        }
                    }
                    // Marks whichever paired entry matches the shared current address as
                    // connected.
                    for (BleDevice bleDevice : mPairedDevices) {
                        if (bleDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                            bleDevice.setState("已连接");
                        }
                    }
                    mPairedDevicesAdapter.setData(mPairedDevices);
                    mNewDevicesAdapter.setData(mNewDevices);
                    if (macSet == null) {
                        macSet = new HashSet<String>();
                    }
                    // Persists the connected address into the MAC set, the current-device key and,
                    // when a tapped device is known, its name under the MAC key; an empty address
                    // is not added to the set.
                    if (!TextUtils.isEmpty(BaseApplication.currentBleAddress)) {
                        macSet.add(BaseApplication.currentBleAddress);
                    }
                    sp.edit().putString("current_device_mac", BaseApplication.currentBleAddress).commit();
                    if (currentConnectDevice != null) {
                        sp.edit().putString(BaseApplication.currentBleAddress, currentConnectDevice.getDeviceName()).commit();
                    }
                    sp.edit().remove("mac_set").commit();
                    Log.d(TAG, "连接成功！");
                    sp.edit().putStringSet("mac_set", macSet).commit();
                    // Stops any running scan before starting a fresh one, since scanning was
                    // halted for the connect and list membership has changed.
                    if (bLeService.mScanning) {
                        bLeService.scanLeDevice(false);
                    }
                    bLeService.scanLeDevice(true);

                } else if ("com.xiangbo.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                    Log.d(TAG, "断开连接！");
                    BaseApplication.currentBleName = "蓝海电子";
                    // The connected paired entry becomes not connectable and the shared address is
                    // cleared; a device still in range returns to "可连接" on its next scan report.
                    for (BleDevice bleDevice : mPairedDevices) {
                        if (bleDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                            bleDevice.setState("不可连接");
                            BaseApplication.currentBleAddress = null;
                        }
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        }
                    }, 5 * 1000);

                    sp.edit().putString("current_device_mac", "").commit();
                    if (bLeService.mScanning) {
                        bLeService.scanLeDevice(false);
                    }
                    bLeService.scanLeDevice(true);
                    mNewDevicesAdapter.notifyDataSetChanged();
                    mPairedDevicesAdapter.notifyDataSetChanged();
                } else if ("com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                } else if ("com.xiangbo.ble.BLE_DEVICE_FOUND".equals(action)) {
                    Log.d(TAG, "发现设备！");
                    BleDevice device = (BleDevice) intent.getSerializableExtra("extra_device");
                    // Found devices that are already paired are updated in place, and others join
                    // the new list once; while the paired list is empty, every found device goes
                    // to the new list.
                    if (mPairedDevices != null && mPairedDevices.size() > 0) {
                        if (mPairedDevices.contains(device)) {
                            Log.d(TAG, "已存在！");
                            for (BleDevice bleDevice : mPairedDevices) {
                                // The connected entry is checked first, so if the found device is
                                // the connected one it keeps "已连接" and its RSSI is not updated.
                                if (bleDevice.getMacAddress().equals(BaseApplication.currentBleAddress)) {
                                    bleDevice.setState("已连接");
                                    mPairedDevicesAdapter.notifyDataSetChanged();
                                } else if (bleDevice.getMacAddress().equals(device.getMacAddress())) {
                                    bleDevice.setState("可连接");
                                    bleDevice.setRssi(device.getRssi());
                                }
                            }
                            // Re-sort after the RSSI update; this reordering is what the swipe
                            // listener pauses scanning to avoid.
                            sortDeviceByRssi(mPairedDevices);
                            mPairedDevicesAdapter.notifyDataSetChanged();
                        } else {
                            // Devices already in the new list are not updated, so their RSSI stays
                            // at the first reading.
                            if (!mNewDevices.contains(device)) {
                                mNewDevices.add(device);
                                sortDeviceByRssi(mNewDevices);
                                mNewDevicesAdapter.setData(mNewDevices);

                            }
                        }
                    } else {
                        if (!mNewDevices.contains(device)) {
                            mNewDevices.add(device);
                            sortDeviceByRssi(mNewDevices);
                            mNewDevicesAdapter.setData(mNewDevices);

                        }
                    }
                } else if ("com.xiangbo.ble.ACTION_RESPONSE_TEMP_BATTERY_STATUS".equals(action)) {
                    // A battery-status response ends the connect wait early by closing the dialog.
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("com.xiangbo.ble.ACTION_BLE_NONSUPPORT");
        filter.addAction("com.xiangbo.ble.ACTION_GATT_CONNECTED");
        filter.addAction("com.xiangbo.ble.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.xiangbo.ble.BLE_DEVICE_FOUND");
        filter.addAction("com.xiangbo.ble.ACTION_RESPONSE_TEMP_BATTERY_STATUS");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View v) {
        // Disconnecting here changes no UI directly; the disconnected broadcast then updates the
        // states and lists.
        if (v.getId() == R.id.mydevice_exit_btn) {
            if (bLeService != null) {
                bLeService.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The bLeService reference outlives the unbind and is used below to stop scanning, so the
        // scan does not keep running after this screen is gone.
        unbindService(conn);
        unregisterReceiver(receiver);
        BaseApplication.isMyDeviceShowing = false;
        if (bLeService != null) {
            bLeService.scanLeDevice(false);
        }
        super.onDestroy();
    }
}
