/*
 * Base for the tab fragments: it caches the host activity in onCreate and hands view creation to
 * intitView, which subclasses implement.
 */
package cn.calvalia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类: 子类在intitView中创建并返回自己的界面
 */
public abstract class BaseFragment extends Fragment {

	protected Activity mActivity;
	protected Context mContext;
	protected View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so mActivity and mContext are already set when
		// intitView uses them.
		mActivity = getActivity();
		mContext = mActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return intitView(inflater, container, savedInstanceState);
	}

	protected abstract View intitView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);
}
