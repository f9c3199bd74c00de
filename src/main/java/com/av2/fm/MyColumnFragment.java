/*
 * Shows the signed-in user's subscribed columns in a pull-down list. The data lives in IntColumn's
 * shared list; IntColumn loads it asynchronously and reports through handler with ON_GET or
 * ON_ERROR, after which setAdapter copies it into the list view. Columns are paged 20 at a time,
 * and a count that is a multiple of 20 is treated as possibly having more. Without a stored user
 * id the screen shows a login button instead. onStop removes entries whose isReg is false from the
 * shared list, and tapping a row hands that item to ColumnActivity.
 */
package com.av2.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.activity.ColumnActivity;
import com.av2.activity.MainActivity;
import com.av2.adapter.ColumnListAdapter;
import com.av2.app.IntColumn;
import com.av2.item.ColumnItem;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.fm.BaseFragment;
import com.lorvitor.view.PullDownView;
import com.lorvitor.view.ScrollOverListView;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MyColumnFragment extends BaseFragment implements
		PullDownView.OnPullDownListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Local message codes for handler; IntColumn.ON_GET and IntColumn.ON_ERROR arrive on the same
	 * handler.
	 */
	private static final int ON_REFRESH = 1, ON_LOADMORE = 2;
	protected static final String tag = "MyColumnFragment";
	private View mRoot;
	private User ur;
	private PullDownView pullView;
	private ScrollOverListView mListView;
	private ColumnListAdapter adapter;
	private TextView mTitle;
	private TextView mEmptyView;
	private List<ColumnItem> list;
	private Handler handler;
	private RadioButton mLogin;
	private View mReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		initHandler();
	}

	private void initHandler() {
		handler = new Handler() {
			@SuppressLint("ShowToast")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_REFRESH:
					// Refresh only ends the pull animation, one second after onRefresh; nothing is
					// reloaded.
					pullView.notifyDidRefresh(true);
					break;
				case ON_LOADMORE:
					pullView.notifyDidLoadMore(false);
					break;
				case IntColumn.ON_GET:
					// An empty result shows the empty message; otherwise the shared list is copied
					// into the view.
					if (IntColumn.getList().size() == 0) {
						mEmptyView.setText(R.string.mycolumn_empty);
					} else {
						setAdapter();
					}
					break;
				case IntColumn.ON_ERROR:
					if (MyColumnFragment.this.getActivity() != null) {
						Toast.makeText(MyColumnFragment.this.getActivity(),
								R.string.netrowk_error,
								1000).show();
					}
					pullView.notifyDidLoadMore(false);
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.aty_main_mycolumn_fm, null);
		initView();
		return mRoot;
	}

	private void initView() {
		pullView = (PullDownView) findViewById(R.id.pullview);
		mListView = pullView.getListView();
		pullView.setOnPullDownListener(this);
		pullView.notifyDidDataLoad(false);
		mListView.setDivider(new BitmapDrawable());
		mListView.setDividerHeight(Utils.DIVIDER);
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.list_selector_up);
		mLogin = ((RadioButton) findViewById(R.id.titlebar_edit));
		mLogin.setOnClickListener(this);
		mReturn = findViewById(R.id.titlebar_return);
		mReturn.setOnClickListener(((MainActivity) getActivity()));
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		// The empty view stays visible; its text is swapped instead, and setAdapter clears it.
		mEmptyView.setVisibility(View.VISIBLE);
		mTitle = (TextView) findViewById(R.id.titlebar_title);
		mTitle.setText("我的订阅");
	}

	@Override
	public void onResume() {
		super.onResume();
		ur = User.readUserInfo(getActivity());
		// An id above 0 counts as signed in; the first resume starts IntColumn loading, and later
		// ones reuse the loaded list.
		if (ur.id > 0) {
			mLogin.setVisibility(View.GONE);
			if (!IntColumn.isInited()) {
				new IntColumn().init(ur.id, handler);
			} else if (IntColumn.getList().size() == 0) {
				setAdapter();
				// Set after setAdapter because setAdapter clears the empty text.
				mEmptyView.setText(R.string.mycolumn_empty);
			} else {
				setAdapter();
			}
		} else {
			mLogin.setVisibility(View.VISIBLE);
			mLogin.setText("登录");
			mEmptyView.setText(R.string.user_empty);
		}
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	protected View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	private void setAdapter() {
		mEmptyView.setText("");
		if (list == null) {
			list = new ArrayList<ColumnItem>();
		}
		// The copy is rebuilt whenever it differs from the shared list. Duplicates are
		// skipped.
		if (!list.equals(IntColumn.getList())) {
			list.clear();
			// Dropping the adapter forces a new one below, since the copy was rebuilt.
			adapter = null;
			for (ColumnItem ci : IntColumn.getList()) {
				if (!list.contains(ci))
					list.add(ci);
			}
		}
		// A new adapter is made when none exists or its count differs from the copy. A list view
		// that lost its adapter gets the old one back; otherwise it is only notified.
		if (adapter == null || adapter.getCount() != list.size()) {
			adapter = new ColumnListAdapter(getActivity(), list);
			mListView.setAdapter(adapter);
		} else if (mListView.getAdapter() == null) {
			mListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// A count that is a multiple of 20, including 0, passes false and anything else passes
		// true; e.g. 40 items gives false, 37 gives true.
		if (adapter.getCount() % 20 == 0) {// 以20整除
			pullView.notifyDidLoadMore(false);
		} else {
			pullView.notifyDidLoadMore(true);
		}
	}

	@Override
	public void onRefresh() {
		handler.sendEmptyMessageDelayed(ON_REFRESH, 1000);
	}

	@Override
	public void onLoadMore() {
		// Nothing is requested before the first adapter exists.
		if (adapter != null) {
			int count = adapter.getCount();
			if (count % 20 == 0) {
				// The next page number follows from the count; e.g. 40 items asks for page 3 of
				// size 20, and the result comes back as ON_GET.
				new IntColumn().getUserConcern(ur.id, (count / 20 + 1), 20,
						handler);
			} else {
				pullView.notifyDidLoadMore(true);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Items are gathered first and removed afterwards, so the shared list is not changed while
		// it is being walked.
		List<ColumnItem> dlist = new ArrayList<ColumnItem>();
		for (int i = 0; i < IntColumn.getList().size(); i++) {
			ColumnItem ci = IntColumn.getList().get(i);
			if (!ci.isReg)
				dlist.add(ci);
		}
		for (ColumnItem ci : dlist) {
			IntColumn.getList().remove(ci);
		}
		dlist.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_edit:
			startActivity(new Intent(getActivity(), WXEntryActivity.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(getActivity(), ColumnActivity.class);
		ColumnItem ci = (ColumnItem) adapter.getItem(position);
		// The tapped item is handed over through DBApplication under the ColumnItem class name;
		// the Intent itself carries no extras.
		DBApplication.putExtra(ColumnItem.class.getSimpleName(), ci);
		startActivity(i);
	}

}
