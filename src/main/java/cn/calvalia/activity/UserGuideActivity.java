/*
 * Static user-guide screen that sets its layout, titles the bar and wires the back button to
 * finish; initData does nothing.
 */
package cn.calvalia.activity;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.calvalia.R;

/**
 * 用户指南
 * 
 */
public class UserGuideActivity extends BaseActivity {

    @Override
    protected void initView() {
        setContentView(R.layout.activity_user_guide);
        // 设置标题
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText("用户指南");
        Button back = (Button) findViewById(R.id.tb_gr);
        back.setBackgroundResource(R.drawable.return1);
        // Back only finishes, which returns to whatever activity opened this screen.
        back.setOnClickListener(new OnClickListener() {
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
