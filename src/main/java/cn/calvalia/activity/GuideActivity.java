/*
 * Shows a swipeable three-image guide only while the "first_install" flag in the "xiwang_config"
 * preferences is true; it defaults to true when unset. When the flag is false, initView skips the
 * layout entirely and goes straight to WelcomeActivity. Otherwise prepareData builds one ImageView
 * per drawable, and the inner adapter pages through that list. Touching the last image clears the
 * flag and moves on to the welcome screen.
 */
package cn.calvalia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.calvalia.R;

import java.util.ArrayList;

/**
 * 引导页activity
 * 只有第一次进入程序才显示
 */
public class GuideActivity extends BaseActivity {
	
	private ViewPager mViewPager;
	private  ArrayList<ImageView> mData;
	private SharedPreferences sp;
	
	@Override
	protected void initView() {
		sp = getSharedPreferences("xiwang_config", Context.MODE_PRIVATE);
		boolean firstUse = sp.getBoolean("first_install", true);
		// On later launches the activity finishes without inflating any layout.
		if (!firstUse) {
			toWelcome();
		}else {
			setContentView(R.layout.activity_guide);
			mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
			prepareData();
			mViewPager.setAdapter(new GuideImgAdapter());
		}
	}
	private void prepareData() {
		int[] imgArr = getImageResIds();
		mData = new ArrayList<ImageView>();
		for (int i : imgArr) {
			ImageView imgView = new ImageView(this);
			imgView.setImageResource(i);
			// Only the guide3 page gets the listener, and any touch on it counts, including the
			// start of a swipe.
			if(i==R.drawable.guide3){
				imgView.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// commit writes the flag before leaving, so the next launch takes the
						// early branch in initView.
						sp.edit().putBoolean("first_install", false).commit();
						toWelcome();
						// Returning false leaves the event unconsumed, so the ViewPager still
						// receives the touch.
						return false;
					}
				});
			}
			mData.add(imgView);
		}
		
	}
	
	private void toWelcome() {
		startActivity(new Intent(this,WelcomeActivity.class));
		finish();
	}
	@Override
	protected void initData() {
		
	}
	private int[] getImageResIds(){
		return new int[]{R.drawable.guide1,R.drawable.guide2,R.drawable.guide3};
	}
	
	private class GuideImgAdapter extends PagerAdapter{
		
		@Override
		public int getCount() {
			// Reports 0 pages if the image list has not been built.
			return mData != null?mData.size():0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views are built once and reused, so destroyItem must detach each one before it can
			// be added to the container again.
			ImageView imageView = mData.get(position);
			container.addView(imageView);
			return imageView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View)object);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
