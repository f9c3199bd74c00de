/*
 * Shows one top-level category in a pull-down list that switches between three adapters: a home
 * page of blocks (a banner plus rows of four-block views), a paged list of columns, and a
 * two-per-row video list for a chosen subcategory. Network callbacks parse JSON into fields (tmp,
 * blockList, vidooListMap) and then post a message to the handler, which replaces the list adapter
 * on the thread that built the handler in onCreate. mColumnFlag selects column mode, and mClazz's
 * tag holds the shown subcategory id, with -1 for the fixed first button; loadMoreData reads both
 * to pick the next request. Paging assumes 20 items per page, so a count not divisible by 20 means
 * the last page has arrived.
 */
package com.av2.fm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.av2.activity.ColumnActivity;
import com.av2.adapter.ColumnListAdapter;
import com.av2.adapter.ViewAdapter;
import com.av2.app.BlockComparator;
import com.av2.app.Clazzs;
import com.av2.app.IntColumn;
import com.av2.item.BlockItem;
import com.av2.item.Clazzs1;
import com.av2.item.ColumnItem;
import com.av2.item.SubClazz;
import com.av2.item.VideoItem;
import com.av2.net.V2HTTP;
import com.av2.view.BannerView;
import com.av2.view.ClazzRadioBtn;
import com.av2.view.FourBlockView;
import com.av2.view.V2ToggleClazzBtn;
import com.av2.view.VidooVideoView;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.adapter.CAdapter;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.entity.ItemView;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.fm.BaseFragment;
import com.lorvitor.view.PullDownView;
import com.lorvitor.view.ScrollOverListView;
import com.mivoza.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own result and error callback for the home-page request, while column and channel
 * requests use anonymous callbacks.
 */
