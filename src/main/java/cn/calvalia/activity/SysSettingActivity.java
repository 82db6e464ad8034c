/*
 * System-settings screen with two actions that both work on the "user_info" preferences file.
 * Clearing the cache wipes the caches, shared preferences and files through DataCleanManager. It
 * then sets login_status to false and writes back the UserInfo loaded at startup. Logging out
 * clears the preferences file and sends an exit broadcast.
 */
package cn.calvalia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.utils.DataCleanManager;
import cn.calvalia.utils.UserInfoTools;

/**
 * 系统设置
 * 
 */
public class SysSettingActivity extends BaseActivity implements OnClickListener {
    private UserInfo userInfo;
    private UserInfoTools userInfoTools;
    private SharedPreferences sp;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sys_setting);
        
        // 设置标题
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText("系统设置");
        Button back = (Button) findViewById(R.id.tb_gr);
        back.setBackgroundResource(R.drawable.return1);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        userInfoTools = new UserInfoTools(this);
        // Loaded once here, before any clean, so it still holds the data that is written back
        // after the cache is cleared.
        userInfo = userInfoTools.loadUserInfoFromSp();
        sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        findViewById(R.id.sys_setting_clear_cache).setOnClickListener(this);
        Button logoutBtn = (Button)findViewById(R.id.sys_setting_logout);
        logoutBtn.setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sys_setting_clear_cache:
            DataCleanManager.cleanInternalCache(this);
            DataCleanManager.cleanExternalCache(this);
            DataCleanManager.cleanSharedPreference(this);
            DataCleanManager.cleanFiles(this);
            // Runs after cleanSharedPreference, so it writes into the emptied file; commit writes
            // synchronously before the next step.
            sp.edit().putBoolean("login_status", false).commit();
            // Writes back the UserInfo read in initView, so the stored user data survives the
            // clean.
            userInfoTools.saveUserInfoToSp(userInfo);
            Toast.makeText(this, "清理成功！", Toast.LENGTH_SHORT).show();
            break;
            
        case R.id.sys_setting_logout:
            sp.edit().clear().commit();
            // This activity does not finish itself here; anything that should close has to react
            // to this broadcast.
            Intent logout = new Intent("com.xiangbo.ble.ACTION_EXIT_MAIN_ACTIVITY");
            this.sendBroadcast(logout);
            break;
        default:
            break;
        }
    }
}
