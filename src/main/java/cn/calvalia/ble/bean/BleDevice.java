/*
 * Describes one scanned Bluetooth device with its name, state text and signal strength. Identity
 * is the MAC address alone: equals and hashCode ignore name, state and rssi, so a rescanned device
 * with a new rssi still matches its list entry.
 */
package cn.calvalia.ble.bean;

import java.io.Serializable;

/**
 * 蓝牙设备: 以MAC地址区分，列表的contains/remove按MAC比较
 */
public class BleDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String macAddress;
    private String deviceName;
    // "已连接" / "可连接" / "不可连接"
    private String state;
    private int rssi;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BleDevice)) {
            return false;
        }
        String other = ((BleDevice) o).macAddress;
        // Two devices whose addresses are both null count as equal.
        return macAddress == null ? other == null : macAddress.equals(other);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a null address hashes to 0, so equal devices always share a
        // hash.
        return macAddress == null ? 0 : macAddress.hashCode();
    }
}
