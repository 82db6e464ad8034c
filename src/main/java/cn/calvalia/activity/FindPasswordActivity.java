/*
 * Resets a password by phone number in two steps: request a verification code, then submit that
 * code with the new password entered twice. Tapping the get-code button disables it and starts a
 * 60-second countdown, driven by a Runnable posted to a Handler. A failed request or an "error"
 * reply cancels the countdown and re-enables the button. The code-request reply is stored in
 * requestResult, and submission depends on it: the typed code must equal msg in its first data
 * entry, and the two passwords must match. The reset is then posted; an "ok" reply opens
 * PhoneLoginActivity with the phone number and finishes, while other replies show the server's
 * ErrorText.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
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
import cn.calvalia.view.PromptManager;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * 找回密码：通过手机号
 */
public class FindPasswordActivity extends BaseActivity implements OnClickListener {

	private EditText mPhoneEt;
	private EditText mVcodeEt;
	private EditText mNewPasswordEt;
	private EditText mConfirmPasswordEt;
	private Button mGetVcode;
	/**
	 * Seconds left in the countdown; set back to 60 whenever the countdown ends or the code
	 * request fails.
	 */
	private int timeLimt=60;
	private String userPhoneNum;
	private HttpUtils httpUtils;
	private Gson gson;
	private RequestResult requestResult;
	protected static final String TAG = "httpResponse";
	private Handler handlerForTimeLimit = new Handler();
	/**
	 * Each run ticks once and reposts itself a second later. Posting at click time shows 59 at
	 * once, and the 60th run brings the count to 0, so the button comes back about 59 seconds
	 * after the tap.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			timeLimt--;
			if (timeLimt >= 1) {
				mGetVcode.setText("重新获取" + timeLimt);
				handlerForTimeLimit.postDelayed(this, 1000);
			}else {
				// Not reposting in this branch stops the countdown; restoring 60 prepares it for
				// the next tap.
				handlerForTimeLimit.removeCallbacks(runnable);
				mGetVcode.setText("重新获取");
				mGetVcode.setEnabled(true);
				timeLimt=60;
			}
		}
	};
	private ProgressDialog alertDialog;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_find_pwd);
		((TextView)findViewById(R.id.tb_title)).setText("忘记密码");
		Button back=(Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back always opens LoginActivity explicitly rather than simply returning to the
				// previous screen.
				startActivity(new Intent(FindPasswordActivity.this,LoginActivity.class));
				finish();
			}
		});
		mPhoneEt = (EditText) findViewById(R.id.find_pwd_phone_et);
		
		mVcodeEt = (EditText) findViewById(R.id.find_pwd_vcode_et);
		mNewPasswordEt = (EditText) findViewById(R.id.find_pwd_new_password_et);
		mConfirmPasswordEt = (EditText) findViewById(R.id.find_pwd_confirm_password_et);
		
		Button mCommitBtn = (Button) findViewById(R.id.find_pwd_commit_btn);
		mCommitBtn.setOnClickListener(this);
		mGetVcode=(Button)findViewById(R.id.find_pwd_get_vcode_btn);
		mGetVcode.setOnClickListener(this);
		
		httpUtils = new HttpUtils();
		gson = new Gson();
	}
	
	@Override
	protected void initData() {
		
	}

	@Override
	protected void onDestroy() {
		// Drops the pending tick so the countdown stops updating the button once the activity is
		// destroyed.
		handlerForTimeLimit.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//获取验证码
		case R.id.find_pwd_get_vcode_btn:
			userPhoneNum = mPhoneEt.getText().toString().trim();
			if(!TextUtils.isEmpty(userPhoneNum)){
				RequestParams params = new RequestParams();
				params.addBodyParameter("Phone", userPhoneNum);
				// Disabled before sending so that another tap cannot start a second countdown
				// until this one ends or is reset.
				mGetVcode.setEnabled(false);
				httpUtils.send(HttpMethod.POST, "http://203.0.113.10:8080/messagecode/code",params, new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Stored in the field; the commit branch later reads the expected code
						// from data.get(0).msg of this same reply.
						requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
						if("error".equals(requestResult.result)){
							Toast.makeText(FindPasswordActivity.this, "获取验证码失败，请重试！", Toast.LENGTH_SHORT).show();
							// Calls onFailure directly, with a null error, to reuse its countdown
							// reset.
							onFailure(null, requestResult.data.get(0).msg);
						}
						Log.d(TAG, requestResult.result);
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						// 重置倒计时
						handlerForTimeLimit.removeCallbacks(runnable);
						timeLimt = 60;
						mGetVcode.setText("重新获取");
						mGetVcode.setEnabled(true);
					}
				});
				
				// The countdown starts at once, alongside the request, rather than waiting for the
				// reply.
				handlerForTimeLimit.post(runnable);
			}else {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}
			break;

	    //提交修改的密码
		case R.id.find_pwd_commit_btn:
			String vCode = mVcodeEt.getText().toString().trim();
			userPhoneNum = mPhoneEt.getText().toString().trim();
			String newPassword = mNewPasswordEt.getText().toString().trim();
			String confirmPassword = mConfirmPasswordEt.getText().toString().trim();
			// An empty confirmation is still caught below, because a non-empty new password cannot
			// equal an empty confirmation.
			if(!TextUtils.isEmpty(vCode) && !TextUtils.isEmpty(userPhoneNum) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(newPassword)){
				// Null means no code reply has arrived yet in this activity instance.
				if(requestResult==null){
					Toast.makeText(this, "请先获取验证码！", Toast.LENGTH_SHORT).show();
					break;
				}
				// The trimmed input must exactly match the code held in the stored reply before
				// any reset request is sent.
				String msg = requestResult.data.get(0).msg;
				if (!vCode.equals(msg)) {
					Toast.makeText(this, "验证码输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
					break;
				}else if (!newPassword.equals(confirmPassword)) {
					Toast.makeText(this, "两次密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
					break;
				}else{
					RequestParams params = new RequestParams();
					params.addBodyParameter("Phone", userPhoneNum);
					params.addBodyParameter("NewPassword", newPassword);
					params.addBodyParameter("NewPassword2", confirmPassword);
					params.addBodyParameter("Code", vCode);
					alertDialog = PromptManager.getProgressDialog(this, "", R.string.tip_loading);
					alertDialog.show();
					httpUtils.send(HttpMethod.POST, "http://203.0.113.10:8080/passport/forgetpassword",params, new RequestCallBack<String>() {
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The local variable shadows the field, so this reply does not replace
							// the stored code reply.
							RequestResult requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
							if("ok".equals(requestResult.result)){
								
								Intent intent = new Intent(FindPasswordActivity.this, PhoneLoginActivity.class);
								intent.putExtra("phone", userPhoneNum);
								alertDialog.dismiss();
								startActivity(intent);
								finish();
							}else {
								alertDialog.dismiss();
								Toast.makeText(FindPasswordActivity.this, requestResult.data.get(0).ErrorText, Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						public void onFailure(HttpException error, String msg) {
							alertDialog.dismiss();
							Toast.makeText(FindPasswordActivity.this, "请检查网络连接之后再重试！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}else{
				Toast.makeText(this, "手机号或验证码不能为空！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
