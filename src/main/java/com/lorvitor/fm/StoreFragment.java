/*
 * Shows the signed-in user's saved videos in a pull-down list and lets the user select and remove
 * them. Each resume reads the user again and calls getStoreList, which either starts a StoreVideos
 * load with this fragment's handler or sends SET_ADAPTER itself. On the handler, SET_ADAPTER
 * copies the StoreVideos entries into a new ObjectAdapter, and setAdapter then resets the
 * title-bar buttons and the selection state. The edit button switches between browsing, where a
 * tap plays the video, and multiple choice, where taps build the selection in checkItems and
 * mCheckedArray. Delete and clear go through a confirmation dialog into delete(), which asks the
 * server to remove each affected entry.
 */
package com.lorvitor.fm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import com.av2.app.StoreVideos;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.adapter.ObjectAdapter;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.commonutils.DialogUtils;
import com.lorvitor.data.entity.NormalItem;
import com.lorvitor.data.entity.StoreItem;
import com.lorvitor.entity.IntegerComparator;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.PullDownView;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 收藏列表页面
 * <p>
 * 通过点击标题栏的"编辑" Button，来编辑收藏列表
 * @see <li>{@link #getStoreList()} <br>
 *      <li>{@link #setStoreListAdapter()} <br>
 */
public class StoreFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        PullDownView.OnPullDownListener {

    private static final String tag = "StoreFragment1";
    private View mRoot;

    /**
     * Equal to StoreVideos.ON_GET, so a message with that code arriving on the handler given to
     * StoreVideos.init is handled as SET_ADAPTER; the other two codes must stay distinct from it.
     */
    protected static final int SET_ADAPTER = StoreVideos.ON_GET;
    private static final int SET_COUNT = 37011;
    protected static final int REFRESH_COMPLETE = 2195;
    private ListView listview;
    private TextView mEmptyView;
    private RadioButton mEdit; // 编辑列表的按钮
    private Button mDelete;// 删除列表的按钮
    private Button mClear; // 清空列表的按钮
    private View mReturn;
    private View mEditMenu;
    private TextView mTitle;
    private User mUser; // 用户
    private Handler handler; // 内部消息处理
    private ObjectAdapter adapter; // 收藏列表的adapter
    private List<NormalItem> list;
    /**
     * One flag per list position, reallocated to the adapter's row count in setAdapter;
     * onItemClick indexes it directly by the tapped position.
     */
    private boolean[] checkItems;
    /**
     * Holds only selected positions as keys, because deselected ones are deleted, so its size is
     * the count shown on the delete button and its keys are the positions delete() removes.
     */
    private SparseBooleanArray mCheckedArray; // 判断listview的item是否被选中
    private PullDownView mPullView;
    /**
     * Set by showDialog from the button pressed and read later by delete() to choose between
     * removing every row and removing only the selection.
     */
    private boolean mIsClear = false;
    private final String mDTitle = "删除";
    private final String mDMessage1 = "确定要删除所选的收藏内容?";
    private final String mDMessage2 = "确定要清空所有的收藏内容?";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckedArray = new SparseBooleanArray();
        initHandler();
    }

    /**
     * Created in onCreate on the thread running the fragment, so each case below runs there and
     * may touch views; the null check stops a second call from replacing the handler already
     * handed to StoreVideos.
     */
    protected void initHandler() {
        if (handler == null) {
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case SET_ADAPTER:
                        setStoreListAdapter();
                        break;
                    case SET_COUNT:
                        setButtonCount();
                        break;
                    case StoreFragment.REFRESH_COMPLETE:
                        mPullView.notifyDidRefresh(false);
                        break;
                    default:
                        break;
                    }
                }

            };
        }
    }

    /**
     * Needs mRoot, so it may only run from onCreateView after inflation; load-more is turned off
     * and the edit menu stays hidden until beginEdit shows it.
     */
    private void initView() {
        mPullView = (PullDownView)findViewById(R.id.main_storelist);
        mPullView.enableLoadMore(false);
        mPullView.notifyDidDataLoad(false);
        mPullView.setOnPullDownListener(this);
        listview = mPullView.getListView();
        listview.setVerticalScrollBarEnabled(false);
        listview.setDividerHeight(5);
        // An empty drawable with a divider height of 5 leaves a blank gap between rows instead of
        // a drawn line.
        listview.setDivider(new BitmapDrawable());
        listview.setSelector(R.drawable.list_selector_up);
        listview.setCacheColorHint(0);
        mEmptyView = (TextView)findViewById(R.id.empty_view);
        mReturn = findViewById(R.id.titlebar_return);
        mTitle = (TextView)findViewById(R.id.titlebar_title);
        mEdit = (RadioButton)findViewById(R.id.titlebar_edit);
        mEditMenu = findViewById(R.id.edit_menu);
        mEditMenu.setVisibility(View.GONE);
        mDelete = (Button)findViewById(R.id.edit_delete);
        mClear = (Button)findViewById(R.id.edit_clear);
        
        mTitle.setText("收藏");
        // The cast means the host activity has to be MainActivity, which handles the return
        // button.
        mReturn.setOnClickListener((MainActivity)getActivity());
        mEdit.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mClear.setOnClickListener(this);
        listview.setOnItemClickListener(this);
        mEdit.setText("编辑");
    }
    
    /**
     * Searches the inflated root rather than the activity, so ids resolve only within this
     * fragment's layout.
     */
    private View findViewById(int id) {
        return mRoot.findViewById(id);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the passed container is ignored and supplies no layout
        // parameters.
        mRoot = getActivity().getLayoutInflater().inflate(R.layout.aty_main_store_local_fm, null);
        initView();
        return mRoot;
    }
    /**
     * Builds a new ArrayList from the current StoreVideos entries on each call, so the adapter is
     * never handed the list object that StoreVideos.getList returns.
     */
    protected void setStoreListAdapter() {
        list = new ArrayList<NormalItem>();
        for (StoreItem i : StoreVideos.getList()) {
            list.add(i);
        }
        adapter = new ObjectAdapter(getActivity(), list, listview,
                2);
        setAdapter();
    }
    /**
     * Picks one of three paths: no user, first load, or reuse of loaded data. With id 0 the empty
     * view asks for login and the edit button is relabelled as a login button, which onClick
     * honours.
     */
    private void getStoreList() {
        if (mUser.id == 0) {
            mEmptyView.setText(R.string.user_empty);
            mEmptyView.setVisibility(View.VISIBLE);
            mEdit.setText("登录");
        } else {
            mEmptyView.setVisibility(View.GONE);
            // Not yet loaded, as after a logout clears the flag: StoreVideos is started for this
            // user with the handler, and the list is built later, when SET_ADAPTER arrives.
            if (!StoreVideos.isInited()) {
                new StoreVideos().init(mUser.id, handler);
            } else if (listview.getAdapter()!=null) {
                if (listview.getAdapter().getCount() != StoreVideos.getList().size()) {
                    handler.sendEmptyMessage(SET_ADAPTER);
                }
            } else {
                handler.sendEmptyMessage(SET_ADAPTER);
            }
        }
    }
    
    /**
     * dismissDialog runs first so a loading dialog closes whichever branch follows. updateButton
     * picks the branch: a null or empty adapter shows the empty text, a non-empty one gets fresh
     * selection state.
     */
    protected void setAdapter() {
        dismissDialog();
        if(!updateButton()){
            listview.setAdapter(adapter);
            if (adapter != null && adapter.getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setText(R.string.store_empty);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }else{
            listview.setAdapter(adapter);
            // The selection is reset with every adapter change because old positions no longer
            // match the new rows; checkItems must cover every position onItemClick can report.
            checkItems = new boolean[adapter.getCount()];
            mCheckedArray.clear();
        }
     
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.edit_delete:
            showDialog(false);
            break;
        case R.id.edit_clear:
            showDialog(true);
            break;
        case R.id.titlebar_edit:
            if (mUser.id == 0) //登录
            {
                Intent i = new Intent(getActivity(),WXEntryActivity.class);
		        getActivity().startActivity(i);
                // The click has already checked the button; toggling it back keeps it unchecked,
                // so a user who is not signed in never enters edit mode.
                mEdit.toggle();
            } else {
                // The checked state left by the click chooses the mode: checked enters edit mode,
                // unchecked leaves it.
                if (mEdit.isChecked()) {
                    beginEdit();
                    mEdit.setText("完成");
                    
                }
                else
                {
                    endEdit();
                    mEdit.setText("编辑");
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing without an adapter. When rows were selected, setAdapter reinstalls the adapter
     * so the selection arrays and the delete button are reset.
     */
    private void endEdit() {
        if (adapter != null) {
            adapter.mFlagMode = 0;
            listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mEditMenu.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            if(mCheckedArray.size() > 0)
            {
                setAdapter();
            }
            mEdit.setText("编辑");
        }
    }

    /**
     * Reached only through the dialog's OK button. Rows leave the local list at once, without
     * waiting for the server replies.
     */
    private void delete() {
        if (mIsClear) {
            for (int i = 0; i < adapter.getCount(); i++) {
                final StoreItem si = (StoreItem)adapter.getItem(i);
                deleteStoreItem(si);
            }
            // With the adapter dropped, setAdapter takes its empty branch: buttons disabled, edit
            // mode left and the empty text shown.
            adapter = null;
            setAdapter();
            return;
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < mCheckedArray.size(); i++) {
            int index = mCheckedArray.keyAt(i);
            list.add(index);
        }
        if (list.size() >= 1) {
            // Positions are removed one at a time from the same adapter, and each removal shifts
            // the rows after it, so the order the comparator gives decides which rows the later
            // positions still reach.
            Collections.sort(list, new IntegerComparator());
            for (final Integer i : list) {
                final StoreItem si = (StoreItem)adapter.getItem(i);
                // A null item is skipped and its position is left in place.
                if (si != null)
                {
                    adapter.remove(i);
                    deleteStoreItem(si);
                }
            }

            adapter.notifyDataSetChanged();
            setAdapter();
        }
    }

    /**
     * 删除收藏节点,使用网络删除
     * @param si
     */
    protected void deleteStoreItem(final StoreItem si) {
        // When a reply arrives, StoreVideos.delete drops the cached entry, so the next
        // getStoreList sees a smaller count and rebuilds.
        OnHttpResult r = new OnHttpResult() {
            @Override
            public void onGetResult(InputStream arg0) {
                String result = StreamUtils.stream2String(arg0);
                Utils.log(tag, result);
                // The cached entry is kept only when the reply body is exactly "false".
                if (!result.equals("false")) 
                {
                    StoreVideos.delete(si);
                }
                
            }
        };
        Utils.log(tag, "deleteStoreItem:" + si.store_id);
        ServiceUtils.deleteStore(si.store_id,r,null);
    }

    /**
     * Returns true only when the adapter holds at least one row. Both branches leave the delete
     * button disabled with its base label; an empty list also forces the edit button unchecked,
     * hides the edit menu and turns off multiple choice.
     */
    protected boolean updateButton() {
        boolean result = false;
        if (adapter != null && adapter.getCount() >= 1) {
            mEdit.setEnabled(true);
            mClear.setEnabled(true);
            if (mEdit.isChecked()) {
                mEdit.setText("完成");
            } else {
                mEdit.setText("编辑");
            }
            result = true;
        } else {
            mClear.setEnabled(false);
            mEdit.setChecked(false);
            mEdit.setEnabled(false);
            mEdit.setText("编辑");
            mEditMenu.setVisibility(View.GONE);
            listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        mDelete.setText("取消收藏");
        mDelete.setEnabled(false);
        return result;
    }
    
    /**
     * Does nothing without an adapter. Mode 1 switches the adapter to edit drawing, and multiple
     * choice makes onItemClick select rows instead of playing them.
     */
    private void beginEdit() {
        if(adapter!=null)
        {
            adapter.mFlagMode = 1;
            listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mEditMenu.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list's choice mode, set by beginEdit and endEdit, decides between selecting and playing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            // Example: tapping row 2 twice first puts key 2 into mCheckedArray, then deletes it,
            // so the shown count goes from 1 back to 0.
            checkItems[position] = !checkItems[position];
            if (checkItems[position]) {
                mCheckedArray.put(position, true);
            } else {
                mCheckedArray.delete(position);
            }
            // The label update goes through the handler, so it runs after this click has returned.
            handler.sendEmptyMessage(SET_COUNT);
        } else {
            NormalItem item = (NormalItem)adapter.getItem(position);
            Intent i = new Intent(getActivity(),PlayVideoActivity.class);
            PlayerItem pItem = new PlayerItem(item.videoId);
            // The player item travels through the application's extras under the key PlayerItem,
            // not in the intent, so it has to be stored before the activity is started.
            DBApplication.putExtra("PlayerItem", pItem);
            getActivity().startActivity(i); 
        }
    }

    /**
     * Example: three selected rows give 取消收藏(3) and an enabled button; none gives the plain label
     * and a disabled button.
     */
    private void setButtonCount() {
        mDelete.setEnabled(false);
        int size = mCheckedArray.size();
        String str = "取消收藏";
        if (size > 0) {
            str += "(" + size + ")";
            mDelete.setEnabled(true);
        }
        mDelete.setText(str);
        
    }

    /**
     * Records the requested action before the dialog opens; only the OK button goes on to
     * delete().
     */
    protected void showDialog(boolean clear) {
        mIsClear = clear;
        DialogUtils mDialog = new DialogUtils(getActivity(),mDTitle,clear?mDMessage2:mDMessage1,false){
            public void onClick(View v) {
                dismiss();
                
                switch (v.getId()) {
                case R.id.ok:
                    StoreFragment.this.delete();
                    break;
                default:
                    break;
                }
            }
        };
        mDialog.show();
    }

    public void onResume() {
        super.onResume();
        mEdit.setText("编辑");
        // Each resume leaves edit mode: the edit button is unchecked and the list ends its edit.
        if (mEdit.isChecked()) {
            mEdit.toggle();
            endEdit();
        }
        MobclickAgent.onPageStart(getClass().getSimpleName());
        mEmptyView.setVisibility(View.GONE);
        // The user is read again on every resume, so a login or logout made elsewhere changes the
        // branch getStoreList takes.
        mUser = User.readUserInfo(getActivity());
        getStoreList();
    }

    public void onPause() {
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Nothing is reloaded; after 1500 ms REFRESH_COMPLETE closes the pull-down through
        // notifyDidRefresh(false).
        handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1500);
    }

    @Override
    public void onLoadMore() {
        
    }
}
