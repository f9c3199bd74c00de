/*
 * Shows a share popup under an anchor view and carries a chosen share through two network steps to
 * WeChat or the system share sheet. A click asks the server for a value that generateShareUrl
 * turns into the link, and the reply is posted to mHandler as SHARE_VIDEO. For WeChat targets
 * shareVideo then fetches the video picture, stores it in mThumb and posts GET_THUMB_OK, so
 * shareToWeiXin reads a thumbnail already set. When the user id is positive, each send is also
 * recorded on the server.
 */
package com.lorvitor.commonutils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.ConnGET;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.UMeng;
import com.lorvitor.app.Utils;
import com.lorvitor.https.ServiceUtils;
import com.mivoza.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareUtils implements View.OnClickListener,OnHttpError{
		protected static final int SHARE_VIDEO = 5490;
		protected static final int GET_THUMB_OK = 5492;
		private static final String tag = "ShareUtils";
		private IWXAPI mWXAPI;
		private Bitmap mThumb;
		private PlayVideoActivity mAc;
		private Handler mHandler;
		private PopupWindow mWindow;
		private View mAnchor;
		private String UMengTag1 = "v2_PlayShare";
		public ShareUtils(PlayVideoActivity mPVA, View anchor) {
			mAc = mPVA;
			mAnchor = anchor;
			initHandler();
			mWXAPI = WXAPIFactory.createWXAPI(mPVA, "YOUR_WECHAT_APP_ID", false);
		}

		private void initHandler() {
			// The no-argument Handler binds to the looper of the thread that constructs this
			// object, and shareVideo and shareToWeiXin run there. GET_THUMB_OK carries the link in
			// obj and the target in arg1, where 1 means the friends timeline.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case SHARE_VIDEO:
						shareVideo(msg.obj.toString());
						break;
					case GET_THUMB_OK:
						shareToWeiXin(msg.obj.toString(), msg.arg1==1?true:false);
						break;
					}
				}
			};
		}

		protected void shareVideo(String info) {
			String appName = mAc.getString(R.string.app_name);
			String pre = "我在" + appName + "发现了一个视频，分享给大家感受一下。";
			// info arrives as the server reply, a dash, then the platform name, so tar[0] is the
			// reply and tar[1] the target chosen in onClick.
			String[] tar = info.split("-");
			String url = ServiceUtils.generateShareUrl(tar[0]);
			// With user id 42 the link becomes the share URL plus ?uid=42&to= followed by the
			// platform name; with id 0 no query is added and no name is appended.
			boolean addFlag = mAc.mUser.id != 0;
			if (addFlag) {
				url += "?uid=" + mAc.mUser.id + "&to=";
			}
			if (tar[1].equals("WeiXin")) {
				String params = url + (addFlag ? "WeiXin" : "");
				getThumb(params,false);
			} else if (tar[1].equals("FriendsCircle")){
				String params = url + (addFlag ? "FriendsCircle" : "");
				getThumb(params, true);
			}else {
				// Any other platform, including the Unknown sent by the more button, opens the
				// system chooser with the plain-text message.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
				intent.putExtra(
						Intent.EXTRA_TEXT,
						pre + url + (addFlag ? "UnKnown" : ""));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mAc.startActivity(Intent.createChooser(intent, appName));
				// Only a positive id is recorded; the reply is ignored and errors go to this
				// object's empty onGetError.
				if (mAc.mUser.id > 0) {
					ServiceUtils.saveShareRecord(mAc.mCurPlayer.videoId, String.valueOf(mAc.mUser.id), "UnKnown", new OnHttpResult() {
						@Override
						public void onGetResult(InputStream ins) {
						}
					}, this);
				}
			}

		}

		protected void getThumb(final String url, final boolean fs) {
			OnHttpResult r = new OnHttpResult() {
				@Override
				public void onGetResult(InputStream ins) {
					int sampleSize = 10;
					// 首先缩放图片
					try {
						// The sample size grows with the bytes reported available, so 250000 bytes
						// gives 25. BitmapFactory treats values below 1 as 1 and rounds others
						// down to a power of two, so 25 decodes at one sixteenth per side.
						sampleSize = ins.available() / 10000;
					} catch (IOException e) {
						e.printStackTrace();
					}
					BitmapFactory.Options ops = new BitmapFactory.Options();
					ops.inSampleSize = sampleSize;
					// mThumb is assigned before the message goes out, so shareToWeiXin reads this
					// picture; a failed decode leaves it null.
					mThumb = BitmapFactory.decodeStream(ins, null, ops);
					Message m = mHandler.obtainMessage(GET_THUMB_OK,fs?1:0, 0, url);
					m.sendToTarget();
				}

			};
			OnHttpError e = new OnHttpError() {
				@Override
				public void onGetError(String where) {
					Utils.log(tag, "getThumb:" + where);
				}
			};
			// Downloads the current video's picture; the share link passed in only travels through
			// the message, not this request.
			ConnGET cg = new ConnGET(mAc.mCurPlayer.picurl, r, e);
			DBApplication.submit(cg);
		}

		private void shareToWeiXin(String url, boolean shareToFriends) {
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = url;

			WXMediaMessage msg = new WXMediaMessage(video);
			msg.title = mAc.mCurPlayer.title;
			String des = mAc.mCurPlayer.introduction;
			// A literal "null" string in the data is replaced by an empty description.
			if (des.equals("null")) {
				des = "";
			}
			msg.description = des;

			// The thumbnail is 100 px wide and keeps the aspect ratio, so 400x300 becomes 100x75.
			// A picture that did not decode leaves the message without a thumbnail.
			Bitmap thumbBmp = mThumb == null ? null : Bitmap.createScaledBitmap(mThumb, 100,
					100 * mThumb.getHeight() / mThumb.getWidth(), true);
			msg.thumbData = bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "video" + System.currentTimeMillis();
			req.message = msg;
			// Timeline posts to the friends circle, while session sends to a chat.
			req.scene = shareToFriends ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;
			mWXAPI.sendReq(req);
			
			if (mAc.mUser.id > 0) {
				ServiceUtils.saveShareRecord(mAc.mCurPlayer.videoId, String.valueOf(mAc.mUser.id),
						shareToFriends ? "FriendsCircle" : "WeiXin",
								new OnHttpResult() {
									@Override
									public void onGetResult(InputStream ins) {
									}
								}, this);
			}
		}

		/**
		 * Compresses to PNG, where the quality argument has no effect, and returns null for a null
		 * or already recycled bitmap. With needRecycle the bitmap is recycled after compression,
		 * so it cannot be drawn afterwards.
		 */
		protected static byte[] bmpToByteArray(final Bitmap bmp,
				final boolean needRecycle) {
			byte[] result = null;
			if (bmp != null && !bmp.isRecycled()) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 50, output);
				if (needRecycle) {
					bmp.recycle();
				}
				result = output.toByteArray();
				try {
					output.close();
				} catch (Exception e) {
					Utils.log(tag, "bmpToByteArray:" + e);
				}
			}
			return result;
		}

		/**
		 * 显示分享选项列表
		 */
		@SuppressWarnings("deprecation")
		public void showShareList() {
			// The popup is built once and reused. Clicks on the sina item go to the activity, and
			// the other three go to this object's onClick.
			if (mWindow == null) {
				mWindow = new PopupWindow();
				mWindow.setBackgroundDrawable(new BitmapDrawable());
				mWindow.setFocusable(true);
				mWindow.setOutsideTouchable(true);
				View v = getLayoutInflater().inflate(R.layout.share_list, null);
				v.findViewById(R.id.share_sina).setOnClickListener(mAc);
				v.findViewById(R.id.share_more).setOnClickListener(this);
				v.findViewById(R.id.share_weixin).setOnClickListener(this);
				v.findViewById(R.id.share_friends).setOnClickListener(this);
				mWindow.setContentView(v);
				mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mWindow.setWidth(Utils.ITEM_WIDTH + 50);
			}
			mWindow.showAsDropDown(mAnchor, 0, -5);
		}

		public void hide() {
			if (mWindow != null) {
				mWindow.dismiss();
			}
		}

		private LayoutInflater getLayoutInflater() {
			return mAc.getLayoutInflater();
		}

		@Override
		public void onClick(View v) {
			// mWindow is already set here, since these clicks come only from views inside it.
			mWindow.dismiss();
			String value = "";
			switch (v.getId()) {
			case R.id.share_weixin:
				mAc.pauseVideo();
				value = "weixin";
				getShareUrl("WeiXin");
				break;
			case R.id.share_friends:
				mAc.pauseVideo();
				getShareUrl("FriendsCircle");
				value = "friendscircle";
				break;
			case R.id.share_more:
				mAc.pauseVideo();
				getShareUrl("Unknown");
				value = "unknown";
				break;
			}
			// An id other than the three leaves value empty, but the event is still reported.
			UMeng.onEvent(mAc, UMengTag1, UMengTag1, value);
		}

		protected void getShareUrl(final String platform) {
			OnHttpResult shareUrl = new OnHttpResult() {
				@Override
				public void onGetResult(InputStream ins) {
					String result = StreamUtils.stream2String(ins);
					// Replies shorter than five characters are dropped and nothing is shared; the
					// platform is appended after a dash for shareVideo to split.
					if (result.length() >= 5) {
						mHandler.sendMessage(mHandler.obtainMessage(SHARE_VIDEO,result+"-"+platform));
					}
				}
			};
			ServiceUtils.getShare(mAc.mCurPlayer.videoId,platform,shareUrl, null);
		}

		/**
		 * Serves as the error callback for saveShareRecord, so failures of those records are
		 * ignored.
		 */
		@Override
		public void onGetError(String where) {

		}
	}
