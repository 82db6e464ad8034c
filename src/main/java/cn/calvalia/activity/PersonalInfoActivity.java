/*
 * Shows the signed-in user's saved profile (photo, nickname, sex, age, height, weight) and lets
 * each item be edited in a popup, sending every change to the server. initData loads the stored
 * UserInfo and fills the views. Each onClick case opens a popup whose submit callback updates one
 * view and its matching m*Value field, then posts that single field through updateUserInfo. A new
 * photo arrives through onActivityResult: camera and gallery results go to startPhotoZoom, and the
 * crop result is Base64-encoded and posted. An "ok" reply writes the values into userInfo and
 * saves it; an error reply or a network failure calls initData, which reloads the saved profile
 * and undoes the displayed edit.
 */
package cn.calvalia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.popup.EditTextPopup;
import cn.calvalia.popup.EditTextPopup.EditTextOnSubmitListener;
import cn.calvalia.popup.PicSelectView;
import cn.calvalia.popup.PicSelectView.PicOnSelectListener;
import cn.calvalia.popup.SexPopup;
import cn.calvalia.popup.SexPopup.SexOnSubmitListener;
import cn.calvalia.popup.WheelViewPopup;
import cn.calvalia.popup.WheelViewPopup.OnWheelViewSubmitListener;
import cn.calvalia.utils.ImageUtils;
import cn.calvalia.utils.UserInfoTools;
import cn.calvalia.view.PromptManager;
import cn.calvalia.view.RoundImage;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;

public class PersonalInfoActivity extends BaseActivity implements OnClickListener{

	//上传Url
	private final String updateUserInfoUrl = "http://203.0.113.1:8080/passport/update";
	/**
	 * Both URL fields also act as tags: updateUserInfo's success callback compares its url
	 * argument to them with equals to decide which part of userInfo to update, so callers must
	 * pass these fields.
	 */
	private final String updateUserPhotoUrl = "http://203.0.113.1:8080/passport/head";
	
	// 调用系统相机-照片的临时文件
	protected Uri tempPicSelectUri;
	/**
	 * Rebuilt on every photo-row click; its onSelect callback stores the Uri it receives in
	 * tempPicSelectUri, which onActivityResult hands to startPhotoZoom for request code 1.
	 */
	private PicSelectView picSelect;
	
	//用户信息
	private String photoBase64;
	private RoundImage mUserPhoto;
	private TextView mNicknameTv,mSexTv,mAgeTv,mHeightTv,mWeightTv;
	/**
	 * Pending values: each popup writes one of them, and a successful info update copies all five
	 * into userInfo at once, so the ones not being edited must still hold what initData loaded.
	 */
	private int mSexValue,mAgeValue,mHeightValue,mWeightValue;
	private String mNicknameValue;
	
	/**
	 * Replaced on every age, height or weight click; the list holds only the unit label passed to
	 * the wheel popup.
	 */
	private ArrayList<String> wheelList;
	private WheelViewPopup wheelPopup;
	
	//获取用户对象
	private UserInfoTools userInfoTools;
	/**
	 * Copy loaded from storage by initData; it changes only after the server answers "ok", and is
	 * then saved back.
	 */
	private UserInfo userInfo;
	
	//获取HttpUtils对象
	private HttpUtils httpUtils;
	//获取Gson对象
	private Gson gson;
	//获取bitmapUtils对象
	private BitmapUtils bitmapUtils;
	
	//请求服务器显示的dialog
	private ProgressDialog alertDialog;
	
