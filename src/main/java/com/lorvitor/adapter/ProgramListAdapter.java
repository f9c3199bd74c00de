/*
 * Binds InterestItem rows showing a show's name, view count, update name and latest episode count,
 * with a 16:9 thumbnail. Rows are recycled through convertView, and each bind rewrites every text
 * field and the thumb, so nothing from the previous item stays on the row.
 */
package com.lorvitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitor.app.Convetor;
import com.lorvitor.data.entity.InterestItem;
import com.lorvitor.view.ImageView16_9;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.util.List;

public class ProgramListAdapter extends CAdapter<InterestItem> {
	protected final String tag = "ProgramListAdapter";

	public ProgramListAdapter(Context context, List<InterestItem> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View _convertView, ViewGroup arg2) {

		View v = _convertView;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.item_show, null);
		}

		InterestItem item = list.get(position);
		setVideoInfo(v, item);
		setThumb(v, item);
		return v;
	}

	/**
	 * get the thumb of a video.
	 */
	private void setThumb(View v, InterestItem item) {
		final ImageView iv = (ImageView) v.findViewById(R.id.item_list_thumb);
		ImageView16_9.setLayoutParams(iv);
			// Unlike the scroll-aware adapters, this starts image loads even while scrolling.
			// mivoza_temp shows until the image arrives.
			UrlImageViewHelper.setUrlDrawable(iv,  item.picurl,R.drawable.mivoza_temp,ImageView.ScaleType.FIT_CENTER );
	}

	/**
	 * get the simple info of the video:title,duration,viewcount
	 */
	private void setVideoInfo(View v, InterestItem item) {
		final TextView title = (TextView) v.findViewById(R.id.item_list_title);
		TextView datetime = (TextView) v.findViewById(R.id.item_list_datetime);
		TextView view_c = (TextView) v.findViewById(R.id.item_list_viewcount);
		final TextView classfiy = (TextView) v
				.findViewById(R.id.item_list_classfiy); 
		title.setText("" + item.name);

		String str = Convetor.getViewCount(item.viewcount);
		view_c.setText(str);

		// Here the classify field holds update_name while the title holds name, the reverse of how
		// InterestItem fields are placed in ObjectAdapter.setInterestInfo.
		classfiy.setText("" + item.update_name);

		// Reads as "updated to episode N", with N taken from videocount.
		datetime.setText("已更新至" + item.videocount + "集");
		datetime.setVisibility(View.VISIBLE);
	}

}
