/*
 * Second guide page: a tap anywhere on its root finishes it, returning to whatever screen lies
 * below it in the back stack.
 */
package cn.calvalia.activity;

import android.view.View;
import android.view.View.OnClickListener;

import cn.calvalia.R;

/**
 * 引导界面2
 */
public class Guide2Activity extends BaseActivity {
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_guide2);
		findViewById(R.id.activity_guide2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void initData() {
		
	}
	
}
