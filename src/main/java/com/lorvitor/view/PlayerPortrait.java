/*
 * Portrait controller for the video player in PlayVideoActivity, sharing its BVideoView. A Handler
 * loop on message 1 polls position and duration every 400 ms to drive the time labels and seek
 * bar. onResume and sendUIMessages start that loop, and onPause, removeUIMessages and a seek-bar
 * drag stop it. Message 0 drives a show-then-hide cycle for the play button and control bar
 * through updateController and the ctrlShowing flag. The buttons ask the activity for a 2G cache
 * check or full screen, or toggle play and pause.
 */
package com.lorvitor.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.commonutils.RStringUtils;
import com.mivoza.R;

public class PlayerPortrait extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private View mRoot;
	private ImageButton mPlaypause;

	private TextView mCurPosition;
	private TextView mDuration;
	private SeekBar progress;
	private BVideoView mVV = null;
	private ImageButton mFullPlay;
	private ImageButton mCacheVideo;
	private View ctrl;
	protected final String tag = "PlayerPortrait";
	private PlayVideoActivity mAc;

	private final int UI_EVENT_UPDATE_CURRPOSITION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAc = (PlayVideoActivity) getActivity();
		// Copied once here, so the activity's player must exist before this fragment is created.
		mVV = mAc.mVV;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.yk_player_v2_portrait, null);
		initView();
		return mRoot;
	}

	private void initView() {
		mPlaypause = (ImageButton) mRoot.findViewById(R.id.controller_play_pause);
		mCacheVideo = (ImageButton) mRoot.findViewById(R.id.controller_cache);
		mFullPlay = (ImageButton) mRoot.findViewById(R.id.controller_full_play);
		mCurPosition = (TextView) mRoot.findViewById(R.id.controller_current);
		mDuration = (TextView) mRoot.findViewById(R.id.controller_duration);
		progress = (SeekBar) mRoot.findViewById(R.id.controller_play_progress);

		mPlaypause.setOnClickListener(this);
		mCacheVideo.setOnClickListener(this);
		mFullPlay.setOnClickListener(this);
		progress.setOnSeekBarChangeListener(this);

		// updateController shows and hides this bar together with mPlaypause.
		ctrl = mRoot.findViewById(R.id.controller_ctrl);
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
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
	}

	Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_EVENT_UPDATE_CURRPOSITION:
				// The repost is inside this branch, so a missing player ends the polling loop
				// instead of showing zeros.
				if (mVV != null) {
					int currPosition = mVV.getCurrentPosition();
					int duration = mVV.getDuration();
					RStringUtils.setVideoTimeLength(mCurPosition, currPosition);
					RStringUtils.setVideoTimeLength(mDuration, duration);
					progress.setMax(duration);
					progress.setProgress(currPosition);
					mUIHandler.sendEmptyMessageDelayed(
							UI_EVENT_UPDATE_CURRPOSITION, 400);
				}
				break;
			// The delayed message 0 posted by updateController comes back here to hide the
			// controls.
			case 0:
				if (mVV != null) {
					updateController();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * The controls start out hidden.
	 */
	private boolean ctrlShowing = false;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		RStringUtils.setVideoTimeLength(mCurPosition, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int iseekPos = seekBar.getProgress();
		mVV.seekTo(iseekPos);
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
		// Marks the controls to be shown the next time message 0 is handled.
		ctrlShowing = true;
	}

	/**
	 * When ctrlShowing is true, this shows the controls, clears the flag and posts message 0 for
	 * three seconds later, and that later call sees false and hides them. Example: a call at 0 s
	 * shows the controls, and they go GONE at 3 s. Any pending message 0 is removed first, so the
	 * three seconds restart from this call.
	 */
	private void updateController() {
		if (ctrlShowing) {
			mPlaypause.setVisibility(View.VISIBLE);
			ctrl.setVisibility(View.VISIBLE);
			if (mUIHandler.hasMessages(0)) {
				mUIHandler.removeMessages(0);
			}
			ctrlShowing = false;
			mUIHandler.sendEmptyMessageDelayed(0, 3000);
		} else {
			mPlaypause.setVisibility(View.GONE);
			ctrl.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.controller_cache:
			mAc.check2gCache();
			break;
		case R.id.controller_full_play:
			mAc.forceFullScreen();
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

	/**
	 * Stops the position polling.
	 */
	public void removeUIMessages() {
		// Removes every queued message 1, so any number of running chains stop at once.
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);

	}

	public void sendUIMessages() {
		// Posting while a loop is already running adds a second self-reposting chain, so the views
		// refresh twice per 400 ms until removeUIMessages clears both.
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
	}
}
