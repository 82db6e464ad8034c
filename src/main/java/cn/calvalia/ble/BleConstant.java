/*
 * Collects the Bluetooth LE UUIDs for one GATT service with its write and notify characteristics,
 * plus the broadcast action names and extra keys that components use to pass connection state,
 * received data and scan results.
 */
package cn.calvalia.ble;

import java.util.UUID;

public interface BleConstant {


	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor; writing to it enables
	 * notifications on a characteristic.
	 */
	static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE_CHARACTER = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY_CHARACTER = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");


	String ACTION_GATT_CONNECTED = "com.xiangbo.ble.ACTION_GATT_CONNECTED";//别换

	String ACTION_GATT_DISCONNECTED = "com.xiangbo.ble.ACTION_GATT_DISCONNECTED";//别换

	String ACTION_GATT_SERVICES_DISCOVERED = "com.xiangbo.ble.ACTION_GATT_SERVICES_DISCOVERED";////别换

	String ACTION_DATA_AVAILABLE = "com.xiangbo.ble.ACTION_DATA_AVAILABLE";//别换

	String ACTION_BLE_DEVICE_FOUND = "com.xiangbo.ble.BLE_DEVICE_FOUND";//别换

	String ACTION_BLE_NONSUPPORT = "com.xiangbo.ble.ACTION_BLE_NONSUPPORT";//别换
	
	String EXTRA_DATA = "extra_data";//别换


	String EXTRA_RSSI = "extra_rssi";//别换

	String EXTRA_SCAN_RECORD = "extra_scan_record";//别换

	String EXTRA_SOURCE = "extra_source";//别换

	String EXTRA_DEVICE = "extra_device";//别换

}
