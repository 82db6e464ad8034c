/*
 * Static about-us screen: initView loads its layout, sets the title and makes the toolbar's left
 * button close the activity, while initData does nothing.
 */
package cn.calvalia.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.calvalia.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity{

	@Override
	protected void initView() {
		setContentView(R.layout.activity_about_us);
		TextView titleTv = (TextView) findViewById(R.id.tb_title);
		titleTv.setText("关于我们");
		Button back = (Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {
		
	}

}