public class ContentFragment3 extends BaseFragment implements View.OnClickListener,AbsListView.OnScrollListener,
						PullDownView.OnPullDownListener,FourBlockView.OnBlockItemClickListener,OnHttpResult, OnHttpError,VidooVideoView.OnVidooItemClickListener,AdapterView.OnItemClickListener {
	
	protected static final String tag = "ContentFragment3";
	/**
	 * When handled, sets mSecondClazz visibility to arg1 and clears isSecondaryLock.
	 */
	private static final int SET_VISIBLE = 0x10;
	/**
	 * Sent by onRefresh with a 1500 ms delay to end the pull-to-refresh animation.
	 */
	private static final int ON_REFRESH = 0x11;
	/**
	 * arg2 carries the subcategory id and arg1 is nonzero for a later page, which keeps the scroll
	 * position.
	 */
	private static final int ON_GET_CHANNELLIST = 0x06;
	/*http 返回消息*/
	private static final int ON_HTTP_ERROR = 0x05;
	/**
	 * Posted once parsed columns wait in tmp.
	 */
	private static final int ON_GET_COLUMNS = 0x01;
	/**
	 * Posted once blockList is filled and sorted.
	 */
	private static final int ON_GET_INDEX = 0x02;
	/**
	 * Ends paging; sent for an empty column page and for any column request failure.
	 */
	private static final int ON_NOMORE_DATA = 0x89;
	
	
	/**
	 * Cleared by the SET_VISIBLE message.
	 */
	protected boolean isSecondaryLock = false;
	/**主颓废下，两个按钮*/
	private V2ToggleClazzBtn mClazz,mColumn;
	/**次颓废下的按钮*/
	private RadioGroup mSecondPanel;
	private Handler handler;
	//专栏数据
	private List<ColumnItem > columnList = new ArrayList<ColumnItem>();
	//主页block data
	private List<BlockItem> blockList = new ArrayList<BlockItem>();
	//主页 block view
	private List<ItemView> blockViewList = new ArrayList<ItemView>();
	private ScrollOverListView mListView;
	private Animation mOut,mIn;
	
	private ViewAdapter blockAdapter;
	private ColumnListAdapter columnAdapter;
	private PullDownView mPullView;
	
	//主页block view type
	private SparseIntArray flagType = new SparseIntArray();
	/**
	 * Counts block items per group key (seat/100); with flagType, filled in setBlockAdapter, it
	 * decides how many items each row gets.
	 */
	private SparseIntArray flagCount= new SparseIntArray();
	private View mRoot;
	
	private Clazzs1 clazzs;
	
	/**
	 * True while the column list is the active content.
	 */
	private boolean mColumnFlag = false;
	/**是否正在加载更多*/
	private boolean isLoadingMore;
	/**
	 * Video lists cached per subcategory id; later pages are appended to the same list, so its
	 * size tells how many pages are loaded.
	 */
	private Map<Integer, List<VideoItem>> vidooListMap = new HashMap<Integer, List<VideoItem> >();
	private View mSecondClazz,mSecondView;
	/**
	 * 0 for blocks, 1 for videos, 2 for columns; only 2 changes behaviour in onScrollStateChanged.
	 */
	private int adapterFlag = 0x0;
	private VideoAdapter videoAdapter;
	
	/**
	 * Builds the animations and handler before any view exists, so requests started in onResume
	 * can already post to the handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOut = AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_out);
		mIn = AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_in);
		initHandler();
	}

	@SuppressWarnings("deprecation")
	private void initHandler() {
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_HTTP_ERROR:
					dismissDialog();
					// arg1 holds a string resource id; 0 means fail without a toast.
					if(msg.arg1 != 0 && getActivity() != null){
						Toast.makeText(getActivity(), msg.arg1, 1000).show();
					}
					isLoadingMore = false;
					break;
				case ON_GET_COLUMNS:
					setColumnAdapter();
					isLoadingMore = false;
					break;
				case ON_GET_INDEX:
					try {
						setBlockAdapter();
					} catch (Exception e) {
					}
					break;
				case ON_GET_CHANNELLIST:
					dismissDialog();
					// The first visible position and its top offset are saved before the adapter
					// is replaced, because setAdapter puts the list back at the top.
					int id = msg.arg2;
					int p = mListView.getFirstVisiblePosition();
					View v = mListView.getChildAt(0);
					int top = 0;
					if(v != null){
						top = v.getTop();
					}
					setVideoAdapter(id);
					// Only a later page (arg1 nonzero) restores the place and clears
					// isLoadingMore; a first page or a cached list starts at the top.
					if(msg.arg1 != 0){
						mListView.setSelectionFromTop(p, top);
						isLoadingMore = false;
					}
					break;
				case SET_VISIBLE:
					mSecondClazz.setVisibility(msg.arg1);
					isSecondaryLock = false;
					break;
				// Ends the refresh; in block mode with tag -1 it also marks no more data, since
				// the home page has no further pages.
				case ON_REFRESH:
					mPullView.notifyDidRefresh(false);
					if(!mColumnFlag){
						try {
							Integer i = (Integer) mClazz.getTag();
							if(i != null && i == -1){
								mPullView.notifyDidLoadMore(true);
							}
						} catch (Exception e) {}
					}
					break;
					
				case ON_NOMORE_DATA:
					isLoadingMore = false;
					mPullView.notifyDidLoadMore(true);
					break;
				}
			};
		};
	}
	
	/**
	 * Stops the banner because the home page is being replaced; the cached list is copied so the
	 * adapter keeps a snapshot of its own. Nothing happens if no list is cached for the id.
	 */
	private void setVideoAdapter(int id){
		if(bv != null){
			bv.stop();
		}
		mPullView.set0DisallowIntercept(false);
		List<VideoItem> list = vidooListMap.get(id);
		if(list != null){
			List<VideoItem> ll = new ArrayList<VideoItem>();
			ll.addAll(list);
			videoAdapter = new VideoAdapter(getActivity(), ll);
			mListView.setAdapter(videoAdapter);
			// A full page holds 20 items. For example, 40 items can load more; 30 items stop.
			if((ll.size()%20) == 0)
				mPullView.notifyDidLoadMore(false);
			else
				mPullView.notifyDidLoadMore(true);
			adapterFlag = 0x1;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!mColumnFlag){
			if(blockAdapter == null || blockAdapter.getCount() == 0){
				getIndexPage();
			}else{
				if(mListView.getAdapter() == null){
					if(blockAdapter!= null){
						mListView.setAdapter(blockAdapter);
					} else{
						getIndexPage();
					}
				}
			}
		}else{
			if(columnList.size() == 0){
				// Arguments are page size first, then page number.
				getColumns(20, 1);
			}else{
				setColumnAdapter();
				isLoadingMore = false;
			}
		}
		if(clazzs != null) MobclickAgent.onPageStart(clazzs.name);
		if(bv != null){
			bv.start();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(clazzs != null) MobclickAgent.onPageEnd(clazzs.name);
		if(bv != null){
			bv.stop();
		}
	}


	/**
	 * The result comes back to this fragment's onGetResult; its onGetError does nothing.
	 */
	private void getIndexPage() {
		V2HTTP.getIndexPage(clazzs.id,this, this);
	}
	
	
	/**
	 * Updated from onScroll with the first visible position.
	 */
	private int lastVisibleItem = 0;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; if initView throws, the error is logged and the partly set up
		// view is still returned.
		mRoot = inflater.inflate(R.layout.fm_03, null);
		try {
			initView();
		} catch (Exception e) {
			Utils.log(tag, "onCreateView:"+e);
		}
		return mRoot;
	}

	private void initView() {
		/*内容主颓废*/
		mPullView = (PullDownView) findViewById(R.id.pullview);
		mListView = mPullView.getListView();
		mPullView.notifyDidDataLoad(false);
		mPullView.enableLoadMore(true);
		// Lets the pull view call onLoadMore by itself when the list nears its end.
		mPullView.enableAutoFetchMore(true, 1);
		mPullView.setOnPullDownListener(this);
		//mColumn切换列表内容
		//mClazz切换次颓废
		mColumn = (V2ToggleClazzBtn) findViewById(R.id.fm_column);
		mClazz = (V2ToggleClazzBtn) findViewById(R.id.fm_clazz);
		//用来记录推荐
		mClazz.setTag(-1);
		mClazz.setDrawTriangle();
		if(!mColumnFlag)
			mClazz.setChecked(true);
		else
			mColumn.setChecked(true);
		//次颓废面板
		mSecondClazz = findViewById(R.id.fm_secondery);
		mSecondView = findViewById(R.id.secondary_scrollview);
		mSecondPanel = (RadioGroup) findViewById(R.id.secondary_panel);
		mColumn.setOnClickListener(this);
		mClazz.setOnClickListener(this);
		mListView.setOnScrollListener(this);
		// clazzs is looked up once from the "clazzId" argument; indexOf matches through the equals
		// of Clazzs1.
		if(clazzs == null){
			int id = getArguments().getInt("clazzId");
			int j = Clazzs.list.indexOf(new Clazzs1(id));
			if(j > 0 )
				clazzs = Clazzs.list.get(j);
		}
		generateClazzs(clazzs.subList);
		
		// A BitmapDrawable with no bitmap draws nothing, so the divider only adds Utils.DIVIDER of
		// spacing.
		mListView.setDivider(new BitmapDrawable());
		mListView.setDividerHeight(Utils.DIVIDER);
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.list_selector_up);
	}
	
	/**
	 * Searches mRoot, so it works only after onCreateView has set mRoot.
	 */
	protected View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	/**
	 * The child-count check keeps a repeated call from adding the buttons twice. The parameter
	 * shadows the clazzs field.
	 */
	private void generateClazzs(List<SubClazz> clazzs){
		/*第一个默认值为推荐*/
		if(mSecondPanel.getChildCount() <=0){
			addSubButton("推荐", -1);
			for(int i=0;i<clazzs.size();i++){
				SubClazz sc = clazzs.get(i);
				addSubButton(sc.name,sc.id);
			}
		}
	}

	/**
	 * The tag holds the subcategory id that onClick reads back; -1 marks the first button.
	 */
	private void addSubButton(String name,int id) {
		ClazzRadioBtn btn = new ClazzRadioBtn(getActivity());
		btn.setText(name);
		btn.setOnClickListener(this);
		btn.setTextSize(15.5f);
		mSecondPanel.addView(btn);
		// The params are read after addView, since adding the button to the RadioGroup gives it
		// LinearLayout params.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		params.topMargin = 4;
		btn.setLayoutParams(params);
		btn.setTag(id);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fm_clazz:
			// Toggles the secondary panel and flips the triangle to match.
			if(mSecondView.getVisibility() == View.VISIBLE){
				/*回到主颓废*/
				mClazz.downTriangle();
				hideSecondPanel();
			}else{
				showSecondPanel();
				mClazz.upTriangle();
			}
			break;
		// Clears the list when coming from another mode and closes the panel. It fetches page 1
		// when no columns are held, or else rebuilds the adapter; if columns are already shown
		// with an adapter, the break leaves everything unchanged.
		case R.id.fm_column:
			if(!mColumnFlag){
				mListView.setAdapter(null);
			}
			mPullView.set0DisallowIntercept(false);
			if(mSecondView.getVisibility() == View.VISIBLE){
				/*回到主颓废*/
				mClazz.downTriangle();
				hideSecondPanel();
			}
			if(columnList.size() == 0){
				mListView.setAdapter(null);
				getColumns(20, 1);
			}else{
				if(!mColumnFlag || mListView.getAdapter() == null)
					setColumnAdapter();
				else
					break;
				isLoadingMore = false;
			}
			mColumnFlag = true;
			break;
		default:
			// Any subcategory button leaves column mode and resets load-more before the chosen
			// content is set.
			if(v instanceof ClazzRadioBtn){
				mPullView.set0DisallowIntercept(false);
				mPullView.notifyDidLoadMore(false);
				mColumnFlag = false;
				hideSecondPanel();
				@SuppressWarnings("deprecation")
				Button btn = (ClazzRadioBtn) v;
				String txt = btn.getText().toString();
				// The fixed first button reuses blockViewList in a new adapter instead of
				// refetching, unless no blocks were ever loaded, and sets tag -1 to stop paging.
				if(txt.equals("推荐")){
					mPullView.set0DisallowIntercept(true);
					mClazz.setText(txt);
					if(blockAdapter == null || blockAdapter.getCount() == 0){
						mListView.setAdapter(null);
						getIndexPage();
						
					}else{
						blockAdapter = new ViewAdapter(getActivity(), blockViewList);
						mListView.setAdapter(blockAdapter);
						mPullView.notifyDidLoadMore(true);
					}
					mClazz.setTag(-1);
					break;
				}
				// For other buttons the tag id is found in clazzs.subList through SubClazz
				// equality. A cached non-empty list is shown from the top with arg1 0; otherwise
				// page 1 of 20 is fetched.
				Integer i = (Integer) v.getTag();
				if(i != null){
					mClazz.setTag(i);
					int index = clazzs.subList.indexOf(new SubClazz(i));
					int id = clazzs.subList.get(index).id;
					List<VideoItem> list = vidooListMap.get(id);
					if(list != null && list.size() != 0){
						handler.obtainMessage(ON_GET_CHANNELLIST, 0, id).sendToTarget();
					}else{
						getChannelList(i,1,20);
					}
					mClazz.setText(txt);
					mClazz.downTriangle();
				}
			}
			break;
		}
	}
	
	/**
	 * Shows a dialog that the handler dismisses on result or error. Page 1 replaces the cached
	 * list for id and later pages append to it, skipping items already present by VideoItem
	 * equality. For example, page 2 with 20 new items turns 20 into 40, so paging continues.
	 */
	private void getChannelList(final int id,final int pageNum,final int pageSize) {
		showDialog();
		OnHttpResult r = new OnHttpResult() {
			
			@Override
			public void onGetResult(InputStream arg0) {
				String result = StreamUtils.stream2String(arg0);
				try {
					JSONObject obj = new JSONObject(result);
					JSONArray arr = obj.getJSONArray("videoList");
					if(arr != null){
						int flag = 1;//非 0 时保持滚动位置
						if(pageNum == 1){
							List<VideoItem> list = new ArrayList<VideoItem>();
							for(int i=0;i<arr.length();i++){
								JSONObject a = arr.getJSONObject(i);
								VideoItem v = VideoItem.parseVideo1(a);
								if(!list.contains(v))
									list.add(v);
							}
							flag = 0;
							vidooListMap.put(id, list);
						}else{
							// A later page needs a cached list for id; loadMoreData asks for page
							// 2 or more only after reading that list's size.
							List<VideoItem> oriList = vidooListMap.get(id);
							for(int i=0;i<arr.length();i++){
								JSONObject a = arr.getJSONObject(i);
								VideoItem v = VideoItem.parseVideo1(a);
								if(!oriList.contains(v))
									oriList.add(v);
							}
							vidooListMap.put(id, oriList);
						}
						handler.obtainMessage(ON_GET_CHANNELLIST, flag, id).sendToTarget();
					}
				} catch (JSONException e) {
					Utils.log(tag, "getChannelList:onGetResult:"+e);
					handler.obtainMessage(ON_HTTP_ERROR, R.string.netrowk_error,0).sendToTarget();
				}					
			}
		};
		OnHttpError e = new OnHttpError() {
			
			@Override
			public void onGetError(String arg0) {
				handler.obtainMessage(ON_HTTP_ERROR, R.string.netrowk_error,0).sendToTarget();
			}
		};
		V2HTTP.getChannelsList(id, pageNum, pageSize, r, e);
	}
	
	/**
	 * Columns parsed from a response wait here until the handler's setColumnAdapter moves them
	 * into columnList, so columnList changes only on the handler's thread.
	 */
	private List<ColumnItem> tmp = new ArrayList<ColumnItem>();
	
	/**
	 * Keeps only entries with visible equal to 1. ON_GET_COLUMNS is posted even for an empty page,
	 * followed by ON_NOMORE_DATA; JSON and network errors post ON_NOMORE_DATA instead of a toast.
	 */
	private void getColumns(int pageSize,int pageNum){
		OnHttpResult r = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream arg0) {
				String s = StreamUtils.stream2String(arg0);
				try {
					JSONObject obj = new JSONObject(s);
					JSONArray arr = obj.getJSONArray("columnsList");
					if(arr != null && arr.length() > 0){
						for(int i=0;i<arr.length();i++){
							JSONObject o = arr.getJSONObject(i);
							int visible = o.getInt("visible");
							if(visible == 1){
								ColumnItem ci = ColumnItem.parseColumnItem(o);
								tmp.add(ci);
							}
						}
					}
					handler.sendEmptyMessage(ON_GET_COLUMNS);
					if(arr.length() == 0)
						handler.sendEmptyMessage(ON_NOMORE_DATA);
				} catch (JSONException e) {
					Utils.log(tag, "getColumns:onGetResult:"+e);
					handler.sendEmptyMessage(ON_NOMORE_DATA);
				}					
			}
		};
		OnHttpError e = new OnHttpError() {
			
			@Override
			public void onGetError(String arg0) {
				handler.sendEmptyMessage(ON_NOMORE_DATA);
			}
		};
		V2HTTP.getColumn(clazzs.id, pageNum, pageSize, r, e);
	}

	private void showSecondPanel(){
		mSecondView.setVisibility(View.VISIBLE);
		mSecondView.startAnimation(mIn);
	}
	
	/**
	 * Restores the checked state of the button for the current mode after hiding the panel.
	 */
	private void hideSecondPanel(){
		mSecondView.setVisibility(View.GONE);
		mSecondView.startAnimation(mOut);
		if(!mColumnFlag)
			mClazz.setChecked(true);
		else
			mColumn.setChecked(true);
	}
	
	/**
	 * True while the list is flinging; read by VideoAdapter.getView and passed to the column
	 * adapter.
	 */
	private boolean isBusy = false;
	private BannerView bv;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(mSecondView.getVisibility() == View.VISIBLE){
			hideSecondPanel();
			mClazz.downTriangle();
		}
		switch (scrollState) {
			// FLING and any unlisted state share the default branch and count as busy.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			default:
				isBusy = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isBusy = false;
				break;
		}
		switch (adapterFlag) {
		case 0x2:
			if(columnAdapter != null){
				columnAdapter.setBusy(isBusy);
				if(!isBusy)
					columnAdapter.notifyDataSetChanged();
			}
			break;
		}
			
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(firstVisibleItem != lastVisibleItem)
			lastVisibleItem = firstVisibleItem;
		
	}

	/**
	 * Starts no request; the delayed ON_REFRESH message only ends the refresh after 1500 ms.
	 */
	@Override
	public void onRefresh() {
		handler.sendEmptyMessageDelayed(ON_REFRESH, 1500);
	}

	@Override
	public void onLoadMore() {
		try {
			loadMoreData();
		} catch (Exception e) {
			Utils.log(tag, "onLoadMore:"+e);
		}
	}
	
	/**
	 * Requests the next page of 20 for the active list. For example, 40 columns give 40 % 20 == 0,
	 * so page 3 is requested, while 35 columns end paging. In video mode, a null or negative tag
	 * means the home page, which has no further pages.
	 */
	protected synchronized void loadMoreData() {
		// isLoadingMore is set when a page is requested and blocks a second request until the
		// handler clears it on a result, an error or no more data.
		if(!isLoadingMore){
			if(mColumnFlag){
				int j = columnList.size();
				if(j%20 != 0){
					mPullView.notifyDidLoadMore(true);
				}else{
					int pageNum = j/20 + 1;
					isLoadingMore = true;
					getColumns(20, pageNum);
				}
			}else{
				Object o = mClazz.getTag();
				if(o == null){
					mPullView.notifyDidLoadMore(true);
				}else{
					Integer i = (Integer) o;
					if(i == null || i < 0){
						mPullView.notifyDidLoadMore(true);
					}else{
						// Subcategory lookup matches through SubClazz equality, as in onClick.
						int index = clazzs.subList.indexOf(new SubClazz(i));
						int id = clazzs.subList.get(index).id;
						List<VideoItem> list = vidooListMap.get(id);
						int j = list.size();
						Log.e("ContentFragment3", "size:"+j);
						if(j%20 != 0){
							mPullView.notifyDidLoadMore(true);
						}else{
							mPullView.notifyDidLoadMore(false);
							int pageNum = j/20 + 1;
							isLoadingMore = true;
							getChannelList(i, pageNum, 20);
						}
					}
				}
			}
		}
	}
	
	
	@Override
	public void onGetError(String arg0) {
	}
	
	/**
	 * Parses "recommendPageList" into blockList, sorts it with BlockComparator and posts
	 * ON_GET_INDEX. An empty array posts nothing, so the list stays as it was.
	 */
	@Override
	public void onGetResult(InputStream arg0) {
		String s = StreamUtils.stream2String(arg0);
				try {
					JSONObject obj = new JSONObject(s);
					JSONArray arr = obj.getJSONArray("recommendPageList");
					if(arr != null && arr.length() > 0){
						for(int i=0;i<arr.length();i++){
							JSONObject temp = arr.getJSONObject(i);
							BlockItem bi = BlockItem.parseBlockItem(temp);
							blockList.add(bi);
						}
						Collections.sort(blockList, new BlockComparator());
						handler.sendEmptyMessage(ON_GET_INDEX);
					}
				} catch (JSONException e) {
					Utils.log(tag, "onGetResult:"+e);
				}catch (Exception e) {
					Utils.log(tag, "onGetResult:"+e);
				}
	}


	/**
	 * Each item's seat holds its group in the hundreds and its type in the tens digit. Items are
	 * counted per group, the lowest group becomes the banner, and each further group becomes one
	 * FourBlockView row. All rows are appended to blockViewList, and blockList is cleared so the
	 * next response starts fresh.
	 */
	protected void setBlockAdapter() {
		for(BlockItem bi:blockList){
			// For example, seat 312 gives group 3 and type 1.
			int seat = bi.seat/100;
			int type = bi.seat%100/10;
			int i = flagCount.get(seat, 0);
			i++;
			flagType.put(seat, type);
			flagCount.put(seat, i);
		}
		int i;
		// SparseIntArray keeps keys in ascending order, so index 0 is the lowest group.
		int start = flagCount.valueAt(0);
		int end;
		List<BlockItem> bannerList = new ArrayList<BlockItem>();
		// The lowest group's items, first in the list, go to the banner. The loop starts at index 1
		// because the lowest group is the banner's. It relies on blockList being in group order, as
		// sorted in onGetResult.
		bannerList.addAll(blockList.subList(0, start));
		bv = new BannerView(getActivity(), bannerList,this);
		blockViewList.add(bv);
		
		for(i=1;i<flagType.size();i++){
			FourBlockView fbv = new FourBlockView(getActivity());
			// The type digit of the group's last parsed item sets the row's block type.
			int j = flagType.valueAt(i);
			fbv.setBlockType(FourBlockView.generateBlockType(j));
			fbv.setOnItemClickListener(this);
			blockViewList.add(fbv);
			// Both arrays get a put for every item, so they share keys and keyAt(i) names the same
			// group in each.
			int length = flagCount.get(flagCount.keyAt(i));
			end = start + length;
			// Stops building rows if the counted length would pass the end of blockList.
			if(start <= blockList.size() && end <= blockList.size()){
				List<BlockItem> tmp = new ArrayList<BlockItem>();
				tmp.addAll(blockList.subList(start, end));
				fbv.setBlockList(tmp);
				start += length;
			}else{
				break;
			}
		}
		blockList.clear();
		blockAdapter = new ViewAdapter(getActivity(), blockViewList);
		mListView.setAdapter(blockAdapter);
		// The home page is a single response, so load-more is ended at once.
		mPullView.notifyDidLoadMore(true);
		adapterFlag = 0;
	}

	/**
	 *设置 专栏 adapter 
	 */
	private void setColumnAdapter() {
		// Moves the waiting page from tmp into columnList and empties tmp, so a page is not added
		// twice.
		columnList.addAll(tmp);
		tmp.clear();
		// isReg is recomputed for every column from IntColumn.contains on each rebuild.
		for(int i=0;i<columnList.size();i++){
			ColumnItem ci = columnList.get(i);
			if(IntColumn.contains(ci))
				ci.isReg = true;
			else
				ci.isReg = false;
		}
		mPullView.set0DisallowIntercept(false);
		// Scroll position is saved before the adapter is replaced and restored afterwards, so a
		// new page keeps the reader's place.
		int top = 0;
		int position = mListView.getFirstVisiblePosition();
		if(mListView.getChildAt(0) != null)
			top = mListView.getChildAt(0).getTop();
		columnAdapter = new ColumnListAdapter(getActivity(), columnList);
		mListView.setAdapter(columnAdapter);
		mListView.setSelectionFromTop(position, top);
		int c =columnAdapter.getCount();
		// Load-more is reset and then ended only on a partial page; for example, 40 columns keep
		// paging while 45 stop.
		mPullView.notifyDidLoadMore(false);
		if(c>= 0){
			if(c%20 != 0)
				mPullView.notifyDidLoadMore(true);
		}
		adapterFlag = 2;
	}


	/**
	 * Passes the video to the player through DBApplication.putExtra rather than through Intent
	 * extras.
	 */
	@Override
	public void onVidooItemClick(View v, VideoItem vi) {
		PlayerItem pi = new PlayerItem(vi.id+"");
		pi.introduction = vi.desc;
		pi.picurl = vi.picurl;
		pi.datetime = vi.time;
		pi.title = vi.title;
		Intent i = new Intent(getActivity(),PlayVideoActivity.class);
		DBApplication.putExtra("PlayerItem", pi);
		startActivity(i);
	}

	@Override
	public void onBlockItemClick(View v, BlockItem bi) {
		// Items with no usable type are ignored. Type 1 plays a single video, types 2 and 3 open
		// the player with a different "from" value and a programid, type 4 opens the item's url
		// with a VIEW intent, and type 5 opens the column page.
		if(bi.type == null || "".equals(bi.type) || "null".equals(bi.type)){
			return;
		}
		int type = Integer.valueOf(bi.type);
		switch (type) {
		case 1:
			PlayerItem pi = new PlayerItem(bi.id+"");
			pi.title = bi.title;
			DBApplication.putExtra("PlayerItem", pi);
			Intent i = new Intent(getActivity(),PlayVideoActivity.class);
			startActivity(i);
			break;
		case 2:
			DBApplication.putExtra("from", "playList");
			DBApplication.putExtra("programid", bi.id+"");
			i = new Intent(getActivity(), PlayVideoActivity.class);
			startActivity(i);
			break;
		case 3:
			DBApplication.putExtra("from", "show");
			DBApplication.putExtra("programid", bi.id+"");
			i = new Intent(getActivity(), PlayVideoActivity.class);
			startActivity(i);
			break;
		case 4:
			i = new Intent();
			i.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(bi.url);
			i.setData(content_url);
			startActivity(i);
			break;
		case 5:
			i = new Intent(getActivity(),ColumnActivity.class);
			ColumnItem ci = new ColumnItem(bi.id);
			ci.picurl = bi.picurl;
			DBApplication.putExtra("ColumnItem", ci);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only in column mode, and only for a position within columnList.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			if(mColumnFlag){
				int size = columnList.size();
				if(size > 0 && position >= 0 && position < size){
					Intent i = new Intent(getActivity(),ColumnActivity.class);
					ColumnItem ci = columnList.get(position);
					DBApplication.putExtra("ColumnItem", ci);
					startActivity(i);
				}
			}
		} catch (Exception e) {
			Utils.log(tag, "onItemClick:"+e);
		}
	}
	
/**
 * Packs the video list two to a row, with each row drawn by one VidooVideoView.
 */
private final class VideoAdapter extends CAdapter<VideoItem> {

		public VideoAdapter(Context context, List<VideoItem> list) {
			super(context, list);
		}
		@Override
		public int getCount() {
			// Each row shows two videos, so 20 items give 10 rows; 21 items give 11, the last row
			// holding one video.
			return (list.size()+1)/2;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			VidooVideoView vv;
			if(v == null){
				vv = new VidooVideoView(context);
				v = vv;
			}else{
				vv = (VidooVideoView) v;
			}
			List<VideoItem> list_ = new ArrayList<VideoItem>();
			// Row n takes items 2n and 2n+1, or only 2n when it is the last item.
			list_.addAll(list.subList(position*2, Math.min(position*2+2, list.size())));
			vv.setVidooList(list_);
			vv.setOnItemClickListener(ContentFragment3.this);
			vv.invalidate(isBusy);
			return v;
		}
		
	}
	
}
