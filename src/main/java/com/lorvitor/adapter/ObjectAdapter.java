/*
 * Binds NormalItem rows for a ListView and holds back thumbnail loading while the list scrolls.
 * The adapter registers itself as the list's scroll listener: any non-idle scroll state sets
 * isBusy, so setThumb shows a placeholder instead of starting a URL load, and the return to idle
 * redraws the list so visible rows are bound again with their real thumbs. mTypeFlag picks what
 * the count field shows: the watched position when it is 1, the view count otherwise.
 */
package com.lorvitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitor.app.Convetor;
import com.lorvitor.commonutils.RStringUtils;
import com.lorvitor.data.entity.InterestItem;
import com.lorvitor.data.entity.NormalItem;
import com.lorvitor.data.entity.StoreItem;
import com.lorvitor.entity.BitmapItem;
import com.lorvitor.view.ImageView16_9;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.util.List;

public class ObjectAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	final String tag = "ObjectAdapter";
	private Context context;
	private boolean isBusy = false;
	private ListView listview;
	private List<NormalItem> mNormalList;
	public int mFlagMode = 0;
	private int mTypeFlag = -1;

	public ObjectAdapter(Context context, List<NormalItem> normalList,
			ListView lv, int _type) {
		this.context = context;
		listview = lv;
		// Setting the scroll listener here replaces any listener the list already had.
		listview.setOnScrollListener(this);
		mNormalList = normalList;
		mTypeFlag = _type;
	}

	@Override
	public View getView(int position, View _convertView, ViewGroup arg2) {

		View v = _convertView;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.item_objadapter, null);
		}
		setInfo(v, position);
		return v;
	}

	/**
	 * get the thumb of a video.
	 */
	protected void setThumb(View v, final BitmapItem item) {
		final ImageView iv = (ImageView) v.findViewById(R.id.item_list_thumb);
		ImageView16_9.setLayoutParams(iv);
		// The URL is loaded only when idle and picurl is neither empty nor the text "null";
		// otherwise the placeholder is set directly, which also clears an image left on a recycled
		// row.
		if (!isBusy && !item.picurl.equals("") && !item.picurl.equals("null")) {
				UrlImageViewHelper.setUrlDrawable(iv, item.picurl,
						R.drawable.mivoza_temp, ImageView.ScaleType.FIT_CENTER);
		}else{
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(R.drawable.mivoza_temp); 
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isBusy = false;
		} else
			isBusy = true;

		if (!isBusy) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	protected void setInterestInfo(InterestItem item, TextView title,TextView datetime, TextView view_c, TextView classfiy,TextView update) {
		title.setText("" + item.update_name);

		String str = Convetor.getViewCount(item.viewcount);
		view_c.setText(str);

		classfiy.setText("" + item.name);

		datetime.setText("已更新至" + item.videocount + "集");
		datetime.setVisibility(View.VISIBLE);
		// The badge is hidden at zero or below so a recycled row does not keep another item's
		// update count.
		if (item.update_count > 0) {
			update.setVisibility(View.VISIBLE);
			update.setText(item.update_count + "");
		} else
			update.setVisibility(View.GONE);
	}

	protected void setNormalInfo(NormalItem item, TextView title,TextView datetime, TextView view_c, TextView classfiy) {
		classfiy.setVisibility(View.GONE);
		title.setText("" + item.title);
		if (mTypeFlag == 1) {
			// position is cast to int and formatted as a play time for the "watched up to" text.
			String vtl = RStringUtils
					.getVideoTimeLength((int) item.position);
			view_c.setText("已观看至" + vtl);
		} else { 
			
			int vc=0;
			try{
			// In this branch every item must be a StoreItem or the cast throws; a non-numeric
			// view_count leaves the count at 0.
			vc=Integer.valueOf(((StoreItem)item).view_count );
			}catch(NumberFormatException e){ 
			}
				String str = Convetor.getViewCount(vc);
				view_c.setText(str);// 视频观看次数
		}
		datetime.setText("" + item.duration);
		datetime.setVisibility(View.VISIBLE);

	}

	protected void setInfo(View v , int position) {
		final TextView title = (TextView) v.findViewById(R.id.item_list_title);
		final TextView datetime = (TextView) v
				.findViewById(R.id.item_list_datetime);
		final TextView view_c = (TextView) v
				.findViewById(R.id.item_list_viewcount);
		final TextView classfiy = (TextView) v
				.findViewById(R.id.item_list_classfiy);

			NormalItem nItem = mNormalList.get(position);
			setNormalInfo(nItem, title, datetime, view_c, classfiy);
			setThumb(v, nItem);
	}

	@Override
	public int getCount() {
		return mNormalList.size();
	}

	@Override
	public Object getItem(int position) {
		return mNormalList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are removed.
		return position;
	}

	public void remove(int i) {
		// Out-of-range indexes are ignored; the caller has to call notifyDataSetChanged after a
		// removal.
		if (i < mNormalList.size() && i > -1)
			mNormalList.remove(i);
	}
}
