/*
 * Login screen that either skips straight to MainActivity when a saved login flag is set, or
 * offers phone login, password recovery, registration and QQ, WeChat and Weibo sign-in. The three
 * social buttons share one ShareLoginOnClickListener, which reports its outcome through a Handler
 * whose callback is this activity. When authorization completes, handleMessage posts the account's
 * id, nickname and photo URL to the login endpoint and parses the JSON reply with Gson. On success
 * it copies the server's user fields into the UserInfo, sets the flag and saves the user, so the
 * next launch takes the skip path.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.listener.ShareLoginOnClickListener;
import cn.calvalia.utils.UserInfoTools;
import cn.calvalia.view.PromptManager;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		Handler.Callback {
	/**
	 * Opened from the "user_info" preferences in initView; its login_status flag is read at
	 * startup and set true after a successful third-party login.
	 */
	private SharedPreferences userInfoSp;
	private HttpUtils httpUtils;
	private Gson gson;
	/**
	 * Created when authorization completes and dismissed on every outcome of the login request.
	 */
	private ProgressDialog alertDialog;
	/**
	 * Kept as a field because the asynchronous request callback fills it in after handleMessage
	 * returns.
	 */
	private UserInfo userInfo;
	private Handler handler;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_login);

		// 已登录则直接进入首页面
		userInfoSp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// Defaults to false, so a first run shows the login screen.
		boolean loginStatus = userInfoSp.getBoolean("login_status", false);
		if (loginStatus) {
			UserInfo userInfo = new UserInfoTools(LoginActivity.this)
					.loadUserInfoFromSp();
			Intent intent = new Intent(this, MainActivity.class);
			Bundle b = new Bundle();
			// The saved user travels to MainActivity as a Serializable under the "userInfo" key.
			b.putSerializable("userInfo", userInfo);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		}

		findViewById(R.id.login_phone_btn).setOnClickListener(this);
		findViewById(R.id.login_forget_pwd_btn)
				.setOnClickListener(this);
		findViewById(R.id.login_regist_btn).setOnClickListener(this);

		httpUtils = new HttpUtils();
		gson = new Gson();
		// The Handler takes this activity as its Callback, so each message the share listener
		// sends arrives in handleMessage.
		handler = new Handler(this);
		ShareLoginOnClickListener loginOnclickListener = new ShareLoginOnClickListener(
				this, handler);
		findViewById(R.id.login_qq_btn)
				.setOnClickListener(loginOnclickListener);
		findViewById(R.id.login_wexin_btn)
				.setOnClickListener(loginOnclickListener);
		findViewById(R.id.login_weibo_btn)
				.setOnClickListener(loginOnclickListener);

	}

	@Override
	protected void initData() {		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_phone_btn:
			startActivity(new Intent(this, PhoneLoginActivity.class));			
			break;
		case R.id.login_forget_pwd_btn:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		case R.id.login_regist_btn:
			startActivity(new Intent(this, Regist1Activity.class));
			break;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case ShareLoginOnClickListener.LoginResult.MSG_AUTH_CANCEL:
			// 授权取消
			Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT)
					.show();
			break;
		case ShareLoginOnClickListener.LoginResult.MSG_AUTH_ERROR:
			// 授权出错
			Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT)
					.show();
			break;
		// msg.obj carries a UserInfo whose user name holds the third-party account id, which is
		// sent as OpenID.
		case ShareLoginOnClickListener.LoginResult.MSG_AUTH_COMPLETE:
			// 授权完成,用第三方账号登录
			alertDialog = PromptManager.getProgressDialog(this, "",
					R.string.auth_complete);
			userInfo = (UserInfo) msg.obj;
			RequestParams params = new RequestParams();
			params.addBodyParameter("OpenID", userInfo.getUserName());
			params.addBodyParameter("NickName", userInfo.getUserNickname());
			params.addBodyParameter("HeadPhotos", userInfo.getUserImageUrl());
			httpUtils.send(HttpRequest.HttpMethod.POST,
					"http://203.0.113.10:8080/passport/openlogin", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							RequestResult requestResult = gson.fromJson(
									responseInfo.result, RequestResult.class);

							// Only the exact string "ok" counts as success; any other result shows
							// the ErrorText of the first data entry instead.
							if ("ok".equals(requestResult.result)) {
								// 登录成功,打开首页面
								RequestResult.Data data = requestResult.data.get(0);
								userInfo.setUid(data.UID);
								userInfo.setUserName(data.UserName);
								userInfo.setUserPhone(data.Phone);
								userInfo.setUserNickname(data.NickName);
								userInfo.setUserSex(data.Sex);
								userInfo.setUserAge(data.Age);
								userInfo.setUserHeight(data.Height);
								userInfo.setUserWeight(data.Weight);
								userInfo.setUserImageUrl(data.HeadPhotos);
								// commit writes the flag synchronously, so the next run of
								// initView forwards the saved user directly.
								userInfoSp.edit()
										.putBoolean("login_status", true)
										.commit();
								new UserInfoTools(LoginActivity.this)
										.saveUserInfoToSp(userInfo);
								alertDialog.dismiss();
								startActivity(new Intent(LoginActivity.this,
										MainActivity.class));
								finish();
							} else {
								alertDialog.dismiss();
								Toast.makeText(LoginActivity.this,
										requestResult.data.get(0).ErrorText,
										Toast.LENGTH_SHORT).show();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Any network or HTTP failure closes the dialog and shows a fixed
							// message asking the user to check the connection.
							alertDialog.dismiss();
							Toast.makeText(LoginActivity.this, "请检查网络连接之后再重试！",
									Toast.LENGTH_SHORT).show();
						}
					});
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which a plain Handler
		// leaves empty.
		return false;
	}
}
