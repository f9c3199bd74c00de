/*
 * Runs the personal settings page: account state, four on/off options, a playback choice, the app
 * version and a list of recommendations supplied by the server. onCreateView builds and wires the
 * layout, onResume refreshes the account area from the stored user and fills the recommendation
 * strip, and onPause writes the four options back to storage. Recommendations are fetched and
 * parsed on a worker thread and posted through the handler to the UI thread, where they replace
 * the cached list and showRecommend draws them. Logout clears the inited flags of two shared
 * caches and hands the rest to MainActivity.
 */
package com.lorvitor.fm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.av2.activity.MainActivity;
import com.av2.activity.WebViewActivity;
import com.av2.app.IntColumn;
import com.av2.app.StoreVideos;
import com.av2.net.V3HTTP;
import com.dorlemex.Phone;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.ConnGET;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.FeedbackActivity;
import com.lorvitor.ModifyInfoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.UserSettings;
import com.lorvitor.commonutils.DialogUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人中心主页面
 * 
 */
public class UserSettingsFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    protected final String tag = "UserSettingsFragment";
    private ImageView mHead;

    /**
     * Cast in onCreate, so the host has to be MainActivity; it is used to refresh the user icon
     * and to log out.
     */
    private MainActivity mAc;

    private TextView mTitle;// 头部大标题

    private View mReturn;

    private TextView mVersion;

    private RadioButton mCheckBox1;

    private RadioButton mCheckBox2;

    private RadioButton mCheckBox3;

    private RadioButton mCheckBox4;

    private View mModifyInfo;

    private Button mLoginOut;
    private Button mGoLogin;
    private Button mFeedback;
    /**
     * Supplied from outside through setMenuClickListener and attached to the return button in
     * initView, so it must be set before the view is created, or the button receives a null
     * listener.
     */
    private View.OnClickListener mMenuListener; // 菜单的监听器
    private TextView mUserName;
    private User mUser;// 用户对象
    /**
     * Created in onCreate on the fragment's thread; used only to bring parsed recommendations back
     * from the network thread.
     */
    private Handler handler;
    private RadioGroup rg;
    private RadioButton mVideodp1, mVideodp2;
    private View mRoot;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAc = (MainActivity)getActivity();
        initHandler();        
    }
    
    /**
     * Searches mRoot, so it works only after onCreateView has inflated the layout.
     */
    View findViewById(int id) {
        return mRoot.findViewById(id);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so container is ignored; initView has to run before the name
        // lookup because it assigns mUserName.
        mRoot = getActivity().getLayoutInflater().inflate(R.layout.aty_main_user_fm, null);
        initView();
        // A name passed through the application's extras is shown at once when present; for a
        // signed-in user, updateUI in onResume then sets it again from the stored user.
        Object obj = DBApplication.getExtra("userName", true);
        if(obj!=null)
            mUserName.setText(obj.toString());
                
        return mRoot;
    }
    
    private void initHandler() {
        handler = new Handler();
    }

    private void initView() {
        mHead = (ImageView)findViewById(R.id.user_headimage);
        mGoLogin = (Button)findViewById(R.id.user_gologin);
        mLoginOut = (Button)findViewById(R.id.user_loginout);
        mCheckBox1 = (RadioButton)findViewById(R.id.user_settings1);
        mCheckBox2 = (RadioButton)findViewById(R.id.user_settings2);
        mCheckBox3 = (RadioButton)findViewById(R.id.user_settings3);
        mCheckBox4 = (RadioButton)findViewById(R.id.user_settings4);
        mModifyInfo = findViewById(R.id.modify_usrinfo);
        mFeedback = (Button)findViewById(R.id.user_feedback);

        mReturn = findViewById(R.id.titlebar_return);
        // The listener is read only here, so a later setMenuClickListener call does not reach the
        // button.
        mReturn.setOnClickListener(mMenuListener);
        mTitle = (TextView)findViewById(R.id.titlebar_title);
        mUserName = (TextView)findViewById(R.id.user_username);
        mVersion = (TextView)findViewById(R.id.user_version);

        mLoginOut.setOnClickListener(this);
        mGoLogin.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mCheckBox1.setOnClickListener(this);
        mCheckBox2.setOnClickListener(this);
        mCheckBox3.setOnClickListener(this);
        mCheckBox4.setOnClickListener(this);
        mModifyInfo.setOnClickListener(this);
        // The shared title bar's edit button is blanked with empty text and a transparent
        // background, because this page has nothing to edit.
        RadioButton rb = (RadioButton)findViewById(R.id.titlebar_edit);
        rb.setText("");
        rb.setBackgroundResource(R.drawable.transparent_png);
        mTitle.setText("个人设置");
        mVersion.setText("版本: " + Phone.getAppVersionName(getActivity()));
        int code = Phone.getAppVersionCode(getActivity());
        // A version code above 10000 replaces the version name with the code itself: 10001 shows
        // 内部版本:10001, while 9999 keeps the name.
        if (code > (10 * 1000)) {
            mVersion.setText("内部版本:" + code);
        }

        // Each option is stored as text under its index 1 to 4; only the exact text true checks a
        // box, and saveSettings writes the same form back in onPause.
        String s1 = UserSettings.readSettings(getActivity(), 1);
        String s2 = UserSettings.readSettings(getActivity(), 2);
        String s3 = UserSettings.readSettings(getActivity(), 3);
        String s4 = UserSettings.readSettings(getActivity(), 4);
        if (s1.equals("true"))
            mCheckBox1.setChecked(true);
        if (s2.equals("true"))
            mCheckBox2.setChecked(true);
        if (s3.equals("true"))
            mCheckBox3.setChecked(true);
        if (s4.equals("true"))
            mCheckBox4.setChecked(true);
        rg = (RadioGroup)findViewById(R.id.settings_videodp);
        rg.setOnCheckedChangeListener(this);
        mVideodp1 = (RadioButton)findViewById(R.id.settings_videodp_1);
        mVideodp2 = (RadioButton)findViewById(R.id.settings_videodp_2);
        // The first playback option is checked every time the view is built; this class never
        // reads or stores that choice.
        mVideodp1.setChecked(true);
        mRecommend =findViewById(R.id.settings_recommend);
    }

    /**
     * 用户xml控件的监听器
     */
    public void onClick(View v) {
        // The four option buttons also send their clicks here but fall through to default; their
        // checked state is read only when saving.
        switch (v.getId()) {
        case R.id.user_gologin:
            goLogin();
            break;
        case R.id.modify_usrinfo:
            Intent i = new Intent(getActivity(), ModifyInfoActivity.class);
            startActivity(i);
            break;
        case R.id.user_feedback:
            feedback();
            break;
        case R.id.user_loginout:
            showLogoutDialog();
            break;
        default:
            break;
        }
    }

    /**
     * 更新用户UI
     */
    public void updateUI() {
        // A non-zero id means signed in: the logout button, name and modify entry are shown and
        // the avatar loads from the user's icon URL; otherwise only the login button and the
        // default head image appear. The host's icon is refreshed in both cases.
        mUser = User.readUserInfo(getActivity());
        if (mUser.id != 0) {
            mLoginOut.setVisibility(View.VISIBLE);
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(mUser.name);
            mGoLogin.setVisibility(View.GONE);
            mModifyInfo.setVisibility(View.VISIBLE);
            UrlImageViewHelper.setUrlDrawable(mHead, mUser.iconurl, R.drawable.head0);
        } else {
            mLoginOut.setVisibility(View.GONE);
            mUserName.setVisibility(View.GONE);
            mGoLogin.setVisibility(View.VISIBLE);
            mHead.setImageResource(R.drawable.head0);
            mModifyInfo.setVisibility(View.GONE);
        }
        mAc.setUserIcon();
    }

    /**
     * 退出登录
     */
    private void delLoginout() {
        // Clearing the inited flags makes the next visit to the store page load again, since
        // StoreFragment.getStoreList starts a fresh StoreVideos load when the flag is false.
        IntColumn.setInited(false);
        StoreVideos.setInited(false);
        mAc.logOut();
    }

    /**
     * 建立一个选择对话框，它询问用户是否要退出登录
     */
    public void showLogoutDialog() {
        String m = "确定要退出登录吗?";
        // Only the OK button logs out; any other button just closes the dialog.
        DialogUtils mDialog = new DialogUtils(getActivity(), "提示!", m, false) {
            public void onClick(View v) {
                dismiss();
                switch (v.getId()) {
                case R.id.ok:
                    delLoginout();
                    break;
                default:
                    break;
                }
            }
        };
        mDialog.show();
    }

    private void feedback() {
        Intent i = new Intent(getActivity(), FeedbackActivity.class);
        startActivity(i);
    }

    private void goLogin() {
        Intent i = new Intent(getActivity(),WXEntryActivity.class);
        startActivity(i);
    }

    private void saveSettings() {
        // Each box is saved as the text true or false, under the same index that initView reads.
        UserSettings.writeSettings(getActivity(), mCheckBox1.isChecked() + "", 1);
        UserSettings.writeSettings(getActivity(), mCheckBox2.isChecked() + "", 2);
        UserSettings.writeSettings(getActivity(), mCheckBox3.isChecked() + "", 3);
        UserSettings.writeSettings(getActivity(), mCheckBox4.isChecked() + "", 4);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        updateUI();
        // Fetches only while the cache is empty; a failed or empty fetch leaves it empty, so the
        // next resume tries again, while a filled cache is drawn without a request.
        if(list.size() == 0){
            getRecommend();
        }else{
            showRecommend();
        }
        
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public void setMenuClickListener(View.OnClickListener l) {
        mMenuListener = l;
    }

    public void onPause() {
        saveSettings();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        super.onPause();
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.settings_videodp_1:
            // The checked option is drawn white and the other one gets the fixed accent color.
            mVideodp1.setTextColor(0xffffffff);
            mVideodp2.setTextColor(0xffdb620d);
            break;
        case R.id.settings_videodp_2:
            mVideodp2.setTextColor(0xffffffff);
            mVideodp1.setTextColor(0xffdb620d);
            break;
        default:
            break;
        }
    }
    /**
     * The recommendation cache, kept for the fragment's lifetime and changed only inside the
     * runnable posted to the UI thread.
     */
    private List<Recommend> list = new ArrayList<Recommend>();
    private View mRecommend;

    private void getRecommend(){
        // The request runs on a new thread, and onGetResult parses on that thread; fragment state
        // is touched only through handler.post.
        String url = V3HTTP.getRecommendUrl();
        ConnGET cg = new ConnGET(url,new OnHttpResult() {
            @Override
            public void onGetResult(InputStream ins) {
                String str = StreamUtils.stream2String(ins);
                // Filled here and handed to list on the UI thread, so a fetch started by another
                // resume meanwhile replaces the entries instead of adding them twice.
                final List<Recommend> got = new ArrayList<Recommend>();
                try {
                    JSONObject jo = new JSONObject(str);
                    JSONArray arr = jo.getJSONArray("pushList");
                    if(arr!=null && arr.length()>0)
                    {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            int visible = obj.getInt("visible");
                            // Entries with visible set to 0 are skipped, so the result can be
                            // shorter than pushList.
                            if(visible != 0)
                            {
                                Recommend r = (new Recommend());
                                r.iconUrl = obj.getString("image");
                                r.name = obj.getString("name");
                                r.downloadUrl = obj.getString("url");
                                got.add(r);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // Any parse failure, such as a missing pushList or field, is swallowed; entries
                // added before it stay in got, and when got is empty nothing is posted, so the
                // cache and the view stay as they were.
                if(got.size()>0)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            list.clear();
                            list.addAll(got);
                            // nothing to show once the activity is gone
                            if (getActivity() != null)
                                showRecommend();
                        }
                    });
                }
            }
        }, null);
        new Thread(cg).start();
    }
    
    /**
     * Needs the view to exist. Inflating with lv as the root attaches each row, and because lv was
     * cleared first, child i matches list entry i, which the second loop depends on.
     */
    private void showRecommend() {
        mRecommend.setVisibility(View.VISIBLE);
        LinearLayout lv = (LinearLayout)findViewById(R.id.recommends);
        // 避免每次 onResume 重复添加推荐项
        lv.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            LayoutInflater.from(getActivity()).inflate(
                        R.layout.recommend_item, lv);
        }
        for (int i = 0; i < list.size(); i++) {
            final Recommend item = list.get(i);
            View cd = lv.getChildAt(i);
            TextView name = (TextView)cd.findViewById(R.id.recommend_item_name);
            ImageView iv = (ImageView)cd.findViewById(R.id.recommend_item_icon);
            name.setText(item.name);
            UrlImageViewHelper.setUrlDrawable(iv, item.iconUrl,
                    R.drawable.mivoza_temp1);
            // A tap on a row opens WebViewActivity with that entry's url and name.
            cd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.start(getActivity(),item.downloadUrl,item.name);
                }
            });
        }
    }
    /**
     * Holds one kept pushList entry, filled from its image, name and url fields.
     */
    class Recommend {
        public String downloadUrl;
        public String iconUrl;
        public String name;
    }
}
