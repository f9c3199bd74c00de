/*
 * Builds the main screen: a horizontal strip of tab radio buttons, one per entry in Clazzs.list,
 * linked both ways with a ViewPager of content pages. Checking a tab moves the pager and scrolls
 * the strip so the button is in view. Selecting a page checks its button and sets whether the
 * sliding menu reacts to full-screen swipes, which it does only on page 0. On resume an ad
 * description is fetched on a background thread, parsed into Adv, and shown on the main thread
 * through handler. Tapping or closing the ad hides it for the rest of this instance's life.
 */
package com.av2.fm;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.av2.activity.MainActivity;
import com.av2.activity.WebViewActivity;
import com.av2.adapter.MainFragmentAdapter;
import com.av2.app.Clazzs;
import com.av2.net.V3HTTP;
import com.av2.view.ClazzRadioBtn;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.ConnGET;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Radio button ids are BASE_ID plus the tab index, so onCheckedChanged recovers the page index
	 * by subtraction; e.g. checked id 5493 gives page 2.
	 */
	private static final int BASE_ID = 5491;
	private List<Fragment> list;
	private MainFragmentAdapter adapter;
	private ViewPager mPager;
	private FragmentManager fm;
	private RadioGroup mGroup;
	private List<RadioButton> mRbs = new ArrayList<RadioButton>();
	private View mRoot;
	private MainActivity mainActivity;
	protected static final String tag = "MainFragment2";
	private SlidingMenu mSlidingMenu;
	private static int WIDTH;
	private HorizontalScrollView mScrollView;
	private int mCurrent; // 当前页面, 0 left, 1+n main
	private ContentFragment1 contentFragment1;
	private ContentFragment2 contentFragment2;
	private View mAdv;
	public ImageButton search;
	private Adv adv;
	private ImageView mAdvImageView;
	private View mAdvClearButton;
	private Handler handler;
	/**
	 * Set by either ad click in onClick; once true, showAdv never shows the ad again on this
	 * retained instance.
	 */
	private boolean isAdvClosed;
	private View mReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// The instance survives configuration changes, so adv, isAdvClosed, mRbs and
		// contentFragment1 keep their values across view rebuilds.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read with each new view: the retained fragment outlives the activity it was created in.
		mainActivity = (MainActivity) getActivity();
		mRoot = inflater.inflate(R.layout.aty_main_index_fm, null);
		try {
			initView();
		} catch (Exception e) {
			Utils.log(tag, "Exception:" + e);
		}
		return mRoot;
	}

	protected View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	protected void initView() {
		WIDTH = getResources().getDisplayMetrics().widthPixels;
		mSlidingMenu = mainActivity.getSlidingMenu();
		// The menu takes 70% of the screen width; e.g. 1080 px gives 756 px.
		mSlidingMenu.setBehindWidth(WIDTH * 7 / 10);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mScrollView = (HorizontalScrollView) findViewById(R.id.scrollview);
		mGroup = (RadioGroup) findViewById(R.id.rg);
		search = (ImageButton) findViewById(R.id.search);
		search.setOnClickListener(mainActivity);
		// mRbs lives on the retained instance, so it is emptied before the buttons are recreated;
		// otherwise indexes would no longer match button ids.
		mRbs.clear();
		mGroup.removeAllViews();
		for (int i = 0; i < Clazzs.list.size(); i++) {
			ClazzRadioBtn rb = new ClazzRadioBtn(getActivity());
			rb.setText(Clazzs.list.get(i).name);
			rb.setId(BASE_ID + i);
			mGroup.addView(rb);
			// Only the last button is passed true.
			rb.setLLParams(i == Clazzs.list.size() - 1);
			mRbs.add(rb);
		}
		// Checked before any checked-change listener is attached, so this does not move the pager;
		// tab 1 is preferred when it exists.
		mRbs.get(mRbs.size() > 1 ? 1 : 0).setChecked(true);
		mPager = (ViewPager) findViewById(R.id.pager);
		fm = getFragmentManager();
		fm = getChildFragmentManager();

		list = new ArrayList<Fragment>();
		// The pager adapter reuses the pages it added before, so page 0 stays this first instance.
		if (contentFragment1 == null)
			contentFragment1 = new ContentFragment1();
		contentFragment2 = new ContentFragment2();
		list.add(contentFragment1);
		list.add(contentFragment2);
		Bundle arg = new Bundle();
		mAdv = findViewById(R.id.adv);
		// With one class or fewer only the tabs are built. The pager, listeners and return button
		// stay unset.
		if (Clazzs.list.size() > 1) {
			// Page i carries the id of Clazzs.list entry i: page 1 is ContentFragment2, pages 2
			// and on are ContentFragment3, and page 0 gets no clazzId.
			arg.putInt("clazzId", Clazzs.list.get(1).id);
			contentFragment2.setArguments(arg);
			Bundle bundle;
			for (int i = 2; i < mRbs.size(); i++) {
				ContentFragment3 cf3 = new ContentFragment3();
				list.add(cf3);
				bundle = new Bundle();
				bundle.putInt("clazzId", Clazzs.list.get(i).id);
				cf3.setArguments(bundle);
			}
			adapter = new MainFragmentAdapter(fm);
			adapter.setFragmentList(list);
			mPager.setAdapter(adapter);
			mPager.setCurrentItem(1);
			// Called by hand because the page listener is attached only below, so tab 1 is checked
			// and menu swiping is switched off for the first shown page.
			onPageSelected(1);
			mPager.setOffscreenPageLimit(0);
			mPager.setOnPageChangeListener(this);
			mGroup.setOnCheckedChangeListener(this);
			mReturn = findViewById(R.id.titlebar_return);
			mReturn.setOnClickListener(mainActivity);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Pages without a matching tab button are ignored and leave mCurrent unchanged.
		if (arg0 < mRbs.size()) {
			mRbs.get(arg0).setChecked(true);
			if (arg0 == 0) {
				// Only page 0 lets the sliding menu open from a swipe anywhere; every other page
				// first pauses the first page's video and turns menu swiping off.
				mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			} else {
				contentFragment1.pauseVideo();
				mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			}
			mCurrent = arg0;
		}
	}

	/**
	 * 是否响应SlidingMenu手势
	 */
	public void delTouch() {
		// Reapplies the same touch rule as onPageSelected from the stored mCurrent.
		if (mCurrent == 0) {
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			contentFragment1.pauseVideo();
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	private int curPage = 0;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int position = checkedId - BASE_ID;
		mPager.setCurrentItem(position);

		// d1 is how far the button's right edge lies past the visible right edge; d2 is how far
		// its left edge lies before the visible left edge. E.g. scrollX 100, SWIDTH 1080, right
		// 1200: d1 = 20, scroll right 20; left 80 with scrollX 100: d2 = 20, scroll left 20.
		int d1 = mRbs.get(position).getRight() - Utils.SWIDTH
				- mScrollView.getScrollX();
		int d2 = mScrollView.getScrollX() - mRbs.get(position).getLeft();
		if (d1 > 0) {
			mScrollView.scrollBy(d1, 0);
		} else if (d2 > 0) {
			mScrollView.scrollBy(-d2, 0);
		}
		curPage = position;

	}

	public int getCurPage() {
		return curPage;
	}

	/**
	 * 暂停（第一个fragment）
	 */
	public void pauseVideo() {
		if (mPager != null) {
			int position = mPager.getCurrentItem();
			// Video is paused only while the first page is the one shown.
			if (position == 0 && contentFragment1 != null) {
				contentFragment1.pauseVideo();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The ad is downloaded once; later resumes reuse the parsed Adv.
		if (adv == null) {
			getAdv();
		} else {
			showAdv();
		}
	}

	private void getAdv() {
		String url = V3HTTP.getAdvUrl();
		ConnGET cg = new ConnGET(url, new OnHttpResult() {

			@Override
			public void onGetResult(InputStream ins) {
				String advText = StreamUtils.stream2String(ins);
				// Runs on the worker thread started below, so views are touched only inside the
				// posted Runnable on the main thread.
				adv = new Adv(advText);
				if (adv.visible == 1) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showAdv();
						}
					});
				}
			}
		}, null);
		new Thread(cg).start();
	}

	/**
	 * Reads only the first item of "pushList". A parse error sets visible to 0, and an empty array
	 * leaves the URLs null with visible at its default 0, so showAdv will not show it.
	 */
	class Adv {
		public String picUrl;
		public String webUrl;
		public String name;
		public int visible;

		public Adv(String advStr) {
			try {
				JSONObject o = new JSONObject(advStr);
				JSONArray arr = o.getJSONArray("pushList");
				if (arr != null && arr.length() > 0) {
					JSONObject p = arr.getJSONObject(0);
					picUrl = p.getString("image");
					webUrl = p.getString("url");
					visible = p.getInt("visible");
				}
			} catch (Exception e) {
				visible = 0;
			}
		}
	}

	private void showAdv() {
		// Listeners and the image load are set up only when the ad goes from hidden to visible;
		// the placeholder drawable shows until the picture arrives.
		if (mAdv.getVisibility() != View.VISIBLE && !isAdvClosed && adv.visible == 1) {
			mAdv.setVisibility(View.VISIBLE);
			View v = findViewById(R.id.adv_layout);
			mAdvImageView = (ImageView) v.findViewById(R.id.adv_imageview);
			mAdvClearButton = v.findViewById(R.id.adv_imagebutton);
			mAdvImageView.setOnClickListener(this);
			mAdvClearButton.setOnClickListener(this);
			UrlImageViewHelper.setUrlDrawable(
					mAdvImageView, adv.picUrl
					,R.drawable.mivoza_temp1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adv_imageview:
			mAdv.setVisibility(View.GONE);
			isAdvClosed = true;
			// Clicking the picture dismisses the ad permanently and opens its webUrl in
			// WebViewActivity.
			WebViewActivity.start(getActivity(), adv.webUrl, "");
			break;
		case R.id.adv_imagebutton:
			mAdv.setVisibility(View.GONE);
			isAdvClosed = true;
			break;
		}
	}

}
