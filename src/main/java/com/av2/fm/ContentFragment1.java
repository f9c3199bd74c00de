/*
 * Shows a pull-to-refresh, pageable feed of subscribed videos in which each row can play its video
 * inline, and keeps inline playback in step with scrolling, pausing and navigation. Network
 * callbacks fill a buffer list and post to a handler, which merges the buffer into the displayed
 * list and updates the adapter on the handler's thread. Each row's Holder owns that row's views,
 * its player state and its own UI handler. The fragment-wide holder and playIndex point at the one
 * row that is currently playing. Resume points are kept in an in-memory map keyed by video URL,
 * while play records and cache requests are handed off through DBApplication extras plus a
 * broadcast.
 */
package com.av2.fm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.activity.ColumnActivity;
import com.av2.app.IntColumn;
import com.av2.item.ColumnItem;
import com.av2.item.FeedVideoItem;
import com.av2.net.V2HTTP;
import com.av2.view.XListView;
import com.baidu.cyberplayer.core.BVideoView;
import com.dorlemex.StreamUtils;
import com.dorlemex.TimeUtils;
import com.lorvitor.adapter.CAdapter;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.app.boardcast.AppBroadCast;
import com.lorvitor.commonutils.RStringUtils;
import com.lorvitor.data.Cache;
import com.lorvitor.data.entity.CacheItem;
import com.lorvitor.data.entity.PlayRecordItem;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.fm.BaseFragment;
import com.lorvitor.view.PullDownView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentFragment1 extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, OnHttpResult, OnHttpError, XListView.IXListViewListener {

	/**
	 * Message codes for the fragment handler: ON_GET_LIST merges freshly parsed items, and
	 * ON_HTTP_ERROR carries a string resource id in arg1.
	 */
	private static final int ON_GET_LIST = 0x09;
	private static final int ON_REFRESH = 0x02;
	private static final int ON_LOADMORE = 0x03;
	private static final int ON_HTTP_ERROR = 0x10;

	/**
	 * The row holder whose video is currently playing, or null before any inline play; pauseVideo
	 * acts only on this one.
	 */
	private Holder holder;

	protected static String tag = "ContentFragment1";
	private PlayListAdapter adapter;
	private XListView xlistview;

	/**
	 * list backs the adapter, while tmp collects items parsed from a response until the handler
	 * merges them into list.
	 */
	private List<FeedVideoItem> list, tmp;
	/**
	 * True while the list is flinging; getView then skips loading remote thumbnails.
	 */
	private boolean isBusy = false;

	private Handler handler;

	private View mRoot;
	/**
	 * Playback positions keyed by video URL, written when playback is stopped early and read when
	 * the same video is started again.
	 */
	private Map<String, Integer> mMap;
	/**
	 * listCount counts every item the server returned since the last refresh, including ones
	 * dropped while parsing, so it lines up with the server's 20-item pages; playIndex is the list
	 * position of the playing row, -1 before any play.
	 */
	private int listCount = 0, playIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ArrayList<FeedVideoItem>();
		tmp = new ArrayList<FeedVideoItem>();
		mMap = new HashMap<String, Integer>();
		// Created here so the handler binds to the looper of the thread calling onCreate.
		initHandler();

	}

	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_REFRESH:
					xlistview.stopRefresh();
					break;
				case ON_LOADMORE:
					xlistview.stopLoadMore(false);
					break;
				case ON_GET_LIST:
					dismissDialog();
					setPlayListAdapter(false);
					break;
				case ON_HTTP_ERROR:
					dismissDialog();
					// arg1 is 0 when no message resource was given, and then no toast is shown.
					if (msg.arg1 != 0) {
						if (getActivity() != null)
							Toast.makeText(getActivity(), msg.arg1, 1000).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fm_01, null);
		initView();
		return mRoot;
	}

	private void initView() {
		xlistview = (XListView) findViewById(R.id.pullview);
		xlistview.setPullLoadEnable(true);
		xlistview.setPullRefreshEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnScrollListener(this);
		xlistview.setOnItemClickListener(this);
		xlistview.setSelector(R.drawable.list_selector_up);
		xlistview.setDivider(new BitmapDrawable());
		xlistview.setDividerHeight(Utils.DIVIDER / 3);
	}

	protected View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the list already holds items, a new adapter is attached over the kept data;
		// otherwise the first page of 20 is requested.
		if (list.size() > 0)
			setPlayListAdapter(true);
		else
			getVideoList(1, 20);

		MobclickAgent.onPageStart(getClass().getSimpleName()); // 统计页面

	}

	/**
	 * Applies fetched data to the view. With an empty buffer it either reports an empty feed or,
	 * on resume, reattaches an adapter. With buffered items it appends them to list, clears the
	 * buffer, and refreshes or creates the adapter. The load-more footer is stopped with false
	 * only when listCount is a positive multiple of 20, i.e. the last page was full: 40 gives
	 * false, while 35 or 0 gives true.
	 */
	protected void setPlayListAdapter(boolean resume) {

		if (getParentFragment().getActivity() != null) {
			if (tmp.size() == 0) {
				if (list.size() == 0) {
					Toast.makeText(getActivity(), "您当前没有订阅更新!", 1000).show();
					xlistview.setVisibility(View.GONE);
				} else {
					if (resume) {
						xlistview.setVisibility(View.VISIBLE);
						adapter = new PlayListAdapter(getActivity(), list);
						xlistview.setAdapter(adapter);

						if (listCount > 0 && listCount % 20 == 0) {
							xlistview.stopLoadMore(false);
						} else {
							xlistview.stopLoadMore(true);
						}
					} else {
						// A fetch that added nothing after existing data ends loading more.
						xlistview.stopLoadMore(true);
					}
				}

			} else {
				list.addAll(tmp);
				tmp.clear();
				xlistview.setVisibility(View.VISIBLE);
				// The adapter is reused only while still attached; onRefresh detaches it, so the
				// first page after a refresh builds a new one.
				if (adapter != null && xlistview.getAdapter() != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new PlayListAdapter(getActivity(), list);
					xlistview.setAdapter(adapter);
				}
				xlistview.stopRefresh();
				if (listCount > 0 && listCount % 20 == 0) {
					xlistview.stopLoadMore(false);
				} else {
					xlistview.stopLoadMore(true);
				}
			}
		}
	}

	/**
	 * Requests one page of videos; results arrive in this fragment's onGetResult or onGetError.
	 */
	private void getVideoList(int pageNum, int pageSize) {
		User ur = User.readUserInfo(getActivity());
		int id = ur.id;
		// Without a logged-in id, or with an id but an empty IntColumn list, a fixed id is used
		// instead.
		if (id == 0 || (id != 0 && IntColumn.getList().size() == 0)) {
			id = 6221;
		}
		V2HTTP.getConcernVideos(id, pageNum, pageSize, this, this);
	}

	@Override
	public void onGetResult(InputStream ins) {
		// The body is a JSON object whose videoList array holds one feed item per entry; on a
		// JSONException nothing is posted and list stays unchanged.
		String str = StreamUtils.stream2String(ins, "utf-8");
		try {
			JSONArray arr = new JSONObject(str).getJSONArray("videoList");

			if (arr != null) {
				// Counted before filtering, so the paging in onLoadMore follows server pages.
				listCount += arr.length();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					FeedVideoItem item = FeedVideoItem.parseFeedItem(o);
					// Items that fail to parse, or whose title is the literal string "null", are
					// skipped.
					if (item != null && !"null".equals(item.title)) {
						tmp.add(item);
					}
				}
				// View changes are posted to the handler so that they run on its thread rather
				// than in this network callback.
				handler.sendEmptyMessage(ON_GET_LIST);
			}

		} catch (JSONException e) {
			Utils.log(tag, "");
		}

	}

	@Override
	public void onGetError(String error) {
		// Passes the network-error string resource as arg1 for the handler to toast.
		handler.obtainMessage(ON_HTTP_ERROR, R.string.netrowk_error, 0).sendToTarget();
	}

	@Override
	public void onRefresh() {
		// Detaching the adapter and clearing list before fetching page 1 makes the next
		// ON_GET_LIST build a fresh adapter over only the new page.
		adapter = null;
		xlistview.setAdapter(null);
		list.clear();
		listCount = 0;
		getVideoList(1, 20);
	}

	@Override
	public void onLoadMore() {
		// A full last page means another page may exist. With listCount 40 this asks for page 3;
		// with 35 the short page marks the end, and loading stops at once.
		if (listCount % 20 == 0)
			getVideoList((listCount / 20) + 1, 20);
		else
			xlistview.stopLoadMore(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops inline playback and records its position when the fragment leaves the foreground.
		pauseVideo();
	}

	public class PlayListAdapter extends CAdapter<FeedVideoItem> {

		public PlayListAdapter(Context context, List<FeedVideoItem> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FeedVideoItem item = list.get(position);
			View v = convertView;

			// Rows without a Holder tag are inflated afresh; recycled rows keep their Holder and
			// are only rebound.
			if (v == null || v.getTag() == null) {
				v = inflaterView();
			}

			Holder h = (Holder) v.getTag();
			h.columnName.setText(item.column_name);
			h.videoName.setText(item.title);
			h.updateTime.setText(postDate(item.postdate));
			h.videoViewNum.setText("已播放　" + item.viewcount + "次");
			// While flinging, or without a picture URL, the placeholder is shown. A later
			// scroll-state change refreshes the adapter, so visible rows then load their picture.
			if (!isBusy && !"".equals(item.picurl) && item.picurl != null) {
				UrlImageViewHelper.setUrlDrawable(h.videoImg, item.picurl, R.drawable.mivoza_temp1, ImageView.ScaleType.CENTER);
			} else {
				h.videoImg.setScaleType(ImageView.ScaleType.CENTER);
				h.videoImg.setImageResource(R.drawable.mivoza_temp1);
			}
			// A recycled holder is repointed at the row now shown, and every click handler reads
			// this position.
			h.position = position;
			UrlImageViewHelper.setUrlDrawable(h.columnImg, item.column_imageurl);
			return v;
		}

		/**
		 * Formats a dash-separated post date relative to now by comparing the fields of
		 * TimeUtils.getDate() with the parsed ones, first to fifth, and reacting to the first
		 * field where now is larger. For example, with the same year and month, day 15 now against
		 * 14 posted gives "1天前", and against 12 gives "12日" in month-day form. On the same day,
		 * hour 10 against 7 gives "3小时前". If no field is larger, it returns an empty string.
		 */
		private String postDate(String pd) {
			int[] dn = TimeUtils.getDate();
			int[] sr = getIntArr(pd);
			if (dn[0] - sr[0] > 0) {
				return sr[0] + "年" + sr[1] + "月";
			} else if (dn[1] - sr[1] > 0) {
				return sr[1] + "月" + sr[2] + "日";
			} else if (dn[2] - sr[2] > 0) {
				if (dn[2] - sr[2] < 2)
					return (dn[2] - sr[2]) + "天前";
				else
					return sr[1] + "月" + sr[2] + "日";
			} else if (dn[3] - sr[3] > 0)
				return (dn[3] - sr[3]) + "小时前";
			else if (dn[4] - sr[4] > 0)
				return (dn[4] - sr[4]) + "分钟前";
			else
				return "";

		}

		/**
		 * Parses up to six dash-separated integers; missing trailing fields stay 0, and any
		 * non-numeric part resets every field to 0.
		 */
		public int[] getIntArr(String str) {
			String[] ss = str.split("-");
			int[] i = new int[6];
			try {
				for (int j = 0; j < ss.length; j++) {
					i[j] = Integer.valueOf(ss[j]);
				}
			} catch (NumberFormatException e) {
				i = new int[6];
			}
			return i;
		}

		/**
		 * 生成视图
		 */
		private View inflaterView() {
			// Builds a row and wires one Holder as the listener for clicks, seeking, touches and
			// player callbacks, so every event for the row reaches that row's state.
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.column_feeditem12, null);
			View top = v.findViewById(R.id.column_top);
			View bottom = v.findViewById(R.id.column_bottom);
			ImageView columnImg = (ImageView) v.findViewById(R.id.column_image);
			TextView columnName = (TextView) v.findViewById(R.id.column_name);
			TextView updateTime = (TextView) v.findViewById(R.id.column_time);
			TextView videoName = (TextView) v.findViewById(R.id.column_videoname);
			TextView videoViewNum = (TextView) v.findViewById(R.id.column_watch);

			BVideoView mVV = (BVideoView) v.findViewById(R.id.video_view);
			ImageView videoImg = (ImageView) v.findViewById(R.id.video_img);
			ImageView videoPlay = (ImageView) v.findViewById(R.id.video_play);
			View videoCtrl = v.findViewById(R.id.video_controller);

			ImageButton mPlay = (ImageButton) v.findViewById(R.id.controller_play_pause);
			ImageButton mCacheVideo = (ImageButton) v.findViewById(R.id.controller_cache);
			ImageButton mFullPlay = (ImageButton) v.findViewById(R.id.controller_full_play);
			TextView mCurPosition = (TextView) v.findViewById(R.id.controller_current);
			TextView mDuration = (TextView) v.findViewById(R.id.controller_duration);
			SeekBar progress = (SeekBar) v.findViewById(R.id.controller_play_progress);
			mFullPlay.setVisibility(View.GONE);
			ViewGroup.LayoutParams lps = v.findViewById(R.id.column_center).getLayoutParams();
			// The video area is sized to 16:9 of Utils.SWIDTH, e.g. 720 gives 405.
			lps.height = Utils.SWIDTH * 9 / 16;

			Holder holder = new Holder(top, bottom, columnImg, columnName, updateTime, videoName, videoViewNum, mVV, videoImg, videoPlay, videoCtrl, mPlay, mFullPlay, mCacheVideo, mCurPosition, mDuration, progress);
			top.setOnClickListener(holder);
			mPlay.setOnClickListener(holder);
			bottom.setOnClickListener(holder);
			videoImg.setOnClickListener(holder);
			mCacheVideo.setOnClickListener(holder);
			progress.setOnSeekBarChangeListener(holder);
			mVV.setOnPreparedListener(holder);
			mVV.setOnInfoListener(holder);
			mVV.setOnCompletionListener(holder);
			mVV.showCacheInfo(false);
			mVV.setOnTouchListener(holder);
			videoCtrl.setOnTouchListener(holder);
			v.setTag(holder);
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onScroll(AbsListView view, int first, int visi, int total) {
		try {
			// When the playing row leaves the visible range first to first+visi-1, playback stops
			// and its position is saved.
			if (playIndex > -1 && playIndex < list.size())
				if (playIndex < first || playIndex >= (first + visi)) {
					pauseVideo();
				}
		} catch (Exception e) {
			Utils.log(tag, "onScroll:" + e);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling counts as not busy; only the other states, such as flinging, block
		// thumbnail loading. On settling, notifyDataSetChanged rebinds rows so skipped images
		// load.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isBusy = false;
			if (adapter != null)
				adapter.notifyDataSetChanged();
			break;
		default:
			isBusy = true;
			break;
		}

	}

	/**
	 * Stops the active row's video if it is playing or not idle. When the position is past 0 it
	 * records that position in a play record and in mMap, then restores the thumbnail and play
	 * icon. Errors are logged.
	 */
	public void pauseVideo() {
		try {

			if (holder == null)
				return;
			if ((holder.mVV.isPlaying()) || (holder.status != PLAYER_STATUS.PLAYER_IDLE)) {
				FeedVideoItem item_ = list.get(playIndex);
				int pos = holder.mVV.getCurrentPosition();
				if (pos > 0) {
					saveRecord(item_, pos);
					mMap.put(item_.videoUrl, pos);
				}
				// Cleared so that a completion message arriving after this stop does not drop the
				// saved resume point.
				holder.autoCompleted = false;
				holder.mVV.stopPlayback();
				holder.status = PLAYER_STATUS.PLAYER_IDLE;
				holder.videoCtrl.setVisibility(View.GONE);
				holder.mVV.setVisibility(View.GONE);
				holder.videoImg.setVisibility(View.VISIBLE);
				holder.videoPlay.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Utils.log(tag, "pauseVideo:" + e);
		}
	}

	/**
	 * Per-row view holder that also drives the row's player. Status moves from IDLE to PREPARING
	 * on start, to PREPARED in onPrepared, and back to IDLE when stopped or completed.
	 */
	public class Holder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, BVideoView.OnPreparedListener, BVideoView.OnInfoListener, BVideoView.OnCompletionListener, View.OnTouchListener {
		/**
		 * Message codes for mUIHandler, handled separately by each holder.
		 */
		private static final int UI_EVENT_UPDATE_CURRPOSITION = 1;
		private static final int PLAY_COMPLETION = 0x4;
		private static final int HIDE_CONTROLLER = 0x0a;
		private static final int ON_GET_VIDEOURL = 0x0;
		private static final int ON_GET_VIDEOURL_FAIL = 0x08;
		public int position;
		public View top, bottom;
		public ImageView columnImg;
		public TextView columnName;
		public TextView updateTime;
		public TextView videoName;
		public TextView videoViewNum;
		public BVideoView mVV;
		public ImageView videoImg;
		public ImageView videoPlay;
		public View videoCtrl;
		public ImageButton mPlay, mFullPlay, mCacheVideo;
		public TextView mCurPosition, mDuration;
		public SeekBar progress;

		public Holder(View top, View bottom, ImageView columnImg, TextView columnName, TextView updateTime, TextView videoName, TextView videoViewNum, BVideoView mVV, ImageView videoImg, ImageView videoPlay, View videoCtrl, ImageButton mPlay, ImageButton mFullPlay, ImageButton mCacheVideo, TextView mCurPosition, TextView mDuration, SeekBar progress) {
			super();
			this.top = top;
			this.bottom = bottom;
			this.columnImg = columnImg;
			this.columnName = columnName;
			this.updateTime = updateTime;
			this.videoName = videoName;
			this.videoViewNum = videoViewNum;
			this.mVV = mVV;
			this.videoImg = videoImg;
			this.videoPlay = videoPlay;
			this.videoCtrl = videoCtrl;
			this.mPlay = mPlay;
			this.mFullPlay = mFullPlay;
			this.mCacheVideo = mCacheVideo;
			this.mCurPosition = mCurPosition;
			this.mDuration = mDuration;
			this.progress = progress;

		}

		private PLAYER_STATUS status = PLAYER_STATUS.PLAYER_IDLE;
		/**
		 * Set in onPrepared and cleared on a manual stop; PLAY_COMPLETION uses it to tell a
		 * natural end from a user stop.
		 */
		public boolean autoCompleted = true;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			RStringUtils.setVideoTimeLength(mCurPosition, progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {

			// Stops the periodic progress refresh so that it does not move the thumb during a
			// drag.
			mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			// The seek bar's max is set to the duration, so its value is a player position that
			// can go straight to seekTo.
			int iseekPos = seekBar.getProgress();
			mVV.seekTo(iseekPos);
			mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.column_top:
				FeedVideoItem item1 = list.get(position);
				// A prepared video is stopped and its position stored before leaving, so that
				// starting it again resumes there.
				if (status == PLAYER_STATUS.PLAYER_PREPARED) {
					autoCompleted = false;
					saveRecord(item1, mVV.getCurrentPosition());
					mMap.put(item1.videoUrl, mVV.getCurrentPosition());
					mVV.stopPlayback();
					status = PLAYER_STATUS.PLAYER_IDLE;
				}
				Intent i = new Intent(getActivity(), ColumnActivity.class);
				ColumnItem ci = new ColumnItem(item1.column_id);
				ci.name = item1.column_name;
				ci.picurl = item1.column_imageurl;
				ci.id = item1.column_id;
				// The column item is passed through DBApplication rather than as an Intent extra.
				DBApplication.putExtra("ColumnItem", ci);
				startActivity(i);
				break;

			case R.id.video_img:
				// Stops whatever row was playing before this one becomes the active holder.
				pauseVideo();
				playIndex = position;
				holder = this;
				videoCtrl.setVisibility(View.VISIBLE);
				mVV.setVisibility(View.VISIBLE);
				videoImg.setVisibility(View.GONE);
				videoPlay.setVisibility(View.GONE);
				if (status == PLAYER_STATUS.PLAYER_PREPARED) {
					autoCompleted = false;
					mVV.stopPlayback();
					status = PLAYER_STATUS.PLAYER_IDLE;
				}
				FeedVideoItem item = list.get(position);
				if (item.videoUrl != null && !"".equals(item.videoUrl)) {
					try {
						// Resumes from the position saved for this URL, or 0 if none.
						Integer it = mMap.get(item.videoUrl);
						int pos = it != null ? it : 0;
						mVV.setVideoPath(item.videoUrl);
						if (pos > 0)
							mVV.seekTo(pos);
						mVV.start();
						status = PLAYER_STATUS.PLAYER_PREPARING;
					} catch (Exception e) {
						Utils.log(tag, "onClick:" + e);
					}
				} else {
					// Without a URL one is fetched first, and playback then starts from
					// ON_GET_VIDEOURL.
					getVideoUrl();
				}
				break;
			case R.id.column_bottom:
				FeedVideoItem item2 = list.get(position);
				// Start position handed to the full-screen player; it stays 0 unless the inline
				// video was prepared.
				int l = 0;
				if (status == PLAYER_STATUS.PLAYER_PREPARED) {
					l = mVV.getCurrentPosition();
					saveRecord(item2, mVV.getCurrentPosition());
					mMap.put(item2.videoUrl, mVV.getCurrentPosition());
					autoCompleted = false;
					mVV.stopPlayback();
					status = PLAYER_STATUS.PLAYER_IDLE;
				}
				Intent i1 = new Intent(getActivity(), PlayVideoActivity.class);
				PlayerItem pi = new PlayerItem();
				pi.videoId = item2.id + "";
				pi.title = item2.title;
				pi.picurl = item2.picurl;
				pi.videoPath = item2.videoUrl;
				DBApplication.putExtra("position", l);
				DBApplication.putExtra("PlayerItem", pi);
				startActivity(i1);
				break;
			case R.id.controller_play_pause:
				// Toggles pause and swaps the button icon to match.
				if (mVV.isPlaying()) {
					mPlay.setImageResource(R.drawable.mediacontroller_play_button);
					mVV.pause();
				} else {
					mPlay.setImageResource(R.drawable.mediacontroller_pause_button);
					mVV.resume();
				}
				break;
			case R.id.controller_cache:
				FeedVideoItem fi = list.get(position);
				cacheVideo(fi);
				break;
			}
		}

		/**
		 * Fetches the stream URL for this row's item. The plain-text body is stored on the item so
		 * later taps skip the request, and starting is posted to mUIHandler.
		 */
		protected void getVideoUrl() {
			final FeedVideoItem item = list.get(position);
			OnHttpResult r = new OnHttpResult() {

				@Override
				public void onGetResult(InputStream ins) {
					String url = StreamUtils.stream2String(ins);
					item.videoUrl = url;
					mUIHandler.sendEmptyMessage(ON_GET_VIDEOURL);
				}
			};
			OnHttpError e = new OnHttpError() {

				@Override
				public void onGetError(String error) {
					mUIHandler.sendEmptyMessage(ON_GET_VIDEOURL_FAIL);
				}
			};
			V2HTTP.getVideoUrl(item.id, r, e);
		}

		@Override
		public void onCompletion() {
			// Stops the progress loop before posting completion handling.
			if (mUIHandler.hasMessages(UI_EVENT_UPDATE_CURRPOSITION))
				mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
			/*
			 * 暂停播放并执行完成动作
			 */
			mUIHandler.sendEmptyMessage(PLAY_COMPLETION);
		}

		@Override
		public boolean onInfo(int arg1, int arg2) {

			return true;
		}

		@Override
		public void onPrepared() {
			// Marks the row prepared, enables natural-completion handling and starts the progress
			// refresh loop.
			status = PLAYER_STATUS.PLAYER_PREPARED;
			autoCompleted = true;
			mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
		}

		/**
		 * On ACTION_DOWN over the video, shows the controller and restarts its 3-second hide
		 * timer. Over the controller it toggles: a visible controller hides and the touch is
		 * consumed, while a hidden one shows with the timer and the touch is passed on. Other
		 * touch actions return true.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean b = true;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
				case R.id.video_view:
					if (videoCtrl.getVisibility() != View.VISIBLE) {
						videoCtrl.setVisibility(View.VISIBLE);
						mUIHandler.removeMessages(HIDE_CONTROLLER);
						mUIHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 3000L);
					}
					break;
				case R.id.video_controller:
					if (videoCtrl.getVisibility() == View.VISIBLE) {
						videoCtrl.setVisibility(View.GONE);
						return true;
					}
					videoCtrl.setVisibility(View.VISIBLE);
					mUIHandler.removeMessages(HIDE_CONTROLLER);
					mUIHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 3000L);
					return false;
				}
				b = false;
			}

			return b;
		}

		/**
		 * Created with the holder, so it runs on the thread that builds rows. It handles URL
		 * results, completion, the controller hide timer, and a progress refresh that reposts
		 * itself every 400 ms until removed.
		 */
		Handler mUIHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case ON_GET_VIDEOURL:
					if (status == PLAYER_STATUS.PLAYER_PREPARED) {
						mVV.stopPlayback();
					}
					mVV.setVideoPath(list.get(position).videoUrl);
					mVV.start();
					status = PLAYER_STATUS.PLAYER_PREPARING;
					break;
				case ON_GET_VIDEOURL_FAIL:
					String str = "视频播放失败,请稍后再试!";
					videoCtrl.setVisibility(View.GONE);
					mVV.setVisibility(View.GONE);
					videoImg.setVisibility(View.VISIBLE);
					videoPlay.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), str, 1000).show();
					break;
				case PLAY_COMPLETION:
					try {
						mVV.stopPlayback();
						status = PLAYER_STATUS.PLAYER_IDLE;
						FeedVideoItem item_ = list.get(position);
						if (autoCompleted) {
							// On a natural end the resume point is dropped and the record is saved
							// with the final progress.
							mMap.remove(item_.videoUrl);
							saveRecord(item_, progress.getProgress());
						}
						videoCtrl.setVisibility(View.GONE);
						mVV.setVisibility(View.GONE);
						videoImg.setVisibility(View.VISIBLE);
						videoPlay.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Utils.log(tag, "PLAY_COMPLETION:" + e);
					}
					break;
				case UI_EVENT_UPDATE_CURRPOSITION:
					int currPosition = mVV.getCurrentPosition();
					int duration = mVV.getDuration();
					RStringUtils.setVideoTimeLength(mCurPosition, currPosition);
					RStringUtils.setVideoTimeLength(mDuration, duration);
					// Max is reset to the duration on each tick, so progress values and seekTo
					// share units.
					progress.setMax(duration);
					progress.setProgress(currPosition);
					mUIHandler.sendEmptyMessageDelayed(UI_EVENT_UPDATE_CURRPOSITION, 400L);
					break;
				case HIDE_CONTROLLER:
					videoCtrl.setVisibility(View.GONE);
					break;
				}
			}
		};
	}

	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED
	}

	/**
	 * Requests a download unless the video id is already in the completed or pending cache lists.
	 * The PlayerItem goes through DBApplication, and an AppBroadCast intent with action
	 * "CacheVideo" triggers the download.
	 */
	public void cacheVideo(FeedVideoItem item) {
		CacheItem ci = new CacheItem();
		ci.video_id = item.id + "";
		Cache c = DBApplication.getInstance().getCache();
		if (!c.getCacheCompletedList().contains(ci) && !c.getCacheUnCompletedList().contains(ci)) {
			PlayerItem pi = new PlayerItem(item.id + "");
			pi.picurl = item.picurl;
			pi.introduction = item.desc;
			pi.datetime = item.postdate;
			pi.title = item.title;
			pi.videoPath = item.videoUrl;
			// Seconds are converted to milliseconds for formatting, e.g. 90 gives 90000.
			pi.duration = RStringUtils.getVideoTime((int) item.seconds * 1000);
			Intent i = new Intent(getActivity(), AppBroadCast.class);
			i.setAction("CacheVideo");
			DBApplication.putExtra("CacheVideo", pi);
			Toast.makeText(getActivity(), R.string.cache_normal, 1000).show();
			getActivity().sendBroadcast(i);
		} else
			Toast.makeText(getActivity(), R.string.cache_repet, 1000).show();

	}

	/**
	 * Builds a play record with the position and current time, hands it over via DBApplication and
	 * broadcasts "SavePlayRecord". A null item is ignored, and errors are logged.
	 */
	private void saveRecord(FeedVideoItem item_, int pos) {
		if (item_ != null) {
			try {
				PlayRecordItem item = new PlayRecordItem();
				item.videoId = item_.id + "";
				item.position = pos;
				item.datetime = System.currentTimeMillis();
				item.picurl = item_.picurl;
				item.title = item_.title;
				String d = RStringUtils.getVideoTime((int) item_.seconds * 1000);
				item.duration = d;
				DBApplication.putExtra("SavePlayRecord", item);
				Intent i = new Intent(getActivity(), AppBroadCast.class);
				i.setAction("SavePlayRecord");
				getActivity().sendBroadcast(i);
			} catch (Exception e) {
				Utils.log(tag, "saveRecord:" + e);
			}

		}

	}



}
