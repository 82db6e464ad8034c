/*
 * Splash screen that waits 2000 ms on the main handler, or less if the user touches the screen,
 * then opens LoginActivity and finishes. The static BaseApplication.welcomeShown flag makes later
 * creations skip the wait. The loginOpened flag stops a touch from opening login again once it has
 * been opened.
 */
package cn.calvalia.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;

import cn.calvalia.BaseApplication;
import cn.calvalia.R;
import cn.calvalia.utils.UIUtils;

/**
 * 欢迎界面
 * 
 */
public class WelcomeActivity extends BaseActivity {
    private Handler handler;
    private boolean loginOpened = false;
    
    private Runnable runnable = new Runnable() {
        
        @Override
        public void run() {
            toLoginActivity();
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_welcome);
        handler = UIUtils.getMainHandler();
        if (BaseApplication.welcomeShown) {
            toLoginActivity();
        } else {
            loadingMain();
        }
    }
    
    private void toLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        // Set after startActivity so later touches and loadingMain do not open login a second
        // time.
        loginOpened = true;
        BaseApplication.welcomeShown = true;
    }

    private void loadingMain() {
        if (!loginOpened) {
            handler.postDelayed(runnable, 2000);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        // Removes the pending delayed jump so a destroyed splash cannot start LoginActivity.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!loginOpened) {
            handler.removeCallbacks(runnable);
            toLoginActivity();
        }
        // Every touch event is reported as handled, whether or not login was opened.
        return true;
    }
}
