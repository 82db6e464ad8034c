/*
 * Collects a feedback message of up to 300 characters and a contact field, then posts both with
 * the UID taken from the launching intent. initView wires the views and the back button, and
 * relabels the toolbar's finish view as the submit button. The TextWatcher callbacks keep the
 * remaining-count label up to date and cut off any overflow. onClick validates the input, sends a
 * POST through HttpUtils and parses the reply with Gson into RequestResult. An "ok" reply shows a
 * success dialog and clears both fields; any other reply, or a network failure, dismisses the
 * progress dialog and shows a retry toast.
 */
package cn.calvalia.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements OnClickListener,TextWatcher {

	private EditText feedbacemsg;
	private EditText feedbacenum;
	private RequestResult requestResult;
	private Gson gson;
	private HttpUtils httpUtils;
	private ProgressDialog alertDialog;
	private String UID;
	protected static final String TAG = "httpResponse";
	/**
	 * Character limit shared by the length check in onClick and the counter and trimming in
	 * afterTextChanged; for example, with 280 characters typed the label reads 20.
	 */
	int num=300;
	private TextView hasnum;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_feedback);
		((TextView)findViewById(R.id.tb_title)).setText("反馈");
		Button back=(Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Read once here and sent with every submission; nothing checks whether the extra was
		// present.
		UID = getIntent().getStringExtra("UID");
		httpUtils = new HttpUtils();
		gson = new Gson();
		TextView mCommitTv = (TextView) findViewById(R.id.tb_finish);
		mCommitTv.setVisibility(View.VISIBLE);
		mCommitTv.setText("提交");
		// Clicks on the toolbar view are routed to onClick, where the case for tb_finish handles
		// submission.
		mCommitTv.setOnClickListener(this);
		feedbacemsg = (EditText) findViewById(R.id.feedback_content);
		feedbacenum = (EditText) findViewById(R.id.feedback_phone);
		// Only the content field is watched, so the counter and trimming apply to the message and
		// not to the contact field.
		feedbacemsg.addTextChangedListener(this);
		hasnum=(TextView) findViewById(R.id.feedback_num_tx);
	}
	
	@Override
	protected void initData() {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 提交意见反馈
		case R.id.tb_finish:
			String mfeedbackmsg = feedbacemsg.getText().toString().trim();
			final String mfeedbacenum = feedbacenum.getText().toString().trim();
			if(feedbacemsg.length()>num){
				Toast.makeText(this, "你输入的内容过长，请分批发送", Toast.LENGTH_SHORT).show();
				
			}else if (!TextUtils.isEmpty(mfeedbackmsg) && !TextUtils.isEmpty(mfeedbacenum)) {
				// Kept in a field so that both the success and the failure callbacks can dismiss
				// it.
				alertDialog = PromptManager.getProgressDialog(this, "", R.string.tip_loading);
				alertDialog.show();
				RequestParams params = new RequestParams();
				params.addBodyParameter("UID",UID);
				params.addBodyParameter("Contents", mfeedbackmsg);
				params.addBodyParameter("ContactWay", mfeedbacenum);
				httpUtils.send(HttpMethod.POST, "http://203.0.113.10:8080/feedback",params, new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Only the result string of the parsed reply is checked; any value other
						// than "ok" is treated as a failed submission.
						requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
						if("ok".equals(requestResult.result)){
							alertDialog.dismiss();
							showFeedbackSuccessDialog();
							// Clearing the content fires afterTextChanged, which resets the label
							// to 300 remaining.
							feedbacemsg.setText("");
							feedbacenum.setText("");
						}else {
							alertDialog.dismiss();
							Toast.makeText(FeedbackActivity.this, "提交失败，请重试!", Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						alertDialog.dismiss();
						Toast.makeText(FeedbackActivity.this, "提交失败，请重试!", Toast.LENGTH_SHORT).show();
					}
				});
			}else{
				Toast.makeText(this, "内容或联系方式不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	private CharSequence temp;
	private int selectionStart;
	private int selectionEnd;
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Saves the latest text so afterTextChanged can tell how far it runs past the limit.
		temp = s;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		int number = num - s.length();
		
		hasnum.setText("你还可以输入"+number+"字");		 
		selectionStart = feedbacemsg.getSelectionStart();
        selectionEnd = feedbacemsg.getSelectionEnd();
        // 超出字数限制时删掉刚输入的多出的字符
        if (temp.length() > num)            {
           // Worked example: pasting 5 characters at the end of 298 gives a length of 303 and a
           // cursor at 303, so tempSelection is 303 - 3 = 300 and delete(300, 303) leaves exactly
           // 300 characters.
           int tempSelection = selectionStart - (temp.length() - num);
           s.delete(tempSelection, selectionEnd);
           // setText runs the watcher again with the trimmed text, so the label is recomputed to 0
           // remaining before the cursor is placed where the cut began.
           feedbacemsg.setText(s);
           feedbacemsg.setSelection(tempSelection);
        }
	}
	
	private void showFeedbackSuccessDialog() {
		View view = View.inflate(this, R.layout.dialog_feedback_success, null);
		// The dialog closes on a tap outside it or on its button; the message fields have already
		// been cleared by the caller.
		final Dialog dialog = new Dialog(this, R.style.Dialog_Translucent_NoTitle);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		view.findViewById(R.id.dialog_feedback_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		
	}
}
