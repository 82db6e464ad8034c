/*
 * Shows the health news tab: intitView builds a list backed by mHealthNews, then loadNews posts to
 * the server and, on an ok result, refills that same list and notifies the adapter. Tapping a row
 * opens NewsDetailActivity with a page URL built from the record's NID, plus its title and
 * remarks. MainActivity replaces fragments on each switch, so intitView and loadNews run every
 * time the tab is shown. The previous items stay visible until the new response arrives.
 */
package cn.calvalia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvalia.R;
import cn.calvalia.activity.NewsDetailActivity;
import cn.calvalia.adapter.HealthNewsAdapter;
import cn.calvalia.bean.HealthNews;
import cn.calvalia.bean.RequestResult;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

/**
 * 健康资讯: 从服务器取资讯列表, 点击一条打开资讯详情
 */
public class HealthcareFragment extends BaseFragment {

	/**
	 * The adapter holds this same list object, so changes appear once notifyDataSetChanged is
	 * called.
	 */
	private ArrayList<HealthNews> mHealthNews = new ArrayList<HealthNews>();
	private HealthNewsAdapter mAdapter;

	@Override
	protected View intitView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_healthcare, container, false);

		// The title bar belongs to the host activity, so it is looked up there; this runs after
		// MainActivity has set the tab's default title.
		TextView tv = (TextView) mActivity.findViewById(R.id.tb_title);
		tv.setText("资讯");

		ListView listView = (ListView) rootView.findViewById(R.id.healthcare_lv);
		mAdapter = new HealthNewsAdapter(mContext, mHealthNews);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mHealthNews directly, since the list has no header rows.
				HealthNews news = mHealthNews.get(position);
				Intent intent = new Intent(mActivity, NewsDetailActivity.class);
				// For example, NID 42 gives a page path ending in /news/42.html.
				intent.putExtra("newsUrl", "http://203.0.113.10:8012/news/" + news.NID + ".html");
				intent.putExtra("newsTitle", news.getTitle());
				intent.putExtra("newsText", news.getRemarks());
				startActivity(intent);
			}
		});

		loadNews();
		return rootView;
	}

	private void loadNews() {
		new HttpUtils().send(HttpRequest.HttpMethod.POST, "http://203.0.113.10:8080/news/getnews", null,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						RequestResult requestResult = new Gson().fromJson(responseInfo.result, RequestResult.class);
						// Any result other than ok shows the first data entry's msg and leaves the
						// list unchanged.
						if (!"ok".equals(requestResult.result)) {
							Toast.makeText(mContext, requestResult.data.get(0).msg, Toast.LENGTH_SHORT).show();
							return;
						}
						// Cleared first, so a reload replaces the items instead of appending to
						// them.
						mHealthNews.clear();
						for (RequestResult.Data data : requestResult.data) {
							HealthNews news = new HealthNews();
							news.NID = data.NID;
							news.Tiltle = data.Tiltle;
							news.ImgUrl = data.ImgUrl;
							news.Remarks = data.Remarks;
							news.BrowerCount = data.BrowerCount;
							mHealthNews.add(news);
						}
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On a network failure only a toast is shown; the list keeps its current
						// items.
						Toast.makeText(mContext, "网络连接失败，请检查之后重试！", Toast.LENGTH_SHORT).show();
					}
				});
	}
}
