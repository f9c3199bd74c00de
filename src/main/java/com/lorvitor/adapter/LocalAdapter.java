/*
 * Shows the locally cached videos with their download state, and a tap pauses or resumes a
 * download. VideoDownHelper reports through mCacheHandler, which routes error, finish and speed
 * messages to methods that look the video up in the app's cache store, save progress there and
 * touch only the row views now on screen. getView and setDownLoadStateInfo redraw a whole row from
 * the item's isCached flag, its cached byte count and whether the helper is downloading it. A tap
 * on an unfinished row either stops the download or asks the server for a fresh video URL and
 * resumes from the cached byte count.
 */
package com.lorvitor.adapter;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.data.cache.VideoDownHelper;
import com.lorvitor.data.entity.CacheItem;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.ImageView16_9;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.io.InputStream;
import java.util.List;

public class LocalAdapter extends CAdapter<CacheItem> implements AdapterView.OnItemClickListener {
	protected final String tag = "LocalAdapter";
	private LayoutInflater inflater;
	private VideoDownHelper fdh;
	private OnLocalItemClickListener l;
	/**
	 * Text shown on a row after a download error, meaning the cache failed and a tap retries;
	 * state3 is the paused text.
	 */
	private final String state2 = "缓存失败,点击重试";
	private final String state3 = "已暂停";
	private ListView listview;
	private Handler mCacheHandler;

	public int mFlagMode = 0;

	public LocalAdapter(Context context, ListView listview, List<CacheItem> list, OnLocalItemClickListener l) {
		super(context, list);
		this.l = l;
		this.listview = listview;
		inflater = LayoutInflater.from(context);
		// The handler must exist before getInstance receives it, so this call comes first; list
		// clicks are handled by this adapter, which then forwards them to l.
		initCacheHandler();
		fdh = VideoDownHelper.getInstance(mCacheHandler);
		listview.setOnItemClickListener(this);
	}

