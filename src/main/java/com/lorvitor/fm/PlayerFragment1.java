/*
 * Shows the title, view count, upload time and introduction of the video playing in the host
 * PlayVideoActivity. On each resume, setPlayerInfo fills these straight from the activity's
 * current player when both the from and programId arguments are empty. Otherwise it shows a show
 * or playlist detail fetched over HTTP. The fetched inner JSON object is cached in mProgrameInfo,
 * and the response callback posts SET_PROGRAM_INFO so that parseProgramInfo fills the views
 * through the handler. Later resumes parse the cache without fetching again.
 */
package com.lorvitor.fm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.Convetor;
import com.lorvitor.app.Utils;
import com.lorvitor.commonutils.RStringUtils;
import com.lorvitor.https.ServiceUtils;
import com.mivoza.R;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment1 extends BaseFragment {
	private PlayVideoActivity mPVA ;
	private TextView mTitle , mWatch , mCreatime , mIntroduction;
	protected final String tag = "PlayVideoTab1";
	/**
	 * Message code the detail callback sends so that parseProgramInfo runs from the handler
	 * instead of inside the HTTP callback.
	 */
	protected static final int SET_PROGRAM_INFO = 70;
	private View mLayout;
	private String from ,programId;
	private Handler handler ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPVA = (PlayVideoActivity) getActivity();
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SET_PROGRAM_INFO:
					parseProgramInfo();
					break;
				default:
					break;
				}
			}
		};
		// Both values are later compared with equals, so the arguments must carry both keys, with
		// empty strings meaning a plain video taken from the activity.
		from = getArguments().getString("from");
		programId = getArguments().getString("programId");
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the private findViewById below searches this layout, so the
		// four lookups must come after this assignment.
		mLayout = inflater.inflate(R.layout.playvideo_tab1, null);

		mTitle = (TextView) findViewById(R.id.play_title);
		mWatch = (TextView) findViewById(R.id.play_watch);
		mCreatime = (TextView) findViewById(R.id.play_createtime);
		mIntroduction = (TextView) findViewById(R.id.play_introduction);

		return mLayout;
	}

	protected void setPlayerInfo(){
			mPVA.setVideoTitle();
			if(from.equals("") && programId.equals("")){
				mTitle.setText(mPVA.mCurPlayer.title);
				String watch = mPVA.mCurPlayer.watch;
				int vCount = 0;
				// An empty watch string counts as 0; any other value must parse as an integer or
				// valueOf throws.
				if(!"".equals(watch)) vCount = Integer.valueOf(watch);
				String watchCount = Convetor.getViewCount(vCount);
				// The formatted count is split before its last three characters, and
				// getPlayFormText gets the two parts separately, so getViewCount must return at
				// least three characters.
				String s1 = watchCount.substring(0,watchCount.length()-3);
				String s2 = watchCount.substring(watchCount.length()-3);
				mWatch.setText(RStringUtils.getPlayFormText("", s1, s2));
				String intro = mPVA.mCurPlayer.introduction;
				// An empty introduction, one equal to the title, or the literal text "null" is
				// replaced by a fixed placeholder.
				if(intro.equals("") || intro.equals(mPVA.mCurPlayer.title) ||intro.equals("null")) intro = "暂无视频简介!";
				mCreatime.setText(mPVA.mCurPlayer.datetime);
				mIntroduction.setText(intro);
				return ;
			}
			// An empty cache means no detail has arrived yet, so a request is started and the
			// views are filled later by the handler; otherwise the cached JSON is parsed right
			// away.
			if(mProgrameInfo.equals("")){
				updateProgramInfo();
				return ;
			}else{
				parseProgramInfo();
			}
	}
	
	/**
	 * JSON text of the showVO or playListVO object from the last detail response; empty until one
	 * arrives.
	 */
	private String mProgrameInfo = "";
	private void parseProgramInfo() {
		String name = "" , des = "";
		int viewCount  = 0;
		try {
			JSONObject obj = new JSONObject(mProgrameInfo);
			name = obj.getString("name");
			boolean isNull = obj.isNull("description");
			if(!isNull) des = obj.getString("description");
			else des = mPVA.mCurPlayer.introduction;
			viewCount = obj.getInt("view_count");
		} catch (Exception e) {
			Utils.log(tag, "parseProgramInfo:"+e);
			return;
		}finally{
			mTitle.setText(name);
			String watchCount = Convetor.getViewCount(viewCount);
			String s1 = watchCount.substring(0,watchCount.length()-3);
			String s2 = watchCount.substring(watchCount.length()-3);
			mWatch.setText(RStringUtils.getPlayFormText("", s1, s2));
			mIntroduction.setText(des);
		}
	}
	
	private void updateProgramInfo() {
		// Only the exact value "show" selects the show endpoint; any other value is fetched as a
		// playlist, and the key given to ParseProgramInfo names that response's wrapper object.
		if("show".equals(from)){
			ServiceUtils.getShowDetail(programId,new ParseProgramInfo("showVO"), l_error);
		}else{
			ServiceUtils.getPlaylistDetail(programId, new ParseProgramInfo("playListVO"), l_error);
		}
	}

	private class ParseProgramInfo implements OnHttpResult{

		private String key;
		public ParseProgramInfo(String key){
			this.key = key;
		}
		@Override
		public void onGetResult(InputStream input) {
			String result = StreamUtils.stream2String(input);
			Utils.log(tag,result);
			try {
				// Only the inner object named by key is cached, and the handler applies it to the
				// views.
				JSONObject obj = new JSONObject(result).getJSONObject(key);
				mProgrameInfo = obj.toString();
				handler.sendEmptyMessage(SET_PROGRAM_INFO);
			} catch (JSONException e) {
				Utils.log(tag, "ParseProgramInfo.onGetResult:"+e);
			}
		}
		
	}
	
	private View findViewById(int id){
		return mLayout.findViewById(id);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setPlayerInfo();
	}
	
	private final OnHttpError l_error = new OnHttpError() {
		
		@Override
		public void onGetError(String error) {
			Utils.log(tag, ""+error);
		}
	};
}
