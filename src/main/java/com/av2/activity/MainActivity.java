/*
 * Hosts the app's main screen: a sliding side menu whose entries swap fragments in the
 * R.id.details container, with the home page kept under the tag "index". onCreate builds the menu,
 * creates the Handler, and then loads the category list from Clazzs, from its stored copy, or over
 * V2HTTP. Every one of those paths ends in a GET_CLAZZS message, and that message adds the home
 * fragment. The same handler also runs the delayed update check, the menu header refresh, hiding
 * the loading image and the player library download result. mCurrent and mCurTag record the page
 * on screen, so that page can be detached before the next one is attached.
 */
package com.av2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.adapter.MenuAdapter;
import com.av2.app.Clazzs;
import com.av2.app.IntColumn;
import com.av2.app.StoreVideos;
import com.av2.fm.MainFragment;
import com.av2.fm.MyColumnFragment;
import com.av2.item.Clazzs1;
import com.av2.net.V2HTTP;
import com.baidu.cyberplayer.utils.VersionManager;
import com.dorlemex.Phone;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.GetSinaUserInfo;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.UMeng;
import com.lorvitor.app.User;
import com.lorvitor.app.Util;
import com.lorvitor.app.Utils;
import com.lorvitor.app.boardcast.AppBroadCast;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.fm.HistoryFragment;
import com.lorvitor.fm.LocalFragment;
import com.lorvitor.fm.SearchFragment;
import com.lorvitor.fm.StoreFragment;
import com.lorvitor.fm.UserSettingsFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.o2o.fm.MyOrdersFragment;
import com.mivoza.R;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * The activity is its own listener for clicks, menu rows, the category request's result and error,
 * and both VersionManager callbacks.
 */
