/*
 * Shows the play-history list with an edit mode for deleting selected entries or clearing them
 * all. onResume calls update(), which posts a delayed GET_HISTORY_LIST message; the handler then
 * runs getHistoryList(), which copies the sorted play records from DBApplication into an
 * ObjectAdapter, and setAdapter() refreshes the buttons and empty text. In edit mode, row taps
 * toggle positions in checkItems and mCheckedArray and post SET_COUNT to relabel the delete
 * button. The delete and clear buttons confirm through a dialog before delete() changes both the
 * record store and the adapter. Outside edit mode, a tap starts PlayVideoActivity with the item
 * passed through DBApplication extras.
 */
package com.lorvitor.fm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.av2.activity.MainActivity;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.adapter.ObjectAdapter;
import com.lorvitor.app.DBApplication;
import com.lorvitor.commonutils.DialogUtils;
import com.lorvitor.data.entity.NormalItem;
import com.lorvitor.data.entity.PlayRecordItem;
import com.lorvitor.entity.IntegerComparator;
import com.lorvitor.entity.PlayerItem;
import com.mivoza.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Public, like handler, so code holding this fragment can post this code to make it reload the
	 * list.
	 */
	public static final int GET_HISTORY_LIST = 0x94;
	private static final int SET_COUNT = 0x9093;
	private View mRoot;
	private View mReturn;
	private TextView mTitle;
	private RadioButton mEdit;
	private View mEditMenu;
	private Button mDelete, mClear;

	/**
	 * Set by showDialog(boolean) and read by delete() after confirmation: true clears every
	 * record, false removes only the checked rows.
	 */
	private boolean mIsClear = false;
	private ListView listview;
	private ObjectAdapter adapter;
	private TextView mNotify;
	private List<NormalItem> list;
	/**
	 * Keys are list positions of checked rows, and its size is the count shown on the delete
	 * button; update() creates it, and setAdapter() clears it, so update() must run before the
	 * first load.
	 */
	private SparseBooleanArray mCheckedArray;
	/**
	 * One flag per adapter row, allocated in setAdapter() only when the list has rows; onItemClick
	 * flips the flag at the tapped position.
	 */
	private boolean[] checkItems;
	public Handler handler;

	private final String mDTitle = "删除";
	private final String mDMessage1 = "确定要删除所选的播放历史?";
	private final String mDMessage2 = "确定要清空所有的播放历史?";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate on the main thread, so the delayed load and the count update both
		// run on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case GET_HISTORY_LIST:
					getHistoryList();
					break;
				case SET_COUNT:
					setButtonCount();
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = getActivity().getLayoutInflater().inflate(
				R.layout.aty_main_history_fm, null);
		initWidget();
		return mRoot;
	}

	/**
	 * Replaces mCheckedArray before posting the load, which runs 500 ms later, and leaves edit
	 * mode if it was on, so each resume starts with no selection.
	 */
	public void update() {
		mCheckedArray = new SparseBooleanArray();
		handler.sendEmptyMessageDelayed(GET_HISTORY_LIST, 500);
		mEdit.setText("编辑");
		if (mEdit.isChecked()) {
			mEdit.toggle();
			endEdit();
		}
	}

	private void initWidget() {
		mTitle = (TextView) findViewById(R.id.titlebar_title);
		mReturn = findViewById(R.id.titlebar_return);
		listview = (ListView) findViewById(R.id.main_history_listview);
		mReturn = findViewById(R.id.titlebar_return);
		mTitle = (TextView) findViewById(R.id.titlebar_title);
		mEdit = (RadioButton) findViewById(R.id.titlebar_edit);
		mEditMenu = findViewById(R.id.edit_menu);
		mEditMenu.setVisibility(View.GONE);
		mDelete = (Button) findViewById(R.id.edit_delete);
		mClear = (Button) findViewById(R.id.edit_clear);

		mTitle.setText("历史");
		mReturn.setOnClickListener((MainActivity) getActivity());
		mNotify = (TextView) findViewById(R.id.empty_view);
		mEdit.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mClear.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	private View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	/**
	 * Shows the loading dialog, refills the reused list with every sorted play record, then builds
	 * a new ObjectAdapter in normal mode (mFlagMode 0); setAdapter() dismisses the dialog again.
	 */
	private void getHistoryList() {
		showDialog();
		if (list == null) {
			list = new ArrayList<NormalItem>();
		}
		list.clear();
		List<PlayRecordItem> ll = DBApplication.getInstance().getPlayRecord()
				.getPlaySortedRecordList();
		for (PlayRecordItem i : ll) {
			list.add(i);
		}
		adapter = new ObjectAdapter(getActivity(), list, listview, 1);
		adapter.mFlagMode = 0;
		setAdapter();
	}

	/**
	 * Both branches install the adapter and reset the selection, because old positions no longer
	 * match the new rows; for example, 3 records give a checkItems array of length 3, while 0
	 * records show the empty message instead.
	 */
	protected void setAdapter() {
		dismissDialog();
		if (!updateButton()) {
			listview.setAdapter(adapter);
			mCheckedArray.clear();
			if (adapter == null || adapter.getCount() == 0) {
				mNotify.setVisibility(View.VISIBLE);
				mNotify.setText("您当前还没有视频播放记录!");
			} else {
				mNotify.setVisibility(View.GONE);
			}
		} else {
			listview.setAdapter(adapter);
			checkItems = new boolean[adapter.getCount()];
			mCheckedArray.clear();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_delete:
			showDialog(false);
			break;
		case R.id.edit_clear:
			showDialog(true);
			break;
		// The button label follows the checked state: "完成" while editing, "编辑" otherwise.
		case R.id.titlebar_edit:
			if (mEdit.isChecked()) {
				beginEdit();
				mEdit.setText("完成");
			} else {
				endEdit();
				mEdit.setText("编辑");
			}
			break;
		}
	}

	public void refresh() {
		getHistoryList();
	}

	/**
	 * Rebuilds through setAdapter() only when something was checked, which also resets checkItems
	 * and the delete button.
	 */
	private void endEdit() {
		adapter.mFlagMode = 0;
		listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mEditMenu.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		if (mCheckedArray.size() > 0) {
			setAdapter();
		}
		mEdit.setText("编辑");
	}

	/**
	 * Collects the checked positions and sorts them with IntegerComparator before removing them
	 * one by one. Each adapter.remove shifts the rows after it, so that order decides which row
	 * each later index reaches. Each removed item is also dropped from the play record store by
	 * videoId. In the clear branch, the adapter is set to null first so setAdapter() shows the
	 * empty state, and then the whole store is cleared.
	 */
	private void delete() {
		if (!mIsClear) {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < mCheckedArray.size(); i++) {
				int index = mCheckedArray.keyAt(i);
				list.add(index);
			}
			if (list.size() > 0) {
				Collections.sort(list, new IntegerComparator());
				for (Integer i : list) {
					NormalItem item = (NormalItem) adapter.getItem(i);
					DBApplication.getInstance().getPlayRecord()
							.remove(item.videoId);
					adapter.remove(i);
				}
				adapter.notifyDataSetChanged();
				setAdapter();
			}
		} else {
			adapter = null;
			setAdapter();
			DBApplication.getInstance().getPlayRecord().clear();
		}
	}

	/**
	 * Returns true only when the adapter has rows. With no rows, it unchecks and disables edit and
	 * clear and hides the edit menu. In both cases, the delete button is reset to its plain label
	 * and disabled, matching the cleared selection.
	 */
	boolean updateButton() {
		boolean result = false;
		if (adapter == null || adapter.getCount() < 1) {
			mClear.setEnabled(false);
			mEdit.setChecked(false);
			mEdit.setEnabled(false);
			mEdit.setText("编辑");
			mEditMenu.setVisibility(View.GONE);
			listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
		} else {
			mEdit.setEnabled(true);
			mClear.setEnabled(true);
			result = true;
			if (mEdit.isChecked()) {
				mEdit.setText("完成");
			} else {
				mEdit.setText("编辑");
			}
		}
		mDelete.setText("删除历史");
		mDelete.setEnabled(false);
		return result;
	}

	/**
	 * Does nothing when no list has loaded yet; otherwise sets the adapter's mFlagMode to 1 and
	 * switches the list to multiple choice, the mode that onItemClick uses to choose between
	 * selecting and playing.
	 */
	private void beginEdit() {
		if (adapter != null) {
			adapter.mFlagMode = 1;
			listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mEditMenu.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a row twice puts it in mCheckedArray and then deletes it; for example, tapping
		// row 2 twice leaves the count at 0 and the delete button disabled.
		if (listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			checkItems[position] = !checkItems[position];
			if (checkItems[position]) {
				mCheckedArray.put(position, true);
			} else {
				mCheckedArray.delete(position);
			}
			handler.sendEmptyMessage(SET_COUNT);
		} else {
			// The list holds PlayRecordItems, so the cast holds. The record's stored position is
			// passed as an int alongside the PlayerItem.
			PlayRecordItem p = (PlayRecordItem) adapter.getItem(position);
			PlayerItem pItem = new PlayerItem(p.videoId);
			DBApplication.putExtra("PlayerItem", pItem);
			DBApplication.putExtra("position", (int) p.position);
			Intent i = new Intent(getActivity(), PlayVideoActivity.class);
			getActivity().startActivity(i);
		}
	}

	/**
	 * For example, with 2 checked rows the label becomes "删除历史(2)" and the button is enabled; with
	 * 0 rows it keeps the plain label and stays disabled.
	 */
	private void setButtonCount() {
		mDelete.setEnabled(false);
		int size = mCheckedArray.size();
		String str = "删除历史";
		if (size > 0) {
			str += "(" + size + ")";
			mDelete.setEnabled(true);
		}
		mDelete.setText(str);
	}

	/**
	 * This overload takes a flag, unlike BaseFragment's loading-dialog showDialog(). Any button
	 * dismisses the dialog, but only the ok id calls delete().
	 */
	protected void showDialog(boolean clear) {
		mIsClear = clear;
		String m = "";
		if (clear) {
			m = mDMessage2;
		} else {
			m = mDMessage1;
		}
		new DialogUtils(getActivity(), mDTitle, m, false) {

			@Override
			public void onClick(View v) {
				dismiss();
				switch (v.getId()) {
				case R.id.ok:
					delete();
					break;
				}
			}
		}.show();
	}

	@Override
	public void onResume() {
		// Hidden before the 500 ms delayed load, so an old empty message does not show while the
		// list reloads; setAdapter() decides its visibility again.
		mNotify.setVisibility(View.GONE);
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		update();
	}

	@Override
	public void onPause() {
		// Ends the analytics page that onResume started under the same class name.
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		super.onPause();
	}
}
