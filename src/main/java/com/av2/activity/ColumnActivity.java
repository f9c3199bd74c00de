/*
 * Shows one column: a header with its picture, name and description, a subscribe toggle, and three
 * paged lists of shows, specials and videos. The ColumnItem comes from DBApplication's extras in
 * onCreate; if its three counts are all zero, the full column info is fetched first. onResume
 * requests the first page of each empty list, and the three load-more buttons request later pages.
 * Each HTTP callback fills a shared list and then posts a message to the handler, so adapters and
 * views are only touched inside handleMessage, on the thread that built the handler in onCreate.
 */
package com.av2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.av2.adapter.ColumnShowAdapter;
import com.av2.adapter.ColumnVideoAdapter;
import com.av2.app.IntColumn;
import com.av2.item.ColumnItem;
import com.av2.item.ShowItem;
import com.av2.item.VideoItem;
import com.av2.net.V2HTTP;
import com.av2.view.StickyLayout;
import com.av2.view.StickyLayout.OnGiveUpTouchEventListener;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.commonutils.DialogUtils;
import com.lorvitor.entity.PlayerItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnGiveUpTouchEventListener {
	protected String tag = "ColumnActivity";
	private ColumnItem columnItem;
	private Handler handler;
	/**
	 * Message codes for the handler; ON_HTTP_ERROR carries the failing list in arg1: 1 for shows,
	 * 2 for specials, 3 for videos.
	 */
	private static final int ON_GETCOLUMN_INFO = 0;
	private static final int ON_GET_VIDEOS = 1;
	private static final int ON_GET_SPECIAL = 2;
	private static final int ON_GET_SHOW = 3;
	private static final int ON_HTTP_ERROR = 4;
	private ImageView mColumnIvBg;
	private ImageView mColumnIv;
	private TextView mTitle;
	private RadioButton mReg;
	private ScrollView mScrollView;
	private StickyLayout mStickLayout;
	private TextView mName;
	private TextView mDesc;
	private ListView mListView1;
	private ListView mListView2;
	private ListView mListView3;
	private Button mMore1;
	private Button mMore2;
	private Button mMore3;
	private TextView mT1;
	private TextView mT2;
	private TextView mT3;
	/**
	 * Pixel sizes for the two spans in setColumnTitle: mTSize1 for the two-character label,
	 * mTSize2 for the count text after it.
	 */
	private int mTSize1;
	private int mTSize2;

	/**
	 * The HTTP callbacks append pages here; the adapters are built on these same list objects, so
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private List<VideoItem> videoList = new ArrayList<VideoItem>();
	private List<ShowItem> showList = new ArrayList<ShowItem>();
	private List<ShowItem> specialList = new ArrayList<ShowItem>();
	/**
	 * adapter1 shows showList, adapter2 specialList and adapter3 videoList; each is created on its
	 * list's first result and only notified after that.
	 */
	private ColumnShowAdapter adapter1;
	private ColumnShowAdapter adapter2;
	private ColumnVideoAdapter adapter3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_column);
		try {
			// Without a column there is nothing to show, so the screen closes at once; columnItem
			// must be set before initView, which reads it throughout.
			columnItem = (ColumnItem) DBApplication.getExtra("ColumnItem", true);
			if (columnItem == null) {
				finish();
				return;
			}
			mTSize1 = getResources().getDimensionPixelSize(
					R.dimen.v2column_textsize1);
			mTSize2 = getResources().getDimensionPixelSize(
					R.dimen.v2column_textsize2);
			// The handler is made before initView because initView may start getColumnInfo, whose
			// callback posts to it.
			initHandler();
			initView();
		} catch (Exception e) {
			Utils.log(tag, "onCreate:" + e);
			// Any failure while setting up closes the screen rather than leaving it half built.
			finish();
		}

	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Sent by getColumnInfo after columnItem has been replaced with the fetched one:
				// redraws the header and section titles and recomputes which sections are visible.
				case ON_GETCOLUMN_INFO:
					mTitle.setText(columnItem.name);
					mName.setText(columnItem.name);
					mDesc.setText(columnItem.desc);
					mStickLayout.setText2Height();
					setColumnTitle(mT1, "节目", columnItem.showCount);
					setColumnTitle(mT2, "专辑", columnItem.specialCount);
					setColumnTitle(mT3, "视频", columnItem.videoCount);
					dealVisible();
					break;
				case ON_GET_VIDEOS:
					setVideoAdapter();
					break;
				case ON_GET_SPECIAL:
					setSpecialAdapter();
					break;
				case ON_GET_SHOW:
					setShowAdapter();
					break;
				case ON_HTTP_ERROR:
					dealHttpError(msg.arg1);
					break;
				default:
					break;
				}
			}

		};
	}

	/**
	 * Runs on each show page result. The first time it attaches the adapter and settles the
	 * section's state; later pages only refresh the rows. An empty result hides the section; if
	 * showCount is still 0, the loaded size stands in for it, so a section that has rows is shown
	 * even when no count was known.
	 */
	protected void setShowAdapter() {
		if (adapter1 != null) {
			adapter1.notifyDataSetChanged();
		} else {
			adapter1 = new ColumnShowAdapter(this, showList);
			mListView1.setAdapter(adapter1);
			if(showList.size()==0){
				mMore1.setVisibility(View.GONE);
				mT1.setVisibility(View.GONE);
			}else if(columnItem.showCount==0){
				columnItem.showCount = showList.size();
				int visible2 = columnItem.showCount < 1 ? View.GONE
						: View.VISIBLE;
				mT1.setVisibility(visible2);
				mMore1.setVisibility(visible2);
			}
			// More may remain only while fewer rows than the count are loaded and the last page
			// was full; e.g. 10 of 25 keeps the button as is, while 13 of 25 (a short page) or 20
			// of 20 sets the all-loaded text.
			if (showList.size() < columnItem.showCount
					&& showList.size() % 10 == 0) {
			} else {
				mMore1.setText("已加载完全部节目");
			}
		}
	}

	/**
	 * Same steps as setShowAdapter for the special list, except that the all-loaded text is
	 * decided before specialCount may be filled from the list size.
	 */
	protected void setSpecialAdapter() {
		if (adapter2 != null) {
			adapter2.notifyDataSetChanged();
		} else {
			adapter2 = new ColumnShowAdapter(this, specialList);
			mListView2.setAdapter(adapter2);
			if (specialList.size() < columnItem.specialCount
					&& specialList.size() % 10 == 0) {
			} else {
				mMore2.setText("已加载完全部专辑");
			}
			if(specialList.size()==0){
				mMore2.setVisibility(View.GONE);
				mT2.setVisibility(View.GONE);
			}else if(columnItem.specialCount==0){
				columnItem.specialCount = specialList.size();
				int visible2 = columnItem.specialCount < 1 ? View.GONE
						: View.VISIBLE;
				mT2.setVisibility(visible2);
				mMore2.setVisibility(visible2);
			}
		}
	}

	/**
	 * Same steps for videos, in the order used by setSpecialAdapter.
	 */
	protected void setVideoAdapter() {
		if (adapter3 != null) {
			adapter3.notifyDataSetChanged();
		} else {
			adapter3 = new ColumnVideoAdapter(this, videoList);
			mListView3.setAdapter(adapter3);
			if (videoList.size() < columnItem.videoCount
					&& videoList.size() % 10 == 0) {
			} else {
				mMore3.setText("已加载完全部视频");
			}
			if(videoList.size()==0){
				mMore3.setVisibility(View.GONE);
				mT3.setVisibility(View.GONE);
			}else if(columnItem.videoCount==0){
				columnItem.videoCount = videoList.size();
				int visible2 = columnItem.videoCount < 1 ? View.GONE
						: View.VISIBLE;
				mT3.setVisibility(visible2);
				mMore3.setVisibility(visible2);
			}
		}
	}

	/**
	 * arg1 picks the section that failed (1 shows, 2 specials, 3 videos). The section is made
	 * visible again so its button can retry: the label reads reload when nothing is loaded yet,
	 * otherwise load more, and onClick then requests the next page.
	 */
	protected void dealHttpError(int arg1) {
		switch (arg1) {
		case 1:
			mT1.setVisibility(View.VISIBLE);
			mMore1.setVisibility(View.VISIBLE);
			if (showList.size() == 0) {
				mMore1.setText("重新加载");
			} else {
				mMore1.setText("查看更多");
			}
			break;
		case 2:
			mT2.setVisibility(View.VISIBLE);
			mMore2.setVisibility(View.VISIBLE);
			if (specialList.size() == 0) {
				mMore2.setText("重新加载");
			} else {
				mMore2.setText("查看更多");
			}
			break;
		case 3:
			mT3.setVisibility(View.VISIBLE);
			mMore3.setVisibility(View.VISIBLE);
			if (videoList.size() == 0) {
				mMore3.setText("重新加载");
			} else {
				mMore3.setText("查看更多");
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches page 1 with 10 rows for each list that is still empty; a negative count skips
		// that list. Because this runs on every resume, a list whose first request failed or came
		// back empty is requested again.
		if (videoList.size() == 0 && columnItem.videoCount >= 0) {
			getVideoList(1, 10);
		}
		if (showList.size() == 0 && columnItem.showCount >= 0) {
			getShowList(1, 10);
		}
		if (specialList.size() == 0 && columnItem.specialCount >= 0) {
			getSpecialList(1, 10);
		}
	}

	/**
	 * Requests one page of shows for the column. Parsed items are appended unless the list already
	 * contains an equal one, then ON_GET_SHOW redraws; a JSON error or HTTP error posts
	 * ON_HTTP_ERROR with arg1 1.
	 */
	private void getShowList(int pageNum, int pageSize) {
		OnHttpResult resultCallback = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream stream) {
				String body = StreamUtils.stream2String(stream);
				JSONObject j;
				try {
					j = new JSONObject(body);
					JSONArray arr = j.getJSONArray("showList");
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							ShowItem si = ShowItem.parseShowItem(o);
							if (!showList.contains(si)) {
								showList.add(si);
							}
						}
					}
					// Sent even when the page was empty, so setShowAdapter can hide an empty
					// section.
					handler.sendEmptyMessage(ON_GET_SHOW);
				} catch (JSONException e) {
					handler.obtainMessage(ON_HTTP_ERROR, 1, 0).sendToTarget();
				}
			}
		};
		OnHttpError errorCallback = new OnHttpError() {
			@Override
			public void onGetError(String error) {
				handler.obtainMessage(ON_HTTP_ERROR, 1, 0).sendToTarget();
			}
		};
		V2HTTP.getColumnShowList(columnItem.id, pageNum, pageSize,
				resultCallback, errorCallback);
	}

	/**
	 * Same flow for specials, read from the plvList array and reported as ON_GET_SPECIAL or error
	 * code 2.
	 */
	private void getSpecialList(int pageNum, int pageSize) {
		OnHttpResult resultCallback = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream stream) {
				String body = StreamUtils.stream2String(stream);
				JSONObject j;
				try {
					j = new JSONObject(body);
					JSONArray arr = j.getJSONArray("plvList");
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							ShowItem si = ShowItem.parseSpecialItem(o);
							if (!specialList.contains(si)) {
								specialList.add(si);
							}
						}
					}
					handler.sendEmptyMessage(ON_GET_SPECIAL);
				} catch (JSONException e) {
					handler.obtainMessage(ON_HTTP_ERROR, 2, 0).sendToTarget();
				}
			}
		};
		OnHttpError errorCallback = new OnHttpError() {
			@Override
			public void onGetError(String error) {
				handler.obtainMessage(ON_HTTP_ERROR, 2, 0).sendToTarget();
			}
		};
		V2HTTP.getColumnSpecialList(columnItem.id, pageNum, pageSize,
				resultCallback, errorCallback);
	}

	/**
	 * Same flow for videos, read from the videoList array and reported as ON_GET_VIDEOS or error
	 * code 3.
	 */
	private void getVideoList(int pageNum, int pageSize) {
		OnHttpResult resultCallback = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream stream) {
				String body = StreamUtils.stream2String(stream);
				JSONObject j;
				try {
					j = new JSONObject(body);
					JSONArray arr = j.getJSONArray("videoList");
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							VideoItem item = VideoItem.parseVideo(o);
							if (!videoList.contains(item)) {
								videoList.add(item);
							}
						}
					}
					handler.sendEmptyMessage(ON_GET_VIDEOS);
				} catch (JSONException e) {
					handler.obtainMessage(ON_HTTP_ERROR, 3, 0).sendToTarget();
				}
			}
		};
		OnHttpError errorCallback = new OnHttpError() {
			@Override
			public void onGetError(String error) {
				handler.obtainMessage(ON_HTTP_ERROR, 3, 0).sendToTarget();
			}
		};
		V2HTTP.getColumnVideoList(columnItem.id, pageNum, pageSize,
				resultCallback, errorCallback);
	}

	private void initView() {

		mStickLayout = (StickyLayout) findViewById(R.id.stickylayout);
		mStickLayout.setOnGiveUpTouchEventListener(this);
		// Header height is three fifths of Utils.SWIDTH; e.g. 1080 gives 648, the same value set
		// on the header's layout params below.
		mStickLayout.setOriginalHeaderHeight(Utils.SWIDTH * 3 / 5);

		mScrollView = (ScrollView) findViewById(R.id.content);
		mColumnIvBg = (ImageView) findViewById(R.id.column_iv_bg);
		mColumnIvBg.setAlpha(0.4f);
		mColumnIv = (ImageView) findViewById(R.id.column_iv);
		View header = findViewById(R.id.header);
		ViewGroup.LayoutParams lps = header.getLayoutParams();
		lps.height = Utils.SWIDTH * 3 / 5;
		mTitle = (TextView) findViewById(R.id.titlebar_title);
		findViewById(R.id.register).setVisibility(View.INVISIBLE);
		mName = (TextView) findViewById(R.id.column_name);
		mDesc = (TextView) findViewById(R.id.column_desc);

		mScrollView.smoothScrollTo(0, 0);
		mT1 = (TextView) findViewById(R.id.column_t1);
		mT2 = (TextView) findViewById(R.id.column_t2);
		mT3 = (TextView) findViewById(R.id.column_t3);
		// When all three counts are zero, the column info is fetched and the header is filled once
		// ON_GETCOLUMN_INFO arrives; otherwise it is filled right away. mT1 to mT3 must be found
		// before this branch.
		if (columnItem.showCount == 0 && columnItem.specialCount == 0
				&& columnItem.videoCount == 0) {
			getColumnInfo();
		} else {
			mTitle.setText(columnItem.name);
			mName.setText(columnItem.name);
			mDesc.setText(columnItem.desc);
			mStickLayout.setText2Height();
			setColumnTitle(mT1, "节目", columnItem.showCount);
			setColumnTitle(mT2, "专辑", columnItem.specialCount);
			setColumnTitle(mT3, "视频", columnItem.videoCount);
		}

		findViewById(R.id.titlebar_return).setOnClickListener(this);

		// The column picture is a third of Utils.SWIDTH wide, e.g. 360 for 1080; the same URL also
		// fills the faded background image.
		mColumnIv.getLayoutParams().width = Utils.SWIDTH / 3;
		UrlImageViewHelper.setUrlDrawable(mColumnIvBg, columnItem.picurl);
		UrlImageViewHelper.setUrlDrawable(mColumnIv, columnItem.picurl,
				R.drawable.mivoza_temp1);
		
		mListView1 = (ListView) findViewById(R.id.column_listview1);
		mListView2 = (ListView) findViewById(R.id.column_listview2);
		mListView3 = (ListView) findViewById(R.id.column_listview3);
		mListView1.setOnItemClickListener(this);
		mListView2.setOnItemClickListener(this);
		mListView3.setOnItemClickListener(this);

		mMore1 = (Button) findViewById(R.id.column_btn1);
		mMore2 = (Button) findViewById(R.id.column_btn2);
		mMore3 = (Button) findViewById(R.id.column_btn3);
		mMore1.setOnClickListener(this);
		mMore2.setOnClickListener(this);
		mMore3.setOnClickListener(this);

		mReg = (RadioButton) findViewById(R.id.column_reg);
		// A column already held in IntColumn is shown as subscribed even if the passed item says
		// otherwise.
		if (IntColumn.contains(columnItem)) {
			columnItem.isReg = true;
		}
		mReg.setChecked(columnItem.isReg);
		mReg.setText(mReg.isChecked() ? "已订阅" : "订阅");
		mReg.setOnClickListener(this);

		// Runs after every view is found; sections whose count is below 1 start hidden until a
		// list result shows them.
		dealVisible();
	}

	/**
	 * Fetches the columnsVO object and replaces columnItem with the parsed one before posting
	 * ON_GETCOLUMN_INFO; parse and HTTP failures are only logged, so the header keeps its earlier
	 * state.
	 */
	private void getColumnInfo() {
		OnHttpResult resultCallback = new OnHttpResult() {
			@Override
			public void onGetResult(InputStream stream) {
				String body = StreamUtils.stream2String(stream);
				JSONObject j;
				try {
					j = new JSONObject(body).getJSONObject("columnsVO");
					columnItem = ColumnItem.parseColumnItem(j);
					handler.sendEmptyMessage(ON_GETCOLUMN_INFO);
				} catch (JSONException e) {
					Utils.log(tag, "getColumnInfo:" + e);
				}
			}
		};
		OnHttpError errorCallback = new OnHttpError() {
			@Override
			public void onGetError(String error) {
				Utils.log(tag, columnItem.id + ":getColumnInfo:" + error);
			}
		};
		V2HTTP.getColumnInfo(columnItem.id, resultCallback, errorCallback);
	}

	/**
	 * Shows each section's title and button only when its count is at least 1.
	 */
	private void dealVisible() {
		int visible = columnItem.showCount < 1 ? View.GONE : View.VISIBLE;
		mT1.setVisibility(visible);
		mMore1.setVisibility(visible);
		int visible2 = columnItem.specialCount < 1 ? View.GONE : View.VISIBLE;
		mT2.setVisibility(visible2);
		mMore2.setVisibility(visible2);
		int visible3 = columnItem.videoCount < 1 ? View.GONE : View.VISIBLE;
		mT3.setVisibility(visible3);
		mMore3.setVisibility(visible3);
	}

	/**
	 * Builds a title such as 视频(共有5个视频) for clazz 视频 and count 5: the first two characters, the
	 * label, get mTSize1 and one colour, the rest mTSize2 and another. The span end of 2 fits the
	 * two-character labels passed here.
	 */
	private void setColumnTitle(TextView tv, String clazz, int count) {
		String text = clazz + "(共有" + count + "个" + clazz + ")";
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new AbsoluteSizeSpan(mTSize1), 0, 2,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(0xFF696969), 0, 2,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(new AbsoluteSizeSpan(mTSize2), 2, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(0xFF9C9C9C), 2, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The RadioButton has already flipped its checked state by the time this runs.
		case R.id.column_reg:
			User ur = User.readUserInfo(this);
			// An id of 0 is treated as no logged-in user: a dialog offers the login screen, and
			// toggle() undoes the click's change.
			if (ur.id == 0) {
				DialogUtils duw = new DialogUtils(this, "提示",
						"当前无登录帐户,如果想订阅专栏,请先登录!", false) {
					@Override
					public void onClick(View v) {
						dismiss();
						if (v.getId() == R.id.ok) {
							Intent i = new Intent(ColumnActivity.this,
									WXEntryActivity.class);
							startActivity(i);
						}
					}
				};
				duw.show();
				mReg.toggle();
				return;
			}
			// Check state and label change at once; IntColumn is updated only when the server body
			// is exactly "true", and no error callback is passed.
			mReg.setText(mReg.isChecked() ? "已订阅" : "订阅");
			columnItem.isReg = mReg.isChecked();
			if (columnItem.isReg) {
				OnHttpResult resultCallback = new OnHttpResult() {
					@Override
					public void onGetResult(InputStream stream) {
						String body = StreamUtils.stream2String(stream);
						if ("true".equals(body)) {
							IntColumn.add(columnItem);
						}
					}
				};
				V2HTTP.addConcernColumn(columnItem.id, ur.id, resultCallback,
						null);
			} else {
				OnHttpResult resultCallback = new OnHttpResult() {
					@Override
					public void onGetResult(InputStream stream) {
						String body = StreamUtils.stream2String(stream);
						if ("true".equals(body)) {
							IntColumn.delete(columnItem);
						}
					}
				};
				V2HTTP.deleteConcernColumn(columnItem.id, ur.id, resultCallback,
						null);

			}
			break;
		case R.id.column_btn1:
			// The next page is requested only when the list is empty, or when fewer rows than the
			// count are loaded and the last page was full; page number is size/10+1, e.g. 20 rows
			// give page 3.
			if ((showList.size() == 0 || showList.size() < columnItem.showCount)
					&& showList.size() % 10 == 0) {
				int j = showList.size();
				int pageNum = j / 10 + 1;
				getShowList(pageNum, 10);
			}
			break;

		case R.id.column_btn2:
			// Same paging rule for specials.
			if ((specialList.size() == 0 || specialList.size() < columnItem.specialCount)
					&& specialList.size() % 10 == 0) {
				int j = specialList.size();
				int pageNum = j / 10 + 1;
				getSpecialList(pageNum, 10);
			}
			break;
		case R.id.column_btn3:
			// Same paging rule for videos.
			if ((videoList.size() == 0 || videoList.size() < columnItem.videoCount)
					&& videoList.size() % 10 == 0) {
				int j = videoList.size();
				int pageNum = j / 10 + 1;
				getVideoList(pageNum, 10);
			}
			break;
		case R.id.titlebar_return:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i;
		// The chosen item is handed over through DBApplication extras, not Intent extras: shows
		// and specials send an id with a from value, videos send a PlayerItem.
		switch (parent.getId()) {
		case R.id.column_listview1:
			ShowItem si = showList.get(position);
			DBApplication.putExtra("from", "show");
			DBApplication.putExtra("programid", si.id + "");
			i = new Intent(this, PlayVideoActivity.class);
			startActivity(i);
			break;
		case R.id.column_listview2:
			ShowItem si2 = specialList.get(position);
			DBApplication.putExtra("from", "playList");
			DBApplication.putExtra("programid", si2.id + "");
			i = new Intent(this, PlayVideoActivity.class);
			startActivity(i);
			break;
		case R.id.column_listview3:
			VideoItem vi = videoList.get(position);
			PlayerItem p = new PlayerItem(vi.id + "");
			DBApplication.putExtra("PlayerItem", p);
			i = new Intent(this, PlayVideoActivity.class);
			startActivity(i);
			break;
		}
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event) {
		// Returns true only while mScrollView is scrolled to its top (scrollY 0 or less).
		if (mScrollView.getScrollY() <= 0) {
			return true;
		}
		return false;
	}

}