@SuppressLint("ShowToast")
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, IWeiboHandler.Response, OnHttpResult, OnHttpError,
		VersionManager.RequestCpuTypeAndFeatureCallback,
		VersionManager.RequestDownloadUrlForCurrentVersionCallback {

	private final String tag = "MainActivity";

	private ImageView mLoadingIV;
	public Handler handler;
	/**
	 * GET_CLAZZS and the other message codes share one switch with HIDE_LOADING (2) and the
	 * literal 1 used by the download, so all values must stay distinct.
	 */
	protected static final int GET_CLAZZS = 86;
	private ListView mListViewMenu;
	private SlidingMenu mSlidingMenu;
	private FragmentTransaction ft;
	private FragmentManager fm;
	private MainFragment mMain;
	// 订阅收藏histore store localcache
	private HistoryFragment mHistoryFragment;
	private StoreFragment mStoreFragment;
	private LocalFragment mLocalFragment;
	private MyColumnFragment mMyColumnFragment;
	private MyOrdersFragment mMyOrdersFragment;

	private MenuAdapter menuAdapter;

	private UserSettingsFragment mUserFragment;
	private SearchFragment mSearchFragment;
	private View mUserLogin;
	private ImageView mUserHead;
	private TextView mUserName;
	private TextView mUserEmail;

	/**
	 * -1 until the first GET_CLAZZS arrives; after that 0 is user, 1 index, 2 my column, 3 store,
	 * 4 history, 5 local and 6 orders. Each show method returns early when its own value is
	 * already set.
	 */
	private int mCurrent = -1;
	private View mLoginItem;
	public User user;
	private static final int IS_MOST_NEW = 1380;
	private static final int CHECK_UPDATE = 291;
	private static final int SET_USERICON = 292;
	private boolean mIsSearchShowing = false;
	/**
	 * Tag of the fragment now attached; the next show method detaches the fragment found under
	 * this tag.
	 */
	private String mCurTag = "index";
	/**
	 * Static, so other classes can check it; it is true between onCreate and onDestroy.
	 */
	public static boolean isCreated = false;
	private Toast mExitToast;

	private static final int HIDE_LOADING = 2;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isCreated = true;
		setContentView(R.layout.aty_main);
		setBehindContentView(R.layout.aty_main_menu);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setFadeDegree(0.55f);
		mSlidingMenu.setShadowDrawable(R.drawable.menu_shadow);
		mSlidingMenu.setShadowWidthRes(R.dimen.v2menu_shadow_width);
		mSlidingMenu.setBehindWidthRes(R.dimen.v2menu_width);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		MobclickAgent.openActivityDurationTrack(false);
		// The video id is parked in DBApplication so that getClazzs, running after the handler
		// exists, can open the player.
		if (getIntent().hasExtra("videoId")) {
			DBApplication.putExtra("videoId", getIntent().getExtras().get("videoId"));
		}

		// Order matters: getClazzs uses both mLoadingIV from initWidget and the handler from
		// initHandler. Any exception logs and skips the steps after it.
		try {
			initWidget();
			initHandler();
			getClazzs();
		} catch (Exception e) {
			Utils.log(tag, "onCreate:" + e);
		}

		Utils.DIVIDER = (int) getResources().getDimension(R.dimen.index_diver);
		Utils.SWIDTH = getResources().getDisplayMetrics().widthPixels;
		Utils.SHEIGHT = getResources().getDisplayMetrics().heightPixels;
		// Both sizes come from the screen width; for 1080 pixels, ITEM_HEIGHT is (int) 292.5 = 292
		// and ITEM_WIDTH is 1080*13/27 = 520.
		Utils.ITEM_HEIGHT = (int) (0.2708333333333333 * Utils.SWIDTH);
		Utils.ITEM_WIDTH = Utils.SWIDTH * 13 / 27;

		/** 创建缓存目录 */
		try {
			Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			// When getExternalCacheDir() returns null this line throws, and the catch picks the
			// save directory instead.
			Utils.VIDEO_CACHE_DIR = getExternalCacheDir().getPath()
					+ "/relaxtimeCache/";
			File cacheFile = new File(Utils.VIDEO_CACHE_DIR);
			if (!cacheFile.exists()) {
				cacheFile.mkdirs();
			}
			File[] fileList = cacheFile.listFiles();
			// The whole cache is wiped only above 200 entries; exactly 200 are kept.
			if (fileList != null && fileList.length > 200) {
				// 缓存视频超过200个，直接删除掉
				for (File f : fileList) {
					f.delete();
				}
			}
			Utils.SAVE_DIR = Environment.getExternalStorageDirectory().getPath()
					+ "/reaxtime/";
			File saveDir = new File(Utils.SAVE_DIR);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
		} catch (Exception e) {
			Utils.log(tag, "onCreate:" + e);
			// Without shared storage getExternalCacheDir() is null, and the app's own cache is used.
			Utils.SAVE_DIR = (getExternalCacheDir() != null ? getExternalCacheDir()
					: getCacheDir()).getPath() + "/reaxtime/";
			File saveDir = new File(Utils.SAVE_DIR);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
		}

		// Whether the player library archive is already on disk; onComplete(CPU_TYPE, int) skips
		// the download when this is true.
		Utils.IS_SO_FILE_EXIST = new File(Utils.SAVE_DIR + "so.zip").exists();
		// Asks for the CPU type with a 3000 timeout; the answer arrives in onComplete(CPU_TYPE,
		// int).
		VersionManager.getInstance()
				.getCurrentSystemCpuTypeAndFeature(3000,
						"YOUR_BAIDU_AK", "YOUR_BAIDU_SK", this);

	}

	/**
	 * If the category list is already filled, the home page is posted at once. Otherwise the
	 * stored copy is read, and a JSONException falls back to a network request whose onGetResult
	 * or onGetError posts GET_CLAZZS later.
	 */
	protected void getClazzs() {
		if (Clazzs.list.size() > 0) {
			handler.sendEmptyMessage(GET_CLAZZS);
		} else {
			try {
				Clazzs.initClazzs(this);
				handler.sendEmptyMessage(GET_CLAZZS);
			} catch (JSONException e) {
				V2HTTP.getCategory(this, this);
			}
		}

		// Handles an id passed in from outside: it shows the loading image, wraps the id in a
		// PlayerItem handed over through DBApplication, starts PlayVideoActivity, and hides the
		// image 1.5 s later.
		Object o = DBApplication.getExtra("videoId", true);
		if (o != null) {
			// 如果是从外面来的,处理跳转
			mLoadingIV.setVisibility(View.VISIBLE);
			Intent i = new Intent(this, PlayVideoActivity.class);
			PlayerItem pItem = new PlayerItem(o.toString());
			DBApplication.putExtra("PlayerItem", pItem);
			handler.sendEmptyMessageDelayed(HIDE_LOADING, 1500);
			startActivity(i);
		}
	}

	private void initWidget() {
		fm = getSupportFragmentManager();
		mLoadingIV = (ImageView) findViewById(R.id.lll);
		initMenuWidget();
	}

	protected void initHandler() {
		// Created on the main thread, so every message, including those sent from the download
		// thread, runs on the UI thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case GET_CLAZZS:
					try {
						// Setting 1 here makes a tap on the home menu row a no-op until another
						// page is shown.
						mCurrent = 1;
						mCurTag = "index";
						// After a rotation the kept home page comes back under its tag.
						mMain = (MainFragment) fm.findFragmentByTag("index");
						if (mMain == null) {
							ft = fm.beginTransaction();
							mMain = new MainFragment();
							ft.add(R.id.details, mMain, "index");
							ft.commit();
						}
					} catch (Exception e) {
						Utils.log(tag, "GET_CLAZZS:" + e);
					}
					break;
				case SET_USERICON:
					setUserIcon();
					break;
				case CHECK_UPDATE:
					// The automatic check runs only on WIFI; fromUser false tells the receiver it
					// was not asked for, unlike checkupdate.
					if (Phone.getNetType(MainActivity.this).equals("WIFI")) {
						Intent i = new Intent(MainActivity.this,
								AppBroadCast.class);
						i.setAction("version_check");
						i.putExtra("fromUser", false);
						sendBroadcast(i);
					}
					break;
				case IS_MOST_NEW:
					Toast.makeText(MainActivity.this, R.string.version_mostnew,
							1000).show();
					break;
				case HIDE_LOADING:
					mLoadingIV.setVisibility(View.GONE);
					break;
				case 1:
					// The player library download from onComplete; arg2 is 0 when it succeeded.
					Utils.IS_SO_FILE_EXIST = msg.arg2 == 0;
					break;
				}
			}
		};
		handler.sendEmptyMessageDelayed(CHECK_UPDATE, 2000);
	}

	/**
	 * An id of 0 means no one is logged in, so the login prompt and default head are shown. For a
	 * logged-in user with an empty name, nothing is changed. An email stored as the text "null" is
	 * displayed as empty.
	 */
	public void setUserIcon() {
		user = User.readUserInfo(MainActivity.this);
		if (user.id == 0) {
			mUserName.setVisibility(View.GONE);
			mUserEmail.setVisibility(View.GONE);
			mUserHead.setImageResource(R.drawable.head0);
			mUserLogin.setVisibility(View.VISIBLE);
		} else {
			String userName = user.name;
			if (!"".equals(userName)) {
				mUserName.setVisibility(View.VISIBLE);
				mUserLogin.setVisibility(View.GONE);
				mUserEmail.setVisibility(View.VISIBLE);
				mUserName.setText(userName);
				String iconurl = user.iconurl;
				if (null != iconurl && !iconurl.equals("")) {
					UrlImageViewHelper.setUrlDrawable(mUserHead, iconurl,
							R.drawable.head0,
							android.widget.ImageView.ScaleType.CENTER_CROP);
				} else {
					mUserHead.setImageResource(R.drawable.head0);
				}
				String s = "null".equals(user.email) ? "" : user.email;
				mUserEmail.setText(s);
			}
		}
	}

	/**
	 * Public and taking a View, so it can be bound as a layout click handler; sends the same
	 * broadcast with fromUser true.
	 */
	public void checkupdate(View v){
		Intent i = new Intent(MainActivity.this, AppBroadCast.class);
		i.setAction("version_check");
		i.putExtra("fromUser", true);
		sendBroadcast(i);
	}

	private void initMenuWidget() {
		mListViewMenu = (ListView) findViewById(R.id.menu_list);
		mUserLogin = findViewById(R.id.menu_login);
		mUserHead = (ImageView) findViewById(R.id.menu_userhead);
		mUserName = (TextView) findViewById(R.id.menu_username);
		mUserEmail = (TextView) findViewById(R.id.menu_uremail);
		mLoginItem = findViewById(R.id.menu_loginitem);
		mLoginItem.setOnClickListener(this);
		View emptyView = findViewById(R.id.menu_empty);
		// 右侧空白处点击，主界面隐藏
		emptyView.setOnClickListener(this);
		// Row texts and icons are matched by position. With HIDE_O2O, the last string and the
		// orders icon are dropped. "relaxtime" is always appended as an extra last row.
		String[] menus = getResources().getStringArray(R.array.v2app_menu);
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(menus));
		int[] ress = { R.drawable.menu0, R.drawable.menu1, R.drawable.menu2,
				R.drawable.menu3, R.drawable.menu4, R.drawable.orders,
				R.drawable.menu_last };
		if (Utils.HIDE_O2O) {// 如果隐藏o2o，则把我的订单给藏起来
			ress = new int[] { R.drawable.menu0, R.drawable.menu1,
					R.drawable.menu2, R.drawable.menu3, R.drawable.menu4,
					R.drawable.menu_last };
			list.remove(list.size() - 1);
		}

		list.add("relaxtime");

		menuAdapter = new MenuAdapter(MainActivity.this, list, ress);
		mListViewMenu.setAdapter(menuAdapter);
		mListViewMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListViewMenu.setOnItemClickListener(this);

		mUserLogin.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The login row opens the user page only for a logged-in user. The empty area and the
		// title back button first close search; otherwise they toggle the menu, and opening it
		// refreshes the header 10 ms later.
		switch (v.getId()) {
		case R.id.menu_loginitem:
			if (user.id > 0) {
				showUser();
			}
			break;
		case R.id.menu_login:
			showUser();
			break;
		case R.id.menu_empty:
		case R.id.titlebar_return:
			if (mIsSearchShowing) {
				closeSearch();
			} else if (!mSlidingMenu.isMenuShowing()) {
				showMenu();
				handler.sendEmptyMessageDelayed(SET_USERICON, 10);
			} else {
				this.showContent();
			}
			break;
		case R.id.search:
			showSearch();
			// Each showSearch adds a new SearchFragment, so the home search control is disabled
			// for 1.5 s to stop a second one being added.
			setDisEnabled();
			break;
		}

	}

	private void setDisEnabled() {
		mMain.search.setEnabled(false);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mMain.search.setEnabled(true);
			}
		}, 1500);
	}

	/**
	 * The search page is added untagged over the current page and is not tracked by mCurTag.
	 * lock() then turns off menu swiping, which overrides the touch mode set just before.
	 * closeSearch undoes both.
	 */
	private void showSearch() {
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		UMeng.onEvent(this, "V2_SEARCH");
		mSearchFragment = new SearchFragment();
		mSearchFragment.setMenuClickListener(this);
		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_from_bottom_fm1, 0);
		ft.add(R.id.details, mSearchFragment);
		mIsSearchShowing = true;
		ft.commit();
		lock();
	}

	/**
	 * Same pattern as the other show methods. Detaching keeps the old fragment in the manager but
	 * drops its view, and attach brings back the instance stored under the tag rather than making
	 * a new one.
	 */
	private void showHistory() {
		hideMenu();
		if (mCurrent != 4) {
			mCurrent = 4;
			ft = fm.beginTransaction();
			Fragment ml = fm.findFragmentByTag(mCurTag);
			if (ml != null) {
				ft.detach(ml);
			}
			Fragment f = fm.findFragmentByTag("history");
			if (f == null) {
				mHistoryFragment = new HistoryFragment();
				ft.add(R.id.details, mHistoryFragment, "history");
			} else {
				ft.attach(f);
			}
			ft.commit();
			mCurTag = "history";
		}
	}

	private void lock() {
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * Restores swiping after search: on home page 0 the whole screen can open the menu, and on
	 * other home pages only the margin can.
	 */
	private void unlock() {
		if (null != mMain) {
			int j = mMain.getCurPage();
			mSlidingMenu
					.setTouchModeAbove(j == 0 ? SlidingMenu.TOUCHMODE_FULLSCREEN
							: SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	private void showLocal() {
		hideMenu();
		if (mCurrent != 5) {
			mCurrent = 5;
			ft = fm.beginTransaction();
			Fragment ml = fm.findFragmentByTag(mCurTag);
			if (ml != null) {
				ft.detach(ml);
			}
			Fragment f = fm.findFragmentByTag("local");
			if (f == null) {
				mLocalFragment = new LocalFragment();
				ft.add(R.id.details, mLocalFragment, "local");
			} else {
				ft.attach(f);
			}
			ft.commit();
			mCurTag = "local";
		}
	}

	private void showOrders() {
		hideMenu();
		if (mCurrent != 6) {
			mCurrent = 6;
			ft = fm.beginTransaction();
			Fragment ml = fm.findFragmentByTag(mCurTag);
			if (ml != null) {
				ft.detach(ml);
			}
			Fragment f = fm.findFragmentByTag("orders");
			if (f == null) {
				mMyOrdersFragment = new MyOrdersFragment();
				ft.add(R.id.details, mMyOrdersFragment, "orders");
			} else {
				ft.attach(f);
			}
			ft.commit();
			mCurTag = "orders";
		}
	}

	private void showColumnMy() {
		hideMenu();
		if (mCurrent != 2) {
			mCurrent = 2;
			ft = fm.beginTransaction();
			Fragment ml = fm.findFragmentByTag(mCurTag);
			if (ml != null) {
				ft.detach(ml);
			}
			Fragment f = fm.findFragmentByTag("columnmy");
			if (f == null) {
				mMyColumnFragment = new MyColumnFragment();
				ft.add(R.id.details, mMyColumnFragment, "columnmy");
			} else {
				ft.attach(f);
			}
			ft.commit();
			mCurTag = "columnmy";
		}
	}

	private void showStore() {
		hideMenu();
		if (mCurrent != 3) {
			mCurrent = 3;
			ft = fm.beginTransaction();
			Fragment ml = fm.findFragmentByTag(mCurTag);
			if (ml != null) {
				ft.detach(ml);
			}
			Fragment f = fm.findFragmentByTag("store");
			if (f == null) {
				mStoreFragment = new StoreFragment();
				ft.add(R.id.details, mStoreFragment, "store");
			} else {
				ft.attach(f);
			}
			ft.commit();
			mCurTag = "store";
		}
	}

	/**
	 * mMain is attached directly because GET_CLAZZS always adds it; if it is still null, attach
	 * throws and the error is only logged.
	 */
	private void showIndex() {

		hideMenu();
		try {
			if (mCurrent != 1) {
				mCurrent = 1;
				menuAdapter.setSelectedItem(0);
				ft = fm.beginTransaction();
				Fragment ml = fm.findFragmentByTag(mCurTag);
				if (ml != null) {
					ft.detach(ml);
				}
				ft.attach(mMain);
				ft.commit();
				mCurTag = "index";
				mMain.delTouch();
			}
		} catch (Exception e) {
			Utils.log(tag, "showIndex:" + e);
		}

	}

	/**
	 * Puts the name shown in the header into DBApplication for the user page and clears the menu
	 * selection with -1, since the user page has no menu row.
	 */
	private void showUser() {
		UMeng.onEvent(this, "V2_MENU_USER");
		hideMenu();
		DBApplication.putExtra("userName", mUserName.getText().toString());
		menuAdapter.setSelectedItem(-1);
		if (mCurrent != 0) {
			mCurrent = 0;
			ft = fm.beginTransaction();
			Fragment ml = fm.findFragmentByTag(mCurTag);
			if (ml != null) {
				ft.detach(ml);
			}
			Fragment f = fm.findFragmentByTag("user");
			if (f == null) {
				mUserFragment = new UserSettingsFragment();
				mUserFragment.setMenuClickListener(this);
				ft.add(R.id.details, mUserFragment, "user");
			} else {
				ft.attach(f);
			}
			ft.commit();
			mCurTag = "user";
		}
	}

	/**
	 * Closes the menu and sets full-screen swiping again, which undoes lock().
	 */
	private void hideMenu() {
		showContent();
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	public void showMenu() {
		super.showMenu();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes search, then opens a closed menu; only while the menu is open does it
		// count toward exit. A press at t=0 shows the toast, and a second press at t=1500 finishes
		// this activity and the stored WelcomeActivity. A press at t=2500 shows the toast again
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsSearchShowing) {
				closeSearch();
				return true;
			}
			if (!mSlidingMenu.isMenuShowing()) {
				showMenu();
				return true;
			}
			mExitToast = Toast.makeText(this, "再按一次退出程序!",
					1000);
			if ((System.currentTimeMillis() - mPrePress) < 2000) {
				mExitToast.cancel();
				finish();
				Object o = DBApplication.getExtra("WelcomeActivity", true);
				if (null != o) {
					((Activity) o).finish();
				}
			} else {
				mExitToast.show();
				mPrePress = System.currentTimeMillis();
			}
		}
		return false;
	}

	protected void hideInputIfOpen() {
		// The keyboard is hidden only when the window's soft input mode is unspecified.
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			if (inputManager.isActive()) {
				View view = getWindow().peekDecorView();
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	protected void closeSearch() {
		// Closing takes two steps: a shown result list is hidden first, and the next call removes
		// the search page, hides the keyboard and restores swiping.
		if (mSearchFragment.isResultShowing()) {
			mSearchFragment.hideResult();
			mMain.delTouch();
		} else {
			hideInputIfOpen();
			mIsSearchShowing = false;
			ft = fm.beginTransaction();
			ft.setCustomAnimations(0, R.anim.slide_out_bottom_fm1);
			ft.remove(mSearchFragment);
			ft.commit();
			unlock();
		}

	}

	@Override
	protected void onResume() {
		// The user is read again on every resume. For a logged-in user, IntColumn and StoreVideos
		// are initialized once each, unless already initialized.
		MobclickAgent.onPageStart("" + this.getClass().getName());
		MobclickAgent.onResume(this);
		super.onResume();
		user = User.readUserInfo(this);
		handler.sendEmptyMessageDelayed(SET_USERICON, 10);

		if (!IntColumn.isInited() && user.id > 0)
			new IntColumn().init(user.id, null);

		if (!StoreVideos.isInited() && user.id > 0)
			new StoreVideos().init(user.id, null);

	}

	@Override
	protected void onPause() {
		MobclickAgent.onPageEnd("" + this.getClass().getName());
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLoginItem.setBackgroundColor(0);
		menuAdapter.setSelectedItem(position);
		// Playback is paused only when leaving the home page for another row.
		if (mCurrent == 1 && position != 0) {// 如果是在首页，并且切换到其他界面，则暂停视频播放
			pauseVideoIfPlaying();
		}
		switch (position) {
		case 0:
			showIndex();
			break;
		case 1:
			showColumnMy();
			break;
		case 2:
			showStore();
			break;
		case 3:
			showHistory();
			break;
		case 4:
			showLocal();
			break;
		case 5:
			showOrders();
			break;
		default:
			break;
		}
		// The event name carries the row position, e.g. V2_MENU_3 for history.
		UMeng.onEvent(this, "V2_MENU_" + position);
	}

	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * never exits.
	 */
	private long mPrePress;

	private void pauseVideoIfPlaying() {
		if (mMain != null)
			mMain.pauseVideo();

	}

	/**
	 * Clears the stored user and resets the header, then reads the user again and refreshes
	 * mUserFragment, which exists only after showUser has created it.
	 */
	public void logOut() {
		User.clearUserInfo(this);
		mUserHead.setImageResource(R.drawable.head0);
		mUserName.setText("登录");
		user = User.readUserInfo(this);
		mUserFragment.updateUI();
	}

	/**
	 * GetSinaUserInfo runs through DBApplication.submit, and the bind callback posts through
	 * handler so updateUI runs on the UI thread.
	 */
	protected void getSinaUserInfo() {
		Runnable run = new GetSinaUserInfo(this, new GetSinaUserInfo.BindSinaOK() {

			@Override
			public void bindok(User ur) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mUserFragment.updateUI();
					}
				});

			}
		}, false);
		DBApplication.submit(run);
	}

	/**
	 * Weibo share responses are ignored.
	 */
	@Override
	public void onResponse(BaseResponse arg0) {
	}

	/**
	 * Same video jump as in getClazzs for an activity that already exists, except the loading
	 * image is hidden rather than shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("videoId")) {
			DBApplication.putExtra("videoId", intent.getExtras().get("videoId"));
		}

		Object o = DBApplication.getExtra("videoId", true);
		if (o != null) {
			// 如果是从外面来的,处理跳转
			if (mLoadingIV != null) {
				mLoadingIV.setVisibility(View.GONE);
			}
			Intent i = new Intent(this, PlayVideoActivity.class);

			PlayerItem pItem = new PlayerItem(o.toString());
			DBApplication.putExtra("PlayerItem", pItem);
			handler.sendEmptyMessageDelayed(HIDE_LOADING, 1500);
			startActivity(i);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isCreated = false;
	}

	@Override
	public void onGetError(String error) {
		Clazzs1 o = new Clazzs1(Integer.MAX_VALUE, "订阅", null);
		Clazzs.list.add(0, o);
		handler.sendEmptyMessage(GET_CLAZZS);
	}

	@Override
	public void onGetResult(InputStream stream) {
		try {
			String str = StreamUtils.stream2String(stream);
			Clazzs.writeClazzs(this, str);
			Clazzs.list = Clazzs1.parseClazzs1(str);
			Clazzs1 o = new Clazzs1(Integer.MAX_VALUE, "订阅", null);
			Clazzs.list.add(0, o);
			handler.sendEmptyMessage(GET_CLAZZS);
		} catch (JSONException e) {
			onGetError(e + "");
		}
	}

	@Override
	public void onComplete(VersionManager.CPU_TYPE arg0, int feature) {
		// A download URL is requested only for CPUs other than ARMV7_NEON, and only when so.zip is
		// missing.
		if (arg0 != VersionManager.CPU_TYPE.ARMV7_NEON) {
			if (Utils.IS_SO_FILE_EXIST == false) {
				VersionManager.getInstance().getDownloadUrlForCurrentVersion(
						3000, arg0, "YOUR_BAIDU_AK",
						"YOUR_BAIDU_SK", MainActivity.this);
			}
		}
	}

	@Override
	public void onComplete(final String url, int arg1) {
		Utils.log(tag, "onComplete:" + url);
		new Thread() {
			public void run() {
				Util.getFile(MainActivity.this, Utils.SAVE_DIR + "so.zip", url,
						handler, 1, 0);
			};
		}.start();

	}

}
