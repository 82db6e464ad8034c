/*
 * Shows a popup without a title whose only content is a device list; the caller supplies the
 * adapter and the item click handling.
 */
package cn.calvalia.popup;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 标题栏下拉的设备列表
 */
public class DevicePopupWindow extends BasePopupWindow {

	public DevicePopupWindow(Context context, ListAdapter adapter,
			AdapterView.OnItemClickListener listener) {
		super(context, null);
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		panel.addView(listView);
	}
}
