/*
 * Fixes the setup order for every subclass activity: initView builds the views before initData
 * runs, so data setup can rely on them.
 */
package cn.calvalia.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity基类: onCreate中先初始化界面再初始化数据
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	protected abstract void initView();

	protected abstract void initData();
}