	/**
	 * Registers this activity as the click handler for the six editable rows and caches the views
	 * that initData and the popup callbacks write to, so it must run before them.
	 */
	@Override
	protected void initView() {
		setContentView(R.layout.activity_personal_info);
		((TextView) findViewById(R.id.tb_title)).setText("个人资料");
		Button back = (Button) findViewById(R.id.tb_gr);
		back.setBackgroundResource(R.drawable.return1);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PersonalInfoActivity.this.finish();
				
			}
		});
		
		//初始化布局
		findViewById(R.id.personal_photo_ll).setOnClickListener(this);
		findViewById(R.id.personal_nickname_ll).setOnClickListener(this);
		findViewById(R.id.personal_sex_ll).setOnClickListener(this);
		findViewById(R.id.personal_age_ll).setOnClickListener(this);
		findViewById(R.id.personal_weight_ll).setOnClickListener(this);
		findViewById(R.id.personal_height_ll).setOnClickListener(this);
		
		mUserPhoto = (RoundImage) findViewById(R.id.personal_userphoto);
		mNicknameTv = (TextView) findViewById(R.id.personal_nickname_tv);
		mSexTv = (TextView) findViewById(R.id.personal_sex_tv);
		mAgeTv = (TextView) findViewById(R.id.personal_age_tv);
		mHeightTv = (TextView) findViewById(R.id.personal_height_tv);
		mWeightTv = (TextView) findViewById(R.id.personal_weight_tv);
	}

	/**
	 * Recreates the helpers and reloads the profile from storage on every call, which is why
	 * updateUserInfo can call it to throw away edits the server did not accept.
	 */
	@Override
	protected void initData() {
		
		httpUtils = new HttpUtils();
		bitmapUtils = new BitmapUtils(this);
		gson = new Gson();
		
		userInfoTools = new UserInfoTools(this);
		userInfo = userInfoTools.loadUserInfoFromSp();
		String userImageUrl = userInfo.getUserImageUrl();
		if(!TextUtils.isEmpty(userImageUrl)){
			if(userImageUrl.startsWith("http://")){
				bitmapUtils.display(mUserPhoto, userImageUrl);
			}else if(userImageUrl.endsWith(".jpg")||userImageUrl.endsWith(".png")){
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.ic_launcher);
				bitmapUtils.display(mUserPhoto, "http://203.0.113.1:8080"+userImageUrl);
			}else{
				Bitmap bitmap = ImageUtils.base64ToBitmap(userImageUrl);
				if(bitmap!=null){
					mUserPhoto.setImageBitmap(bitmap);
				}
			}
		}
		
		mNicknameValue = userInfo.getUserNickname();
		mSexValue = userInfo.getUserSex();
		mAgeValue = userInfo.getUserAge();
		mHeightValue = userInfo.getUserHeight();
		mWeightValue = userInfo.getUserWeight();
		
		mNicknameTv.setText(mNicknameValue);
		// Sex 1 is shown as 男 and any other value as 女; an age of 25 shows as "25 岁".
		mSexTv.setText(mSexValue==1?"男":"女");
		mAgeTv.setText(mAgeValue+" 岁");
		mHeightTv.setText(mHeightValue+" cm");
		mWeightTv.setText(mWeightValue+" kg");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_photo_ll://头像
			picSelect = new PicSelectView(PersonalInfoActivity.this, new PicOnSelectListener() {
				@Override
				public void onSelect(Uri tempUri) {
					tempPicSelectUri = tempUri;
				}
			});
			//显示窗口
			picSelect.showAtLocation(findViewById(R.id.ll_personal_info), Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
			break;
		case R.id.personal_nickname_ll://昵称
			EditTextPopup editTextPopup = new EditTextPopup(PersonalInfoActivity.this, "昵 称", new EditTextOnSubmitListener() {
				@Override
				public void onSubmit(String text) {
					mNicknameTv.setText(text);
					mNicknameValue = text;
					RequestParams params = new RequestParams();
					params.addBodyParameter("UID", userInfo.getUid()+"");
					params.addBodyParameter("NickName", text);
					updateUserInfo(updateUserInfoUrl, params);
				}
			});
			editTextPopup.showAtLocation(findViewById(R.id.ll_personal_info), Gravity.CENTER, 0, 0);
			break;
		case R.id.personal_sex_ll://性别
			// The popup starts from the saved sex in userInfo, not from mSexValue.
			SexPopup sexPopup = new SexPopup(PersonalInfoActivity.this, userInfo.getUserSex(), new SexOnSubmitListener() {
				@Override
				public void onSubmit(int sex) {
					mSexTv.setText(1==sex?"男":"女");
					mSexValue = sex;
					RequestParams params = new RequestParams();
					params.addBodyParameter("UID", userInfo.getUid()+"");
					params.addBodyParameter("Sex", sex+"");
					updateUserInfo(updateUserInfoUrl, params);
				}
			});
			sexPopup.showAtLocation(findViewById(R.id.ll_personal_info), Gravity.CENTER, 0, 0);
			break;
		case R.id.personal_age_ll://年龄
			// The fields are overwritten just below anyway; only the latest wheel popup and its
			// unit list stay referenced.
			if(wheelList!=null&&wheelPopup!=null){
				wheelList = null;
				wheelPopup = null;
			}
			
			wheelList = new ArrayList<String>();
			wheelList.add("岁");
			// The wheel offers age strings "6" to "99" and starts at the saved age; the submitted
			// text goes through Integer.parseInt, so it must be one of those numeric strings.
			wheelPopup = new WheelViewPopup(PersonalInfoActivity.this, getAgeList(), wheelList, userInfo.getUserAge()+"", "岁", "年 龄", new OnWheelViewSubmitListener() {
				
				@Override
				public void onSubmit(String text) {
					mAgeTv.setText(text+" 岁");
					mAgeValue = Integer.parseInt(text);
					RequestParams params = new RequestParams();
					params.addBodyParameter("UID", userInfo.getUid()+"");
					params.addBodyParameter("Age", text);
					updateUserInfo(updateUserInfoUrl, params);
				}
			});
			wheelPopup.showAtLocation(findViewById(R.id.ll_personal_info), Gravity.CENTER, 0, 0);
			break;
		case R.id.personal_height_ll://身高
			if(wheelList!=null&&wheelPopup!=null){
				wheelList = null;
				wheelPopup = null;
			}
			
			wheelList = new ArrayList<String>();
			wheelList.add("cm");
			// Heights run from "100" to "199"; the chosen text is parsed and sent as the Height
			// field.
			wheelPopup = new WheelViewPopup(PersonalInfoActivity.this, getHeightList(), wheelList, userInfo.getUserHeight()+"", "cm", "身 高", new OnWheelViewSubmitListener() {
				
				@Override
				public void onSubmit(String text) {
					mHeightTv.setText(text+" cm");
					mHeightValue = Integer.parseInt(text);
					RequestParams params = new RequestParams();
					params.addBodyParameter("UID", userInfo.getUid()+"");
					params.addBodyParameter("Height", text);
					updateUserInfo(updateUserInfoUrl, params);
					
				}
			});
			wheelPopup.showAtLocation(findViewById(R.id.ll_personal_info), Gravity.CENTER, 0, 0);
			break;
		case R.id.personal_weight_ll://体重
			if(wheelList!=null&&wheelPopup!=null){
				wheelList = null;
				wheelPopup = null;
			}
			
			wheelList = new ArrayList<String>();
			wheelList.add("kg");
			// Weights run from "30" to "89"; the chosen text is parsed and sent as the Weight
			// field.
			wheelPopup = new WheelViewPopup(PersonalInfoActivity.this, getWeightList(), wheelList, userInfo.getUserWeight()+"", "kg", "体 重", new OnWheelViewSubmitListener() {
				
				@Override
				public void onSubmit(String text) {
					mWeightTv.setText(text+" kg");
					mWeightValue = Integer.parseInt(text);
					RequestParams params = new RequestParams();
					params.addBodyParameter("UID", userInfo.getUid()+"");
					params.addBodyParameter("Weight", text);
					updateUserInfo(updateUserInfoUrl, params);
					
				}
			});
			wheelPopup.showAtLocation(findViewById(R.id.ll_personal_info), Gravity.CENTER, 0, 0);
			break;
		}
	}
	/**
	 * 根据不同参数请求服务器更新用户信息
	 * @param url
	 * @param params
	 */
	private void updateUserInfo(String url,RequestParams params){
		// Shows a progress dialog, posts the form fields and parses the JSON reply into
		// RequestResult; the callback dismisses the dialog in each of the "ok", "error" and
		// failure branches.
		alertDialog = PromptManager.getProgressDialog(PersonalInfoActivity.this,"",R.string.tip_loading);
		alertDialog.show();
		httpUtils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				RequestResult requestResult = gson.fromJson(responseInfo.result, RequestResult.class);
				if("ok".equals(requestResult.result)){
					// A photo upload stores the Base64 string itself as the image value, which
					// initData later decodes through its last branch; an empty photoBase64 keeps
					// the old value.
					if(updateUserPhotoUrl.equals(url)){//更换头像
						if(!TextUtils.isEmpty(photoBase64)){
							userInfo.setUserImageUrl(photoBase64);
						}
					}else if(updateUserInfoUrl.equals(url)){//除更换头像外的其他参数
						// All five values are copied even though one field was sent, which is
						// correct only because the others still hold the loaded values.
						userInfo.setUserNickname(mNicknameValue);
						userInfo.setUserSex(mSexValue);
						userInfo.setUserAge(mAgeValue);
						userInfo.setUserHeight(mHeightValue);
						userInfo.setUserWeight(mWeightValue);
					}
					alertDialog.dismiss();
					userInfoTools.saveUserInfoToSp(userInfo);
				}else if("error".equals(requestResult.result)){
					alertDialog.dismiss();
					// The toast shows the message of the first entry in the reply's data list.
					Toast.makeText(PersonalInfoActivity.this,requestResult.data.get(0).msg,Toast.LENGTH_SHORT).show();
					initData(); // 未保存的修改不保留，恢复显示已保存的资料
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				alertDialog.dismiss();
				Toast.makeText(PersonalInfoActivity.this,"用户信息更新失败，请重试！",Toast.LENGTH_SHORT).show();
				// A network failure also reloads the saved profile, so the view goes back to the
				// last stored values.
				initData();
			}
		});
	}
	/**
	 * Code 1 is checked before the null test on data because it uses the saved tempPicSelectUri
	 * rather than the returned Intent; codes 2 and 3 need data, and code 3 is the crop started by
	 * startPhotoZoom.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 等于 0 表示取消了选择照片的行为
		if (resultCode != RESULT_CANCELED) {
			// 拍照返回，缩放方法是在startPhotoZoom(tempUri);
			if (requestCode == 1) {
				startPhotoZoom(tempPicSelectUri);
			}
			
			if (data!=null) {
				// 获取外部存储的相片，缩放方法是在startPhotoZoom(data.getData());
				if (requestCode == 2) {
					startPhotoZoom(data.getData());
				}
				
				// 获取缩放后的图片信息
				if (requestCode == 3) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						Bitmap photo = bundle.getParcelable("data");
						// Encoded at quality 100 and posted with Format "jpg"; the same string is
						// what gets stored in userInfo once the server answers "ok".
						photoBase64 = ImageUtils.bitmap2Base64(photo, 100);
						mUserPhoto.setImageBitmap(photo);
						Log.d("photoBase64", photoBase64);
						RequestParams params = new RequestParams();
						params.addBodyParameter("UID", userInfo.getUid()+"");
						params.addBodyParameter("Format", "jpg");
						params.addBodyParameter("Image", photoBase64);
						// Posting to the photo URL makes the callback store photoBase64 instead of
						// the profile fields.
						updateUserInfo(updateUserPhotoUrl, params);
					}
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	/**
	 * 发送一个意图来调用系统提供的裁剪功能
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例，这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		// return-data puts the cropped bitmap into the result Intent's extras under "data", which
		// the request code 3 branch reads; code 3 is what routes the result there.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	//身高数据
	private ArrayList<String> getHeightList(){
		ArrayList<String> heightList = new ArrayList<String>();
		// 100 entries, heights 100 to 199 inclusive.
		for(int i=100;i<200;i++){
			heightList.add(i+"");
		}
		return heightList;
	}
	//年龄数据
	private ArrayList<String> getAgeList(){
		ArrayList<String> ageList = new ArrayList<String>();
		// 94 entries, ages 6 to 99 inclusive.
		for(int i=6;i<100;i++){
			ageList.add(i+"");
		}
		return ageList;
	}
	//体重数据
	private ArrayList<String> getWeightList(){
		ArrayList<String> weigthList = new ArrayList<String>();
		// 60 entries, weights 30 to 89 inclusive.
		for(int i=30;i<90;i++){
			weigthList.add(i+"");
		}
		return weigthList;
	}
}
