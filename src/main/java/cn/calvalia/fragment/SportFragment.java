/*
 * Tracks a workout on screen: a start/stop button toggles a step-counting service and a running
 * timer, while a pooled background loop wakes every 300 ms, updates the elapsed time and posts a
 * message so the handler recomputes distance and calories from the step detector's static count
 * and refreshes the text views. Elapsed time survives pause and resume through tempTime, the time
 * banked from earlier runs, and startTimer, the start of the current run. The share button opens a
 * popup; QZone shares first upload a screenshot and share the returned image link, while other
 * platforms share directly. onDestroyView ends the loop by interrupting it.
 */
package cn.calvalia.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qzone.QZone;
import cn.calvalia.R;
import cn.calvalia.bean.RequestResult;
import cn.calvalia.bean.ShareInfo;
import cn.calvalia.bean.UserInfo;
import cn.calvalia.callback.XiwangShareContentCustomizeCallback;
import cn.calvalia.listener.StepDetector;
import cn.calvalia.manager.ThreadManager;
import cn.calvalia.popup.SharePopup;
import cn.calvalia.service.StepCounterService;
import cn.calvalia.utils.ImageUtils;
import cn.calvalia.utils.UIUtils;
import cn.calvalia.utils.UserInfoTools;
import cn.calvalia.view.MyProgressBar;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.DecimalFormat;
import java.util.concurrent.Future;

/**
 * 运动Fragment页面
 */
