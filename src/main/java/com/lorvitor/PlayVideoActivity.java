package com.lorvitor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.adapter.MediaListAdapter;
import com.av2.app.StoreVideos;
import com.baidu.cyberplayer.core.BVideoView;
import com.dorlemex.Phone;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.UMeng;
import com.lorvitor.app.User;
import com.lorvitor.app.UserSettings;
import com.lorvitor.app.Utils;
import com.lorvitor.app.boardcast.AppBroadCast;
import com.lorvitor.commonutils.DialogUtils;
import com.lorvitor.commonutils.ShareUtils;
import com.lorvitor.data.entity.CacheItem;
import com.lorvitor.data.entity.PlayRecordItem;
import com.lorvitor.data.entity.StoreItem;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.fm.PlayerFragment1;
import com.lorvitor.fm.PlayerFragment2;
import com.lorvitor.fm.PlayerFragment3;
import com.lorvitor.fm.PlayerFragment4;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.MyED;
import com.lorvitor.view.PlayerLandscape;
import com.lorvitor.view.PlayerPortrait;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for tab changes, clicks, list item clicks, keyboard open and
 * close (open and close), touches, Weibo responses, HTTP errors and the player's prepared,
 * completion, error and info events, so all of these land in the methods below.
 */
public class PlayVideoActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, MyED.OnInputToggleListener, View.OnTouchListener, IWeiboHandler.Response, OnHttpError,
        BVideoView.OnPreparedListener,BVideoView.OnCompletionListener,BVideoView.OnErrorListener,BVideoView.OnInfoListener {

    /**
     * The player view; every setVideoPath, seekTo, start and stopPlayback in this class goes
     * through it.
     */
    public BVideoView mVV;
    protected static final String tag = "PlayVideoActivity";
    private TextView mVideoTitle;
    private OrientationEventListener mOrientationListener;
    /**
     * Null until the first onResume reads it with User.readUserInfo. An id of 0 means no account
     * is logged in: store() then asks the user to log in, and getStoreList skips loading
     * favorites.
     */
    public User mUser;
    private View controller;
    /**
     * The what codes for the main-thread handler built in initHandler. They must differ from each
     * other. JUDGE_STORE reuses StoreVideos.ON_GET, so a message with that code reaching this
     * handler from StoreVideos.init runs judgeStore.
     */
    private static final int CHANGE_STATE = 1925;
    private static final int HIDE_CONTROLLER = 8;
    private static final int CONSUME_PLAY_VIDEO = 393;
    private static final int SET_VIDEO_TITLE = 0;
    private static final int SHOW_TOAST = 7;
    private static final int JUDGE_STORE = StoreVideos.ON_GET;
    private static final int SHOW_NOTIFICATION = 137;
    private static final int ON_GETURL_ERROR = 35122;
    private static final int STORE_ENABLED = 86;
    /**
     * true播放2G网络视频
     */
    public static boolean mIgnore2gPlay = false;
    /**
     * true缓存视频
     */
    public static boolean mIgnore2gCache = false;
    private LinearLayout mViewBottom;
    private View mTitleBar;
    private RadioGroup mRadioGroup;
    private ImageButton mReturn;

    private RadioButton mButton1;
    private RadioButton mButton2;
    private RadioButton mButton3;
    private PopupWindow mWindowVideolist;
    private ListView mPlListView;
    private MediaListAdapter mediaAdapter;
    private ImageButton mSharebtn;
    private ImageButton mStorebtn;

    /**
     * The video being shown. It is null when the activity opens for a program without an item,
     * until PlayerFragment3 reports the first item. An empty videoPath means the play URL is not
     * known yet, and getVideoUrl and onResume test for exactly that.
     */
    public PlayerItem mCurPlayer;
    private View mHideInput;
    /**
     * Taken from the "from" and "programid" extras and passed to PlayerFragment1 as string
     * arguments and to PlayerFragment3. A null mProgramid means there is no program: tab 3 becomes
     * "推荐" and the landscape controller hides its episode-list button.
     */
    private Object mFrom;
    private Object mProgramid;
    private FragmentManager fm;
    /**
     * One field holds the transaction each time; every user begins a new one and commits it right
     * away.
     */
    private FragmentTransaction ft;
    private FrameLayout mPlayerContent;
    /**
     * The four tab fragments are created on first use and reused afterwards, so switching back to
     * a tab shows the same instance with its state.
     */
    private PlayerFragment1 fm1;
    private PlayerFragment2 fm2;
    private PlayerFragment3 fm3;
    private PlayerFragment4 fm4;
    /**
     * Set by playVideo and cleared by the return button, the back key, the share button and list
     * clicks. onCompletion advances to the next episode only while it is true.
     */
    private boolean autoCompleted = false;
    /**
     * Set right before a stopPlayback issued here (onPause, pauseVideo, and changeVideo when the
     * player is not idle), so the next onCompletion neither saves the full duration nor
     * auto-advances. onCompletion resets it, so it covers one completion only.
     */
    private boolean ignoreComplete = false;
    /**
     * UMeng event ids: tab changes append the tab index (0–3) to UMengTag2, and favorite and share
     * events use UMengTag0 and UMengTag1.
     */
    private String UMengTag2 = "v2_PlayTabs";
    private String UMengTag0 = "v2_PlayStore";
    private String UMengTag1 = "v2_PlayShare";
    private PlayerPortrait fmCtrlPortrait;
    private PlayerLandscape fmCtrlLandscape;
    /**
     * True when judgeCache found the video among the completed downloads, or after downloadVideo
     * requested one. check2gCache then refuses a second download.
     */
    private boolean mIsCache;
    private List<CacheItem> mCompletedList;
    /**
     * Whether the current video is among the favorites. judgeStore and the add and delete
     * callbacks set it, and store() reads it to decide between deleting and adding.
     */
    private boolean mIsInterest;
    private ShareUtils mShareUtils;
    /**
     * Used only to pass Weibo responses on in initData and onNewIntent; share() builds its own API
     * instance for sending.
     */
    private IWeiboShareAPI wbShareApi;

    /**
     * The order of steps matters. The handler thread and EventHandler must exist before onResume
     * posts EVENT_PLAY. The views must be found before setUpView uses them. `handler` must exist
     * before setUpView, because playSpecialVideo posts to it. initData must fill mCurPlayer before
     * setUpView picks a route from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_playvideo1);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A background looper for EventHandler, which can block in SYNC_Playing.wait() without
        // freezing the UI thread. onDestroy quits it.
        mHandlerThread = new HandlerThread("event handler thread", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mEventHandler = new EventHandler(mHandlerThread.getLooper());
        fm = getSupportFragmentManager();
        initView();
        initHandler();
        initData(savedInstanceState);
        setUpView();
    }

    /**
     * Reads the extras that the previous screen put into DBApplication: the PlayerItem, an
     * optional start position, and the "from" and "programid" values.
     */
    private void initData(Bundle savedInstanceState) {
        wbShareApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        // A Weibo response is handed on here only when the activity is being recreated from saved
        // state. Fresh responses arrive through onNewIntent.
        if (savedInstanceState != null) {
            wbShareApi.handleWeiboResponse(getIntent(), this);
        }
        mCurPlayer = (PlayerItem) DBApplication.getExtra("PlayerItem", true);
        // If the "position" extra is absent, unboxing the null Integer throws, and the catch
        // leaves mLastPos at 0, so playing starts from the beginning.
        try {
            mLastPos = (Integer) DBApplication.getExtra("position", true);
        } catch (Exception e) {
            Utils.log(tag, "position is 0");
        }
        if (mCurPlayer != null) {
            Utils.log(tag, mCurPlayer.videoId);
        }
        mFrom = DBApplication.getExtra("from", true);
        mProgramid = DBApplication.getExtra("programid", true);
    }

    /**
     * The player area gets a 16:9 height from the screen width. A width of 1080 gives 1080 * 9 /
     * 16 = 607, because integer division drops the .5. The video view, the controller and the
     * keyboard-hiding view all send their touches to onTouch.
     */
    private void initView() {
        mVV = (BVideoView) findViewById(R.id.video_view);
        mVV.setOnPreparedListener(this);
        mVV.setOnCompletionListener(this);
        mVV.setOnErrorListener(this);
        mVV.setOnInfoListener(this);
        mVV.showCacheInfo(false);
        
        mViewBottom = (LinearLayout) findViewById(R.id.playvideo_bottom);
        mPlayerContent = (FrameLayout) findViewById(R.id.player_content);
        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mPlayerContent.getLayoutParams();
        lps.width = Utils.SWIDTH;
        lps.height = Utils.SWIDTH * 9 / 16;
        mPlayerContent.setLayoutParams(lps);
        mTitleBar = findViewById(R.id.player_titlebar);
        mVideoTitle = (TextView) findViewById(R.id.title_video);
        mReturn = (ImageButton) findViewById(R.id.titlebar_return);
        mReturn.setOnClickListener(this);
        mHideInput = findViewById(R.id.playvideo_hideinput);
        controller = findViewById(R.id.player_controller);
        mHideInput.setOnTouchListener(this);
        controller.setOnTouchListener(this);
        mVV.setOnTouchListener(this);
        mRadioGroup = (RadioGroup) findViewById(R.id.playvideo_tabs);
        mSharebtn = (ImageButton) findViewById(R.id.share);
        mStorebtn = (ImageButton) findViewById(R.id.interest);
        mRadioGroup.setOnCheckedChangeListener(this);
        mSharebtn.setOnClickListener(this);
        mStorebtn.setOnClickListener(this);
        mButton1 = (RadioButton) findViewById(R.id.playvideo_tab1);
        mButton2 = (RadioButton) findViewById(R.id.playvideo_tab2);
        mButton3 = (RadioButton) findViewById(R.id.playvideo_tab3);
    }

    /**
     * Picks a route to start playing. judgeCache returns false for a null mCurPlayer, so the null
     * check in the second branch is still reached.
     */
    private void setUpView() {
        // Cached route: the local file VIDEO_CACHE_DIR + videoId + ".mp4" starts at once, without
        // a URL request or the mobile-network prompt. It also skips playVideo, so autoCompleted
        // stays false and the orientation listener is not started here.
        if(judgeCache()){
            String path = Utils.VIDEO_CACHE_DIR + mCurPlayer.videoId + ".mp4";
            mVV.setVideoPath(path);
            mVV.showCacheInfo(false);
            mVV.start();
            try {
                ft = fm.beginTransaction();
                fmCtrlPortrait = new PlayerPortrait();
                ft.replace(R.id.player_controller, fmCtrlPortrait);
                ft.commit();
            } catch (Exception e) {
                Utils.log(tag, "setUpView:" + e);
            }
            mVideoTitle.setText(mCurPlayer.title);
            updatePlayer();
            updateTab3();
        }else if (mCurPlayer == null) {
            playSpecialVideo();
        } else {
            getVideoUrl();
            updatePlayer();
            updateTab3();
        }
    }
    /**
     * Disables tabs 2 and 3 with CHANGE_STATE arg1 0 until a video exists. When the program list
     * yields its first item, the callback sets mCurPlayer and posts CHANGE_STATE arg1 1, which
     * re-enables the tabs and runs getVideoUrl, updatePlayer and updateTab3 for that item.
     */
    protected void playSpecialVideo() {
        handler.obtainMessage(CHANGE_STATE, 0, 0).sendToTarget();
        ft = fm.beginTransaction();
        fm3 = new PlayerFragment3();
        fm3.setProgramId(mProgramid, mFrom, new PlayerFragment3.OnGetProgramList() {
            @Override
            public void firstPlayer(PlayerItem item) {
                mCurPlayer = item;
                handler.obtainMessage(CHANGE_STATE, 1, 0).sendToTarget();
            }
        });
        ft.replace(R.id.playvideo_tabs_detail, fm3);
        ft.commit();
        // Because mCurTab is already 3, the updateTab3 call that CHANGE_STATE makes later does not
        // replace this fragment with a new one.
        mCurTab = 3;
    }

    /**
     * 获取视频信息并更新mCurPlayer
     */
    private void updatePlayer() {
        // Fetches the video info and merges the first entry of "videoInfoList" into mCurPlayer in
        // place. An empty array or a missing key throws JSONException, which is only logged, so
        // the old title stays.
        OnHttpResult getInfo = new OnHttpResult() {
            @Override
            public void onGetResult(InputStream stream) {
                String result = StreamUtils.stream2String(stream);
                try {
                    JSONObject obj = new JSONObject(result).getJSONArray("videoInfoList").getJSONObject(0);
                    PlayerItem.parse(obj,mCurPlayer);
                    mCurPlayer.oriVideoId = obj.getString("videoId");
                    // The title is set through `handler`, which was created on the main thread, so
                    // the text views are updated there and not in the HTTP callback.
                    handler.sendEmptyMessage(SET_VIDEO_TITLE);
                } catch (JSONException e) {
                    Utils.log(tag, "updatePlayer:" + e);
                }
            }
        };
        ServiceUtils.getVideoInfo(mCurPlayer.videoId, getInfo,null);
    }
    //第一个tab
    protected void updateTab1() {
        // Tabs 1 to 4 all follow this pattern: the mCurTab check stops a repeated click from
        // replacing a fragment with itself, and the fragment is built on first use only.
        if (mCurTab != 1) {
            ft = fm.beginTransaction();
            if (fm1 == null) {
                fm1 = new PlayerFragment1();
                Bundle bd = new Bundle();
                // Null from or programid values are passed as empty strings, so the fragment
                // always finds both keys.
                bd.putString("from", mFrom == null ? "" : mFrom.toString());
                bd.putString("programId", mProgramid == null ? "" : mProgramid.toString());
                fm1.setArguments(bd);
            }
            ft.replace(R.id.playvideo_tabs_detail, fm1);
            ft.commit();
            mCurTab = 1;
        }
    }
    //第二个tab
    protected void updateTab2() {
        if (mCurTab != 2) {
            ft = fm.beginTransaction();
            if (fm2 == null) {
                fm2 = new PlayerFragment2();
            }
            ft.replace(R.id.playvideo_tabs_detail, fm2);
            ft.commit();
            mCurTab = 2;
        }
    }
    //第三个tab(剧集)
    protected void updateTab3() {
        // Without a program id the new fragment gets no program, and the tab label becomes "推荐".
        // onItemClick and onCompletion compare that label with "剧集" to choose between episode
        // behavior and recommendation behavior.
        if (mCurTab != 3) {
            ft = fm.beginTransaction();
            if (fm3 == null) {
                fm3 = new PlayerFragment3();
                if (mProgramid != null) {
                    fm3.setProgramId(mProgramid, mFrom, null);
                } else {
                    mButton3.setText("推荐");
                }
            }
            ft.replace(R.id.playvideo_tabs_detail, fm3);
            ft.commit();
            mCurTab = 3;
        }
    }
    //第四个tab
    protected void updateTab4() {
        if (mCurTab != 4) {
            ft = fm.beginTransaction();
            if (fm4 == null) {
                fm4 = new PlayerFragment4();
            }
            ft.replace(R.id.playvideo_tabs_detail, fm4);
            ft.commit();
            mCurTab = 4;
        }
    }
    /**
     * Sets the favorite icon and mIsInterest from the local StoreVideos list. A probe StoreItem
     * carrying only the videoId is looked up. store02 marks a favorite and store01 a non-favorite.
     * On an exception the icon and the flag keep their previous values.
     */
    private void judgeStore() {
        try {
            if (mCurPlayer == null) {
                mStorebtn.setImageResource(R.drawable.store01);
                mIsInterest = false;
            } else {
                String videoId = mCurPlayer.videoId;
                StoreItem sItem = new StoreItem();
                sItem.videoId = videoId;
                // 判断是否已收藏
                if (StoreVideos.contains(sItem)) {
                    mStorebtn.setImageResource(R.drawable.store02);
                    mIsInterest = true;
                } else {
                    mStorebtn.setImageResource(R.drawable.store01);
                    mIsInterest = false;
                }
            }
        } catch (Exception e) {
            Utils.log(tag, "judgeStore:" + e);
        }
    }
    /**
     * Looks the current video up in the completed-download list through a probe CacheItem carrying
     * only video_id. It returns false for a null player, for a video that is not downloaded, and
     * for any exception, which is logged.
     */
    private boolean judgeCache(){
        if(mCurPlayer!=null){
            try {
                mCompletedList = DBApplication.getInstance().getCache().getCacheCompletedList();
                CacheItem temp = new CacheItem();
                temp.video_id = mCurPlayer.videoId;
                if(mCompletedList.contains(temp)){
                    mIsCache = true;
                    // An empty videoPath is filled with a fixed non-empty string, so getVideoUrl
                    // skips the URL request and onResume's non-empty check lets EVENT_PLAY start
                    // the player.
                    if(mCurPlayer.videoPath.equals("")){
                        mCurPlayer.videoPath = "com.mivoza";
                    }
                    return true;
                }else{
                    mIsCache = false;
                    return false;
                }
            } catch (Exception e) {
                Utils.log(tag, "judgeCache:" + e);
                return false;
            }
        }else{
            return false;
        }
    }
    
    
    /**
     * The main-thread handler. It is created in initHandler by the no-argument constructor, which
     * binds it to the looper of the thread running onCreate.
     */
    private Handler handler;

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case JUDGE_STORE: {
                    judgeStore();
                    break;
                }
                case SET_VIDEO_TITLE:
                    mVideoTitle.setText(mCurPlayer.title);
                    if (fmCtrlLandscape != null && fmCtrlLandscape.isAdded()) {
                        fmCtrlLandscape.setVideoName(mCurPlayer.title);
                    }
                    break;
                case HIDE_CONTROLLER:
                    controller.setVisibility(View.GONE);
                    break;
                case SHOW_TOAST:
                    // msg.obj carries the toast text; a SHOW_TOAST message without obj would throw
                    // on toString().
                    Toast.makeText(getApplication(), msg.obj.toString(), 1000).show();
                    break;
                case STORE_ENABLED:
                    mStorebtn.setEnabled(true);
                    break;
                case SHOW_NOTIFICATION:
                    // arg1 selects the dialog: 2 asks about playing, 1 asks about caching.
                    showNotification(msg.arg1);
                    break;
                case CONSUME_PLAY_VIDEO:
                    playVideo();
                    break;
                // arg1 0 disables tabs 2 and 3. arg1 1 enables them and loads the video that is
                // now in mCurPlayer; any other value only enables the tabs.
                case CHANGE_STATE:
                    boolean enabled = msg.arg1 == 0 ? false : true;
                    mButton2.setEnabled(enabled);
                    mButton3.setEnabled(enabled);
                    if (msg.arg1 == 1) {
                        getVideoUrl();
                        updatePlayer();
                        updateTab3();
                    }
                    break;
                case ON_GETURL_ERROR:
                    Toast.makeText(PlayVideoActivity.this, "请求播放视频失败,请稍后再试!", 1000).show();
                    break;
                default:
                    break;
                }
            }
        };
    }
    
    /**
     * 显示电视剧集的列表
     */
    public void showVideoList() {
        // fm3 must already exist (set up by playSpecialVideo or updateTab3). A null list shows
        // nothing.
        List<PlayerItem> list = fm3.getPlayList();
        if (list != null) {
            showList(list);
        }
    }
    /**
     * 2G/3G网络提醒用户
     */
    protected void check2gPlay(){
        //判断是否是手机网络,是否禁止了2G网络播放视频,是否记住不再提示了
        if (Phone.getNetType(this).equals("MOBILE") && UserSettings.readSettings(this, 2).equals("true") && !mIgnore2gPlay) {
            // Playing waits for the dialog. OK posts CONSUME_PLAY_VIDEO, and cancel leaves the
            // video unplayed.
            handler.sendMessage(handler.obtainMessage(SHOW_NOTIFICATION, 2, 0));
        } else {
            // Posting instead of calling playVideo keeps playing on the main thread even when this
            // runs in the URL callback. onPause removes a queued CONSUME_PLAY_VIDEO, so a start
            // that is still pending is dropped while paused.
            handler.sendEmptyMessage(CONSUME_PLAY_VIDEO);
        }
    }
    /**
     * 弹出2G/3G网络确认对话框
     * @param index 2为继续播放, 1为继续缓存
     */
    protected void showNotification(final int index) {
        // While paused no dialog is shown at all, so for index 2 the video does not start until
        // something triggers it again.
        if (!isPause) {
            String t = "请确认网络!";
            String m = "";
            if (index == 2) {
                m = "当前是2G/3G网络,请确认是否继续播放!";
            } else if(index == 1){
                m = "当前是2G/3G网络,请确认是否继续缓存视频!";
            }
            new DialogUtils(this, t, m, false) {
                @Override
                public void onClick(View v) {
                    dismiss();
                    switch (v.getId()) {
                    case R.id.ok:
                        if(index ==2){
                            // The flag is static, so after one confirmation the prompt is skipped
                            // for every later video in the same process.
                            mIgnore2gPlay = true;
                            handler.sendEmptyMessage(CONSUME_PLAY_VIDEO);
                        }else if(index ==1 ){
                            mIgnore2gCache = true;
                        }
                        break;
                    case R.id.cancle:
                        // For the cache prompt, check2gCache has already called downloadVideo by
                        // the time the user answers, so cancel broadcasts "CalcleCache" with the
                        // videoId to withdraw that request.
                        if (index == 1) {
                            Intent i = new Intent(getBaseContext(), AppBroadCast.class);
                            i.setAction("CalcleCache");
                            i.putExtra("videoId", mCurPlayer.videoId);
                            sendBroadcast(i);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }.show();
        }
    }

    /**
     * 根据videoId获取播放地址
     */
    private void getVideoUrl() {
        // A non-empty path, whether local or fetched before, skips the request. mCurPlayer must
        // not be null here.
        if(!"".equals(mCurPlayer.videoPath)){
            check2gPlay();
            return;
        }
        OnHttpResult l_ok = new OnHttpResult() {
            @Override
            public void onGetResult(InputStream stream) {
                String result = StreamUtils.stream2String(stream);
                // A null, empty or "false" body counts as failure: a toast is shown and playing
                // never starts.
                if(result==null||"".equals(result)||"false".equals(result)){
                    handler.sendEmptyMessage(ON_GETURL_ERROR);
                    return;
                }
                mCurPlayer.videoPath = result;
                check2gPlay();
            }
        };
        OnHttpError l_error = new OnHttpError() {
            @Override
            public void onGetError(String error) {
                handler.sendEmptyMessage(ON_GETURL_ERROR);
            }
        };
        ServiceUtils.getVideoUrl(mCurPlayer.videoId, "", l_ok, l_error);
    }
    /**
     * 播放视频
     */
    private void playVideo() {
        Utils.log(tag, mCurPlayer.videoPath);
        // Only the first call creates and enables the listener; later calls find it already there.
        startOrientationListener();
        mVV.setVideoPath(mCurPlayer.videoPath);
        // A handed-in position is where playing starts; changeVideo clears it for a fresh video.
        if (mLastPos > 0) {
            mVV.seekTo(mLastPos);
        }
        mVV.start();
        try {
            ft = fm.beginTransaction();
            // mIsLand, kept by the orientation logic, picks which controller fragment fills the
            // overlay.
            if (!mIsLand) {
                if (fmCtrlPortrait == null) {
                    fmCtrlPortrait = new PlayerPortrait();
                }
                // Replacing the controller that is already there would also remove the tab fragment.
                if (!fmCtrlPortrait.isAdded()) {
                    ft.replace(R.id.player_controller, fmCtrlPortrait);
                }
            } else {
                if (fmCtrlLandscape == null) {
                    fmCtrlLandscape = new PlayerLandscape();
                }
                if (!fmCtrlLandscape.isAdded()) {
                    ft.replace(R.id.player_controller, fmCtrlLandscape);
                }
            }
            ft.commit();
        } catch (Exception e) {
            Utils.log(tag, "playVideo:" + e);
        }
        // Marks this as a start that may auto-advance when it completes.
        autoCompleted = true;
    }
    /**
     * Shows the episode list as a popup docked on the right of the player. Its width is 2/5 of
     * SHEIGHT, so 1920 gives 768.
     */
    private void showList(List<PlayerItem> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        // The popup and its ListView are built once and reused on later calls.
        if (mWindowVideolist == null) {
            mWindowVideolist = new PopupWindow(PlayVideoActivity.this);
            mWindowVideolist.setFocusable(true);
            mWindowVideolist.setOutsideTouchable(true);
            mWindowVideolist.setBackgroundDrawable(new BitmapDrawable());
            mWindowVideolist.setWidth(Utils.SHEIGHT * 2 / 5);
            mWindowVideolist.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            View v = getLayoutInflater().inflate(R.layout.playvideo_playlist, null);
            mWindowVideolist.setContentView(v);
            mPlListView = (ListView) v.findViewById(R.id.playlist_listview);
        }
        // The adapter is built only once, from the titles of the first list passed in; later calls
        // reuse it as it is.
        if(mediaAdapter==null){
            List<String> ls = new ArrayList<String>();
            for (PlayerItem i : list) {
                ls.add(i.title);
            }
            mediaAdapter = new MediaListAdapter(ls,this);
        }
        mPlListView.setAdapter(mediaAdapter);
        mPlListView.setOnItemClickListener(PlayVideoActivity.this);
        mWindowVideolist.showAtLocation(mVV, Gravity.RIGHT, 0, 0);
        // lv3_sp is -1 until an episode has been chosen from a list.
        mediaAdapter.setChecked(lv3_sp);
    }
    /**
     * Switches to another item. show == true keeps fm3's list as it is (episode mode, or a choice
     * made from the popup), while false makes fm3 reload its list for the new item.
     */
    protected void changeVideo(PlayerItem item,boolean show) {
        // A player that is not IDLE will report a completion because of the stopPlayback below.
        // Marking it here keeps that completion from saving the full duration or advancing.
        ignoreComplete = mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE;
        mVV.stopPlayback();
        mCurPlayer = item;
        // A new video starts from 0, not from the position of the previous one.
        mLastPos = 0;
        // getVideoUrl starts playing, through check2gPlay and playVideo. The other calls refresh
        // the metadata, the cache state, the favorite state and the tabs that depend on the
        // current video.
        getVideoUrl();
        updatePlayer();
        judgeCache();
        judgeStore();
        if(fm2!=null){
            fm2.changePlayer();
        }
        if(!show){
            if(fm3!=null){
                fm3.updateList();
            }
        }
        if(fm4!=null){
            fm4.notifyVideoChanged();
        }
    }
    /**
     * Builds the post text from a fixed prefix, the share URL and "?uid=<user id>&to=Sina" as a
     * query. If the Weibo app is missing, a download listener is registered before the request is
     * sent.
     */
    private void share(String url) {
        String appName = getResources().getString(R.string.app_name);
        String pre ="我在"+appName+"发现了一个视频，分享给大家感受一下。@示例小组 ";
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        if (!mWeiboShareAPI.isWeiboAppInstalled()) {
            IWeiboDownloadListener l = new IWeiboDownloadListener() {
                @Override
                public void onCancel() {}
            };
            mWeiboShareAPI.registerWeiboDownloadListener(l);
        }
        if (mWeiboShareAPI.checkEnvironment(true)) {
            mWeiboShareAPI.registerApp();
        }
        final WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = pre+url+"?uid="+mUser.id+"&to=Sina";
        weiboMessage.textObject = textObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
        // Records the share with the server. The success body is ignored, and errors go to this
        // activity's onGetError, which only logs them.
        ServiceUtils.saveShareRecord(mCurPlayer.videoId, ""+mUser.id, "Sina", new OnHttpResult() {
            @Override
            public void onGetResult(InputStream stream) {
                
            }
        },this);
    }
    /**
     * Runs on the main thread, created with the activity. It receives the body from getShareUrl in
     * msg.obj, turns it into a share URL and posts it.
     */
    private final Handler mShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String url = ServiceUtils.generateShareUrl(msg.obj.toString());
            share(url);
        }
    };
    private void getShareUrl() {
        OnHttpResult shareUrl = new OnHttpResult() {
            @Override
            public void onGetResult(InputStream stream) {
                String result = StreamUtils.stream2String(stream);
                // A body shorter than five characters is dropped, and nothing is shared.
                if (result.length() >= 5) {
                    mShareHandler.sendMessage(mShareHandler.obtainMessage(0, result));
                }
            }
        };
        ServiceUtils.getShare(mCurPlayer.videoId, "Sina", shareUrl, null);
    }
    
    /**
     * With no account (id 0) a dialog offers to open WXEntryActivity for logging in. Otherwise the
     * click toggles the favorite on the server and records a UMeng event.
     */
    protected void store(){
        if(mUser.id ==0){
            String m = "当前无登录账户,如果想收藏视频,请先登录!";
            new DialogUtils(this, "提示!", m, false) {
                @Override
                public void onClick(View v) {
                    dismiss();
                    switch (v.getId()) {
                    case R.id.ok:
                        Intent i = new Intent(getApplication(), WXEntryActivity.class);
                        startActivity(i);
                        break;
                    default:
                        break;
                    }
                }
            }.show();
        }else{
            if (mIsInterest) {
                UMeng.onEvent(this, UMengTag0, UMengTag0, "删除收藏");
                deleteStore_net();
            } else {
                UMeng.onEvent(this, UMengTag0, UMengTag0, "添加收藏");
                addStore_net();
            }
        }
    }
    /**
     * Scans the local favorites for the current videoId and deletes the first match on the server
     * by its store_id. If nothing matches, nothing is sent. Only a successful response updates the
     * icon, the flag and the local list.
     */
    private void deleteStore_net() {
        for (int i = 0; i < StoreVideos.getList().size(); i++) {
            StoreItem sItem = StoreVideos.get(i);
            if (sItem.videoId.equals(mCurPlayer.videoId)) {
                int storeid = sItem.store_id;
                OnHttpResult l_ok = new OnHttpResult() {
                    @Override
                    public void onGetResult(InputStream result) {
                        mStoreHandler.sendEmptyMessage(0);
                        mIsInterest = false;
                        StoreVideos.delete(sItem);
                    }
                };
                ServiceUtils.deleteStore(storeid, l_ok, null);
                break;
            }
        }
    }
    /**
     * On success, a StoreItem copied from the current player's fields is added locally, and the
     * icon becomes the favorite icon.
     */
    private void addStore_net() {
        if (mCurPlayer == null || mUser == null) {
            return;
        }
        OnHttpResult l_ok = new OnHttpResult() {
            @Override
            public void onGetResult(InputStream stream) {
                String result = StreamUtils.stream2String(stream);
                StoreItem i = new StoreItem();
                // The response body must be the numeric store id. Any other body (e.g. "false")
                // adds nothing.
                try {
                    i.store_id = Integer.valueOf(result);
                } catch (NumberFormatException e) {
                    return;
                }
                i.videoId = mCurPlayer.videoId;
                i.duration = mCurPlayer.duration;
                i.view_count = mCurPlayer.watch;
                i.title = mCurPlayer.title;
                i.picurl = mCurPlayer.picurl;
                StoreVideos.add(i);
                mIsInterest = true;
                mStoreHandler.sendEmptyMessage(1);
            }
        };
        if (mCurPlayer != null && mUser != null) {
            ServiceUtils.addStore(mCurPlayer.videoId, mUser.id, l_ok,null);
        }
    }

    /**
     * what 0 follows a removal and what 1 follows an addition. Each sets the icon and shows a
     * toast on the main thread.
     */
    private Handler mStoreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String m = "";
            switch (msg.what) {
            case 0:
                mStorebtn.setImageResource(R.drawable.store01);
                m = "已取消收藏";
                break;
            case 1:
                mStorebtn.setImageResource(R.drawable.store02);
                m = "已加入收藏";
                break;
            }
            Toast.makeText(getApplication(), m, 1500).show();
        }
    };

    /**
     * Set in onPause and cleared in onResume. While it is set, the network dialogs and the layout
     * switches do nothing.
     */
    protected boolean isPause = false;
    /**
     * Index of the chosen item in fm3's list. -1 means none has been chosen.
     */
    private int lv3_sp = -1;
    private EventHandler mEventHandler;
    private HandlerThread mHandlerThread;
    /**
     * IDLE at first and after an error or completion, PREPARING after EventHandler starts the
     * player, and PREPARED after onPrepared.
     */
    private enum PLAYER_STATUS{
        PLAYER_IDLE,
        PLAYER_PREPARING,
        PLAYER_PREPARED
    };
    private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
    /**
     * Monitor shared by EventHandler, which waits for IDLE, and by onError and onCompletion, which
     * set IDLE and notify.
     */
    private final Object SYNC_Playing = new Object();
    private final int EVENT_PLAY = 0;

    /**
     * 检测缓存视频
     */
    public void check2gCache() {
        // 重复下载
        if (mIsCache) {
            Toast.makeText(this, getString(R.string.cache_repet), 1000).show();
        } else {
            // 判断是否是手机,弹出提醒对话框
            if (Phone.getNetType(this).equals("MOBILE")) {
                // Settings entry 1 equal to "false" triggers the mobile-network prompt.
                String s = UserSettings.readSettings(this, 1);
                if ("false".equals(s)) {
                    handler.sendMessage(handler.obtainMessage(SHOW_NOTIFICATION, 1, 0));
                }
            }
            // The download is requested whether or not the prompt was posted; the prompt's cancel
            // withdraws it afterwards.
            downloadVideo();
        }
    }

    /**
     * Hands mCurPlayer to AppBroadCast through the "CacheVideo" extra, then sends the broadcast.
     * Setting mIsCache makes check2gCache refuse a second request for this video.
     */
    private void downloadVideo() {
        Intent i = new Intent(this, AppBroadCast.class);
        i.setAction("CacheVideo");
        DBApplication.putExtra("CacheVideo", mCurPlayer);
        sendBroadcast(i);
        mIsCache = true;
        Toast.makeText(this, getString(R.string.cache_normal), 1000).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        // Only a prepared player has a position worth keeping. Its stop is marked with
        // ignoreComplete, so the completion it causes does not record the full duration.
        if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            mLastPos = mVV.getCurrentPosition();
            ignoreComplete = true;
            mVV.stopPlayback();
        }
        // Saves mLastPos even when the player was not prepared, so that record holds whatever
        // position was set before, or 0.
        savePlayRecord(mLastPos);
        MobclickAgent.onPageEnd("" + this.getClass().getName());
        MobclickAgent.onPause(this);
        if (handler != null) {
            handler.removeMessages(CONSUME_PLAY_VIDEO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        // -1 stands for "no user read yet", so the first resume always refreshes the favorites.
        // Later resumes refresh them only when the account changed or the local list is empty.
        int i = mUser == null ? -1 : mUser.id;
        //读取用户信息
        mUser = User.readUserInfo(this);
        if (i != mUser.id || StoreVideos.getList().size() == 0) {
            getStoreList();
        }
        // Playing resumes only when the path is known. EventHandler then waits for IDLE and seeks
        // to mLastPos.
        if(mCurPlayer != null && !mCurPlayer.videoPath.equals("")){
            mEventHandler.sendEmptyMessage(EVENT_PLAY);
        } 
        MobclickAgent.onPageStart("" + this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    /**
     * Loads the favorites from the server when the local list is empty and a user is logged in.
     * Otherwise the favorite icon is re-checked against the list already held.
     */
    private void getStoreList() {
        if (StoreVideos.getList().size() <= 0 && mUser.id !=0) {
            new StoreVideos().init(mUser.id, handler);
        } else {
            handler.sendEmptyMessage(JUDGE_STORE);
        }
    }

    /**
     * 0 before any tab is shown. 1 to 4 says which tab fragment fills playvideo_tabs_detail.
     */
    private int mCurTab = 0;
    private boolean mIsLand = false;
    /**
     * True after a manual switch (back key, forceFullScreen or forceExitFullScreen) until the
     * sensor next reaches the zone that matches it.
     */
    private boolean mClick = false;
    /**
     * mClickLand false means a forced landscape that a portrait sensor reading must not undo;
     * mClickPort false means a forced portrait that a landscape reading must not undo.
     */
    private boolean mClickLand = true;
    private boolean mClickPort = true;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        hideInputIfOpen();  //隐藏输入法
        int i = -1;
        // Tab changes do nothing until a video exists, so tab clicks before playSpecialVideo gets
        // its first item are ignored.
        if(mCurPlayer!=null){
            switch (checkedId) {
            case R.id.playvideo_tab1:
                updateTab1();
                i = 0;
                break;
            case R.id.playvideo_tab2:
                updateTab2();
                i = 1;
                break;
            case R.id.playvideo_tab3: //剧集
                updateTab3();
                i = 2;
                break;
            case R.id.playvideo_tab4:
                updateTab4();
                i = 3;
                break;
            default:
                break;
            }
            // For example tab 3 sends "v2_PlayTabs2". An unknown id sends the suffix -1.
            UMeng.onEvent(this, UMengTag2+i);
        }
    }
    /**
     * 隐藏输入法  true代表输入法打开并收起
     */
    protected boolean hideInputIfOpen() {
        boolean result = false;
        // Acts only when the window's soft input mode is SOFT_INPUT_STATE_UNSPECIFIED, and reports
        // true only when it asked the keyboard to hide.
        if(getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED){
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
            if(inputManager.isActive()) {
                View view = getWindow().peekDecorView();
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_return: {
            autoCompleted = false;
            finish();
            break;
        }
        case R.id.share_sina: {
            // Playing stops and the position is saved before the Weibo flow, and the next onResume
            // seeks back to that position.
            pauseVideo();
            mShareUtils.hide();
            getShareUrl();
            UMeng.onEvent(this, UMengTag1, UMengTag1, "sina");
            break;
        }
        case R.id.interest: {
            // The button stays disabled for 2000 ms until STORE_ENABLED arrives, so quick repeated
            // taps cannot send a second add or delete request during that time.
            mStorebtn.setEnabled(false);
            handler.sendEmptyMessageDelayed(STORE_ENABLED, 2000);
            store();
            break;
        }
        case R.id.share: {
            autoCompleted = false;
            showShareList();
            break;
        }
        default:
            break;
        }
    }

    private OrientationEventListener initOrientationListener() {
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int rotation) {
                    // Degrees from the sensor. 0–30 or ≥330 counts as portrait and 230–310 as
                    // landscape. Any other value, including the unknown (-1) reported when the
                    // device lies flat, changes nothing, so a small tilt does not flip the state.
                    // A turn that flips mIsLand also switches the layout; playVideo reads mIsLand
                    // to pick the controller.
                    if ((rotation >= 0 && rotation <= 30) || (rotation >= 330)) {
                        // Example: forceFullScreen leaves mClick true and mClickLand false, so a
                        // portrait reading of 10 returns early and stays in landscape. A reading
                        // of 270 then sets mClickLand and clears mClick, and from then on a
                        // portrait reading exits landscape as usual.
                        if(mClick){
                            if(mIsLand&&!mClickLand){
                                return;
                            }
                            mClickPort = true;
                            mClick = false;
                            if(mIsLand) exitLandscape(true);
                            mIsLand = false;
                        }else if(mIsLand){
                            exitLandscape(true);
                            mIsLand = false;
                            mClick = false;
                        }
                    } else if ((rotation >= 230) && (rotation <= 310)) {
                        // Mirrors the portrait case: after the back key or forceExitFullScreen
                        // (mClickPort false), landscape readings are ignored until the device has
                        // reached the portrait zone once.
                        if(mClick){
                            if(!mIsLand && !mClickPort){
                                return;
                            }
                            mClickLand = true;
                            mClick = false;
                            if(!mIsLand) gotoLandscape();
                            mIsLand = true;
                        }else if(!mIsLand){
                            gotoLandscape();
                            mIsLand = true;
                            mClick = false;
                        }
                    }
                }
            };
        }
        return mOrientationListener;
    }

    /**
     * Creates and enables the listener on the first call only. It stays enabled until the back key
     * finishes the activity or onDestroy disables it.
     */
    protected void startOrientationListener() {
        if (mOrientationListener == null) {
            initOrientationListener();
            mOrientationListener.enable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        // Ends the background looper that EventHandler runs on.
        mHandlerThread.quit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {   //返回键
            // In landscape, back returns to portrait and clears mClickPort, so the sensor does not
            // swing back into landscape before the device has been held in portrait.
            if (mIsLand) {
                mClick = true;
                exitLandscape(true);
                mIsLand = false;
                mClickPort = false;
            } else {
                if (mOrientationListener != null) {
                    mOrientationListener.disable();
                }
                autoCompleted = false;
                finish();
            }
        }
        return false;
    }

    /**
     * Position passed to seekTo before a start. It comes from the "position" extra, onPause or
     * pauseVideo, and is cleared by changeVideo and onPrepared.
     */
    private int mLastPos = 0;

    /**
     * Builds a play-history entry for the current video at the given position, passes it through
     * the "SavePlayRecord" extra and asks AppBroadCast to store it. It does nothing without a
     * current video.
     */
    private void savePlayRecord(int length) {
        if (mCurPlayer != null) {
            String videoId = mCurPlayer.videoId;
            long datetime = System.currentTimeMillis();
            PlayRecordItem item = new PlayRecordItem();
            item.videoId = videoId;
            item.position = length;
            item.datetime = datetime;
            item.picurl = mCurPlayer.picurl;
            item.title = mCurPlayer.title;
            item.duration = mCurPlayer.duration;
            DBApplication.putExtra("SavePlayRecord", item);
            Intent i = new Intent(this, AppBroadCast.class);
            i.setAction("SavePlayRecord");
            sendBroadcast(i);
        }
    }
    
    /**
     * 切换竖屏状态
     */
    private void exitLandscape(boolean request) {
        // Ignored while paused. The popup episode list is dismissed first because it only belongs
        // to landscape.
        if (!isPause) {
            try {
                if (mWindowVideolist != null && mWindowVideolist.isShowing()) {
                    mWindowVideolist.dismiss();
                }
                setFullScreen(false);
                // One pixel taller than the height initView sets: a width of 1080 gives 607 + 1 =
                // 608.
                int height = (Utils.SWIDTH * 9 / 16) + 1;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.SWIDTH, height);
                mPlayerContent.setLayoutParams(params);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mViewBottom.setVisibility(View.VISIBLE);
                mTitleBar.setVisibility(View.VISIBLE);
                ft = fm.beginTransaction();
                if (fmCtrlPortrait == null) {
                    fmCtrlPortrait = new PlayerPortrait();
                }
                ft.replace(R.id.player_controller, fmCtrlPortrait);
                ft.commit();
            } catch (Exception e) {
                Utils.log(tag, "exitLandscape:" + e);
            }
        }
    }
    /**
     * A manual switch to full screen. mClickLand is cleared so the next portrait sensor reading
     * does not undo it at once.
     */
    public void forceFullScreen(){
        mClick = true;
        gotoLandscape();
        mIsLand = true;
        mClickLand = false;
    }
    /**
     * A manual return to portrait. mClickPort is cleared so a landscape sensor reading does not
     * undo it at once.
     */
    public void forceExitFullScreen(){
        mClick = true;
        exitLandscape(true);
        mIsLand = false;
        mClickPort = false;
    }
    /**
     * Ignored while paused. The share popup is hidden, the bottom tabs and the title bar are
     * removed, and the player gets the rotated screen size, so a 1080x1920 portrait screen gives a
     * 1920x1080 player.
     */
    private void gotoLandscape() {
        if (!isPause) {
            if(mShareUtils!=null){
                mShareUtils.hide();
            }
            setFullScreen(true);
            mViewBottom.setVisibility(View.GONE);
            mTitleBar.setVisibility(View.GONE);
            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mPlayerContent.getLayoutParams();
            lps.width = Utils.SHEIGHT;
            lps.height = Utils.SWIDTH;
            mPlayerContent.setLayoutParams(lps);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            try {
                ft = fm.beginTransaction();
                if (fmCtrlLandscape == null) {
                    fmCtrlLandscape = new PlayerLandscape();
                }
                ft.replace(R.id.player_controller, fmCtrlLandscape);
                ft.commit();
            } catch (Exception e) {
                Utils.log(tag, "gotoLandscape:" + e);
            }
            // The episode-list button appears only when a program id exists.
            fmCtrlLandscape.showVideosListBtn(mProgramid == null?false:true);
        }
    }

    private void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Leaving full screen clears FLAG_FULLSCREEN through the attributes and also clears
            // FLAG_LAYOUT_NO_LIMITS.
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo client returns its result as a new intent to this activity, and
        // handleWeiboResponse reports it to onResponse.
        if(wbShareApi != null) {
            wbShareApi.handleWeiboResponse(intent, this);
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        
    }
    /**
     * Only with a current video. The ShareUtils popup, anchored to the share button, is created
     * once and reused.
     */
    protected void showShareList(){
        if(mCurPlayer != null){
            if (mShareUtils == null) {
                mShareUtils = new ShareUtils(this,mSharebtn);
            }
            mShareUtils.showShareList();
            UMeng.onEvent(this, UMengTag1, UMengTag1, "-1");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        autoCompleted = false;
        // The history of the video being left is saved at its current position before the switch.
        savePlayRecord(mVV.getCurrentPosition());
        switch (parent.getId()) {
        case PlayerFragment3.id: {
            PlayerItem item = (PlayerItem) parent.getAdapter().getItem(position);
            // A click on the video that is already playing, at the same index, is ignored, so it
            // does not restart.
            if (mCurPlayer != null && item != null && item.videoId.equals(mCurPlayer.videoId) && lv3_sp == position) {
                break;
            }
            lv3_sp = position;
            // 剧集模式下不刷新第三个tab的列表
            boolean show = false;
            if ("剧集".equals(mButton3.getText().toString())) {
                show = true;
            }
            changeVideo(item, show);
            Utils.log(tag, "position:" + lv3_sp);
            fm3.setItemChecked(position, true);
            break;
        }
        case R.id.playlist_listview: {
            // The popup list mirrors fm3's play list, so the same index selects the item in both
            // lists.
            PlayerItem item = fm3.getPlayList().get(position);
            if (mCurPlayer != null && item != null && item.videoId.equals(mCurPlayer.videoId) && lv3_sp == position) {
                break;
            }
            lv3_sp = position;
            mWindowVideolist.dismiss();
            mediaAdapter.setChecked(position);
            changeVideo(item, true);
            fm3.setItemChecked(position);
            break;
        }
        default:
            break;
        }
    }

    /**
     * open and close come from the keyboard-aware input view (MyED) and are passed to
     * mInputHandler, so the view changes run on the main thread.
     */
    @Override
    public void open() {
        mInputHandler.sendEmptyMessage(0);
    }
    @Override
    public void close() {
        mInputHandler.sendEmptyMessage(1);
    }
    /**
     * what 0 (keyboard opening) hides the title bar and disables tabs 1 and 3. what 1 restores
     * them, except in landscape. Then fm2 is told to drop its adapter after 150 ms and set it back
     * after 300 ms, with arg1 1 for open or 2 for closed.
     */
    Handler mInputHandler = new Handler(){
        public void handleMessage(Message msg){
            int i = -1;
            if(msg.what==0){  //打开
                mTitleBar.setVisibility(View.GONE);
                mButton1.setEnabled(false);
                mButton3.setEnabled(false);
                i = 1;
            }else if(msg.what==1){
                if(mIsLand){
                    return;
                }
                mTitleBar.setVisibility(View.VISIBLE);
                mButton1.setEnabled(true);
                mButton3.setEnabled(true);
                i = 2;
            }
            if(fm2!=null){
                if(fm2.handler!=null){
                    fm2.handler.sendEmptyMessageDelayed(PlayerFragment2.REMOVE_ADAPTER, 150);
                    fm2.handler.sendMessageDelayed(fm2.handler.obtainMessage(PlayerFragment2.SET_ADAPTER, i, 0), 300);
                }
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is handled; every other action returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
            case R.id.video_view: {
                if(controller.getVisibility()!=View.VISIBLE){
                    controller.setVisibility(View.VISIBLE);
                    // Removing the pending hide first restarts the 3000 ms timer, so the
                    // controller stays visible for three seconds after the last tap.
                    handler.removeMessages(HIDE_CONTROLLER);
                    handler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 3000);
                }
                // Returning false for the video view lets the view go on with its own touch
                // handling. The controller returns true and consumes the tap.
                return false;
            }
            case R.id.player_controller: {
                if(controller.getVisibility()==View.VISIBLE){
                    controller.setVisibility(View.GONE);
                }else{
                    controller.setVisibility(View.VISIBLE);
                    handler.removeMessages(HIDE_CONTROLLER);
                    handler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 3000);
                }
                return true;
            }
            default:
                // Any other view, such as the keyboard-hiding area: a tap hides an open keyboard
                // and, in portrait, brings the title bar back.
                if (hideInputIfOpen() && !mIsLand) {
                    mTitleBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public void onGetError(String error) {
        // Receives the HTTP errors this activity is registered for, such as the share-record
        // request, and only logs them.
        Utils.log(tag, "onGetError:"+error);
    }
    public void setVideoTitle(){
        if(mCurPlayer!=null&&mVideoTitle!=null){
            mVideoTitle.setText(""+mCurPlayer.title);
        }
    }

    @Override
    public boolean onInfo(int arg0, int arg1) {
        return false;
    }

    /**
     * Sets IDLE and wakes an EventHandler blocked on SYNC_Playing, so a queued EVENT_PLAY can go
     * ahead after a failure.
     */
    @Override
    public boolean onError(int arg0, int arg1) {
        synchronized (SYNC_Playing) {
            mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
            SYNC_Playing.notify();
        }
        return true;
    }

    @Override
    public void onCompletion() {
        synchronized (SYNC_Playing) {
            mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
            SYNC_Playing.notify();
        }
        // Completion records the full duration as the position; a completion caused by our own
        // stopPlayback (ignoreComplete) neither records nor advances.
        if (!ignoreComplete) savePlayRecord(mVV.getDuration());
        // Auto-advance needs all of these: autoCompleted was set by playVideo and not cleared by
        // back, share or a list click; this is not the completion skipped by ignoreComplete; and
        // tab 3 is in "剧集" mode.
        if(autoCompleted&&!ignoreComplete){
            // Example: with the list [A, B, C] and B playing, j is 1 and 1 < 2, so C starts and
            // index 2 is checked. With C playing, j is 2, which is not below 2, so playing stops
            // at the end of the list.
            if("剧集".equals(mButton3.getText())){
                List<PlayerItem> l = fm3.getPlayList();
                int j = l.indexOf(mCurPlayer);
                if(j!=-1 && j<l.size()-1){
                    if (!mVV.isPlaying()) {
                        changeVideo(l.get(j + 1),true);
                        fm3.setItemChecked(j + 1);
                    }
                }
            }
        }
        // Reset after every completion, so a flag set by one stop never suppresses a later natural
        // end.
        ignoreComplete = false;
    }

    @Override
    public void onPrepared() {
        // Once prepared, onPause and pauseVideo can read the position, and changeVideo marks its
        // stop with ignoreComplete.
        mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
        mLastPos = 0;
    }

    /**
     * Stops playing rather than pausing. The position kept in mLastPos lets the next EVENT_PLAY,
     * posted by onResume, seek back to it. The play record is saved at that position.
     */
    public void pauseVideo(){
        if(mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED){
            mLastPos = mVV.getCurrentPosition();
            ignoreComplete = true;
            mVV.stopPlayback();
        }
        savePlayRecord(mLastPos);
    }
    /**
     * Runs on mHandlerThread. It blocks there until the player is idle, then seeks and starts.
     */
    class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PLAY:{
                    // 等待播放器回到空闲状态后再开始播放
                    synchronized (SYNC_Playing) {
                        // Checked under the lock that onError and onCompletion take to set IDLE
                        // and notify(), so a notify() between the check and wait() is not lost.
                        // Until then this thread stays blocked, and any later EVENT_PLAY queues
                        // behind it.
                        if (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                            try {
                                SYNC_Playing.wait();
                                Log.e("tag", "wait player status to idle");
                            } catch (InterruptedException e) {
                                Log.e("tag", "InterruptedException:" + e);
                            }
                        }
                    }
                    // mLastPos holds the position saved in onPause or passed in through the
                    // "position" extra. onPrepared clears it once playing has started from it, so
                    // a path that playVideo sets later still gets it and the next start begins
                    // from 0.
                    if (mLastPos > 0) {
                        mVV.seekTo(mLastPos);
                    }
                    mVV.start();
                    // PREPARING marks a start issued here, until onPrepared, onError or
                    // onCompletion changes the state again.
                    mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                    break;
                }
                default:
                    break;
            }
        }
    }
}
