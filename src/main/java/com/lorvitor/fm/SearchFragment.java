/*
 * Runs a search screen with two pages: page 1 shows server hot words and locally stored search
 * history in tabs, and page 2 shows paged results for videos, shows, playlists or columns. A
 * search slides page 1 out and page 2 in, then either reuses results cached per search word or
 * fetches one 20-item page. Network callbacks never touch views directly; they fill the cache maps
 * and post messages to one handler, which binds adapters, appends pages or closes the progress
 * dialog. The active results tab is tracked in tabFlag, and every search and load-more reads the
 * current word from mCurWords.
 */
package com.lorvitor.fm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.av2.activity.ColumnActivity;
import com.av2.adapter.ColumnListAdapter;
import com.av2.app.IntColumn;
import com.av2.item.ColumnItem;
import com.av2.net.V2HTTP;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.adapter.CAdapter;
import com.lorvitor.adapter.ProgramListAdapter;
import com.lorvitor.adapter.VideoListAdapter;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.UMeng;
import com.lorvitor.app.Utils;
import com.lorvitor.data.entity.InterestItem;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.helper.AnimListener;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.MyED;
import com.lorvitor.view.PullDownView;
import com.lorvitor.view.ScrollOverListView;
import com.mivoza.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements
		View.OnClickListener, TextWatcher, View.OnFocusChangeListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		View.OnKeyListener, OnHttpError, PullDownView.OnPullDownListener {

	/**
	 * Built with the no-argument constructor in onCreate, so it is bound to the looper of the
	 * thread that created the fragment; all view updates from network callbacks go through it.
	 */
	private Handler handler;

	protected final String tag = "SearchFragment";

	/**
	 * Handler message codes. SET_ADAPTER and LOADMOREDATA carry the tab index in arg1; -1 (dismiss
	 * dialog) and 3 (clear isLoadingMore) are used as raw numbers elsewhere.
	 */
	protected static final int SET_ADAPTER = 51;
	protected static final int SET_HOTWORD = 52;
	protected static final int NOMOREDATA = 53;
	protected static final int LOADMOREDATA = 54;

	private TextView mSearchEmptyView;
	private PullDownView mPullView;
	private ScrollOverListView mListView;
	private View mSearchView;
	private MyED mEditText;
	private View mEmptyView;
	private View mSearchLeft;
	private View mSearchRight;
	private View mSearchSubmit;
	private View mPage1;
	private View mPage2;
	private Button mClearHistory;
	private View mRoot;

	/**
	 * Recreated by setHistoryAdapter on every refresh; it is never left null after that call,
	 * which searchVideo relies on when it calls addItem.
	 */
	private HistoryAdapter mHistoryAdapter;

	private ListView mListHistory;
	private TabHost mTabHost;
	private RadioGroup mGroup1;
	private RadioGroup mGroup2;
	private LinearLayout mHotwordContent;

	private ColumnListAdapter adapterColumn;
	private ProgramListAdapter adapterShow;
	private VideoListAdapter adapterVideo;

	private List<String> hotwordList;

	private RadioButton mButtonVideo;

	/**
	 * Event ids sent with the label chosen in checkedChanged1 and checkedChanged2.
	 */
	private String UMengTag1 = "v2_SearchPage1";
	private String UMengTag2 = "v2_SearchPage2";

	private String mCurWords;
	/**
	 * Current results tab: 0 videos, 1 shows, 2 playlists, 3 columns. It selects the search in
	 * beginSearch, the adapter in setAdapter, the fetch in onLoadMore and the click target in
	 * onItemClick.
	 */
	private int tabFlag = 0;
	private View.OnClickListener mMenuListener;

	private View mReturn;

	/**
	 * Result caches keyed by search word. Each list grows by 20-item pages, so its size decides
	 * the next page number and whether more data can exist.
	 */
	private Map<String, List<PlayerItem>> mVideoMap = new HashMap<String, List<PlayerItem>>();

	private Map<String, List<InterestItem>> mShowMap = new HashMap<String, List<InterestItem>>();
	private Map<String, List<InterestItem>> mSpecialMap = new HashMap<String, List<InterestItem>>();
	private Map<String, List<ColumnItem>> mColumnMap = new HashMap<String, List<ColumnItem>>();

	/**
	 * Last-action timestamps in milliseconds: index 0 guards hideResult and index 2 guards
	 * searchVideo, each ignoring repeats within 400 ms.
	 */
	private long[] values = new long[3];

	public SearchFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated once here rather than in onCreateView, so the views and their
		// listeners persist while onCreateView hands back the same root.
		mRoot = getActivity().getLayoutInflater().inflate(
				R.layout.aty_main_search_fm, null);

		initHandler();

		initWidget();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return mRoot;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		// Coming back with page 2 visible re-binds the current tab from cache; otherwise page 1 is
		// refreshed with hot words and history.
		if (isResultShowing()) {
			setAdapter(tabFlag);
		} else {
			getHotword();
			setHistoryAdapter();
		}

	};

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		super.onPause();
	}

	/**
	 * Receives the hot word response, parses it, and lets parseHotword post SET_HOTWORD; a
	 * malformed body is only logged, so the hot word area keeps its old rows.
	 */
	private OnHttpResult mGetHotword = new OnHttpResult() {

		@Override
		public void onGetResult(InputStream stream) {
			String result = StreamUtils.stream2String(stream);
			try {
				parseHotword(result);
			} catch (JSONException e) {
				Utils.log(tag, "mGetHotword:" + e);
			}
		}

	};

	/**
	 * History is one SharedPreferences string with entries each followed by ";". For example
	 * "news;music;" splits into two entries, because String.split drops the trailing empty piece.
	 * Any stored entry makes the string at least two characters long, which is what the length
	 * check tests. An empty history shows the empty view and hides the list and the clear button.
	 */
	private void setHistoryAdapter() {
		SharedPreferences pre = getActivity().getSharedPreferences(
				"SearchHistory", Context.MODE_PRIVATE);
		String his = pre.getString("history", "");

		List<String> list = new ArrayList<String>();
		// This empty adapter is kept when there is no history, so later addItem calls still have a
		// list to check.
		mHistoryAdapter = new HistoryAdapter(getActivity(), list);
		if (his.length() > 1) {
			String[] hiss = his.split(";");
			list.addAll(Arrays.asList(hiss));
			mHistoryAdapter = new HistoryAdapter(getActivity(), list);
			mListHistory.setAdapter(mHistoryAdapter);
			mListHistory.setVisibility(View.VISIBLE);
			mClearHistory.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		} else {
			mListHistory.setVisibility(View.GONE);
			mClearHistory.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	protected void initHandler() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					// Posted by failed callbacks and, after 3000 ms, by searchShow and
					// searchSpecial, so the progress dialog also closes when no reply arrives.
					case -1:
						dismissDialog();
						break;
					case SET_ADAPTER:
						setAdapter(msg.arg1);
						break;
					case SET_HOTWORD:
						try {
							setHotwordAdapter();
						} catch (Exception e) {
							Utils.log(tag, "setHotwordAdapter:" + e);
						}
						break;
					case NOMOREDATA:
						mPullView.notifyDidLoadMore(true);
						break;
					case LOADMOREDATA:
						loadMoreData(msg.arg1);
						break;
					// onLoadMore posts this right after setting isLoadingMore, so the flag blocks
					// repeat calls only until this message is handled.
					case 3:
						isLoadingMore = false;
						break;
					}
				}

			};
		}
	}

	/**
	 * Binds the cached list for the current word to the tab index passed in. An absent or empty
	 * list hides the list and shows the no-results text. Otherwise a new adapter wraps the list,
	 * and a count that is not a multiple of 20 tells the pull view that loading is finished; 20 or
	 * 40 items leave it open, 33 closes it.
	 */
	protected void setAdapter(int index) {
		dismissDialog();
		switch (index) {
		case 0:
			List<PlayerItem> list0 = mVideoMap.get(mCurWords);
			if (list0 == null || list0.size() == 0) {
				mPullView.setVisibility(View.GONE);

				mSearchEmptyView.setVisibility(View.VISIBLE);
				mSearchEmptyView.setText("暂无搜索结果");
			} else {
				adapterVideo = new VideoListAdapter(getActivity(), list0,
						mListView);
				mListView.setAdapter(adapterVideo);
				mSearchEmptyView.setVisibility(View.GONE);

				if (adapterVideo.getCount() % 20 != 0) {
					mPullView.notifyDidLoadMore(true);
				}else{
					mPullView.notifyDidLoadMore(false);
				}
				mPullView.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			List<InterestItem> list = mShowMap.get(mCurWords);
			if (list == null || list.size() == 0) {
				mPullView.setVisibility(View.GONE);
				mSearchEmptyView.setVisibility(View.VISIBLE);
				mSearchEmptyView.setText("暂无搜索结果");
			} else {
				adapterShow = new ProgramListAdapter(getActivity(), list);
				mListView.setAdapter(adapterShow);
				mSearchEmptyView.setVisibility(View.GONE);

				mPullView.setVisibility(View.VISIBLE);
				if (adapterShow.getCount() % 20 != 0) {
					mPullView.notifyDidLoadMore(true);
				}else{
					mPullView.notifyDidLoadMore(false);
				}
			}

			break;
		case 2:
			List<InterestItem> list1 = mSpecialMap.get(mCurWords);
			if (list1 == null || list1.size() == 0) {
				mPullView.setVisibility(View.GONE);
				mSearchEmptyView.setVisibility(View.VISIBLE);
				mSearchEmptyView.setText("暂无搜索结果");
			} else {
				adapterShow = new ProgramListAdapter(getActivity(), list1);
				mListView.setAdapter(adapterShow);
				mSearchEmptyView.setVisibility(View.GONE);

				mPullView.setVisibility(View.VISIBLE);
				if (adapterShow.getCount() % 20 != 0) {
					mPullView.notifyDidLoadMore(true);
				}else{
					mPullView.notifyDidLoadMore(false);
				}
			}
			break;
		case 3:
			List<ColumnItem> list2 = mColumnMap.get(mCurWords);
			if (list2 == null || list2.size() == 0) {
				mPullView.setVisibility(View.GONE);
				mSearchEmptyView.setVisibility(View.VISIBLE);
				mSearchEmptyView.setText("暂无搜索结果");
			} else {
				// Before column results are shown, each item found by IntColumn.contains gets
				// isReg set.
				for (ColumnItem ci : list2) {
					if (IntColumn.contains(ci)) {
						ci.isReg = true;
					}
				}

				adapterColumn = new ColumnListAdapter(getActivity(), list2);
				mListView.setAdapter(adapterColumn);
				mSearchEmptyView.setVisibility(View.GONE);
				if (adapterColumn.getCount() % 20 != 0) {
					mPullView.notifyDidLoadMore(true);
				}else{
					mPullView.notifyDidLoadMore(false);
				}
				mPullView.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each hot word entry is a comma-separated row; "a,b,c" becomes one horizontal row of three
	 * tappable words with the dimension-based margins. Tapping a word copies it into the edit box
	 * and starts a video search that skips the history save and runs the slide animation.
	 */
	protected void setHotwordAdapter() {

		if (mHotwordContent != null) {
			mHotwordContent.removeAllViews();
			// hotwordList is non-null here because SET_HOTWORD is only sent after the list has
			// been built or found non-empty.
			for (String s : hotwordList) {
				String[] s1 = s.split(",");
				LinearLayout ll = new LinearLayout(getActivity());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				for (int i = 0; i < s1.length; i++) {
					final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(
							R.layout.item_hotword, null);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int margin_h = getActivity().getResources()
							.getDimensionPixelSize(R.dimen.hotword_margin_h);
					int margin_v = getActivity().getResources()
							.getDimensionPixelSize(R.dimen.hotword_margin_v);
					params.leftMargin = margin_h;
					params.rightMargin = margin_h;
					params.topMargin = margin_v;
					params.bottomMargin = margin_v;
					tv.setText(s1[i]);
					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurWords = tv.getText().toString();
							mEditText.setText(mCurWords);
							searchVideo(true, false);
						}
					});
					ll.addView(tv, params);
				}
				mHotwordContent.addView(ll);
			}
		}
	}

	/**
	 * Views are looked up from the already inflated root. mMenuListener is read when the return
	 * button listener is set here, so setMenuClickListener only affects that button if it is
	 * called before onCreate.
	 */
	private void initWidget() {
		mReturn = mRoot.findViewById(R.id.titlebar_return);
		mEditText = (MyED) mRoot.findViewById(R.id.search_edittext);
		mEditText.setOnKeyListener(this);

		mSearchLeft = mRoot.findViewById(R.id.search_editleft);
		mSearchRight = mRoot.findViewById(R.id.search_editright);
		mSearchSubmit = mRoot.findViewById(R.id.search_submit);
		mSearchView = mRoot.findViewById(R.id.search_view);
		mPage1 = mRoot.findViewById(R.id.search_page1);
		mGroup1 = (RadioGroup) mPage1.findViewById(R.id.search_page1_group);
		mListHistory = (ListView) mPage1.findViewById(R.id.search_history_list);
		mClearHistory = (Button) mPage1.findViewById(R.id.search_history_clear);
		mEmptyView = mPage1.findViewById(R.id.search_history_empty);
		mTabHost = (TabHost) mPage1.findViewById(android.R.id.tabhost);

		addTab();
		mReturn.setOnClickListener(mMenuListener);
		mListHistory.setOnItemClickListener(this);
		mClearHistory.setOnClickListener(this);
		mSearchSubmit.setOnClickListener(this);
		mSearchRight.setOnClickListener(this);
		mEditText.addTextChangedListener(this);
		mEditText.setOnFocusChangeListener(this);
		mGroup1.setOnCheckedChangeListener(this);
		initPage2();
	}

	private void initPage2() {
		mPage2 = mRoot.findViewById(R.id.search_page2);
		mGroup2 = (RadioGroup) mPage2.findViewById(R.id.search_page2_group);
		mSearchEmptyView = (TextView) mPage2.findViewById(R.id.empty_view);
		mButtonVideo = (RadioButton) mPage2.findViewById(R.id.search_video);
		mButtonVideo.setChecked(true);
		mGroup2.setOnCheckedChangeListener(this);
		mPullView = (PullDownView) mPage2.findViewById(R.id.search_listview);
		// The results list is a PullDownView whose load-more callback, onLoadMore, fetches the
		// next page for the current tab.
		mPullView.enableAutoFetchMore(true, 0);
		mPullView.enableLoadMore(true);
		mPullView.notifyDidRefresh(true);
		mPullView.notifyDidDataLoad(false);
		mPullView.setOnPullDownListener(this);
		mListView = mPullView.getListView();
		mListView.setDivider(new BitmapDrawable());
		mListView.setDividerHeight(Utils.DIVIDER / 3);
		mListView.setSelector(R.drawable.list_selector_up);
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * TabHost.setup must run before addTab when the host is found by id rather than provided by a
	 * TabActivity. The two tabs show the hot word and history panes and are switched by page 1's
	 * radio group.
	 */
	private void addTab() {
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setContent(R.id.search_tab1_hotword).setIndicator("Tab1"));
		mTabHost.addTab(mTabHost.newTabSpec("tab2")
				.setContent(R.id.search_tab1_history).setIndicator("Tab2"));
		mHotwordContent = (LinearLayout) mPage1
				.findViewById(R.id.search_tab1_hotword);
	}

	/**
	 * The server is asked only once per fragment instance with results; a list already holding
	 * words is just redrawn.
	 */
	private void getHotword() {
		if (hotwordList != null && hotwordList.size() > 0) {
			handler.sendEmptyMessage(SET_HOTWORD);
		} else {
			ServiceUtils.getHotword(mGetHotword, null);
		}
	}

	/**
	 * Expects an object with a "list" array whose entries carry a "words" string; a missing key
	 * throws to mGetHotword, which logs it.
	 */
	private void parseHotword(String result) throws JSONException {
		JSONArray arr = new JSONObject(result).getJSONArray("list");
		hotwordList = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			String words = arr.getJSONObject(i).getString("words");
			hotwordList.add(words);
		}
		handler.sendEmptyMessage(SET_HOTWORD);
	}

	/**
	 * Page 2 visibility is the marker for "showing results" used by onResume and beginSearch.
	 */
	public boolean isResultShowing() {
		return mPage2.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_history_clear:
			SharedPreferences pref = getActivity().getSharedPreferences(
					"SearchHistory", Context.MODE_PRIVATE);
			// Clears the stored history and rebuilds the adapter, which then switches to the empty
			// view.
			pref.edit().putString("history", "").commit();
			setHistoryAdapter();
			break;
		case R.id.search_editright:
			mEditText.setText(null);
			break;
		case R.id.search_submit:
			beginSearch();
			break;
		default:
			break;
		}

	}

	/**
	 * An empty query does nothing. On the results page the current tab is searched again; on page
	 * 1 a video search starts with the slide animation, since the results page always opens on the
	 * video tab.
	 */
	protected void beginSearch() {
		hideInputIfOpen();
		mCurWords = mEditText.getText().toString();
		if (!"".equals(mCurWords)) {
			if (mPage2.getVisibility() == View.VISIBLE) {
				switch (tabFlag) {
				case 0:
					searchVideo(false, true);
					break;
				case 1:
					searchShow();
					break;
				case 2:
					searchSpecial(true);
					break;
				case 3:
					searchColumn(1, 20, true);
					break;
				default:
					break;
				}
			} else {
				searchVideo(false, false);
			}
		}
	}

	/**
	 * Any cached list, even an empty one, is shown without a new request. Otherwise a
	 * SearchProgram fetch starts and the dialog is closed after at most 3000 ms.
	 */
	protected void searchShow() {
		if (mShowMap.get(mCurWords) != null) {
			handler.sendMessage(handler.obtainMessage(SET_ADAPTER, 1, 0));
		} else {
			showDialog();
			DBApplication.submit(new SearchProgram(mCurWords, "show", mShowMap));
			handler.sendEmptyMessageDelayed(-1, 3000);
		}
	}

	/**
	 * User-driven calls reuse a non-empty cache; an empty or missing list and calls with fromUser
	 * false go to the server.
	 */
	private void searchSpecial(boolean fromUser) {
		if (fromUser) {
			List<InterestItem> list = mSpecialMap.get(mCurWords);
			if (list != null && list.size() > 0) {
				handler.obtainMessage(SET_ADAPTER, 2, 0).sendToTarget();
				return;
			}
		}
		showDialog();
		DBApplication.submit(new SearchProgram(mCurWords, "playList", mSpecialMap));
		handler.sendEmptyMessageDelayed(-1, 3000);
	}

	/**
	 * Fetches one page of shows ("show") or playlists (any other source) for a fixed word and
	 * appends it to the given cache map. The field oripage records how many full pages existed
	 * before the request, which decides whether the result replaces the adapter or extends it.
	 */
	class SearchProgram implements OnHttpResult, Runnable, OnHttpError {

		private String from = "";
		private String words = "";
		private Map<String, List<InterestItem>> map;
		private int oripage;

		public SearchProgram(String words, String from,
				Map<String, List<InterestItem>> map) {
			this.words = words;
			this.from = from;
			this.map = map;
		}

		@Override
		public void run() {
			// Page numbers start at 1 and follow the cached size. For example, 40 cached items
			// give oripage 2 and request page 3, while 35 items mean the last page was short, so
			// NOMOREDATA is posted and no request is made.
			List<InterestItem> list = map.get(words);
			int page = 1;
			if (list != null) {
				if (list.size() % 20 != 0) {
					handler.sendEmptyMessage(NOMOREDATA);
					return;
				} else {
					oripage = list.size() / 20;
					page += oripage;
				}
			}
			ServiceUtils.searchShowList(page, 20, words, this, this,
					"show".equals(from));
		}

		@Override
		public void onGetResult(InputStream stream) {
			String result = StreamUtils.stream2String(stream);
			Utils.log(tag, result);
			try {
				JSONArray arr = new JSONObject(result).getJSONArray("list");
				List<InterestItem> list = map.get(words);
				if (list == null)
					list = new ArrayList<InterestItem>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					// convertItem throws on any missing key, which aborts the whole page through
					// the catch below.
					InterestItem it = convertItem(obj);
					it.from = from;
					list.add(it);
				}
				// The list is put back because it may be new; when it already existed it has been
				// extended in place.
				map.put(words, list);
				// The first page binds a new adapter; later pages only notify the existing one
				// through LOADMOREDATA. arg1 is 1 for shows and 2 for playlists.
				if (oripage == 0) {
					handler.sendMessage(handler.obtainMessage(SET_ADAPTER,
							"show".equals(from) ? 1 : 2, 0));
				} else {
					handler.obtainMessage(LOADMOREDATA,
							"show".equals(from) ? 1 : 2, 0).sendToTarget();
				}
			} catch (JSONException e) {
				Utils.log(tag, "SearchProgram.onGetResult:" + e);
				
				handler.sendEmptyMessage(-1);
			}

		}

		@Override
		public void onGetError(String error) {
			Utils.log(tag, "SearchProgram:" + error);
			handler.sendEmptyMessage(-1);
		}

	}

	/**
	 * Fetches columns for mCurWords by page number and size. With fromUser, a non-empty cache is
	 * shown without a request. The error callback does nothing, so a failed request leaves the
	 * dialog and load-more state as they are.
	 */
	protected void searchColumn(final int pageNum, final int pageSize, final boolean fromUser) {

		if (fromUser) {
			List<ColumnItem> list = mColumnMap.get(mCurWords);
			if (list != null && list.size() > 0) {
				handler.obtainMessage(SET_ADAPTER, 3, 0).sendToTarget();
				return;
			}
		}

		OnHttpError errorCallback = new OnHttpError() {

			@Override
			public void onGetError(String error) {

			}
		};
		OnHttpResult resultCallback = new OnHttpResult() {

			@Override
			public void onGetResult(InputStream stream) {
				String body = StreamUtils.stream2String(stream);
				try {
					JSONObject obj = new JSONObject(body);
					JSONArray arr = obj.getJSONArray("columnsList");
					// mCurWords is read when the response arrives, so the page is stored under
					// whatever word is current at that moment.
					List<ColumnItem> list = mColumnMap.get(mCurWords);
					if (list == null) {
						list = new ArrayList<ColumnItem>();
					}
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							list.add(ColumnItem.parseColumnItem(o));
						}
					}

					mColumnMap.put(mCurWords, list);

				} catch (JSONException ex) {
					Utils.log(tag, "searchColumn:" + ex);
				}
				// The message is posted even after a JSON error, so the view is refreshed with
				// whatever the cache holds.
				if (!fromUser) {
					handler.obtainMessage(LOADMOREDATA, 3, 0).sendToTarget();
				} else {
					handler.obtainMessage(SET_ADAPTER, 3, 0).sendToTarget();
				}
			}
		};
		V2HTTP.searchColumn(mCurWords, pageNum, pageSize, resultCallback,
				errorCallback);
	}

	// 搜索视频
	class SearchVideos implements OnHttpResult, Runnable {

		/**
		 * Full pages cached before this request; 0 means the response starts a new result list.
		 */
		private int oripage = 0;

		@Override
		public void onGetResult(InputStream stream) {
			String result = StreamUtils.stream2String(stream);
			try {
				List<PlayerItem> list = mVideoMap.get(mCurWords);
				if (list == null)
					list = new ArrayList<PlayerItem>();
				JSONArray arr = new JSONObject(result).getJSONArray("videoList");
				for (int i = 0; i < arr.length(); i++) {
					PlayerItem player = PlayerItem.parse(arr.getJSONObject(i));
					list.add(player);
				}
				mVideoMap.put(mCurWords, list);
				// First page binds the adapter through SET_ADAPTER; later pages go through
				// LOADMOREDATA so the existing adapter is notified.
				if (oripage == 0) {
					handler.sendMessage(handler.obtainMessage(SET_ADAPTER, 0,
							0));
				} else {
					handler.obtainMessage(LOADMOREDATA, 0, 0).sendToTarget();
				}
			} catch (Exception e) {
				Utils.log(tag, "SearchVideos.onGetResult:" + e);
				handler.sendEmptyMessage(-1);
			}

		}

		@Override
		public void run() {
			// Same paging rule as SearchProgram.run: a size that is not a multiple of 20 ends
			// paging, otherwise the next page is size / 20 + 1. Errors are sent to the fragment's
			// own onGetError.
			List<PlayerItem> list = mVideoMap.get(mCurWords);
			int page = 1;
			if (list != null) {
				if (list.size() % 20 != 0) {
					handler.sendEmptyMessage(NOMOREDATA);
					return;
				} else {
					oripage = list.size() / 20;
					page += oripage;
				}
			}
			ServiceUtils.search(page, 20, mCurWords, this, SearchFragment.this);
		}

	}

	/**
	 * Repeats within 400 ms of the previous search are ignored. Searches that are not hot word
	 * taps are saved to history only when addItem reports the word as new, so duplicates are never
	 * appended to the stored string. isPage2 chooses between animating to page 2 first and
	 * searching in place.
	 */
	private void searchVideo(boolean hotword, boolean isPage2) {
		if (System.currentTimeMillis() - values[2] >= 400) {
			hideInputIfOpen();
			if (!hotword) {
				// 保存到history
				if (mHistoryAdapter.addItem(mCurWords)) {
					SharedPreferences prefs = getActivity()
							.getSharedPreferences("SearchHistory",
									Context.MODE_PRIVATE);
					String history = prefs.getString("history", "");
					history += mCurWords + ";";
					prefs.edit().putString("history", history).commit();
					setHistoryAdapter();
				}
			}
			// 开始搜索
			values[2] = System.currentTimeMillis();
			if (!isPage2) {
				searchVideoFromPage1();
			} else {
				searchVideoFromPage2();
			}
		}
	}

	/**
	 * Slides back to page 1 at most once per 400 ms. Page 2 stays visible until the slide-in ends,
	 * then it is hidden and the query text is cleared. Checking the video button resets the
	 * results tab for the next search.
	 */
	public void hideResult() {
		mSearchEmptyView.setVisibility(View.GONE);
		if (System.currentTimeMillis() - values[0] >= 400) {
			values[0] = System.currentTimeMillis();
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_left_in);
			mPage1.startAnimation(anim);
			Animation anim1 = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_right_out);
			mPage2.startAnimation(anim1);
			mPage1.setVisibility(View.VISIBLE);
			mListView.setAdapter(null);
			mButtonVideo.setChecked(true);
			anim.setAnimationListener(new AnimListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					mPage2.setVisibility(View.GONE);
					mEditText.setText("");
				}
			});
		}
	}

	/**
	 * The keyboard is hidden only when the window's soft input mode is unspecified and the input
	 * method is active; it needs the decor view's window token.
	 */
	protected void hideInputIfOpen() {
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
			// 隐藏键盘
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager.isActive()) {
				View view = getWindow().peekDecorView();
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The left search icon is hidden whenever the box has text and shown again when it becomes
		// empty.
		if (!"".equals(s.toString())) {
			mSearchLeft.setVisibility(View.GONE);
		} else {
			mSearchLeft.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus shows the cursor, the clear button and the focused background; losing focus
		// reverses all three.
		if (hasFocus) {
			mEditText.setCursorVisible(true);
			mSearchRight.setVisibility(View.VISIBLE);
			mSearchView.setBackgroundResource(R.drawable.s);
		} else {
			mEditText.setCursorVisible(false);
			mSearchRight.setVisibility(View.GONE);
			mSearchView.setBackgroundResource(R.drawable.transparent_png);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Dispatches by radio group id; any exception from a tab switch is swallowed here.
		try {
			String um = "";
			switch (group.getId()) {
			case R.id.search_page1_group:
				checkedChanged1(checkedId, um);
				break;
			case R.id.search_page2_group:
				checkedChanged2(checkedId, um);
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * um is a local copy, so setting it only changes the label sent in the event, not the caller's
	 * variable.
	 */
	protected void checkedChanged1(int checkedId, String um) {
		switch (checkedId) {
		case R.id.search_hotword:
			mTabHost.setCurrentTab(0);
			um = "热词";
			break;
		case R.id.search_history:
			mTabHost.setCurrentTab(1);
			um = "历史";
			break;
		}

		UMeng.onEvent(getActivity(), UMengTag1, UMengTag1, um);
	}

	/**
	 * Switching tabs clears the list and reopens load-more before the new tab's search, so rows
	 * from the previous tab never remain under the new one. Each tab then uses its own cache rule.
	 */
	protected void checkedChanged2(int checkedId, String um) {
		hideInputIfOpen();
		mListView.setAdapter(null);
		mPullView.notifyDidLoadMore(false);
		switch (checkedId) {
		case R.id.search_video:
			tabFlag = 0;
			searchVideo(false, true);
			um = "视频";
			break;
		case R.id.search_show:

			tabFlag = 1;
			searchShow();
			um = "节目";
			break;
		case R.id.search_special:

			tabFlag = 2;
			searchSpecial(true);
			um = "专辑";
			break;
		case R.id.search_column:
			tabFlag = 3;
			searchColumn(1, 20, true);
			um = "专栏";
			break;
		}

		UMeng.onEvent(getActivity(), UMengTag2, UMengTag2, um);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// History rows start a video search for that word, saving it again only if it is new. Any
		// other list is the results list, handled by tabFlag.
		switch (parent.getId()) {
		case R.id.search_history_list:
			mCurWords = (String) parent.getAdapter().getItem(position);
			mEditText.setText(mCurWords);
			searchVideo(false, false);
			break;
		default:
			PlayerItem pItem = new PlayerItem();
			switch (tabFlag) {
			case 0:
				// The chosen item is passed to the player through DBApplication.putExtra under
				// "PlayerItem" rather than through the Intent.
				pItem = (PlayerItem) adapterVideo.getItem(position);
				DBApplication.putExtra("PlayerItem", pItem);
				Intent intent = new Intent(getActivity(),
						PlayVideoActivity.class);
				startActivity(intent);
				break;
			case 1:
			case 2:
				// Shows and playlists share ProgramListAdapter, so both pass their source and
				// program id as extras.
				InterestItem item = (InterestItem) adapterShow.getItem(position);
				pItem.videoId = item.update_id;
				DBApplication.putExtra("from", item.from);
				DBApplication.putExtra("programid", item.programid);
				Intent intent1 = new Intent(getActivity(),
						PlayVideoActivity.class);
				startActivity(intent1);
				break;
			case 3:
				Intent intent2 = new Intent(getActivity(),
						ColumnActivity.class);
				ColumnItem ci = (ColumnItem) adapterColumn.getItem(position);
				DBApplication.putExtra("ColumnItem", ci);
				startActivity(intent2);
				break;
			}

			break;
		}
	}

	/**
	 * Maps one show or playlist JSON object to an InterestItem. Every key is required, since
	 * getString and getInt throw JSONException when a key is missing, and the numeric "id" is
	 * stored as a string.
	 */
	public static InterestItem convertItem(JSONObject obj) throws JSONException {
		InterestItem item = new InterestItem();
		item.name = obj.getString("name");
		item.picurl = obj.getString("thumbnail");
		item.videocount = obj.getInt("video_count");
		item.viewcount = obj.getInt("view_count");
		item.programid = "" + obj.getInt("id");
		item.update_id = obj.getString("newVideoId");
		item.update_name = obj.getString("newVideoTitle");
		return item;
	}

	private Window getWindow() {
		return getActivity().getWindow();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter and D-pad center start a search on key down. Delete removes the last character of
		// the whole text, whatever the cursor position, and the event is consumed so the default
		// delete does not also run.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				beginSearch();
				return true;
			}else if (keyCode == KeyEvent.KEYCODE_DEL) {
				String s = mEditText.getText().toString();
				if (s.length() > 0) {
					mEditText.setText(s.substring(0, s.length() - 1));
				}
				return true;
			}
		}
		return false;
	}

	public void setMenuClickListener(View.OnClickListener l) {
		mMenuListener = l;
	}

	/**
	 * Adapter over the in-memory history list; each row is a styled TextView built fresh on every
	 * getView call, with no view reuse.
	 */
	class HistoryAdapter extends CAdapter<String> {

		public HistoryAdapter(Context context, List<String> list) {
			super(getActivity(), list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(getActivity());
			tv.setText(list.get(position));
			tv.setPadding(30, 15, 30, 15);
			tv.setBackgroundColor(0xffebebeb);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setTextColor(0xff8c8c8c);
			tv.setTextSize(15.5f);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.more, 0);
			tv.setCompoundDrawablePadding(10);
			return tv;
		}

		/**
		 * Returns false for a word already in the list, so callers can skip writing duplicates to
		 * stored history.
		 */
		public boolean addItem(String str) {
			boolean added = false;
			if (!list.contains(str)) {
				list.add(str);
				notifyDataSetChanged();
				added = true;
			}
			return added;
		}
	}

	/**
	 * Error callback for video searches; it only logs and closes the dialog, leaving the cache
	 * unchanged.
	 */
	@Override
	public void onGetError(String error) {
		Utils.log(tag, "onGetError:" + error);
		handler.sendEmptyMessage(-1);
	}

	/**
	 * Page 2 becomes visible at once so both slide animations play together. The search starts
	 * only when page 1's slide-out ends, after page 1 is hidden.
	 */
	private void searchVideoFromPage1() {
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_left_out);
		mPage1.startAnimation(anim);
		Animation anim1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_right_in);
		mPage2.startAnimation(anim1);
		mPage2.setVisibility(View.VISIBLE);
		anim.setAnimationListener(new AnimListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mPage1.setVisibility(View.GONE);
				searchVideoFromPage2();
			}
		});
	}

	protected void searchVideoFromPage2() {
		// A cached list, even an empty one, is shown directly; only a missing entry starts a
		// fetch.
		if (mVideoMap.get(mCurWords) == null) {
			showDialog();
			DBApplication.submit(new SearchVideos());
		} else {
			handler.sendMessage(handler.obtainMessage(SET_ADAPTER, 0, 0));
		}
	}

	@Override
	public void onRefresh() {
		mPullView.notifyDidRefresh(true);
	}

	@Override
	public void onLoadMore() {
		// Guards against starting a second page fetch while one is pending; the flag is cleared
		// through handler message 3.
		if (isLoadingMore) {
			return;
		}
		isLoadingMore = true;
		handler.sendEmptyMessage(3);
		if (tabFlag == 0) {
			DBApplication.submit(new SearchVideos());
		} else if (tabFlag == 1) {
			DBApplication.submit(new SearchProgram(mCurWords, "show", mShowMap));
		} else if (tabFlag == 2) {
			DBApplication.submit(new SearchProgram(mCurWords, "playList", mSpecialMap));
		} else if (tabFlag == 3) {
			// Columns compute the page here rather than in a Runnable: 40 items request page 3 of
			// 20, while 25 items mean the last page was short, so load-more is closed.
			if (adapterColumn != null && adapterColumn.getCount() > 0) {
				int p = adapterColumn.getCount() % 20;
				if (p == 0) {
					searchColumn(adapterColumn.getCount() / 20 + 1, 20, false);
				}else{
					mPullView.notifyDidLoadMore(true);
				}
			}
		}
	}

	/**
	 * Set by onLoadMore and cleared by handler message 3.
	 */
	private boolean isLoadingMore = false;
	// 加载更多数据
	protected void loadMoreData(int oripage) {
		dismissDialog();
		try {
			switch (tabFlag) {
			case 0:
				adapterVideo.notifyDataSetChanged();
				break;
			case 1:
			case 2:
				adapterShow.notifyDataSetChanged();
				break;
			case 3:
				adapterColumn.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Utils.log(tag, "loadMoreData:" + e);
		}
		mPullView.notifyDidLoadMore(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
