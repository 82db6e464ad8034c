/*
 * Runs as a bound Android service that scans for BLE devices, connects to one over GATT, and
 * exchanges short command frames with it, reporting scan results, connection changes and parsed
 * replies as broadcast intents. Commands pass through writeDataBefore into a small queue and are
 * written one at a time by writeData. The mBusy flag blocks further writes until a notification
 * arrives, the link comes up, or the resend timer on mHandler fires. Replies arrive in
 * onCharacteristicChanged, which drops the acknowledged command, and then in paraseData, posted to
 * mHandler, which decodes status frames and sends the next queued command. Writes are dropped
 * until service discovery has found the write characteristic.
 */
package cn.calvalia.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.calvalia.BaseApplication;
import cn.calvalia.ble.bean.BleDevice;
import cn.calvalia.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Scan length in milliseconds: scanLeDevice(true) stops the scan 10 s after starting it.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Values returned by getCurrentConnState; STATE_BLE_READY is set only once both the write and
     * notify characteristics are found.
     */
    private static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_BLE_READY = 3;

    private String mBluetoothDeviceAddress;
	private BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    protected BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * True while a written command awaits its reply; writeData drops any write while it is set,
     * and it is cleared by a notification, a new connection or the resend timer.
     */
    private boolean mBusy;

    public boolean mScanning;

    /**
     * Array last handed to the write characteristic; acknowledgement matching and the resend timer
     * both use this same array.
     */
    private byte[] mData = new byte[20];

    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * First byte of every outgoing command, and of the replies that can cancel a pending resend.
     */
    private byte CMD_HEADER = 0x14;

    /**
     * Wait in milliseconds before a resend: 50 * 1000 = 50 s.
     */
    private final long REPONSE_TIME = 50 * 1000;
    private final int RESEND = 0xa1;
    /**
     * Counts resends of the current command; reset by a matching reply or after the fifth resend.
     */
    private int reWriteCount;

    /**
     * FIFO of commands awaiting a reply, capped at 10 by writeDataBefore; entries are found and
     * removed by reference, not by content.
     */
    private LinkedList<byte[]> cachePool = new LinkedList<byte[]>();

    /**
     * Created with no explicit looper, so it runs on the thread that constructs the service; it
     * carries the resend timer, the scan stop and the deferred parsing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESEND:
                    mBusy = false;
                    // Example: five expiries cause resends 1 through 5, each arming another timer
                    // through writeData; the sixth expiry lands in the else branch.
                    if (reWriteCount < 5) {
                        reWriteCount++;
                        Log.v(TAG, "重发" + reWriteCount);
                        writeData(mData, true);
                    } else {
                        reWriteCount = 0;
                        // equals on an array compares identity, so the head is dropped only if it
                        // is the very array last written; nothing is sent here afterwards, so the
                        // next queued command waits for a notification or a new write.
                        if (cachePool.size() > 0
                                && cachePool.getFirst().equals(mData)) {
                            Log.w(TAG, "未收到回复，移除缓存"
                                    + StringUtils.bytes2hex(mData));
                            cachePool.removeFirst();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Hands the bound client the service instance; when the system lacks the BLE feature it also
     * broadcasts a no-support action, but still returns the instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                // BLE不支持
                broadcastUpdate("com.xiangbo.ble.ACTION_BLE_NONSUPPORT");
            }
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Because close runs here, every unbind ends the device link.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        // such that resources are cleaned up properly. In this particular
        // example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Closes and forgets the GATT client, then switches the Bluetooth adapter off if it is on;
     * with no GATT client nothing happens, the adapter included.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }

        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     * 
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "无法初始化BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call even when the manager is cached.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "无法获取BluetoothAdapter.");
            return false;
        }

        // enable() only requests that the adapter be turned on and returns before the radio is up,
        // yet initialize still reports true.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        return true;
    }

    /**
     * Lazily initializes; the result can still be null if initialize fails.
     */
    public BluetoothAdapter getBletoothAdapter() {
        if (mBluetoothAdapter == null) {
            initialize();
        }
        return mBluetoothAdapter;
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
            final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra("extra_data", "");
        sendBroadcast(intent);
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     * 
     * @param characteristic
     *            The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Does nothing before connect has created a GATT client; any result would arrive in
        // onCharacteristicRead, which is empty here.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "蓝牙适配器未初始化.");
            return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     * 
     * @param characteristic
     *            Characteristic to act on.
     * @param enabled
     *            If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "蓝牙适配器未初始化.");
            return;
        }

        // Local registration only routes notifications to the callback; the device starts sending
        // once the client configuration descriptor is written with the enable value.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(BleConstant.CONFIG_DESCRIPTOR_UUID);
        descriptor
                .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This
     * should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     * 
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close; otherwise whatever services the last discovery
        // found.
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * These callbacks run on a Bluetooth binder thread rather than mHandler's thread, so parsing
     * is handed to mHandler.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Clearing mBusy lets queued writes go out after a reconnect, since a write
                // pending at disconnect never got its reply.
                mBusy = false;
                intentAction = "com.xiangbo.ble.ACTION_GATT_CONNECTED";
                mConnectionState = STATE_CONNECTED;
                // Publishes the address most recently passed to connect as the app-wide current
                // device.
                BaseApplication.currentBleAddress = mBluetoothDeviceAddress;
                broadcastUpdate(intentAction);
                Log.i(TAG, "连接到GATT服务.");
                // 尝试启动服务发现
                Log.i(TAG, "试图启动服务发现:"
                        + mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Both characteristics are nulled so onServicesDiscovered looks them up again on
                // the next connection; writes are dropped meanwhile.
                mNotifyCharacteristic = null;
                mWriteCharacteristic = null;
                intentAction = "com.xiangbo.ble.ACTION_GATT_DISCONNECTED";
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "从GATT服务上断开.");
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the service with SERVICE_UUID is used; if it is absent, the state stays
                // STATE_CONNECTED but the discovery broadcast is still sent.
                BluetoothGattService mBluetoothGattService = mBluetoothGatt
                        .getService(BleConstant.SERVICE_UUID);
                if (mBluetoothGattService != null) {
                    if (mWriteCharacteristic == null) {
                        mWriteCharacteristic = mBluetoothGattService
                                .getCharacteristic(BleConstant.WRITE_CHARACTER);
                    }
                    // Notifications are enabled only when the notify characteristic is first
                    // looked up on a connection.
                    if (mNotifyCharacteristic == null) {
                        mNotifyCharacteristic = mBluetoothGattService
                                .getCharacteristic(BleConstant.NOTIFY_CHARACTER);
                        setCharacteristicNotification(mNotifyCharacteristic,
                                true);
                        Log.d(TAG, "通道开启成功！");
                    }
                    // STATE_BLE_READY requires both lookups to have succeeded.
                    if (mWriteCharacteristic != null
                            && mNotifyCharacteristic != null) {
                        mConnectionState = STATE_BLE_READY;
                    }
                }

                broadcastUpdate("com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {}

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Any notification, even one matching no command, frees the write path.
            mBusy = false;
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 1 && data[0] == CMD_HEADER) {
                Log.i(TAG, "收到回复-->" + StringUtils.bytes2hex(data));
                // A reply acknowledges a command when its code is the command code plus one: 0x02
                // for 0x01, 0x41 for 0x40, 0x43 for 0x42, 0x49 for 0x48; comparing with mData[1]
                // means only the last written command can be acknowledged.
                if ((data[1] == 0x02 && mData[1] == 0x01)
                        ||(data[1] == 0x41 && mData[1] == 0x40)
                        || (data[1] == 0x43 && mData[1] == 0x42)
                        || (data[1] == 0x49 && mData[1] == 0x48)) {
                    removeResendCmd();
                }
            }
            // Every notification, whatever its header, is handed to paraseData on mHandler's
            // thread.
            paraseDataBefore(data);
        }
    };

    /**
     * Starts an asynchronous connection and returns true only if mConnectionState is already
     * STATE_BLE_READY when connectGatt returns; the new attempt's outcome arrives later through
     * broadcasts. Returns false for a null adapter or address.
     */
    public boolean connect(final String address) {
        boolean connectResult = false;
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "蓝牙未初始化或未指定地址.");
            return connectResult;
        }

        // Any earlier GATT client is closed first and the characteristics cleared, so discovery on
        // the new link looks them up afresh.
        if (mBluetoothGatt != null) {
            mWriteCharacteristic = null;
            mNotifyCharacteristic = null;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        } 

        final BluetoothDevice device = mBluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "设备未找到,不能连接.");
            return connectResult;
        }
        // autoConnect true lets the system connect whenever the device becomes available, instead
        // of a direct attempt that times out.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        Log.d(TAG, "试图创建新的连接.");
        mBluetoothDeviceAddress = address;
        if(mConnectionState == STATE_BLE_READY){
            connectResult = true;
        }
        return connectResult;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter或mBluetoothGatt未初始化");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    public void scanLeDevice(final boolean enable) {
        if (enable) {
            // The stop is scheduled before the scan starts, so a scan started with true ends after
            // SCAN_PERIOD unless stopped earlier with false.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Index 15 is read below, so at least 16 bytes are needed.
            if (scanRecord == null || scanRecord.length < 16) {
                return;
            }
            Log.d(TAG, scanRecord.toString());
            String address = decodeMacAddress(scanRecord);
            // Keeps only devices whose advertisement carries their own MAC in bytes 9 to 14,
            // stored in reverse order; others are ignored.
            if (device.getAddress().equals(address)) {
                // Byte 15 picks a display name for values 0, 16, 32 and 48; any other value falls
                // back to the name the device reports.
                int type = scanRecord[15];
                BleDevice deviceFound = new BleDevice();
                deviceFound.setMacAddress(device.getAddress());
                deviceFound.setState("可连接");
                deviceFound.setRssi(rssi);
                switch (type) {
                    case 0:
                        deviceFound.setDeviceName("智能暖贴");
                        break;
                    case 16:
                        deviceFound.setDeviceName("智能理疗护腰");
                        break;
                    case 32:
                        deviceFound.setDeviceName("智能理疗护膝");
                        break;
                    case 48:
                        deviceFound.setDeviceName("智能发热服");
                        break;
                    default:
                        deviceFound.setDeviceName(device.getName());
                        break;
                }
                // The device travels as a Serializable extra, so BleDevice must implement
                // Serializable.
                Intent intent = new Intent("com.xiangbo.ble.BLE_DEVICE_FOUND");
                Bundle b = new Bundle();
                b.putSerializable("extra_device", deviceFound);
                intent.putExtras(b);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Queues the command unless 10 are already waiting, then tries to write it at once; if a write
     * is pending, writeData drops it and it goes out later from the queue via paraseData. With a
     * full queue the command is tried once but not kept.
     */
    protected void writeDataBefore(byte[] data, boolean resend) {
        if (cachePool.size() < 10) {
            cachePool.addLast(data);
        }
        writeData(data, resend);
    }

    /** Builds the MAC address from bytes 14 down to 9 of the advertisement data. */
    protected String decodeMacAddress(byte[] advData) {
        // Example: bytes 9 to 14 of 0x5F, 0x4E, 0x3D, 0x2C, 0x1B, 0x0A are read from 14 down to 9
        // and give "0A:1B:2C:3D:4E:5F"; each byte is masked to 0..255 and padded to two hex
        // digits, and only byte 9 gets no trailing colon.
        if (advData == null || advData.length < 15) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 14; i >= 9; i--) {
            if (i != 9) {
                String v = Integer.toHexString(advData[i] & 0xFF);
                if (v.length() <= 1) {
                    v = "0" + v;
                }
                sb.append(v);
                sb.append(":");
            } else {
                String v = Integer.toHexString(advData[i] & 0xFF);
                if (v.length() <= 1) {
                    v = "0" + v;
                }
                sb.append(v);
            }
        }
        // Uppercase so the result compares equal to BluetoothDevice.getAddress(), which uses
        // uppercase hex.
        return sb.toString().toUpperCase();
    }

    /**
     * Sends one command; while busy, or before the write characteristic and GATT client exist,
     * nothing happens, not even a timer.
     */
    protected void writeData(byte[] data, boolean resend) {
        Log.i(TAG, "写入数据" + StringUtils.bytes2hex(data) + "  mBusy = " + mBusy);
        if (mBusy || mWriteCharacteristic == null || mBluetoothGatt == null) {
            return;
        }
        // The resend timer is armed before the write; only removeResendCmd or its own firing
        // cancels it.
        if (resend) {
            mHandler.sendEmptyMessageDelayed(RESEND, REPONSE_TIME);
        }
        mBusy = true;
        // Later acknowledgement and queue removal match this array by reference.
        mData = data;
        mWriteCharacteristic.setValue(data);
        // mBusy stays set until a notification, a new connection or the timer clears it.
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Moves parsing and queue draining onto mHandler's thread.
     */
    private void paraseDataBefore(final byte[] value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                paraseData(value);
            }
        });
    }

    public void paraseData(byte[] value) {
        // Command code from byte 1, sign-extended; null or shorter frames get -1 and skip parsing
        // but still drain the queue.
        final int cmd = (value != null && value.length > 1) ? value[1] : -1;
        switch (cmd) {
        		case 0x44: // 查询当前温度，电池电量
        			// The 0x44 status frame is read up to index 16, so it needs 17 bytes; shorter
        			// ones are ignored.
        			if (value.length < 17) {
        				break;
        			}
        			final int tempLow = value[2];
        			final int tempHigh = value[3];        			
        			// Little-endian hundredths of a degree with a signed high byte, rounded to
        			// whole degrees: low 0xB8 and high 0x0B give 0x0BB8 = 3000, 3000 / 100.0 + 0.5
        			// = 30.5, truncated to 30.
        			final int currentTemp = (int) ((tempHigh << 8 | (tempLow & 0xff)) / 100.0f +0.5 );
        			Log.d("BLe","tempLow："+Integer.toHexString(tempLow)+"---tempHigh："+Integer.toHexString(tempHigh)+"---当前温度："+Integer.toHexString(currentTemp));
        			final int heatedState = value[4];
        			final int battery = value[5];
        			final int msg = value[7];
        			// Byte 7 holds flags: bit 0 for pre-heating, bit 1 for charging.
        			final boolean hasPreHeating = (msg & 1) == 1 ? true : false;
        			final boolean isCharging = (msg & 2) == 2 ? true : false;
        			// Four little-endian bytes, 9 to 12, with only the top byte left signed.
        			final int currentTime = ( (value[9] & 0xff) + ((value[10] & 0xff)<<8) +((value[11] & 0xff)<<16) + (value[12]<<24) );
        			// Two little-endian bytes in hundredths with integer division: 0x74, 0x0E give
        			// 3700 / 100 = 37; presetTemp uses the same layout in bytes 15 and 16.
        			final int consTemp = ( ((value[13] & 0xff) + (value[14]<<8) ) / 100 );
        			final int presetTemp = ( ((value[15] & 0xff) + (value[16]<<8) ) / 100 );
        			final Intent res4intent = new Intent(
        					"com.xiangbo.ble.ACTION_RESPONSE_TEMP_BATTERY_STATUS");
        			res4intent.putExtra("current_temp", currentTemp);
        			res4intent.putExtra("current_heated_status", heatedState);
        			res4intent.putExtra("current_battery", battery);
        			res4intent.putExtra("has_pre_heating", hasPreHeating);
        			res4intent.putExtra("is_charging", isCharging);
        			res4intent.putExtra("current_time", currentTime);
        			res4intent.putExtra("cons_temp", consTemp);
        			res4intent.putExtra("preset_temp", presetTemp);
        			sendBroadcast(res4intent);
        			break;
        }

        // Drains the queue one command per reply: the head is written unless a write is pending,
        // so a head still queued after an unmatched reply is sent again.
        if (cachePool.size() != 0 && !mBusy) {
            Log.i(TAG, "缓存池大小" + cachePool.size());
            Log.i(TAG,
            		"缓存数据发送-->" + StringUtils.bytes2hex(cachePool.getFirst()));
            writeData(cachePool.getFirst(), true);
        }
    }

    public int getCurrentConnState() {
        return mConnectionState;
    }

    /** 启动测温 */
    public void startMeasureTemp(boolean resend) {
        // Two-byte start command; its acknowledging reply code is 0x02.
        byte[] data = new byte[]{CMD_HEADER,0x01};
        writeDataBefore(data, resend);
    }

    /** 设置恒温 */
    public void setConsTemp(int consTemp, boolean resend) {
        // Sent big-endian in hundredths, the reverse of the status reply order: 37 gives 3700 =
        // 0x0E74, sent as 0x0E, 0x74. Above 655 the value no longer fits the two bytes and its
        // high bits are lost.
        int temp_H = consTemp * 100;
        byte temp_byte_H =  (byte) ((temp_H >> 8) & 0xff); //温度高8位
        byte temp_byte_L =  (byte) ((temp_H)  & 0xff);     //温度低8位
        byte[] data = new byte[]{CMD_HEADER, 0x40, temp_byte_H, temp_byte_L};
        writeDataBefore(data, resend);
    }

    /**
     * 停止测温
     */
    public void stopMeasureTemp(boolean resend) {
    	// Stop command; its acknowledging reply code is 0x43.
    	byte[] data = new byte[]{CMD_HEADER, 0x42};
        writeDataBefore(data, resend);
    }

    /**
     * 定时恒温
     * 
     * @param taskCmd 任务代码
     * @param currentTime 当前时间
     * @param startTime 启动时间
     * @param duration 持续时长
     * @param consTemp 恒温温度
     * @param resend 是否重发
     */
    public void setTimedHeating(int taskCmd, int currentTime, int startTime, int duration,
            int consTemp, boolean resend) {
        // Builds a 14-byte frame: header, 0x48, the task code cast to one byte, a fixed 0xF1, the
        // current time as four big-endian bytes, then start time, duration and temperature in
        // hundredths as two big-endian bytes each; wider values are truncated.
        int temp_H = consTemp * 100;

        byte currentTime_byte_HH = (byte) ((currentTime >> 24) & 0xff);
        byte currentTime_byte_HL = (byte) ((currentTime >> 16) & 0xff);
        byte currentTime_byte_LH = (byte) ((currentTime >> 8) & 0xff);
        byte currentTime_byte_LL = (byte) ((currentTime) & 0xff);

        byte startTime_byte_H = (byte) ((startTime >> 8) & 0xff);
        byte startTime_byte_L = (byte) ((startTime) & 0xff);

        byte time_byte_H = (byte) ((duration >> 8) & 0xff);
        byte time_byte_L = (byte) ((duration) & 0xff);

        byte temp_byte_H = (byte) ((temp_H >> 8) & 0xff); // 温度高8位
        byte temp_byte_L = (byte) ((temp_H) & 0xff); // 温度低8位

        byte[] data = new byte[]{CMD_HEADER, 0x48, (byte)taskCmd, (byte)0xf1, currentTime_byte_HH, currentTime_byte_HL, currentTime_byte_LH, currentTime_byte_LL,
        		startTime_byte_H, startTime_byte_L, time_byte_H, time_byte_L, temp_byte_H, temp_byte_L};
        writeDataBefore(data, resend);
    }

    /**
     * Runs on the GATT callback thread after a matching reply: cancels the pending resend timer,
     * resets the count, and drops the just-written array from the queue by reference.
     */
    private void removeResendCmd() {
        mHandler.removeMessages(RESEND);
        reWriteCount = 0;
        if (cachePool.contains(mData)) {
            Log.i(TAG, "移除缓存");
            cachePool.remove(mData);
        }
    }

}
