/*
 * Shows the locally cached videos with an edit mode for deleting selected entries or clearing them
 * all. On each resume, message 0 is posted after 300 ms; the handler then runs getLocalList(),
 * which wraps the cache list from DBApplication in a LocalAdapter, and setAdapter() refreshes the
 * buttons and empty text. Row taps reach this fragment through
 * LocalAdapter.OnLocalItemClickListener rather than the ListView. In edit mode, taps toggle
 * checkItems and mCheckedArray and post SET_COUNT. Confirmed deletions remove both the cache
 * record and the .mp4 file under the external cache directory. Outside edit mode, a tap plays only
 * entries whose isCached is nonzero.
 */
package com.lorvitor.fm;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.av2.activity.MainActivity;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.adapter.LocalAdapter;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.commonutils.DialogUtils;
import com.lorvitor.data.entity.CacheItem;
import com.lorvitor.entity.IntegerComparator;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.view.PullDownView;
import com.mivoza.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalFragment extends BaseFragment implements
        View.OnClickListener, LocalAdapter.OnLocalItemClickListener {
    /**
     * Only compared inside this fragment's own handler, where it is told apart from the load
     * message 0.
     */
    private static final int SET_COUNT = 0x9093;
    private View mRoot;
    private View mReturn;
    private TextView mTitle;
    private RadioButton mEdit;
    private View mEditMenu;

    private Button mDelete, mClear;
    private LocalAdapter adapter;
    private ListView listview;
    private PullDownView mPullView;
    private TextView mEmptyView;
    /**
     * Holds the list most recently returned by the cache store; the clear branch of delete() walks
     * it to remove each video's file.
     */
    private List<CacheItem> list;
    private Handler handler;
    /**
     * Created once in onCreate and cleared in setAdapter() when the list has rows; keys are the
     * positions of checked rows.
     */
    private SparseBooleanArray mCheckedArray;

    private boolean mIsClear = false;
    private boolean[] checkItems;

    private final String mDTitle = "删除";
    private final String mDMessage1 = "确定要删除所选的缓存内容?";
    private final String mDMessage2 = "确定要清空所有的缓存内容?";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckedArray = new SparseBooleanArray();
        // Message 0 loads the list, and SET_COUNT relabels the delete button. Exceptions from
        // loading are logged here instead of escaping handleMessage.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        try {
                            getLocalList();
                        } catch (Exception e) {
                            Utils.log("LocalFragment", "getLocalList:" + e);
                        }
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
        // The inflater argument is not used; the activity's inflater builds the view with no
        // parent.
        mRoot = getActivity().getLayoutInflater().inflate(
                R.layout.aty_main_store_local_fm, null);
        initView();
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume while editing ends the edit, as on the history and favourites screens.
        if (mEdit.isChecked()) {
            mEdit.toggle();
            endEdit();
        }
        // The empty view stays hidden until the delayed load decides, through setAdapter(),
        // whether the list is empty.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        mEmptyView.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        super.onPause();
    }

    /**
     * PullDownView has load-more and pull-down turned off, so only its ListView is used. The list
     * gets a 5-pixel divider drawn with an empty BitmapDrawable and a fully transparent cache
     * color hint. No item click listener is set here because LocalAdapter delivers the clicks.
     */
    private void initView() {
        mPullView = (PullDownView) findViewById(R.id.main_storelist);
        mPullView.enableLoadMore(false);
        mPullView.notifyDidDataLoad(false);
        mPullView.enablePullDown(false);

        listview = mPullView.getListView();
        listview.setVerticalScrollBarEnabled(false);
        listview.setDividerHeight(5);
        listview.setDivider(new BitmapDrawable());
        listview.setSelector(R.drawable.list_selector_up);
        listview.setCacheColorHint(Color.parseColor("#00000000"));

        mReturn = findViewById(R.id.titlebar_return);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mTitle = (TextView) findViewById(R.id.titlebar_title);
        mEdit = (RadioButton) findViewById(R.id.titlebar_edit);
        mEditMenu = findViewById(R.id.edit_menu);
        mEditMenu.setVisibility(View.GONE);
        mDelete = (Button) findViewById(R.id.edit_delete);
        mClear = (Button) findViewById(R.id.edit_clear);

        mTitle.setText("本地");
        mReturn.setOnClickListener((MainActivity) getActivity());
        mEdit.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mClear.setOnClickListener(this);
    }

    private View findViewById(int id) {
        return mRoot.findViewById(id);
    }

    /**
     * Builds a new adapter on every load and passes this fragment as its click listener, so the
     * click callbacks always refer to the current rows.
     */
    private void getLocalList() {
        list = DBApplication.getInstance().getCache().getCacheList();
        adapter = new LocalAdapter(getActivity(), listview, list, this);
        setAdapter();

    }

    /**
     * Both branches install the adapter. With rows, checkItems gets one flag per row and the
     * selection is cleared; for example, 4 cached items give a checkItems array of length 4. With
     * no rows, the cache_empty text is shown.
     */
    protected void setAdapter() {
        if (!updateButton()) {
            listview.setAdapter(adapter);
            if (adapter != null && adapter.getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(R.string.cache_empty);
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

    /**
     * Restores normal mode and hides the menu; rebuilds through setAdapter() only when rows were
     * checked, so the stale selection and the delete count are reset.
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
     * In the clear branch, every cached file in the field list is deleted before the adapter is
     * dropped and the store is cleared. Otherwise, a local list of checked positions, sorted with
     * IntegerComparator, is processed in order. For each position, the store record, the file and
     * then the adapter row are removed, and each removal shifts the rows after it.
     */
    private void delete() {
        if (mIsClear) {
            for (CacheItem c : list) {
                deleteFile(c.video_id);
            }
            adapter = null;
            DBApplication.getInstance().getCache().clear();
            setAdapter();
        } else {
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < mCheckedArray.size(); i++) {
                int index = mCheckedArray.keyAt(i);
                list.add(index);
            }
            if (list.size() > 0) {
                Collections.sort(list, new IntegerComparator());
                for (Integer i : list) {
                    CacheItem c = (CacheItem) adapter.getItem(i);
                    DBApplication.getInstance().getCache().remove(c.video_id);
                    deleteFile(c.video_id);
                    adapter.remove(i);
                }
                adapter.notifyDataSetChanged();
                setAdapter();
            }
        }
    }

    /**
     * Builds the external cache path, so video id "abc" maps to <external
     * cache>/relaxtimeCache/abc.mp4. It deletes only a regular file, ignores a missing path, and
     * does not check the result of delete().
     */
    private void deleteFile(String videoId) {
        String cacheDir = getActivity().getExternalCacheDir().getPath();
        String filepath = cacheDir + "/relaxtimeCache/" + videoId + ".mp4";
        File f = new File(filepath);
        if (f.isFile()) {
            f.delete();
        }
    }

    /**
     * Returns true only when the adapter has rows; with no rows, it unchecks and disables edit and
     * clear. The delete button is always reset to "删除缓存" and disabled, since callers clear the
     * selection.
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
        mDelete.setText("删除缓存");
        mDelete.setEnabled(false);
        return result;
    }

    /**
     * Has no effect before the first load creates an adapter; mFlagMode 1 together with
     * multiple-choice mode is the state that onItemClick checks.
     */
    private void beginEdit() {
        if (adapter != null) {
            adapter.mFlagMode = 1;
            listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mEditMenu.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * For example, 3 checked rows give the label "删除缓存(3)" with the button enabled; 0 rows keep
     * the plain label and leave it disabled.
     */
    private void setButtonCount() {
        mDelete.setEnabled(false);
        int size = mCheckedArray.size();
        String str = "删除缓存";
        if (size > 0) {
            str += "(" + size + ")";
            mDelete.setEnabled(true);
        }
        mDelete.setText(str);
    }

    protected void showDialog(boolean clear) {
        // Stores the choice for delete(), which runs later only if the ok button is pressed.
        mIsClear = clear;
        new DialogUtils(getActivity(), mDTitle, clear ? mDMessage2
                : mDMessage1, false) {

            @Override
            public void onClick(View v) {
                dismiss();
                switch (v.getId()) {
                    case R.id.ok:
                        // Any failure while deleting records or files is logged here and does not
                        // propagate out of the click handler.
                        try {
                            delete();
                        } catch (Exception e) {
                            Utils.log("LocalFragment", "Exception:" + e);
                        }
                        break;
                }
            }
        }.show();
    }

    @Override
    public void onItemClick(ListView parent, View view, int position, long id,
                            CacheItem item) {
        // Toggles the tapped position; a row tapped twice leaves mCheckedArray, and the count
        // update goes through the handler.
        if (listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            checkItems[position] = !checkItems[position];
            if (checkItems[position]) {
                mCheckedArray.put(position, true);
            } else {
                mCheckedArray.delete(position);
            }
            handler.sendEmptyMessage(SET_COUNT);
        } else {
            // Entries with isCached equal to 0 are ignored. For the others, the PlayerItem is
            // handed over through DBApplication extras rather than the Intent, with the fixed
            // videoPath string shown.
            if (item.isCached != 0) {
                Intent i = new Intent(getActivity(), PlayVideoActivity.class);
                PlayerItem pItem = new PlayerItem();
                pItem.videoId = item.video_id;
                pItem.videoPath = "com.mivoza";
                DBApplication.putExtra("PlayerItem", pItem);
                getActivity().startActivity(i);
            }
        }
    }
}
