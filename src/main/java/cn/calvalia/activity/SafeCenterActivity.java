/*
 * Security-center screen that shows the user's phone number masked and opens screens to change the
 * bound phone or the password. The UserInfo comes in as the serializable "userInfo" extra, and
 * initView reads it right away. Changing the phone uses startActivityForResult, and
 * onActivityResult redraws the masked number from the "userPhone" extra when the result code is 1.
 */
package cn.calvalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.calvalia.R;
import cn.calvalia.bean.UserInfo;

/**
 * 安全中心
 * 
 */
public class SafeCenterActivity extends BaseActivity implements OnClickListener {
    private TextView mSafePhoneTv;
    private UserInfo userInfo;
    
    @Override
    protected void initView() {
        setContentView(R.layout.acitivty_safe_center);
        
        // 设置标题
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText("安全中心");
        Button back = (Button) findViewById(R.id.tb_gr);
        back.setBackgroundResource(R.drawable.return1);
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        mSafePhoneTv = (TextView) findViewById(R.id.safe_phone);
        
        findViewById(R.id.safe_change_bind_phone).setOnClickListener(this);
        findViewById(R.id.safe_change_password).setOnClickListener(this);
        
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        String userPhone = userInfo.getUserPhone();
        if (!TextUtils.isEmpty(userPhone)) {
            // Keeps the first three characters and everything from index 7, so "12345678901" shows
            // as "123****8901"; a string shorter than 7 characters makes substring throw.
            String phoneNum = userPhone.substring(0, 3) + "****" + userPhone.substring(7, userPhone.length());
            mSafePhoneTv.setText(phoneNum);
        } else {
            mSafePhoneTv.setText("未绑定");
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.safe_change_bind_phone:
            Intent intent = new Intent(this, ChangeBindPhoneActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("userInfo", userInfo);
            intent.putExtras(bundle);
            // Request code 1; onActivityResult checks only the result code, not this request code.
            startActivityForResult(intent, 1);
            break;

        case R.id.safe_change_password:
            // 跳转到更改密码界面，修改密码
            Intent changePwdIntent = new Intent(this, ChangePasswordActivity.class);
            // Appending "" turns whatever getUid returns into the string extra "UID".
            changePwdIntent.putExtra("UID", userInfo.getUid()+"");
            startActivity(changePwdIntent);
            break;
        default:
            break;
        }

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 updates the display; any other code, including a cancel, leaves the
        // shown number unchanged.
        if (resultCode == 1) {
            String userPhone = data.getStringExtra("userPhone");
            if (!TextUtils.isEmpty(userPhone)) {
                String phoneNum = userPhone.substring(0, 3) + "****" + userPhone.substring(7, userPhone.length());
                mSafePhoneTv.setText(phoneNum);
            } else {
                mSafePhoneTv.setText("未绑定");
            }
        }
    }
}
