/*
 * Keeps process-wide state in static fields: the application context and a main-thread Handler,
 * both set in onCreate, plus Bluetooth flags that activities read and write directly. The two
 * getters return null until onCreate has run.
 */
package cn.calvalia;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

/**
 * 全局Application: 保存上下文、主线程Handler以及蓝牙连接的全局状态
 */
public class BaseApplication extends Application {

	// 欢迎页已显示过
	public static boolean welcomeShown;
	// 设备管理页面(MyDeviceActivity)正在前台
	public static boolean isMyDeviceShowing;
	// 蓝牙服务已绑定
	public static boolean isServiceBind;
	public static String currentBleAddress;
	public static String currentBleName;

	private static Context mContext;
	private static Handler mMainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mMainHandler = new Handler();
	}

	public static Context getContext() {
		return mContext;
	}

	public static Handler getMainHandler() {
		return mMainHandler;
	}
}
