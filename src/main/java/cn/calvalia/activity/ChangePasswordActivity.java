/*
 * Lets the user change the password. onClick checks the three fields in order, and once all are
 * filled and the two new entries match, it posts UID, old password and both new entries to the
 * password endpoint. The UID comes from the "UID" intent extra read in initView. A progress dialog
 * covers the request and is dismissed in every callback branch, and the screen closes only when
 * the server answers "ok".
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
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
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 修改密码
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText oldPwdEt;    // 原始密码
	private EditText newPwdEt;    // 新密码
	private EditText confirmPwdEt;  // 确认新密码
	private Button commitBtn;   // 提交修改
	private ProgressDialog alertDialog;
	
	private String UID;
	private HttpUtils httpUtils;   // 网络连接工具
	private Gson gson;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_change_password);
		TextView titleTv = (TextView) findViewById(R.id.tb_title);
		titleTv.setText("修改密码");
		Button back = (Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Sent as-is with the request; if the extra is missing it is null.
		UID = getIntent().getStringExtra("UID");
		httpUtils = new HttpUtils();
		gson = new Gson();
		
		oldPwdEt = (EditText) findViewById(R.id.change_pwd_old_pwd_et);
		newPwdEt = (EditText) findViewById(R.id.change_pwd_new_pwd_et);
		confirmPwdEt = (EditText) findViewById(R.id.change_pwd_new_pwd2_et);
		
		commitBtn = (Button) findViewById(R.id.change_pwd_commit_btn);
		commitBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.change_pwd_commit_btn: // 提交修改
			String oldPwd = oldPwdEt.getText().toString().trim();
			String newPwd = newPwdEt.getText().toString().trim();
			String confirmPwd = confirmPwdEt.getText().toString().trim();
			// The checks stop at the first failure, so only one toast shows. For example, an empty
			// old password is reported even when the new entries differ.
			if(TextUtils.isEmpty(oldPwd)){
				Toast.makeText(ChangePasswordActivity.this, "原始密码不能为空！", Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(newPwd)){
				Toast.makeText(ChangePasswordActivity.this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(confirmPwd)){
				Toast.makeText(ChangePasswordActivity.this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
			}else if(!newPwd.equals(confirmPwd)){
				Toast.makeText(ChangePasswordActivity.this, "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
			}else{
				RequestParams params = new RequestParams();
				params.addBodyParameter("UID", UID); 
				params.addBodyParameter("OldPassword", oldPwd); 
				params.addBodyParameter("NewPassword", newPwd); 
				// Both new entries are sent, even though they were already found equal here.
				params.addBodyParameter("NewPassword2", confirmPwd); 
				alertDialog = PromptManager.getProgressDialog(this, "", R.string.tip_loading);
				alertDialog.show();
				HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
				String url = "http://203.0.113.10:8080/passport/password";
				RequestCallBack<String> callBack = new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						RequestResult requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
						String result = requestResult.result;
						// Any result other than "ok", including a missing one, is treated as
						// failure and keeps the screen open for another try.
						if("ok".equals(result)){
							alertDialog.dismiss();
							Toast.makeText(ChangePasswordActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
							finish();
						}else{
							alertDialog.dismiss();
							Toast.makeText(ChangePasswordActivity.this, "修改密码失败，请重试！", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						alertDialog.dismiss();
						Toast.makeText(ChangePasswordActivity.this, "请检查网络连接之后再重试！", Toast.LENGTH_SHORT).show();
					}
				};
				httpUtils.send(httpMethod, url, params, callBack);
			}
			break;
		default:
			break;
		}
	}

}
