/*
 * Shows a list of videos beside the player in one of two modes: a single page of related videos
 * for the activity's current video, or a paged list for a show or play list chosen through
 * setProgramId. Fetches parse JSON into mPlayList on the HTTP callback and then post messages to a
 * Handler, which rebuilds the adapter and updates the PullDownView's load-more state. Pages hold
 * 20 items, so an adapter count that is a multiple of 20 means another page may exist. The
 * isLoadingMore flag keeps a second page request from starting while one is pending, and each
 * result or error message clears it.
 */
package com.lorvitor.fm;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.adapter.VideoListAdapter;
import com.lorvitor.app.Utils;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.PullDownView;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment3 extends BaseFragment implements PullDownView.OnPullDownListener {

	/**
	 * Message codes for the handler; only their distinctness matters.
	 */
	private static final int SET_ADAPTER = 2200;
	private static final int LOAD_MORE = 566;
	private static final int SET_ITEM_CHECKED = 518;

	private static final int NO_MORE_DATA = 2201;

	private static final int NET_ERROR = 534;

	private PlayVideoActivity context;
	private List<PlayerItem> mPlayList;
	private PullDownView mPullView;
	protected ListView mListView;
	private View mLayout;

	private boolean isLoadingMore;
	private View loading;
	/**
	 * Set as the list view's id in initView; the activity is the list's item-click listener.
	 */
	public static final int id = 563347;

	private VideoListAdapter adapter;

	private Handler handler;

	protected final String tag = "PlayVideoTab3";

	/**
	 * Scroll state saved just before a page fetch and restored by setListAdapter, so the rebuilt
	 * adapter does not jump back to the top.
	 */
	private int position, top;

	/**
	 * 相关视频数据是否需要更新。 true表示需要更新
	 */
	private boolean isChanged = true;

	private String from = "";/* 来源（show/playList） */
	private String programid = "";/* 显示类或播单类的视频id */

	private int flag = 3;// 1：显示类或播单类的视频列表。3：已播放视频为当前视频时的相关视频列表

	private OnGetProgramList listener;

	public List<PlayerItem> getPlayList() {
		return mPlayList;
	}

	/**
	 * Goes through the handler, so the check lands after any SET_ADAPTER message already queued
	 * instead of hitting an old adapter.
	 */
	public void setItemChecked(int position) {
		handler.obtainMessage(SET_ITEM_CHECKED, position, 0).sendToTarget();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (PlayVideoActivity) getActivity();
		// Created in onCreate, so it runs on that thread; HTTP callbacks reach the views only by
		// sending it messages.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 重新刷新当前播放视频列表
				switch (msg.what) {
				case LOAD_MORE:
					mPullView.notifyDidLoadMore(false);
					isLoadingMore = false;
					break;
				case NO_MORE_DATA:
					mPullView.notifyDidLoadMore(true);
					isLoadingMore = false;
					break;
				case SET_ADAPTER:
					// arg1 is 1 only for show or play list pages; related-video results send 0, so
					// no row is pre-checked.
					boolean isPlay = msg.arg1 == 1 ? true : false;
					setListAdapter(isPlay);
					isLoadingMore = false;
					break;
				case SET_ITEM_CHECKED:
					mListView.setItemChecked(msg.arg1, true);
					break;
				case NET_ERROR:
					loading.setVisibility(View.INVISIBLE);
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.playvideo_tab3, null);
		initView();
		return mLayout;
	}

	private void initView() {
		mPullView = (PullDownView) findViewById(R.id.playvideo_list);
		mPullView.enablePullDown(false);// 不需要下拉刷新
		mPullView.notifyDidDataLoad(false);// 赋值结束后，需要调用这个方法
		// Auto-fetch makes the PullDownView call onLoadMore as the list reaches its end.
		mPullView.enableAutoFetchMore(true, 0);
		mPullView.setOnPullDownListener(this);

		mListView = mPullView.getListView();
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setDrawSelectorOnTop(false);
		mListView.setDivider(new BitmapDrawable());
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector);
		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setId(id);
		mListView.setOnItemClickListener(context);

		loading = findViewById(R.id.play_related_loading);
	}

	/**
	 * A null argument leaves every field unchanged. isChanged is not touched here, so a fetch
	 * follows only if update runs while it is still true.
	 */
	public void setProgramId(Object programid, Object from,
							 OnGetProgramList listener) {
		if (programid == null || from == null)
			return;
		this.from = from.toString();
		this.programid = programid.toString();
		this.flag = 1;// 为显示类或播单类的时候设为列表模式
		this.listener = listener;
	}

	/**
	 * 获取当前视频相关视频列表
	 */
	protected void getRelatedVideos() {
		// With no current player or an empty video id there is nothing to ask for, and the list is
		// left as it is.
		String videoId = "";
		if (context != null && context.mCurPlayer != null)
			videoId = context.mCurPlayer.videoId;
		if (videoId.equals(""))
			return;

		OnHttpResult onOk = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream ins) {
				String sResult = StreamUtils.stream2String(ins);
				try {
					JSONObject obj = new JSONObject(sResult);
					JSONArray arr = obj.getJSONArray("list");
					if (arr != null) {
						// Related results replace the whole list rather than append to it, since
						// this mode has only one page.
						mPlayList = new ArrayList<PlayerItem>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject json = arr.getJSONObject(i);
							PlayerItem playerItem = PlayerItem.parse(json);
							// Rows with an empty id or duration, or a title of the literal text
							// "null", are dropped.
							if (!("".equals(playerItem.videoId))
									&& !("null".equals(playerItem.title))
									&& !("".equals(playerItem.duration)))
								mPlayList.add(playerItem);
						}
						handler.sendEmptyMessage(SET_ADAPTER);
					}
				} catch (JSONException e) {
					Utils.log(tag, "getRelatedVideos:" + e);
				}
			}
		};

		try {
			ServiceUtils.getRelatedVideos(videoId, onOk, new OnHttpError() {
				@Override
				public void onGetError(String exception) {
					handler.sendEmptyMessage(NET_ERROR);
				}
			});
		} catch (Exception e) {
			// A failure while starting the request is handled like an HTTP error: the loading view
			// is hidden.
			handler.sendEmptyMessage(NET_ERROR);
		}
	}

	/**
	 * 需要在播放新视频或切换下方标签后调用，用于检测视频列表是否需要更新，需要更新则更新
	 */
	public void updateList() {
		// Forces related-video mode even after setProgramId, and marks the data stale so update
		// fetches again.
		isChanged = true;
		this.flag = 3;
		update();
	}

	private View findViewById(int id) {
		return mLayout.findViewById(id);
	}

	// 更新列表
	private void update() {
		// Nothing is fetched once setListAdapter has cleared isChanged, until updateList sets it
		// again.
		if (isChanged) {
			if (flag == 1) { // 为播单或视听榜的视频
				getPlayOrShowList(1);
			} else if (flag == 3) {
				getRelatedVideos();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Data already in memory, such as after returning to this tab, is shown again without a
		// new request.
		if (mPlayList != null) {
			boolean isPlay = flag == 1 ? true : false;
			setListAdapter(isPlay);
		} else {
			update();
		}
	}

	/**
	 * 获取视听榜或播单类的视频列表
	 */
	private void getPlayOrShowList(int page) {

		OnHttpResult onOk = new OnHttpResult() {

			@Override
			public void onGetResult(InputStream ins) {
				String sResult = StreamUtils.stream2String(ins);
				// Pages append to the existing list; the contains check keeps a row returned on
				// two pages from showing twice.
				if (mPlayList == null)
					mPlayList = new ArrayList<PlayerItem>();
				try {
					JSONObject obj;
					obj = new JSONObject(sResult);
					JSONArray arr = obj.getJSONArray("videoList");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = arr.getJSONObject(i);
						PlayerItem playerItem = PlayerItem.parse(json);
						if (playerItem != null
								&& !("".equals(playerItem.videoId))
								&& !("null".equals(playerItem.title))
								&& !("".equals(playerItem.duration))
								&& !mPlayList.contains(playerItem))
							mPlayList.add(playerItem);
					}

					// Only the first page reports its first item, so later pages do not change
					// which video the listener is given.
					if (listener != null && page < 2
							&& mPlayList.size() > 0)
						listener.firstPlayer(mPlayList.get(0));
					handler.sendMessage(handler.obtainMessage(SET_ADAPTER, 1,
							0));
					// A short page is the last one. For example, 13 rows send NO_MORE_DATA, while
					// exactly 20 send LOAD_MORE and leave more loading possible.
					if (arr.length() < 20)
						handler.sendEmptyMessage(NO_MORE_DATA);
					else
						handler.sendEmptyMessage(LOAD_MORE);
				} catch (Exception e) {
					Utils.log("PlayVideoTab3", "getPlayOrShowList:" + e);
				}
			}
		};
		// A failed page hides the loading view and ends the load, so a later load-more asks again.
		OnHttpError onError = new OnHttpError() {
			@Override
			public void onGetError(String exception) {
				handler.sendEmptyMessage(NET_ERROR);
				handler.sendEmptyMessage(LOAD_MORE);
			}
		};
		// A from value other than these two sends no request, and the list stays as it is.
		if ("show".equals(from)) {
			ServiceUtils.getShowVideos(programid, 20, page, onOk, onError);
		} else if ("playList".equals(from)) {
			ServiceUtils.getPlayListVideos(programid, 20, page, onOk, onError);
		}
	}

	/**
	 * Builds a new adapter over the shared list on every call instead of notifying the old one,
	 * then restores the saved scroll position.
	 */
	private void setListAdapter(boolean isPlay) {
		loading.setVisibility(View.GONE);
		adapter = new VideoListAdapter(context, mPlayList, mListView);
		mListView.setAdapter(adapter);
		// 如果当前为已播放内容进来，且有数据，则将第一个选上
		if (isPlay && adapter.getCount() > 0) {
			mListView.setItemChecked(0, true);
		}
		mListView.setSelectionFromTop(position, top);
		isChanged = false;

		// A count of 0 or 40 leaves load-more on; 37 marks the end.
		if (adapter.getCount() % 20 == 0)
			mPullView.notifyDidLoadMore(false);
		else
			mPullView.notifyDidLoadMore(true);

	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Only show or play list mode is paged; related mode always reports that nothing more
		// exists.
		if (flag == 1) {
			// A null adapter means no first page has been shown, so there is nothing to extend
			// yet.
			if (isLoadingMore || adapter == null)
				return;
			isLoadingMore = true;
			int size = adapter.getCount();
			int left = size % 20;
			if (left != 0) {
				// The short delay posts the message instead of calling the view while it is still
				// inside its own load-more callback.
				handler.sendEmptyMessageDelayed(NO_MORE_DATA, 50);
			} else {
				position = mListView.getFirstVisiblePosition();
				View v = mListView.getChildAt(0);
				if (v != null) {
					top = v.getTop();
				}
				// Pages are numbered from 1: with 40 rows shown, page 40 / 20 + 1 = 3 is
				// requested.
				int page = size / 20 + 1;
				getPlayOrShowList(page);
			}
		} else {
			handler.sendEmptyMessageDelayed(NO_MORE_DATA, 50);
		}
	}

	/**
	 * Acts directly on the list view, unlike the single-argument form, so it must be called on the
	 * UI thread.
	 */
	public void setItemChecked(int position, boolean value) {
		mListView.setItemChecked(position, value);
	}

	/**
	 * Receives the first row of the first page of a show or play list.
	 */
	public interface OnGetProgramList {

		void firstPlayer(PlayerItem item);
	}
}
