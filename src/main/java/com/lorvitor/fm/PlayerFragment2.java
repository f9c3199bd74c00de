/*
 * Lists the comments of the video playing in the host PlayVideoActivity and lets a signed-in user
 * post a new one. View changes go through the handler: on resume, getComments either rebuilds the
 * adapter from the cached list or requests comments, and each response appends to list and posts
 * SET_ADAPTER. Posting goes through addComment, which needs mPVA.mUser with a nonzero id. It
 * clears the input, and on a "true" reply it posts ADD_A_COMMENT so the new item is added to the
 * existing adapter. changePlayer empties list so the next getComments fetches again.
 */
package com.lorvitor.fm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.ConnGET;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.adapter.CommonAdapter;
import com.lorvitor.app.Const;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.commonutils.DialogUtils;
import com.lorvitor.entity.CommonItem;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.MyED;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment2 extends BaseFragment implements View.OnClickListener, TextWatcher, View.OnKeyListener{
	private ListView listview;
	private View mLayout;
	private MyED mEditTextCommons;
	private ImageButton mAddComments;
	/**
	 * Comment cache shared by the fetch callbacks, the adapter and getUserIconUrl; while it is
	 * nonempty, getComments skips the network.
	 */
	private List<CommonItem> list = new ArrayList<CommonItem>();
	private CommonAdapter mCommonAdapter;
	private PlayVideoActivity mPVA;
	private TextView mEmptyView;
	private View loading;
	protected final String tag = "PlayVideoTab2";
	protected static final int ADD_A_COMMENT = 2;
	private static final int UPDATE_COMMONS = 0;
	/**
	 * Public codes, so code outside the class can send them to handler; REMOVE_ADAPTER detaches
	 * the list's adapter.
	 */
	public static final int REMOVE_ADAPTER = 1384;
	public static final int SET_ADAPTER = 2418;
	private static final int GET_USERICONURL = 2185;
	public Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPVA = (PlayVideoActivity) getActivity();
		initHandler();
	}
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.playvideo_tab2, null);
		initView();
		return mLayout;
	}
	private void initView(){
		loading = findViewById(R.id.playvideo_loadingcommons);
		mEditTextCommons = (MyED) findViewById(R.id.editmyreply);
		mAddComments = (ImageButton) findViewById(R.id.sendreply);
		listview = (ListView) findViewById(R.id.playvideo_commonslist);
		// An empty BitmapDrawable as the divider leaves a blank gap of the given height between
		// rows.
		listview.setDivider(new BitmapDrawable());
		listview.setDividerHeight(Utils.DIVIDER/4);
		mEditTextCommons.addTextChangedListener(this);
		mEditTextCommons.setOnKeyListener(this);
		mEditTextCommons.setOnInputToggleListener(mPVA);
		mAddComments.setOnClickListener(this);
		mEditTextCommons.setCursorVisible(false);
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		mEmptyView.setVisibility(View.GONE);
	}
	protected void initHandler() {
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REMOVE_ADAPTER:
					listview.setAdapter(null);
					break;
				case GET_USERICONURL:
					getUserIconUrl();
					break;
				case SET_ADAPTER:
					// A new adapter is built over the same list each time, so items appended by a
					// response show up on the next SET_ADAPTER. arg1 1 shows the input cursor and
					// 2 hides it; empty messages carry 0 and leave the cursor as it is.
					mCommonAdapter = new CommonAdapter(mPVA, list);
					listview.setAdapter(mCommonAdapter);
					if(msg.arg1 == 1){
						mEditTextCommons.setCursorVisible(true);
					}else if(msg.arg1 == 2){
						mEditTextCommons.setCursorVisible(false);
					}
					loading.setVisibility(View.GONE);
					if(list.size() == 0){
						mEmptyView.setText("暂无评论内容");
						mEmptyView.setVisibility(View.VISIBLE);
					}
					else{
						mEmptyView.setVisibility(View.GONE);
					}
					break;

				// Uses mCommonAdapter, so a SET_ADAPTER must have been handled before this message
				// arrives.
				case ADD_A_COMMENT:
					CommonItem ci = (CommonItem) msg.obj;
					mCommonAdapter.addAComment(ci);
					mCommonAdapter.notifyDataSetChanged();
					break;
				case UPDATE_COMMONS:
					getComments();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Joins the id of each cached item with commas, e.g. ids 5 and 9 give "5,9", and requests the
	 * avatars in one batch GET. An empty list skips the request and rebuilds the adapter directly.
	 */
	private void getUserIconUrl() {
		StringBuilder sb = new StringBuilder();
		for(CommonItem i : list){
			sb.append(""+i.id).append(",");
		}
		if(sb.length()<1) {
			handler.sendEmptyMessage(SET_ADAPTER);
			return;
		}
		sb.deleteCharAt(sb.length()-1);

		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id",""+Const.getAppKey(mPVA));
		params.put("user_ids", ""+sb.toString());

		OnHttpResult  l_ok= new OnHttpResult() {
			@Override
			public void onGetResult(InputStream input) {
				String result = StreamUtils.stream2String(input);
				try {
					JSONObject obj = new JSONObject(result);
					JSONArray jarr = obj.getJSONArray("users");
					// Avatars are matched by position: the i-th user in the reply sets picurl on
					// the i-th cached item.
					for(int i = 0; i<jarr.length();i++){
						String str = jarr.getJSONObject(i).getString("avatar");
						list.get(i).picurl = str;
					}
					handler.sendEmptyMessage(SET_ADAPTER);
				} catch (JSONException e) {
					Utils.log(tag, "getUserIconUrl:"+e);
				}
			}
		};

		ConnGET cg = new ConnGET("https://openapi.youku.com/v2/users/show_batch.json",params,l_ok,null);
		DBApplication.submit(cg);
	}

	private View findViewById(int id) {
		return mLayout.findViewById(id);
	}

	public PlayerFragment2() {
	}
	private void getComments(){
		// With no current player yet, or with comments already cached, only the adapter is rebuilt
		// from list.
		if(mPVA.mCurPlayer==null || list.size() >0){
			handler.sendEmptyMessage(SET_ADAPTER);
			return ;
		}
		loading.setVisibility(View.VISIBLE);
		// While oriVideoId is empty, the method runs again through UPDATE_COMMONS every 800 ms,
		// with the loading view shown, until an id is present.
		if(!"".equals(mPVA.mCurPlayer.oriVideoId))getLocalComment();
		else
		handler.sendEmptyMessageDelayed(UPDATE_COMMONS, 800);
	}

	@Override
	public void onResume() {
		super.onResume();
		getComments();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendreply:
			addComment();
			break;
		}
	}

	private Window getWindow() {
		return mPVA.getWindow();
	}
	/**
	 * Emptying the cache makes the next getComments fetch again instead of reusing the old items.
	 */
	public void changePlayer() {
		list.clear();
	}
	/**
	 * 隐藏虚拟键盘
	 */
	protected void hideInputIfOpen() {
		// The keyboard is hidden only when the window's soft input mode is unspecified and the
		// input method is active.
		if (getWindow().getAttributes().softInputMode == LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
			InputMethodManager inputManager = (InputMethodManager) mPVA
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager.isActive()) {
				View view = getWindow().peekDecorView();
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	private void addComment() {
		// Captured as final so the success callback builds the new item from the sent text after
		// the field has been cleared.
		final String msg = mEditTextCommons.getText().toString();
		hideInputIfOpen();
		// Whitespace-only input does nothing beyond hiding the keyboard.
		if(!"".equals(msg.trim())){
			// Without a signed-in user a dialog is shown instead; its OK button opens
			// WXEntryActivity, and any other button only dismisses it.
			if(mPVA.mUser==null || mPVA.mUser.id ==0){
				String m = "当前无登录帐户,如果想添加评论,请先登录!";
				new DialogUtils(getActivity(), "提示!", m , false){

					@Override
					public void onClick(View v) {
						dismiss();
						switch (v.getId()) {
						case R.id.ok:
							Intent i = new Intent(mPVA,WXEntryActivity.class);
							startActivity(i);
							break;
						}
					}

				}.show();
				return ;
			}
			mEditTextCommons.setText("");
			mEditTextCommons.setCursorVisible(false);
			
			OnHttpResult addComment = new OnHttpResult(){
				@Override
				public void onGetResult(InputStream input) {
					String result = StreamUtils.stream2String(input);
					// Only a body of exactly "true" counts as success; the local item then uses
					// the current time in milliseconds as its date, plus the user's name, id and
					// icon.
					if("true".equals(result)){
						CommonItem item = new CommonItem(mPVA.mUser.name,
								new StringBuilder(String.valueOf(System.currentTimeMillis())).toString(),msg,mPVA.mUser.id);
						item.picurl = mPVA.mUser.iconurl;
						handler.sendMessage(handler.obtainMessage(ADD_A_COMMENT, item));
					}
				}
			};
			ServiceUtils.addComment(""+mPVA.mUser.id, mPVA.mCurPlayer.videoId, msg, addComment, null);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Both key down and key up reach here; only key down posts.
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// True is returned for both actions, so Enter and center presses never reach the edit
			// text, and only the key down sends.
			if (event.getAction() == KeyEvent.ACTION_DOWN) addComment();
			return true;
		}
		return false;
	}

	private void getLocalComment(){
		OnHttpResult l = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream input) {
				String result = StreamUtils.stream2String(input);
				try {
					JSONObject obj = new JSONObject(result);
					JSONArray arr = obj.getJSONArray("comList");
					for(int i = 0;i<arr.length();i++){
						JSONObject o = arr.getJSONObject(i);
						list.add(parseLocalComment(o));
					}
					handler.sendEmptyMessage(SET_ADAPTER);
				} catch (JSONException e) {
					Utils.log(tag,"getLocalComment:"+e);
				}
			}
		};
		// Both requests fetch page 1 with 10 items for videoId, differing only in the last flag,
		// and share listener l. Both results are appended to list, and the adapter is rebuilt
		// after each reply.
		String vid = mPVA.mCurPlayer.videoId;
		ServiceUtils.getCommentList(1, 10,vid, l, null, true);
		ServiceUtils.getCommentList(1, 10,vid, l, null, false);
		
	}
	protected CommonItem parseLocalComment(JSONObject obj) throws JSONException {
		int id = obj.getInt("id");
		String content = obj.getString("content");
		String date = obj.getString("addTime");
		String userName = obj.getString("username");
		CommonItem item = new CommonItem(userName, date, content, id);
		// picurl stays empty unless headPic is present and not null.
		item.picurl = "";
		if(!obj.isNull("headPic")){
			String iconUrl = obj.getString("headPic");
			item.picurl = iconUrl;
		}
		return item;
	}

}
