/*
 * First guide page: a tap anywhere on its root opens Guide2Activity and finishes this page, so
 * pressing back cannot return to it.
 */
package cn.calvalia.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import cn.calvalia.R;

/**
 * 引导界面1
 */
public class Guide1Activity extends BaseActivity {
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_guide1);
		findViewById(R.id.activity_guide1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Guide1Activity.this, Guide2Activity.class));
				finish();
			}
		});
	}
	
	@Override
	protected void initData() {
		
	}
	
}
