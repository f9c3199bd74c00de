/*
 * Landscape full-screen controller for the video player hosted by PlayVideoActivity, sharing that
 * activity's BVideoView. A Handler loop started in onResume polls the player every 400 ms to
 * refresh the time labels and seek bar. The loop is stopped in onPause and while the user drags
 * the seek bar, and releasing the bar seeks and restarts it. Touching the volume strip maps the
 * finger's horizontal position to both the ClipDrawable level and the music stream volume. Clicks
 * lead to exiting full screen, the video list, play/pause, and a two-option radio group whose
 * chosen label is copied onto its toggle button.
 */
package com.lorvitor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.commonutils.RStringUtils;
import com.mivoza.R;

public class PlayerLandscape extends Fragment implements View.OnTouchListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener ,RadioGroup.OnCheckedChangeListener{

	protected final String tag = "PlayerLandscape";

	private View mRoot;


	private TextView mCurPosition;
	private TextView mDuration;
	private ImageButton mPlaypause;
	private SeekBar progress;
	private View mReturn;
	private TextView mFilename;
	private Button mBtnSetDp;
	private RadioGroup mRgDp;
	private RadioButton mRb1;
	private RadioButton mRb2;
	private Button mBtnVideoList;
	
	private ImageView mVolumeControll;
	/**
	 * Its level runs from 0 to 10000 like any Drawable's, and onTouch sets it in proportion to the
	 * touch position.
	 */
	private ClipDrawable mVolumeDrawable;
	private AudioManager mAudioManager;
	/**
	 * Read once in onCreate, so the volume scale in onTouch always uses the maximum seen when the
	 * fragment was created.
	 */
	private int mMaxVolume;
	private int mVolume;
	
	/**
	 * Copied once in onCreate, so the activity's mVV must already exist by then, and a later
	 * replacement in the activity is not seen here.
	 */
	private BVideoView mVV = null;

	private PlayVideoActivity mAc;

