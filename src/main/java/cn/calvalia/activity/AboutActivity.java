/*
 * Shows the about screen with two rows: one opens the about-us screen, the other asks the version
 * endpoint for the latest Android version number and compares it with the installed version name
 * parsed as a float. initView wires the views and creates the HTTP and JSON helpers that the check
 * in onClick later uses. The progress dialog is kept in a field so that both request callbacks can
 * dismiss it.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.utils.StringUtils;
import cn.calvalia.view.PromptManager;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener{
	
	private ProgressDialog alertDialog;  // 检查更新时的进度对话框
	private float currentVersion;    // 当前版本
	private HttpUtils httpUtils;   // 网络连接工具
	private Gson gson;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_about);
		TextView titleTv = (TextView) findViewById(R.id.tb_title);
		titleTv.setText("关于");
		Button back = (Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		findViewById(R.id.about_us_ll).setOnClickListener(this);
		findViewById(R.id.about_check_ll).setOnClickListener(this);
		
		// If the version name is not a plain number such as "1.2", parsing fails and the exception
		// is only printed. currentVersion then stays 0, so any positive server version is reported
		// as newer.
		try {
			String versionName = StringUtils.getVersionName(this);
			currentVersion = Float.parseFloat(versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		httpUtils = new HttpUtils();
		gson = new Gson();
	}

	@Override
	protected void initData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_us_ll:  // 关于我们
			Intent aboutUsIntent = new Intent(this,AboutUsActivity.class);
			startActivity(aboutUsIntent);
			break;
		case R.id.about_check_ll:  // 检查版本更新
			
			// Shown before the request and dismissed first thing in both onSuccess and onFailure,
			// so every outcome closes it.
			alertDialog = PromptManager.getProgressDialog(this, "", R.string.tip_loading);
			alertDialog.show();
			// No body parameters are given, so the POST carries an empty request.
			RequestParams params = null;
			HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
			String url = "http://203.0.113.10:8080/version/getversion";
			RequestCallBack<String> callBack = new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					alertDialog.dismiss();
					RequestResult requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
					if("ok".equals(requestResult.result)){
						// Only the first data entry is read. For example, server 1.3 against
						// installed 1.2 gives the new-version prompt, while 1.2 or lower gives the
						// up-to-date toast.
						float AndroidVNum = requestResult.data.get(0).AndroidVNum;
						if(AndroidVNum>currentVersion){
							PromptManager.alertDialog(AboutActivity.this, "发现新版本！", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
						}else{
							Toast.makeText(AboutActivity.this, "已是最新版本！", Toast.LENGTH_SHORT).show();
						}
					}else{
						// On a result other than "ok", the first entry's msg text is shown as the
						// error.
						Toast.makeText(AboutActivity.this, requestResult.data.get(0).msg, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					alertDialog.dismiss();
					Toast.makeText(AboutActivity.this, "网络连接失败，请检查之后重试！", Toast.LENGTH_SHORT).show();
				}
			};
			httpUtils.send(httpMethod, url, params, callBack);
			
			break;

		default:
			break;
		}
		
	}

}
