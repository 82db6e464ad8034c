/*
 * Shows the shop page in a web view with JavaScript enabled and sets the activity's title bar text
 * to the shop title. When the page address is empty, a grey hint is shown instead of loading. The
 * title bar and tab group are taken from the activity, and two helpers slide a view vertically
 * over a given duration, changing its visibility when the slide ends.
 */
package cn.calvalia.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.calvalia.R;
import cn.calvalia.activity.MainActivity;
import cn.calvalia.view.ProgressWebView;

public class ShopFragment extends BaseFragment {

	private RelativeLayout mTitleBar;
	private RadioGroup mMain_tab;

	@Override
	protected View intitView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Taken from the activity rather than from rootView, because the title bar belongs to the
		// activity's layout.
		mTitleBar = (RelativeLayout) mActivity.findViewById(R.id.tb_layout);
		mMain_tab = ((MainActivity) mActivity).main_tab;

		// 得到指定layout布局资源id的对应view
		rootView = inflater.inflate(R.layout.fragment_shop, container, false);

		TextView tv = (TextView) mActivity.findViewById(R.id.tb_title);
		tv.setText("商城");

		ProgressWebView mWebView = (ProgressWebView) rootView
				.findViewById(R.id.shop_webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		TextView shopHint = (TextView) rootView.findViewById(R.id.shop_hint);
		// Either the grey hint appears or the page loads, never both.
		if (TextUtils.isEmpty("http://shop.example/?userid=100000000")) {
			shopHint.setTextColor(Color.GRAY);// 灰色
			shopHint.setVisibility(View.VISIBLE);
		} else {
			mWebView.loadUrl("http://shop.example/?userid=100000000");
		}

		return rootView;

	}

	/**
	 * Slides the view from its place down by height pixels, then sets it GONE. Example: with
	 * height 100 and duration 300 the view moves 100 px down over 300 ms and then disappears.
	 */
	private void hideView(final View view, final int height, long duration) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view,
				View.TRANSLATION_Y, 0, height);
		animator.setDuration(duration);
		animator.start();

		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

	}

	/**
	 * Slides the view from height pixels below back to its place; VISIBLE is set only when the
	 * slide ends.
	 */
	private void showView(final View view, final int height, long duration) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view,
				View.TRANSLATION_Y, height, 0);
		animator.setDuration(duration);
		animator.start();

		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

	}

}
