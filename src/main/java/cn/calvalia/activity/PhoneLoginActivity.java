/*
 * Logs a user in with phone number and password. initView prefills the phone field from the
 * "phone" Intent extra and creates the HTTP, JSON and preference helpers. The login button checks
 * the input locally, posts the credentials, and on an "ok" reply copies the first returned record
 * into a UserInfo, sets login_status in the "user_info" preferences, saves the profile through
 * UserInfoTools and opens MainActivity. The back button returns to LoginActivity.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.bean.RequestResult.Data;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.utils.UserInfoTools;
import cn.calvalia.view.PromptManager;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class PhoneLoginActivity extends BaseActivity implements OnClickListener{

	//手机号
	private EditText mPhoneNum;
	//密码
	private EditText mPassword;
	
	/**
	 * Preference file "user_info", used here only to set the login_status flag after a successful
	 * login.
	 */
	private SharedPreferences userInfoSp;
	private UserInfo userInfo;
	
	private HttpUtils httpUtils;
	private Gson gson;
	//请求服务器显示的dialog
	private ProgressDialog alertDialog;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_phone_login);
		((TextView) findViewById(R.id.tb_title)).setText("手机号登陆");
		Button back = (Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		// Starts LoginActivity explicitly and then finishes, rather than just finishing.
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhoneLoginActivity.this.startActivity(new Intent(PhoneLoginActivity.this,LoginActivity.class));
				finish();
			}
		});
		mPhoneNum = (EditText) findViewById(R.id.phone_login_num);
		mPassword = (EditText) findViewById(R.id.phone_login_pwd);
		findViewById(R.id.phone_login_btn).setOnClickListener(this);
		// The extra is optional; a missing or empty value leaves the field blank.
		String phone = getIntent().getStringExtra("phone");
		if(!TextUtils.isEmpty(phone)){
			mPhoneNum.setText(phone);
		}
		
		// Helpers are created here because initData is empty.
		httpUtils = new HttpUtils();
		gson = new Gson();
		userInfoSp = getSharedPreferences("user_info", MODE_PRIVATE);
		userInfo = new UserInfo();
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_login_btn:
			String phoneNum = mPhoneNum.getText().toString().trim();
			String password = mPassword.getText().toString().trim();
			// Both inputs are trimmed first, so whitespace-only input counts as empty and the
			// length is measured without surrounding spaces: "12345" (5 chars) is rejected, 6 to
			// 20 chars are accepted.
			if(TextUtils.isEmpty(phoneNum)||TextUtils.isEmpty(password)){
				Toast.makeText(PhoneLoginActivity.this, "手机号或密码不能为空！", Toast.LENGTH_SHORT).show();
			}else if(password.length()<6||password.length()>20){
				Toast.makeText(PhoneLoginActivity.this, "密码长度必须在6~20之间，请重新输入！", Toast.LENGTH_SHORT).show();
			}
			else{
				//手机登陆
				alertDialog = PromptManager.getProgressDialog(PhoneLoginActivity.this,"",R.string.tip_loading);
				alertDialog.show();
				RequestParams params = new RequestParams();
				
				params.addBodyParameter("UserName", phoneNum);
				params.addBodyParameter("Password", password);
				// Sends the form fields UserName and Password.
				httpUtils.send(HttpMethod.POST, "http://203.0.113.1:8080/passport/login", params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						RequestResult requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
						// Only "ok" counts as success, and the profile comes from the first entry
						// of data; any other result, including "error", shows the
						// wrong-credentials toast.
						if("ok".equals(requestResult.result)){
							Data data = requestResult.data.get(0);
							userInfo.setUid(data.UID);
							userInfo.setUserName(data.UserName);
							userInfo.setUserPhone(data.Phone);
							userInfo.setUserNickname(data.NickName);
							userInfo.setUserSex(data.Sex);
							userInfo.setUserAge(data.Age);
							userInfo.setUserHeight(data.Height);
							userInfo.setUserWeight(data.Weight);
							userInfo.setUserImageUrl(data.HeadPhotos);
							// commit writes the flag synchronously before the activity moves on.
							userInfoSp.edit().putBoolean("login_status", true).commit();
							UserInfoTools userInfoTools = new UserInfoTools(PhoneLoginActivity.this);
							userInfoTools.saveUserInfoToSp(userInfo);
							alertDialog.dismiss();
							startActivity(new Intent(PhoneLoginActivity.this,MainActivity.class));
							// Finishing removes the login screen, so Back from MainActivity does
							// not return here.
							finish();
						}else{
							alertDialog.dismiss();
							Toast.makeText(PhoneLoginActivity.this, "用户名密码错误，请重新输入！", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only dismisses the dialog and shows a toast, leaving
						// the entered values in place.
						alertDialog.dismiss();
						Toast.makeText(PhoneLoginActivity.this, "登陆失败，请检查网络后重试！", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
			break;

		default:
			break;
		}
	}

}