	protected void initCacheHandler() {
		// Handler() with no looper binds to the thread that builds the adapter, so these messages
		// run on that thread and may touch views.
		mCacheHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case VideoDownHelper.MESSAGE_PROGRESS:
					delDownProgress(msg);
					break;
				case VideoDownHelper.MESSAGE_FINISH:
					delDownOver(msg);
					break;
				case VideoDownHelper.MESSAGE_ERROR:
					delDownError(msg);
					break;
				case VideoDownHelper.MESSAGE_SPEED:
					// Speed updates are wrapped so that a failure while drawing one row is logged
					// and does not escape the message handling.
					try{
					delDownSpeed(msg);
					}catch(Exception e){
						Utils.log(tag, "delDownSpeed:"+e);
					}
					break;
				}
			}
		};
	}

	/**
	 * Returns quietly when the video is no longer in the cache. Shows the retry text on the row
	 * on screen that holds the video.
	 */
	void delDownError(Message msg) {
		CacheItem entity = (CacheItem) msg.obj;
		CacheItem item = DBApplication.getInstance().getCache().getItem(entity.video_id);
		if (item == null)
			return;
		// Subtracting the first visible position turns a list index into a child index; for a row
		// off screen, or an item not in the list (index -1), getChildAt gives null and nothing is
		// drawn.
		View v = listview.getChildAt(list.indexOf(item) - listview.getFirstVisiblePosition());
		if (v != null) {
			TextView info = ((TextView) v
					.findViewById(R.id.item_list_info1));
			info.setText(state2);
		}
	}

	void delDownProgress(Message msg) {
	}

	void delDownOver(Message msg) {
		CacheItem entity = (CacheItem) msg.obj;
		CacheItem item = DBApplication.getInstance().getCache().getItem(entity.video_id);
		if (item == null)
			return;
		// The stored record is marked cached first, so later speed messages for it return early.
		item.isCached = 1;
		DBApplication.getInstance().getCache().update(item);
		int j = list.indexOf(item);
		if (j != -1) {
			// Removing and re-adding at index j puts the cache's updated object in the same slot;
			// the redraw then rebinds the row with isCached 1, which hides its download widgets.
			list.remove(item);
			list.add(j, item);
			notifyDataSetChanged();
		}
	}

	void delDownSpeed(Message msg) {
		CacheItem entity = (CacheItem) msg.obj;
		CacheItem item = DBApplication.getInstance().getCache().getItem(entity.video_id);
		if (item == null)
			return;
		// Finished downloads and ones the helper no longer runs are ignored, so a late speed
		// message cannot redraw a paused or completed row.
		if(item.isCached==1)
			return;
		if (!fdh.isDownLoading(entity))
			return;
		int j = list.indexOf(item);
		if (j != -1) {
			View v = listview.getChildAt(j - listview.getFirstVisiblePosition());
			// 正在下载 状态改为下载
			if(v==null)
				return;
			ImageView state = ((ImageView) v
					.findViewById(R.id.item_list_downloadstate));
			state.setVisibility(View.VISIBLE);
			
			final TextView info = (TextView) v .findViewById(R.id.item_list_info1); 
			// arg1 carries the bytes added since the last message; for example 204800 bytes shows
			// as 200 KB/S, and the same amount is added to the cached count in the store and in
			// the list's item.
			int added=msg.arg1;
			int speed=added/1024;
			info.setText(speed+" KB/S");
			item.cached += added;
			DBApplication.getInstance().getCache().update(item);
			CacheItem item1 = list.get(j);
			item1.cached += added;
			int per = 0;
			try{
				// Example: 5242880 of 20971520 bytes gives 25%, so the clip level below becomes
				// 10000 - 2500 = 7500.
				per = (int) ((item.cached / (double) item.fileLength) * 100);
			}catch(Exception e){
				Utils.log(tag ,"delDownSpeed:"+e);
			}
			 
			final TextView per_txt = (TextView) v .findViewById(R.id.item_list_clip_txt);
			per_txt.setText(per + "%"); 
			per_txt.setVisibility(View.VISIBLE);

			final ImageView per_iv = (ImageView) v .findViewById(R.id.item_list_clip_iv);
			final ClipDrawable background = (ClipDrawable) per_iv.getBackground();
			// 设置剪切的背景图level
			background.setLevel(10000 - per * 100);// % level(0 -
													// 10000)
			per_iv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getView(final int position, View _convertView, ViewGroup arg2) {
		// A recycled row is reused as is; the set methods below rewrite every field so no state
		// from the previous item stays.
		View v = _convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.item_local, null);
		}
		CacheItem item = list.get(position);
		setVideoInfo(v, item);
		setThumb(v, item);
		return v;
	}

	/**
	 * get the simple info of the video:title,duration,viewcount
	 */
	private void setVideoInfo(View v, CacheItem item) {
		final TextView title = (TextView) v.findViewById(R.id.item_list_title);
		final TextView datetime = (TextView) v
				.findViewById(R.id.item_list_datetime);
		final TextView view_c = (TextView) v
				.findViewById(R.id.item_list_viewcount);

		title.setText("" + item.title);

		// The byte length divided by 1024 twice gives megabytes, for example 20971520 becomes 20.
		view_c.setText(item.fileLength / 1024 / 1024 + " MB");

		datetime.setText("" + item.duration);
		datetime.setVisibility(View.VISIBLE);
		setDownLoadStateInfo(v, item);
	}

	/**
	 * get the download info of one item.
	 * 
	 * @param v
	 * @param item
	 */
	private void setDownLoadStateInfo(View v, CacheItem item) {
		// 下载状态
		final ImageView state = (ImageView) v .findViewById(R.id.item_list_downloadstate);
		final TextView info = (TextView) v.findViewById(R.id.item_list_info1); 
		 
		final TextView per_txt = (TextView) v .findViewById(R.id.item_list_clip_txt);
	 
		final ImageView per_iv = (ImageView) v .findViewById(R.id.item_list_clip_iv);  

		// Both branches set the visibility of every widget, because a recycled row may come from
		// an item in the other state.
		if (item.isCached == 1) {// 完成 就不要显示了
			state.setVisibility(View.GONE);
			info.setVisibility(View.GONE);
			per_txt.setVisibility(View.GONE);
			per_iv.setVisibility(View.GONE);
		} else {
			
			if (fdh.isDownLoading(item)) {
				state.setImageResource(R.drawable.state_down);
				// The speed text starts at 0 until the next speed message for this item updates
				// the row.
				info.setText("0 KB/S");
			} else {
				state.setImageResource(R.drawable.state_pause);
				info.setText("");
			}

			int per = 0;
			try{
				per = (int) ((item.cached / (double) item.fileLength) * 100);
			}catch(Exception e){
				Utils.log(tag ,"setDownLoadStateInfo:"+e);
			}
			per_txt.setText(per + "%"); 

			{
				// 得到背景图
				final	ClipDrawable background = (ClipDrawable) per_iv.getBackground();
				// 设置剪切的背景图level
				background.setLevel(10000 - per * 100);// % level(0 -
														// 10000)
				per_iv.setVisibility(View.VISIBLE);
			}
			per_txt.setVisibility(View.VISIBLE);
			info.setVisibility(View.VISIBLE);
			state.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * get the thumb of a video.
	 */
	private void setThumb(View v, CacheItem item) {
		final ImageView iv = (ImageView) v.findViewById(R.id.item_list_thumb);
		ImageView16_9.setLayoutParams(iv);
			UrlImageViewHelper.setUrlDrawable(iv,  item.picurl);
	}

	public interface OnLocalItemClickListener {
		public void onItemClick(ListView listView, View v, int position,
				long id, CacheItem item);
	}

	/**
	 * 文件缓存失败重新 进行文件载入
	 * 
	 * @param item
	 */
	protected void reDownLoadVideo(final CacheItem item) {
		OnHttpResult dlv = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream _is) {
				// The server answer body is taken as the video URL; a null body or the text
				// "false" ends the retry silently.
				String mediaIdJson = StreamUtils.stream2String(_is);
				if (mediaIdJson == null || mediaIdJson.equals("false")) {
					return;
				}

				String TEMP_FILE_NAME = Utils.VIDEO_CACHE_DIR + item.video_id
						+ ".mp4";
				item.videoUrl = mediaIdJson + "";
				
				try {
					// The download resumes with the cache's copy of the record, from its stored
					// cached bytes up to fileLength, writing to VIDEO_CACHE_DIR plus the video id
					// and ".mp4"; a missing record or any failure is logged and the retry ends.
					CacheItem ci= DBApplication.getInstance().getCache().getItem(item.video_id);
					ci.videoUrl=mediaIdJson;
				fdh.startBreakDownLoad(TEMP_FILE_NAME, ci,
					ci.cached, ci.fileLength);
				} catch (Exception e) {
					Utils.log(tag ,"reDownLoadVideo"+e);
					return;
				}
			}
		};
		ServiceUtils.getVideoUrl(item.video_id, "", dlv, null);
	}
 

 
 

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		CacheItem item = list.get(position);
		// Only unfinished rows toggle; the row shows "..." while a new URL is fetched. Every
		// click, finished or not, is then passed on to l.
		if (item.isCached == 0) {
			final	TextView info = (TextView) v.findViewById(R.id.item_list_info1);
			final	ImageView state = ((ImageView) v .findViewById(R.id.item_list_downloadstate));
			if (fdh.isDownLoading(item)) {
				fdh.stop(item);
				info.setText(state3);
				state.setImageResource(R.drawable.state_pause);
			} else {
				info.setText("...");
				reDownLoadVideo(item);
				state.setImageResource(R.drawable.state_down);
			}
		}
		l.onItemClick(listview, v, position, id, item);
	}

}
