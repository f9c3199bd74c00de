/*
 * Binds PlayerItem rows for a ListView and fetches details from the server for any item whose
 * title is still empty. The adapter is the list's scroll listener and shows a placeholder thumb
 * while the list scrolls, redrawing when it goes idle. A server answer is parsed into the same
 * PlayerItem object, then the thumb and a redraw are posted through the handler built in the
 * constructor, so later binds show the filled fields. addLists appends further items at the end.
 */
package com.lorvitor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.Convetor;
import com.lorvitor.app.Utils;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.ImageView16_9;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoListAdapter extends CAdapter<PlayerItem>implements AbsListView.OnScrollListener{
	protected final String tag = "VideoListAdapter";
	private LayoutInflater inflater; 

	private ListView listview;
    private Handler handler;
    private boolean isBusy = false;
    
	public VideoListAdapter(Context context, List<PlayerItem> list,ListView listview) {
		super(context, list);
		// A failure here is only logged and leaves inflater, listview or handler unset.
		try {
			inflater = LayoutInflater.from(context);
 
			this.listview = listview;
			this.listview.setOnScrollListener(this);
			
			// The handler binds to the constructing thread's looper; the network callback posts
			// its view work to it.
			handler=new Handler();
		} catch (Exception e) {
			Utils.log(tag, "VideoListAdapter:" + e.toString());
		}
	}

	@Override
	public View getView(int position, View _convertView, ViewGroup arg2) {
		View v;
		if (_convertView == null) {
			v = inflater.inflate(R.layout.item_videolist, null);
		}else{
			v=_convertView;
		}
		PlayerItem item = list.get(position);
		setVideoInfo(v, item);
		setThumb(v, item);
		return v;
	}
 

	/**
	 * get the simple info of the video:title,duration,viewcount
	 */
	private void setVideoInfo(View v, PlayerItem item) {
		final TextView title = (TextView) v.findViewById(R.id.item_list_title);
		final TextView datetime = (TextView) v
				.findViewById(R.id.item_list_datetime);
		final TextView view_c = (TextView) v
				.findViewById(R.id.item_list_viewcount);
		final TextView classfiy = (TextView) v .findViewById(R.id.item_list_classfiy); 
		classfiy.setVisibility(View.GONE);
		title.setText(item.title);

		// watch must hold a decimal integer string; any other text makes Integer.valueOf throw
		// NumberFormatException out of getView.
		int viewcount=Integer.valueOf(item.watch);
		String str = Convetor.getViewCount(viewcount);
		view_c.setText(str);

		String time=item.duration;
		datetime.setText("" + time);
		datetime.setVisibility(View.VISIBLE); 
		
		// An empty title marks an item that is not yet filled; each bind while it stays empty
		// sends another request.
		if(item.title.equals("")){
			updateVideoInfo(v, item);
		} 
	}

	/**
	 * update video info by requesting server.
	 * @param v
	 * @param player
	 */
	private void updateVideoInfo(final View v, final PlayerItem player) {
		OnHttpResult l_ok = new OnHttpResult() { 
			@Override
			public void onGetResult(InputStream _is) {
				String json = StreamUtils.stream2String(_is); 
				try {
					// Only the first entry of videoInfoList is used; parse writes into player
					// itself, so the list's item is updated in place.
					JSONObject obj = new JSONObject(json).getJSONArray("videoInfoList").getJSONObject(0);
					PlayerItem.parse(obj, player);
					// The thumb and the redraw are posted through the handler so the views are not
					// touched on the callback's thread. The rebind then gives a row recycled in the
					// meantime its own item's thumb again.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							setThumb(v, player);
							notifyDataSetChanged();
						}
					});
					
				} catch (JSONException e) {
					Utils.log(tag ,"updateVideoInfo:"+e);
				}
			}
		};
		ServiceUtils.getVideoInfo(player.videoId , l_ok, null);
	}
    
 
	/**
	 * get the thumb of a video.
	 */
	private void setThumb(View v, PlayerItem item) {
		final ImageView iv = (ImageView) v.findViewById(R.id.item_list_thumb);
		ImageView16_9.setLayoutParams(iv);
		
		// The URL is loaded only while the list is idle and picurl is neither empty nor the text
		// "null"; otherwise the placeholder is set, replacing any image a recycled row still
		// shows.
		if (!isBusy && !item.picurl.equals("") && !item.picurl.equals("null")) {
			UrlImageViewHelper.setUrlDrawable(iv, item.picurl,R.drawable.mivoza_temp,ImageView.ScaleType.FIT_CENTER);
		}else{
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(R.drawable.mivoza_temp); 
		}
}

	/**
	 * add new lists to the adapter.
	 * @param _list
	 */
	public void addLists(List<PlayerItem> _list) {
		// New items go after the existing ones, so current positions stay the same; the notify
		// call then draws them.
		list.addAll(_list);
		notifyDataSetChanged();
	}
 

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Going idle triggers a redraw, so rows bound during the scroll with the placeholder get
		// their real thumbs.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isBusy = false;
		} else
			isBusy = true;

		if (!isBusy) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	
	}

}