	private final int UI_EVENT_UPDATE_CURRPOSITION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioManager=(AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mVolume=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The cast throws ClassCastException if this fragment is attached to any other activity.
		mAc = (PlayVideoActivity) getActivity();
		mVV = mAc.mVV;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.yk_player_v2_landscape, null);
		initView();
		return mRoot;
	}

	private void initView() {
		mPlaypause = (ImageButton) mRoot.findViewById(R.id.controller_play_pause);
		mCurPosition = (TextView) mRoot.findViewById(R.id.controller_current);
		mDuration = (TextView) mRoot.findViewById(R.id.controller_duration);
		progress = (SeekBar) mRoot.findViewById(R.id.controller_play_progress);

		mReturn = mRoot.findViewById(R.id.controller_return);

		mFilename = (TextView) mRoot.findViewById(R.id.controller_filename);
		
		mBtnSetDp=(Button) mRoot.findViewById(R.id.controller_dp);
		mRgDp=(RadioGroup) mRoot.findViewById(R.id.controller_dp_rg);
		mRb1=(RadioButton) mRoot.findViewById(R.id.controller_dp_rg_1);
		mRb2=(RadioButton) mRoot.findViewById(R.id.controller_dp_rg_2);
		
		mBtnVideoList=(Button) mRoot.findViewById(R.id.controller_showlist);
		
		mVolumeControll = (ImageView) mRoot.findViewById(R.id.controller_volume);
		// The layout must give this view a ClipDrawable, or this cast throws.
		mVolumeDrawable=(ClipDrawable) mVolumeControll.getDrawable();
		
		mReturn.setOnClickListener(this);
		mPlaypause.setOnClickListener(this);
		mBtnSetDp.setOnClickListener(this);
		
		mRgDp.setOnCheckedChangeListener(this);
		mRb1.setOnClickListener(this);
		mRb2.setOnClickListener(this);
		
		mBtnVideoList.setOnClickListener(this);
		
		mVolumeControll.setOnTouchListener(this);
		
		// The checked-change listener is registered above, so this call runs onCheckedChanged and
		// applies the initial highlight colors.
		mRb1.setChecked(true);
		mBtnSetDp.setVisibility(View.GONE);
		
		progress.setOnSeekBarChangeListener(this);
		
		// showVideoList is read only here, so showVideosListBtn has to be called before
		// onCreateView for it to have any effect.
		if (showVideoList) {
			mBtnVideoList.setVisibility(View.VISIBLE);
		}else {
			mBtnVideoList.setVisibility(View.INVISIBLE);
		}
	}

	public void setVideoName(CharSequence name) {
		mFilename.setText(name);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mUIHandler.hasMessages(UI_EVENT_UPDATE_CURRPOSITION)) {
			mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the polling loop; onPause removes it again.
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
		if (mAc.mCurPlayer!=null) {
			mFilename.setText(mAc.mCurPlayer.title);
		}
	}

	Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_EVENT_UPDATE_CURRPOSITION:
				int currPosition = 0;
				int duration = 0;
				// With no player, both labels show 0 and the bar's max becomes 0, but the loop
				// still reschedules itself.
				if (mVV != null) {
					currPosition = mVV.getCurrentPosition();
					duration = mVV.getDuration();
				}
				RStringUtils.setVideoTimeLength(mCurPosition, currPosition);
				RStringUtils.setVideoTimeLength(mDuration, duration);
				progress.setMax(duration);
				progress.setProgress(currPosition);
				// Reposting itself keeps the refresh running every 400 ms until a removeMessages
				// call breaks the chain.
				mUIHandler.sendEmptyMessageDelayed(UI_EVENT_UPDATE_CURRPOSITION,
						400);
				break;

			default:
				break;
			}
		};
	};
	private boolean ctrlShowing = true;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs both for user drags and for the handler's setProgress, so the current-time label
		// follows the thumb during a drag.
		RStringUtils.setVideoTimeLength(mCurPosition, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops polling so the handler does not pull the thumb back while the user is dragging it.
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int iseekPos = seekBar.getProgress();
		// The bar's max was set to the duration, so its progress is in the same units that seekTo
		// takes.
		mVV.seekTo(iseekPos);
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
		ctrlShowing = true;
	}
	
	private static final int UI_EVENT_SHUTDOWN_VOLUME=0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.controller_volume:
			if (v.getId()==R.id.controller_volume) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Lifting the finger schedules message 0 three seconds later, and any further
					// touch on the strip cancels it below.
					mUIHandler.sendEmptyMessageDelayed(UI_EVENT_SHUTDOWN_VOLUME, 3000);
					break;
				default:
					if(mUIHandler.hasMessages(UI_EVENT_SHUTDOWN_VOLUME)){
						mUIHandler.removeMessages(UI_EVENT_SHUTDOWN_VOLUME);
					}
					int w=v.getWidth();
					float x=event.getX();
					// Example: on a strip 200 px wide, x of 100 gives 0.5, which is level 5000
					// and, with a max volume of 15, volume 7 after int truncation; x of 190 gives
					// 0.95, which snaps to level 10000 and volume 15.
					final float percent=x/w;
					// touches near the right edge snap to full volume
					mVolumeDrawable.setLevel((int) (10000*((percent>0.9f)?(1):(percent))));
					mVolume=(int) (mMaxVolume*((percent>0.9f)?(1):(percent)));
					// Flags of 0 change the volume without showing the system volume panel.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							mVolume, 0);
					break;
				}
			}
			break;

		default:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Each finger lift on any other view flips ctrlShowing.
				ctrlShowing = !ctrlShowing ? true : false;
			}
			break;
		}
		return true;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.controller_return:
			mAc.forceExitFullScreen();
			break;
		case R.id.controller_dp:
			if (mRgDp.getVisibility()==View.VISIBLE) {
				mRgDp.setVisibility(View.INVISIBLE);
			}else {
				mRgDp.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.controller_showlist:
			mAc.showVideoList();
			break;
		case R.id.controller_dp_rg_1:
			mRgDp.setVisibility(View.INVISIBLE);
			// The chosen option's label moves onto mBtnSetDp, which initView hid, and the group is
			// then removed from layout.
			mBtnSetDp.setText(mRb1.getText());
			mRgDp.setVisibility(View.GONE);
			break;
		case R.id.controller_dp_rg_2:
			mRgDp.setVisibility(View.INVISIBLE);
			mBtnSetDp.setText(mRb2.getText());
			mRgDp.setVisibility(View.GONE);
			break;
		case R.id.controller_play_pause:
			// The icon shows what the next tap will do: a play icon while paused and a pause icon
			// while playing.
			if (mVV.isPlaying()) {
				mPlaypause.setImageResource(R.drawable.mediacontroller_play_button);
				mVV.pause();
			} else {
				mPlaypause.setImageResource(R.drawable.mediacontroller_pause_button);
				mVV.resume();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int checkedId) {
		switch (checkedId) {
		case R.id.controller_dp_rg_1:
			mRb2.setTextColor(Color.WHITE);
			// The checked option gets the 0xffdb620d text color, and the other option goes back to
			// white.
			mRb1.setTextColor(0xffdb620d);
			break;
		case R.id.controller_dp_rg_2:
			mRb1.setTextColor(Color.WHITE);
			mRb2.setTextColor(0xffdb620d);
			break;
		default:
			break;
		}
	}
	
	private boolean showVideoList=false;
	/**
     * 控制播放列表按钮的显示与隐藏
     */
    public void showVideosListBtn(boolean bl) {
    	// Only stores the flag; initView applies it when the view is created.
    	showVideoList = bl;
	}
}
