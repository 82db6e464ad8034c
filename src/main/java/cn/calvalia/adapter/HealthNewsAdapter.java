/*
 * Binds a list of health news items to list rows, each showing an image, title, summary and read
 * count. The list is passed in at construction and held as given; a null list yields zero rows.
 * Rows reuse a ViewHolder kept in the view's tag. Each image is loaded through BitmapHelper from a
 * fixed server prefix joined to the item's image path.
 */
package cn.calvalia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calvalia.R;
import cn.calvalia.bean.HealthNews;
import cn.calvalia.utils.BitmapHelper;

import java.util.ArrayList;

public class HealthNewsAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HealthNews> mHealthNews;

	public HealthNewsAdapter(Context context, ArrayList<HealthNews> healthNews) {
		mContext = context;
		mHealthNews = healthNews;
	}

	public int getCount() {
		return mHealthNews != null ? mHealthNews.size() : 0;
	}

	public Object getItem(int position) {
		return mHealthNews.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder ;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_fragment_healthcare, null);
			
			viewHolder= new ViewHolder();
			viewHolder.healthNewsImg = (ImageView) convertView.findViewById(R.id.item_health_iv);
			viewHolder.healthNewsTitle = (TextView) convertView.findViewById(R.id.item_health_title_tv);
			viewHolder.healthNewsDesc = (TextView) convertView.findViewById(R.id.item_health_desc_tv);
			viewHolder.healthNewsReadCount = (TextView) convertView.findViewById(R.id.item_health_read_count_tv);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HealthNews health_news = mHealthNews.get(position);
		// No separator is added between the fixed host and the item's path, so the path must
		// supply its own leading slash.
		BitmapHelper.display(viewHolder.healthNewsImg, "http://203.0.113.10:8012" + health_news.getImgUrl());
		viewHolder.healthNewsTitle.setText(health_news.getTitle());
		viewHolder.healthNewsDesc.setText(health_news.getRemarks());
		// The count is wrapped in the words for "read … times", so a count of 12 shows as 阅读12次.
		viewHolder.healthNewsReadCount.setText("阅读" + health_news.getBrowerCount() + "次");
		return convertView;
	}

	class ViewHolder {
		ImageView healthNewsImg;
		TextView healthNewsTitle;
		TextView healthNewsDesc;
		TextView healthNewsReadCount;

	}
}
