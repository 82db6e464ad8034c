package cn.calvalia.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.calvalia.BaseApplication;
import cn.calvalia.R;
import cn.calvalia.utils.UIUtils;

/**
 * 欢迎界面
 * 
 */
public class WelcomeActivity extends BaseActivity {
    private Handler handler;
    private boolean flag = false;
    
    private Runnable runnable = new Runnable() {
        
        @Override
        public void run() {
            toLoginActivity();
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_welcome);
        ImageView iv = (ImageView) findViewById(R.id.welcome_iv);
        handler = UIUtils.getMainHandler();
        if (BaseApplication.tag) {
            toLoginActivity();
        } else {
            loadingMain();
        }
    }
    
    private void toLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        flag = true;
        BaseApplication.tag = true;
    }

    private void loadingMain() {
        if (!flag) {
            handler.postDelayed(runnable, 2000);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!flag) {
            handler.removeCallbacks(runnable);
            toLoginActivity();
        }
        return true;
    }
}
