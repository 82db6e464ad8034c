/*
 * Feeds a list view with Bluetooth LE devices, one row per device showing a 1-based index, its
 * state and a name. Rows are recycled through a ViewHolder kept as the view's tag. The name shown
 * is an alias saved in shared preferences under the device's MAC address, or the device's own name
 * when none is saved.
 */
package cn.calvalia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.calvalia.R;
import cn.calvalia.ble.bean.BleDevice;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<BleDevice> devices = new ArrayList<BleDevice>();
	private SharedPreferences sp;


	public DeviceListAdapter(Context context) {
		this.mContext = context;
		 sp = mContext.getSharedPreferences("xiwang_config", Context.MODE_PRIVATE);
	}

	public int getCount() {
		return devices.size();
	}

	/**
	 * Keeps the caller's list object itself rather than a copy, then asks the list to redraw.
	 */
	public void setData(ArrayList<BleDevice> devices) {
		this.devices = devices;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return devices.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fragment_device, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_num = (TextView) convertView.findViewById(R.id.item_device_number);
			viewHolder.tv_status = (TextView) convertView.findViewById(R.id.item_device_state);
			viewHolder.tv_devicename = (TextView) convertView.findViewById(R.id.item_device_name);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Position is 0-based, so row 0 shows 1; adding "" makes the int text, since setText(int)
		// would look up a string resource instead.
		viewHolder.tv_num.setText(position + 1 + "");

		viewHolder.tv_status.setText(devices.get(position).getState());
		String macAddress = devices.get(position).getMacAddress();
		/**
		 * 尝试读取已经保存的别名
		 */
		String strname = sp.getString(macAddress, "");
		// An empty stored value counts as no alias, so the original name is shown.
		if(strname.equals("")){
			/**
			 * 如果没有，显示原名
			 */
			viewHolder.tv_devicename.setText(devices.get(position).getDeviceName());
		}else{
			/**
			 * 如果有，显示别名
			 */
			viewHolder.tv_devicename.setText(strname);
		}

		return convertView;
	}
	class ViewHolder {
		TextView tv_num;
		TextView tv_status;
		TextView tv_devicename;
	}
}