public class SportFragment extends BaseFragment implements
		View.OnClickListener {

	private MyProgressBar mpb;
	private TextView sportSteps_Tv;
	private TextView sportKM_Tv;
	private TextView sportCar_Tv;
	private TextView sportTime_Tv;

	private TextView sportWeight_Tv;
	private TextView sportHeight_Tv;
	private TextView sportAge_Tv;
	private Button sportBtn;
	private ImageView shareBtn;

	private boolean flag;
	/**
	 * True while a workout is running; the background loop checks it to decide whether to tick,
	 * and initData uses it to restore the button label and elapsed time.
	 */
	private boolean sportFlag;

	/**
	 * Elapsed workout time in milliseconds, written by the background loop and read by the handler
	 * and initData.
	 */
	private long timer = 0;
	/**
	 * Wall-clock time in milliseconds at which the current run was started.
	 */
	private long startTimer = 0;
	/**
	 * Milliseconds banked from earlier runs; set to timer on each start so a resumed run adds to
	 * it rather than starting from zero.
	 */
	private long tempTime = 0;

	private Double distance = 0.0;// 距离
	private Double calories = 0.0;// 卡路里
	private Double velocity = 0.0;// 速度

	/**
	 * Step length used by countDistance, scaled by 0.01 in its formula.
	 */
	private int step_length = 70;
	/**
	 * Weight used in the calorie formula; fixed here, not taken from the stored user info shown on
	 * screen.
	 */
	private int weight = 60;

	private int total_step = 0;
	private HttpUtils httpUtils;
	private ShareInfo shareInfo;
	private Gson gson;
	/**
	 * Handle to the submitted refresh loop, kept so onDestroyView can cancel it.
	 */
	private Future<?> taskFuture;

	@Override
	protected View intitView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sport, container, false);

		// The title and share button belong to the host activity's layout, not to rootView, so
		// they are looked up through mActivity.
		TextView titleTv = (TextView) mActivity.findViewById(R.id.tb_title);

		titleTv.setText("运动");

		shareBtn = (ImageView) mActivity
				.findViewById(R.id.tb_share);
		shareBtn.setVisibility(View.VISIBLE);
		mpb = (MyProgressBar) rootView.findViewById(R.id.mypb);
		sportSteps_Tv = (TextView) rootView.findViewById(R.id.sport_steps);
		sportKM_Tv = (TextView) rootView.findViewById(R.id.sport_km);
		sportCar_Tv = (TextView) rootView.findViewById(R.id.sport_caroca);
		sportTime_Tv = (TextView) rootView.findViewById(R.id.sport_time);

		sportWeight_Tv = (TextView) rootView.findViewById(R.id.sport_weight);
		sportHeight_Tv = (TextView) rootView.findViewById(R.id.sport_height);
		sportAge_Tv = (TextView) rootView.findViewById(R.id.sport_year);

		sportBtn = (Button) rootView.findViewById(R.id.sport_btn);
		sportBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);

		// initData fills the views, so it must run after every findViewById above; it also starts
		// the refresh loop.
		initData();

		httpUtils = new HttpUtils();
		gson = new Gson();
		return rootView;
	}

	private void initData() {
		countDistance();
		countStep();

		// A rebuilt view shows the time of a run in progress at once: the earlier runs plus this one.
		if (sportFlag) {
			timer = tempTime + System.currentTimeMillis() - startTimer;
		}
		// Zero time or distance gives zero calories and speed, which also keeps the speed formula
		// from dividing by a zero time.
		if (timer == 0 || distance == 0) {
			calories = 0.0;
			velocity = 0.0;
		} else {
			// Example: weight 60 and distance 4.9 give calories 0.294, shown after a further
			// division by 1000.
			calories = weight * distance * 0.001;
			velocity = distance * 1000 / timer;
		}

		sportSteps_Tv.setText(String.valueOf(total_step));
		sportKM_Tv.setText(formatDouble(distance / 1000));
		sportCar_Tv.setText(formatDouble(calories / 1000));
		sportTime_Tv.setText(getFormatTime(timer));

		sportBtn.setText((sportFlag) ? "结束运动" : "开始运动");

		UserInfo loadUserInfoFromSp = new UserInfoTools(mActivity).loadUserInfoFromSp();
		
		sportWeight_Tv.setText(String.valueOf(loadUserInfoFromSp.getUserWeight()));
		sportHeight_Tv.setText(String.valueOf(loadUserInfoFromSp.getUserHeight()));
		sportAge_Tv.setText(String.valueOf(loadUserInfoFromSp.getUserAge()));

		// Starts the refresh loop on a pooled thread. It runs until the view is destroyed and only
		// does work while sportFlag is set.
		taskFuture = ThreadManager.getLongPool().submit(task);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mActivity, StepCounterService.class);
		switch (v.getId()) {
		case R.id.sport_btn:
			// Flips the running state; the new value decides whether this click starts or stops
			// the workout.
			sportFlag = (sportFlag) ? false : true;

			if (sportFlag) {
				mpb.spin();
				// 启动计步服务
				mActivity.startService(intent);

				startTimer = System.currentTimeMillis();// 开始计时
				// Banks the time accumulated so far; the loop computes timer as tempTime plus the
				// time since startTimer.
				tempTime = timer;
			} else {
				// Stopping leaves timer at its last value, so the display keeps the total until
				// the next start.
				mpb.pauseSpinning();
				// 停止计步服务
				mActivity.stopService(intent);
				handler.removeCallbacks(task);
			}

			sportBtn.setText((sportFlag) ? "结束运动" : "开始运动");
			break;

		case R.id.tb_share:
			SharePopup pop = new SharePopup(mActivity,
					new SharePopup.OnSubmitListener() {

						@Override
						public void onSubmit(final String platform) {
							// QZone gets the picture as a link: the screen is captured,
							// base64-encoded at quality 100 and posted, and the share waits for
							// the server's reply.
							if(QZone.NAME.equals(platform)){
								Bitmap bmap = shot();
								String bitmap2Base64 = ImageUtils.bitmap2Base64(bmap, 100);
								RequestParams params = new RequestParams();
								params.addBodyParameter("Image", bitmap2Base64);
								params.addBodyParameter("Format", "jpg");
								
								httpUtils.send(HttpRequest.HttpMethod.POST,
										"http://203.0.113.10:8080/img", params,
										new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												RequestResult requestResult = gson
														.fromJson(
																responseInfo.result,
																RequestResult.class);
												
												if("ok".equals(requestResult.result)){
													// On "ok", the first data entry's msg holds the
													// uploaded image path, which is appended to the
													// server base to make the share link.
													String sportShareImgUrl = requestResult.data.get(0).msg;
													
													shareInfo = new ShareInfo();
													shareInfo.setTitle("示例品牌");
													shareInfo.setText("运动分享");
													shareInfo.setUrl("http://203.0.113.10:8080"+sportShareImgUrl);
													showShare(true, platform);
												}else{
													Toast.makeText(mActivity, "分享失败", Toast.LENGTH_SHORT)
													.show();
												}
											}

											@Override
											public void onFailure(
													HttpException error,
													String msg) {
								
												Toast.makeText(mActivity, "分享失败", Toast.LENGTH_SHORT)
														.show();
											}
										});
							}else{
								// Other platforms share right away with the current shareInfo,
								// which only a successful QZone upload sets.
								showShare(true, platform);
							}

						}
					});
			// The popup is anchored at the bottom centre of the fragment's layout.
			pop.showAtLocation(rootView.findViewById(R.id.sport_layout),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Counts three units per two detected steps, plus one for an odd leftover, times
	 * step_length*0.01. With integer division, 4 steps give 4/2*3 = 6, so 6*70*0.01 = 4.2; 5 steps
	 * give 5/2*3+1 = 7, so 4.9.
	 */
	private void countDistance() {
		if (StepDetector.CURRENT_SETP % 2 == 0)
			distance = StepDetector.CURRENT_SETP / 2 * 3 * step_length * 0.01;
		else
			distance = (StepDetector.CURRENT_SETP / 2 * 3 + 1) * step_length
					* 0.01;
	}

	private void countStep() {
		// 计算步数
		if (StepDetector.CURRENT_SETP % 2 == 0) {
			total_step = StepDetector.CURRENT_SETP;
		} else {
			total_step = StepDetector.CURRENT_SETP + 1;
		}

		// The value kept is the raw detector count.
		total_step = StepDetector.CURRENT_SETP;
	}

	/**
	 * Formats with at most two fraction digits; a result equal to the zero string resource is
	 * replaced by the double_zero resource.
	 */
	private String formatDouble(Double d) {
		DecimalFormat df = new DecimalFormat("####.##");
		String format = df.format(d);

		if (format.equals(UIUtils.getString(R.string.zero))) {
			format = UIUtils.getString(R.string.double_zero);
		}

		return format;
	}

	/**
	 * Splits milliseconds into hh:mm:ss, padding each part by prefixing "00" and keeping the last
	 * two characters. Example: 3,725,000 ms is 3725 s, giving 01:02:05; hours of 100 or more keep
	 * only their last two digits.
	 */
	private String getFormatTime(long timer) {
		timer = timer / 1000; // 得到总的秒数
		long second = timer % 60; // 得到秒数
		long minute = (timer % 3600) / 60; // 得到分钟
		long hour = timer / 3600; // 得到小时

		String strSecond = ("00" + second).substring(("00" + second).length() - 2);
		String strMinute = ("00" + minute).substring(("00" + minute).length() - 2);
		String strHour = ("00" + hour).substring(("00" + hour).length() - 2);

		return strHour + ":" + strMinute + ":" + strSecond;

	}

	/**
	 * Runs the display refresh each time the background loop posts a message; it reads the timer
	 * value the loop set just before posting.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			countDistance();
			
			// Same zero guard and formulas as in initData.
			if (timer == 0 || distance == 0) {
				calories = 0.0;
				velocity = 0.0;
			} else {
				calories = weight * distance * 0.001;
				velocity = distance * 1000 / timer;
			}
			
			countStep();

			sportSteps_Tv.setText(String.valueOf(total_step));
			sportKM_Tv.setText(formatDouble(distance / 1000));
			sportCar_Tv.setText(formatDouble(calories / 1000));
			sportTime_Tv.setText(getFormatTime(timer));
		}
	};

	/**
	 * 运动中每300毫秒更新计时并通知界面刷新
	 */
	private Runnable task = new Runnable() {
		@Override
		public void run() {

			int temp = 0;

			// Sleeps 300 ms per turn; while no workout runs it keeps looping without posting
			// anything.
			while (true) {

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// cancel(true) from onDestroyView interrupts the sleep, which ends the loop.
					return; // onDestroyView
				}

				if (sportFlag) {
					Message msg = new Message();

					if (temp != StepDetector.CURRENT_SETP) {
						temp = StepDetector.CURRENT_SETP;
					}
					if (startTimer != System.currentTimeMillis()) {
						// timer is written here on the pool thread, and the message that follows
						// hands the refresh to the handler.
						timer = tempTime + System.currentTimeMillis() - startTimer;
					}

					handler.sendMessage(msg);
				}
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		// Stops the loop before the views it refreshes are destroyed.
		taskFuture.cancel(true);
		super.onDestroyView();
	}

	// 页面分享
	private void showShare(boolean silent, String platform) {
		final OnekeyShare oks = new OnekeyShare();
		// 指定分享平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// The whole window, including the activity's title bar, is given as the view to share.
		View rootView = mActivity.getWindow().getDecorView();
		// 直接截图本页面并分享
		oks.setViewToShare(rootView);
		oks.setShareContentCustomizeCallback(new XiwangShareContentCustomizeCallback(
				shareInfo, false));

		// 启动分享GUI
		oks.show(mActivity);
	}
	
	/**
	 * Captures the window as a bitmap: the decor view is laid out to the display size, its drawing
	 * cache is enabled, and the cache is copied into a new bitmap.
	 */
	private Bitmap shot() {
		// 获取屏幕
		View dView = mActivity.getWindow().getDecorView(); 
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		dView.layout(0,0,width,height); 
		dView.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(dView.getDrawingCache());  
		return  bmp;
	}
}
