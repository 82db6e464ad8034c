/*
 * Second step of registration: it takes the phone and code passed by Regist1Activity, checks the
 * nickname and password fields locally, then POSTs them to the register endpoint with xUtils. A
 * progress dialog is shown from the request until either callback runs. On an "ok" result it opens
 * PhoneLoginActivity with the phone number and finishes. Otherwise it shows the server's ErrorText
 * or a generic failure toast.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.view.PromptManager;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * 注册信息完善界面
 * 
 */
public class Regist2Activity extends BaseActivity implements OnClickListener {
    private String phoneNum;
    private EditText mNicknameEt;
    private EditText mPasswrodEt;
    private EditText mConfirmPasswordEt;
    private HttpUtils httpUtils;
    private Gson gson;
    /**
     * A new dialog is created on each submit that passes validation; the callbacks dismiss
     * whichever one this field holds at that time.
     */
    private ProgressDialog alertDialog;
    private String vCode;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_regist2);
        // 设置标题
        TextView title = (TextView) findViewById(R.id.tb_title);
        title.setText("注册用户");
        Button back = (Button) findViewById(R.id.tb_gr);
        back.setBackgroundResource(R.drawable.return1);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Opens a new Regist1Activity rather than returning to an existing one, so its
            	// fields and stored reply start empty.
            	Intent toRegist1 = new Intent(Regist2Activity.this, Regist1Activity.class);
            	startActivity(toRegist1);
            	finish();
            }
        });
        
        httpUtils = new HttpUtils();
        gson = new Gson();
        // Extras set by Regist1Activity under "phone" and "vCode"; both are sent unchanged with
        // the register request.
        phoneNum = getIntent().getStringExtra("phone");
        vCode = getIntent().getStringExtra("vCode");
        
        mNicknameEt = (EditText)findViewById(R.id.regist2_nickname);
        mPasswrodEt = (EditText)findViewById(R.id.regist2_password);
        mConfirmPasswordEt = (EditText)findViewById(R.id.regist2_confirm_password);
        
        Button commitBtn = (Button)findViewById(R.id.regist2_commit_btn);
        commitBtn.setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.regist2_commit_btn:
            // All three fields are trimmed, so leading or trailing spaces never count toward the
            // password or its length.
            String nickname = mNicknameEt.getText().toString().trim();
            String password = mPasswrodEt.getText().toString().trim();
            String confirmPassword = mConfirmPasswordEt.getText().toString().trim();
            // The checks run in order: empty fields, then mismatch, then length. Each failure
            // shows its toast and breaks before any dialog or request.
            if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(this, "昵称或密码不能为空！", Toast.LENGTH_SHORT).show();
                break;
            }
            if (!password.equals(confirmPassword)) {
                Toast.makeText(this, "两次密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
                break;
            }
            // The bounds are inclusive: 6 and 20 characters pass, while 5 or 21 are rejected.
            if ((password.length() < 6) || (password.length() > 20)) {
                Toast.makeText(this, "密码长度必须在6~20之间，请重新输入！", Toast.LENGTH_SHORT).show();
                break;
            }
            alertDialog = PromptManager.getProgressDialog(Regist2Activity.this, "", R.string.tip_loading);
            alertDialog.show();
            RequestParams params = new RequestParams();
            params.addBodyParameter("Phone", phoneNum);
            params.addBodyParameter("Password", password);
            params.addBodyParameter("Nickname", nickname);
            params.addBodyParameter("Code", vCode);
            params.addBodyParameter("MacID", "");
            httpUtils.send(HttpMethod.POST, "http://203.0.113.10:8080/passport/register", params,
                new RequestCallBack<String>() {
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Any result other than "ok" takes the else branch, which shows the
                        // ErrorText of the first data entry.
                        RequestResult requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
                        if ("ok".equals(requestResult.result)) {
                            Intent intent = new Intent(Regist2Activity.this, PhoneLoginActivity.class);
                            intent.putExtra("phone", phoneNum);
                            // The dialog is dismissed on both branches before anything else
                            // happens on screen.
                            alertDialog.dismiss();
                            startActivity(intent);
                            finish(); // 结束当前的activity
                        } else {
                            alertDialog.dismiss();
                            Toast.makeText(Regist2Activity.this, requestResult.data.get(0).ErrorText,
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On a network or HTTP failure the fields keep their input, so the user
                        // can submit again.
                        alertDialog.dismiss();
                        Toast.makeText(Regist2Activity.this, "注册失败，请重试!", Toast.LENGTH_SHORT).show();
                    }
                });
        default:
            break;
        }
    }
}
