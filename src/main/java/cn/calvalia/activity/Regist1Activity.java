/*
 * First step of registration: the user enters a phone number, requests a verification code from
 * the server with an xUtils POST, and a 60-second countdown on the button keeps the same request
 * from being sent again right away. The parsed server reply is kept in requestResult. The Next
 * button compares the typed code with the msg of that reply's first data entry and, on a match,
 * passes the phone and code to Regist2Activity. The countdown Runnable and the request callback
 * share timeLimt and the button state, and each resets them to 60 and re-enables the button when
 * the countdown ends or the request fails.
 */
package cn.calvalia.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.utils.StringUtils;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * 注册获取验证码界面
 * 
 */
public class Regist1Activity extends BaseActivity implements OnClickListener {
    private EditText mPhoneEt;
    private EditText mVcodeEt;
    private Button mGetVcode;
    private Button mNextBtn;
    private HttpUtils httpUtils;
    private Gson gson;
    /**
     * Null until the first successful reply arrives, which the Next button checks before reading
     * the code; each later reply replaces it.
     */
    private RequestResult requestResult;
    private String userPhoneNum;
    /**
     * Seconds left in the countdown; set back to 60 whenever the countdown ends or a request
     * fails.
     */
    private int timeLimt = 60;
    private Handler handlerForTimeLimit = new Handler();
    /**
     * Each run decrements before it checks, so starting from 60 the label shows 59 down to 1, one
     * step per second; when the count hits 0 the button is restored instead of reposting.
     */
    private Runnable runnable = new Runnable() {
        
        @Override
        public void run() {
            timeLimt--;
            if (timeLimt >= 1) {
                mGetVcode.setText("重新获取" + timeLimt);
                handlerForTimeLimit.postDelayed(this, 1000); // 每秒减一
            } else {
                handlerForTimeLimit.removeCallbacks(runnable);
                mGetVcode.setText("重新获取");
                mGetVcode.setEnabled(true);
                timeLimt = 60; 
            }
        }
    };
    protected static final String TAG = "httpResponse";
    @Override
    protected void initView() {
        setContentView(R.layout.activity_regist1);
        
        // 设置标题部分
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText("注册用户");
        Button back = (Button) findViewById(R.id.tb_gr);
        back.setBackgroundResource(R.drawable.return1);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent toLogin = new Intent(Regist1Activity.this, LoginActivity.class);
            	startActivity(toLogin);
            	finish();
            }
        });
        
        mPhoneEt = (EditText)findViewById(R.id.regist1_phone_et);
        mVcodeEt = (EditText)findViewById(R.id.regist1_vcode_et);
        mGetVcode = (Button) findViewById(R.id.regist1_get_vcode_btn);
        mGetVcode.setOnClickListener(this);
        mNextBtn = (Button)findViewById(R.id.regist1_next_btn);
        mNextBtn.setOnClickListener(this);
        
        gson = new Gson();
        httpUtils = new HttpUtils();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        // Stops a pending countdown tick so the Runnable does not touch the button after the
        // activity is destroyed.
        handlerForTimeLimit.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.regist1_get_vcode_btn:
            // Trimmed, then checked for empty and for mobile format before any request is sent;
            // each failure only shows a toast.
            userPhoneNum = mPhoneEt.getText().toString().trim();
            if (!TextUtils.isEmpty(userPhoneNum)) {
                if (StringUtils.isMobileNO(userPhoneNum)) {
                    // 利用HttpUtils获取验证码信息
                    RequestParams params = new RequestParams(); 
                    params.addBodyParameter("Phone", userPhoneNum); 
                   
                    // Disabled before sending so further taps cannot start another request; only
                    // the countdown end or onFailure enables it again.
                    mGetVcode.setEnabled(false);
                    httpUtils.send(HttpMethod.POST, 
                        "http://203.0.113.10:8080/messagecode/code",
                        params,
                        new RequestCallBack<String>(){
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                 // Stored even when the result is "error", so requestResult
                                 // afterwards holds this reply.
                                 requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
                                 if ("error".equals(requestResult.result)) { 
                                     Toast.makeText(Regist1Activity.this, "获取验证码失败，请重试！", Toast.LENGTH_SHORT).show();
                                     // The callback calls its own onFailure, which cancels the
                                     // countdown and resets the label and button; the result is
                                     // logged in both cases.
                                     onFailure(null, requestResult.data.get(0).msg);
                                 } 
                                 Log.d(TAG, requestResult.result);
                            }
    
                            @Override
                            public void onFailure(HttpException error, String msg) {
                                handlerForTimeLimit.removeCallbacks(runnable);
                                timeLimt = 60;
                                mGetVcode.setText("重新获取");
                                mGetVcode.setEnabled(true);
                            }
                     });
                  // The countdown starts as soon as send returns, without waiting for the reply;
                  // onFailure cancels it if the request fails.
                  handlerForTimeLimit.post(runnable);
                } else {
                    Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            }
            break;

        case R.id.regist1_next_btn:
            String vCode = mVcodeEt.getText().toString().trim(); 
            // The phone is read again here, so the number passed on is whatever the field holds at
            // the moment Next is tapped.
            userPhoneNum = mPhoneEt.getText().toString().trim();
            if (!TextUtils.isEmpty(vCode) && !TextUtils.isEmpty(userPhoneNum)) {
                if (null == requestResult) {
                    Toast.makeText(this, "请先获取验证码！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The expected code is the msg of the stored reply's first data entry; for example
                // a typed "1234" proceeds only if that msg is exactly "1234".
                String strVcode = requestResult.data.get(0).msg;
                if (!vCode.equals(strVcode)) {
                    Toast.makeText(this, "验证码输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The extras use the keys "phone" and "vCode" that Regist2Activity reads; this
                // activity is not finished, so it stays in the back stack.
                Intent intent = new Intent(this, Regist2Activity.class);
                intent.putExtra("phone", userPhoneNum);
                intent.putExtra("vCode", vCode);
                startActivity(intent);
            } else {
                Toast.makeText(this, "手机号或验证码不能为空！", Toast.LENGTH_SHORT).show();
            }
        default:
            break;
        }
    }

}
