/*
 * Changes the phone number bound to the account in two steps. The code button checks the number,
 * posts it to the message-code endpoint and starts a 60-second countdown that keeps the button
 * disabled; the server's reply is kept in requestResult. The commit button checks the typed code
 * against the msg of that kept reply and, only on a match, posts UID, phone and code to the phone
 * endpoint. On success the new number goes back to the caller with result code 1, is written into
 * the UserInfo received through the "userInfo" extra, and is saved to shared preferences.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.utils.StringUtils;
import cn.calvalia.utils.UserInfoTools;
import cn.calvalia.view.PromptManager;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 修改绑定的手机号
 */
public class ChangeBindPhoneActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText phoneNumEt;
	private EditText vCodeEt;
	private Button getVcodeBtn;
	
	private UserInfo userInfo;
	private String userPhoneNum;
	/**
	 * Seconds left before a code can be requested again. The runnable counts it down, and both the
	 * runnable and onFailure reset it to 60.
	 */
	private int timeLimt = 60; // 重新获取验证码时，等待时间。
	private ProgressDialog alertDialog;  // 修改绑定手机号时，等待对话框
	/**
	 * Reply to the last code request. It stays null until a request returns, and the commit step
	 * uses that to ask for a code first.
	 */
	private RequestResult requestResult;
	
	private String TAG = "httpResponse";
	private HttpUtils httpUtils;   // 网络连接工具
	private Gson gson;
	
	private Handler handlerForTimeLimit = new Handler();  // 限制重新获取验证码的时间
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_change_phone);
		TextView titleTv = (TextView) findViewById(R.id.tb_title);
		titleTv.setText("修改号码");
		Button back = (Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Needed for its uid when committing, and updated with the new number afterwards; it is
		// read from the intent with no null check.
		userInfo =  (UserInfo)getIntent().getSerializableExtra("userInfo");
		httpUtils = new HttpUtils();
		gson = new Gson();
		phoneNumEt = (EditText) findViewById(R.id.change_phone_num_et);
		vCodeEt = (EditText) findViewById(R.id.change_phone_vcode_et);
		
		getVcodeBtn = (Button) findViewById(R.id.change_phone_get_vcode_btn);
		getVcodeBtn.setOnClickListener(this);
		
		Button commitBtn = (Button) findViewById(R.id.change_phone_commit_btn);
		commitBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onDestroy() {
		// Stops pending countdown ticks so that none touch the button after the activity is gone.
		handlerForTimeLimit.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_phone_get_vcode_btn:  // 获取验证码
			
			userPhoneNum = phoneNumEt.getText().toString().trim();
			if(!TextUtils.isEmpty(userPhoneNum)){
				
				if(StringUtils.isMobileNO(userPhoneNum)){
					RequestParams params = new RequestParams();
					params.addBodyParameter("Phone", userPhoneNum); 
					
					// Disabled at once so repeated taps cannot send several requests before the
					// countdown or a failure enables it again.
					getVcodeBtn.setEnabled(false);
					
					HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
					String url = "http://203.0.113.10:8080/messagecode/code";
					RequestCallBack<String> callBack = new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							
							requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
							if("error".equals(requestResult.result)){
								Toast.makeText(ChangeBindPhoneActivity.this, "获取验证码失败，请重试！", Toast.LENGTH_SHORT).show();
								// Calls onFailure with a null error to stop the countdown and
								// enable the button again, so the user can retry straight away.
								onFailure(null, requestResult.data.get(0).msg);
							}
							Log.d(TAG, requestResult.result);
						}

						@Override
						public void onFailure(HttpException error, String errorStr) {
							handlerForTimeLimit.removeCallbacks(runnable);
					        timeLimt = 60;
					        getVcodeBtn.setText("重新获取");
					        getVcodeBtn.setEnabled(true);
						}};	
					httpUtils.send(httpMethod, url, params, callBack);
					// 限制获取验证码时间
					handlerForTimeLimit.post(runnable);
				}else{
					Toast.makeText(ChangeBindPhoneActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(ChangeBindPhoneActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}	
			break;
		case R.id.change_phone_commit_btn: // 修改绑定手机号
			
			String vCode = vCodeEt.getText().toString().trim();
			userPhoneNum = phoneNumEt.getText().toString().trim();
			if(!TextUtils.isEmpty(vCode) && !TextUtils.isEmpty(userPhoneNum)){
				
				if(StringUtils.isMobileNO(userPhoneNum)){
					// Null only if no code request has returned yet.
					if(requestResult==null){  // 提示先获取验证码
						Toast.makeText(ChangeBindPhoneActivity.this, "请先获取验证码！", Toast.LENGTH_SHORT).show();
					}else{
						String msg = requestResult.data.get(0).msg;
						// The typed code must equal the first data entry's msg from the code
						// reply, so a code that does not match never reaches the phone endpoint.
						if(vCode.equals(msg)){	
							RequestParams params = new RequestParams();
							params.addBodyParameter("UID", userInfo.getUid()+""); 
							params.addBodyParameter("Phone", userPhoneNum); 
							params.addBodyParameter("Code", vCode);
							alertDialog = PromptManager.getProgressDialog(this, "", R.string.tip_loading);
							alertDialog.show();
							HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
							String url = "http://203.0.113.10:8080/passport/phone";
							RequestCallBack<String> callBack = new RequestCallBack<String>() {
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									RequestResult requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
									String result = requestResult.result;
									if("ok".equals(result)){
										Intent it = new Intent();
										it.putExtra("userPhone", userPhoneNum);
										// Result code 1 with the "userPhone" extra lets the
										// calling screen show the new number.
										ChangeBindPhoneActivity.this.setResult(1, it);
										alertDialog.dismiss();
										Toast.makeText(ChangeBindPhoneActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
										userInfo.setUserPhone(userPhoneNum);
										UserInfoTools userInfoTools = new UserInfoTools(ChangeBindPhoneActivity.this);
										// Saved before finish so the stored profile matches the
										// number the server accepted.
										userInfoTools.saveUserInfoToSp(userInfo);
										finish();
									}else{
										alertDialog.dismiss();
										Toast.makeText(ChangeBindPhoneActivity.this, "修改号码失败，请重试！", Toast.LENGTH_SHORT).show();
									}
								}
								@Override
								public void onFailure(HttpException error, String msg) {
									alertDialog.dismiss();
									Toast.makeText(ChangeBindPhoneActivity.this, "请检查网络连接之后再重试！", Toast.LENGTH_SHORT).show();
								}
							};
							httpUtils.send(httpMethod, url, params, callBack);
						}else{
							Toast.makeText(ChangeBindPhoneActivity.this, "验证码输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(ChangeBindPhoneActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(ChangeBindPhoneActivity.this, "手机号或验证码不能为空！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	 /**
	  * Countdown tick: each run lowers timeLimt by one and posts itself again a second later.
	  * Starting from 60, the label reads "重新获取59" down to "重新获取1". The next run brings the count
	  * to 0, which is below 1, so the button is restored and the counter reset without posting
	  * again.
	  */
	 private Runnable runnable = new Runnable() {
		 @Override
		 public void run() {
		     // handler自带方法实现定时器
			 if(--timeLimt<1){
				 handlerForTimeLimit.removeCallbacks(runnable);		                
			     getVcodeBtn.setText("重新获取");
			     getVcodeBtn.setEnabled(true);		                
			     timeLimt = 60;
		         return;
			}else{
				getVcodeBtn.setText("重新获取"+timeLimt);
				handlerForTimeLimit.postDelayed(this, 1000);
			}
		 }
    };
}
