/*
 * Handles app-wide broadcasts by their action string: saving a play record, starting or cancelling
 * a video cache download, loading interest columns, and checking for an app update. The payloads
 * for the save and cache actions come from DBApplication's extra store, not from the intent. One
 * lazily created Handler is shared by every action. It receives messages from VideoDownHelper and
 * DownLoadApk and turns them into cache database rows, toasts, a progress notification and an
 * install dialog. The update path fetches update info and compares version codes. It then either
 * offers a package that is already downloaded or submits a DownLoadApk task, whose messages drive
 * the notification and the final dialog.
 */
package com.lorvitor.app.boardcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.av2.activity.DialogActivity;
import com.av2.activity.MainActivity;
import com.av2.app.IntColumn;
import com.dorlemex.Phone;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.ConnGET;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.data.cache.VideoDownHelper;
import com.lorvitor.data.entity.CacheItem;
import com.lorvitor.data.entity.PlayRecordItem;
import com.lorvitor.entity.PlayerItem;
import com.mivoza.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBroadCast extends BroadcastReceiver {
	public static final String SAVE_TAG = "SavePlayRecord";
	public static final String CACHE_TAG = "CacheVideo";
	public static final String CANCLE_CACHE_TAG = "CalcleCache";
	public static final String GET_INTEREST_COLUMN = "GetInterestColumn";
	public static final String VERSION_CHECK = "version_check";
	private static final String tag = "AppBroadCast";
	// read when used: the receiver is created with the application, maybe before videoapp.server is set;
	// the update check and the package itself go over https unless a server is set
	private static String updateHost() {
		return System.getProperty("videoapp.server", "https://update.example/");
	}
	
	protected static final int ON_HTTP_ERROR = 0;
	
	/**
	 * Holds the items queued through cacheVideo. MESSAGE_START looks an item up here by video id,
	 * using PlayerItem equality, to copy its title, picture and duration into the cache row.
	 */
	private List<PlayerItem> playerList = new ArrayList<PlayerItem>();
	/**
	 * Created once by initCacheHandler and reused. Every path that posts to it calls
	 * initCacheHandler first, so it runs on the thread that first ran one of those actions.
	 */
	private Handler handler;
	/**
	 * Set when an update download starts. DOWN_OVER and DOWN_PROGRESS act only while it is
	 * non-null, and a click in the install dialog clears it.
	 */
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Dispatch is by exact action string, and unknown actions are ignored.
		String action = intent.getAction();
		if(action.equals(SAVE_TAG)){
			try{
				// Any failure while saving the record is swallowed, so the receiver does not
				// crash.
				savePlayRecord(context);
			}catch(Exception e) {}
		}else if(action.equals(CACHE_TAG)){
			cacheVideo(context);
		}else if(action.equals(CANCLE_CACHE_TAG)){
			cancleCache(intent);
		}else if(action.equals(GET_INTEREST_COLUMN)){
			getIntColumn(context);
		}else if(action.equals(VERSION_CHECK)){
			// True when the user asked for the check. It decides whether "already newest" and
			// network errors are shown as toasts, and whether progress notifications appear.
			boolean fromUser = intent.getBooleanExtra("fromUser", false);
			checkVersion(context, fromUser);
		}
	}

	private void checkVersion(final Context context, final boolean fromUser) {
		// The handler must exist before the HTTP callbacks post to it.
		initCacheHandler();
		OnHttpResult onResult = new OnHttpResult() {
			
			@Override
			public void onGetResult(InputStream is) {
				// The response is expected to be an object whose "ru" array holds, in its first
				// element, "key" (the version code), "apkInfo" and "size".
				String str = StreamUtils.stream2String(is);
				try {
					JSONObject o = new JSONObject(str);
					JSONArray arr = o.getJSONArray("ru");
					JSONObject cv = arr.getJSONObject(0);
					
					int newVersion = cv.getInt("key");
					int curVersion = Phone.getAppVersionCode(context);
					// An equal or older version means there is nothing to update; only a
					// user-started check reports this.
					if(newVersion <= curVersion){
						if(fromUser){
							checkNewVersionError(context);
						}
					}else{
						final String apkInfo = cv.getString("apkInfo");
						long size = cv.getLong("size");
						// The package path carries the version number, so a finished download of
						// that version is recognised by the file existing with exactly the
						// expected byte size.
						String filename = Utils.SAVE_DIR+"mivoza"+newVersion+".apk";
						if(fromUser){
							File f = new File(filename);
							// A file of the expected size is offered for install at once. A
							// missing file, or one of any other size, is downloaded again.
							if(f.exists() && f.length()==size){
								newVersionApkExists(context, newVersion, apkInfo);
							}else{
								// The context is kept for the handler's notification and dialog,
								// which run after the download ends.
								AppBroadCast.this.context = context;
								handler.obtainMessage(R.string.version_getnew, context).sendToTarget();
								// Progress notifications are switched on only for a user-started
								// check; the background branch leaves SHOW_NOTI as it is.
								DownLoadApk.SHOW_NOTI = true;
								DownLoadApk dla = new DownLoadApk(filename, size, updateHost() + "FileDownload", newVersion, apkInfo, handler);
								DBApplication.submit(dla);
							}
						}else{
							File f = new File(filename);
							if(f.exists() && f.length()==size){
								newVersionApkExists(context, newVersion, apkInfo);
							}else{
								AppBroadCast.this.context = context;
								DownLoadApk dla = new DownLoadApk(filename, size, updateHost() + "FileDownload", newVersion, apkInfo, handler);
								DBApplication.submit(dla);
							}
						}
					}
				} catch (JSONException e) {
					Utils.log(tag, "checkVersion:onGetResult:"+e);
					if(fromUser){
						checkNewVersionError(context);
					}
				}
			}
		};
		OnHttpError onError = new OnHttpError() {
			
			@Override
			public void onGetError(String msg) {
				if(fromUser){
					// arg1 carries the string resource to toast, and the handler shows it only
					// when arg1 is positive.
					handler.obtainMessage(ON_HTTP_ERROR, R.string.netrowk_error, 0, context).sendToTarget();
				}
			}
		};
		
		String url = updateHost() + "getUpdateInfo";
		ConnGET getConn = new ConnGET(url, onResult, onError);
		DBApplication.submit(getConn);
	}

	/**
	 * Shows the install prompt with version nv and m as the message body; only the OK button
	 * installs.
	 */
	private void newVersionApkExists(final Context con, final int nv, final String m) {
		String t = "新版本"+nv+"已经下载完成,是否立即安装?";
		DialogActivity.start(con, 0, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.ok){
					installApk(con, nv);
				}
			}
		}, t, m, "确定", "取消");
	}

	/**
	 * Reuses ON_HTTP_ERROR so the handler toasts the "newest version" string.
	 */
	private void checkNewVersionError(Context context) {
		handler.obtainMessage(ON_HTTP_ERROR, R.string.version_mostnew,
				0, context).sendToTarget();
	}

	private void getIntColumn(Context context) {
		User ur = User.readUserInfo(context);
		// Runs only for a user with a positive id.
		if (ur.id > 0) {
			IntColumn entity = new IntColumn();
			entity.init(ur.id, null);
		}
	}

	protected void cacheVideo(Context context) {
		initCacheHandler();
		
		// A null item is still added to playerList, but downLoadVideo does nothing for it.
		PlayerItem pi = (PlayerItem)DBApplication.getExtra(CACHE_TAG, true);
		if(pi != null){
			Utils.log(tag, pi.toString());
		}
		playerList.add(pi);
		downLoadVideo(context, pi);
	}

	protected void cancleCache(Intent intent) {
		String videoId = intent.getStringExtra("videoId");
		initCacheHandler();
		if (handler != null) {
			CacheItem ci = new CacheItem();
			ci.video_id = videoId;
			// Cancellation goes through the handler, so VideoDownHelper.stop runs on the same
			// thread as the other download messages.
			handler.sendMessage(handler.obtainMessage(VideoDownHelper.CANCLE_DOWNLOAD, ci));
		}
	}

	private void downLoadVideo(final Context context, PlayerItem pi) {
		if (pi != null) {
			VideoDownHelper fdh = VideoDownHelper.getInstance(handler);
			final String videoId = pi.videoId;
			CacheItem entity = new CacheItem();
			entity.video_id = videoId;
			entity.videoUrl = pi.videoPath;
			// The download runs on its own thread so onReceive returns at once; failures are only
			// logged.
			new Thread() {
				public void run() {
					try {
						fdh.startBreakDownLoad(Utils.VIDEO_CACHE_DIR+videoId+".mp4", entity, 0, 0);
					} catch (Exception e) {
						Utils.log(tag, "downLoadVideo"+e);
					}
				};
			}.start();
		}
	}

	private void initCacheHandler() {
		if (handler == null) {
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// A cache row is inserted only for items this receiver queued. msg.arg1 gives
					// the file length, and datetime records when the download started.
					case VideoDownHelper.MESSAGE_START:
						CacheItem ci;
						try {
							ci = (CacheItem) msg.obj;
							if (ci == null) {
								break;
							}
						} catch (Exception e) {
							Utils.log(tag, "initCacheHandler:MESSAGE_START:"+e);
							break;
						}
						PlayerItem pTemp = new PlayerItem(ci.video_id);
						int index = playerList.indexOf(pTemp);
						if (index >= 0) {
							PlayerItem pi = playerList.get(index);
							ci.picurl = pi.picurl;
							ci.duration = pi.duration;
							ci.video_id = pi.videoId;
							ci.title = pi.title;
							ci.datetime = System.currentTimeMillis();
							ci.fileLength = Integer.valueOf(msg.arg1);
							DBApplication.getInstance().getCache().insert(ci);
						}
						break;
					// Marks the row as fully cached by setting the cached bytes to its stored file
					// length.
					case VideoDownHelper.MESSAGE_FINISH:
						ci = (CacheItem) msg.obj;
						CacheItem i_stop = DBApplication.getInstance().getCache().getItem(ci.video_id);
						if (i_stop != null) {
							i_stop.isCached = 1;
							i_stop.cached = (int) i_stop.fileLength;
							DBApplication.getInstance().getCache().update(i_stop);
						}
						break;
					// msg.arg1 is the number of bytes cached so far.
					case VideoDownHelper.MESSAGE_PROGRESS:
						ci = (CacheItem) msg.obj;
						CacheItem i_progress = DBApplication.getInstance().getCache().getItem(ci.video_id);
						if (i_progress != null) {
							i_progress.cached = msg.arg1;
							DBApplication.getInstance().getCache().update(i_progress);
						}
						break;
					case VideoDownHelper.CANCLE_DOWNLOAD:
						ci = (CacheItem) msg.obj;
						// Passing this handler keeps the helper bound to the same handler.
						VideoDownHelper fdh = VideoDownHelper.getInstance(this);
						fdh.stop(ci); // 主动停止
						break;
					case ON_HTTP_ERROR:
						try {
							Context con = (Context)msg.obj;
							
							if(msg.arg1>0){
								Toast.makeText(con, msg.arg1, 1000).show();
							}
						} catch (Exception e) {
							Utils.log(tag, "ON_HTTP_ERROR:"+e);
						}
						break;
					// The message id is itself a string resource id and is used directly as the
					// toast text.
					case R.string.version_getnew:
						try {
							Context con = (Context)msg.obj;
							
							Toast.makeText(con, msg.what, 1000).show();
						} catch (Exception e) {
						}
						break;
					// arg1 is the version, obj is apkInfo, and arg2 is -1 on failure or when no
					// progress notification was shown.
					case DownLoadApk.DOWN_OVER:
						if(context != null){
							NotificationManager notiManger  = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							
							// When notifications were on, a full bar is posted first; notification
							// 1024 is then cancelled in either case.
							if(msg.arg2!=-1){
								Notification noti = showDownloadProgress(context, 100);
								notiManger.notify(1024, noti);	
							}
							
							notiManger.cancel(1024);
							final int nv = msg.arg1;
							// A failed download deletes its file, so a missing file means no
							// dialog.
							if (!new File(Utils.SAVE_DIR+"mivoza"+nv+".apk").exists()) {
								break; // 下载失败
							}
							String m = msg.obj.toString();
							String t = "新版本"+nv+"已经下载完成,是否立即安装?";
							DialogActivity.start(context, 0, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(v.getId()==R.id.ok){
										installApk(context, nv);
									}
									// Clearing the context after any click stops DOWN_OVER and
									// DOWN_PROGRESS handling until a new download sets it again.
									context = null;
								}
							}, t, m, "确定", "取消");
						}
						break;
					case DownLoadApk.DOWN_PROGRESS:
						// arg1 is a percentage from 0 to 100. Reusing id 1024 makes each update
						// replace the previous notification.
						if(context!=null){
							int progress = msg.arg1;
							
							NotificationManager notiManger  = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							Notification noti = showDownloadProgress(context, progress);
							notiManger.notify(1024, noti);
						}
						break;
					default:
						break;
					}
				}
			};
		}
	}
	
	/**
	 * Builds a notification that the user cannot clear (FLAG_NO_CLEAR), with a custom layout whose
	 * progress bar is out of 100; tapping it opens MainActivity.
	 */
	private Notification showDownloadProgress(Context context, int progress){
		int icon = R.drawable.mivoza;
		CharSequence tickerText = "正在下载...";
		long when = System.currentTimeMillis();

		Notification mNotification = new Notification(icon, tickerText, when);
		mNotification.flags = Notification.FLAG_NO_CLEAR;
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.app_update_noti);
		rv.setImageViewResource(R.id.noti_iv, R.drawable.mivoza);
		rv.setProgressBar(R.id.noti_pb, 100, progress, false);
		
		Intent intent= new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_IMMUTABLE);
		
		mNotification.contentView = rv;
		mNotification.contentIntent = contentIntent;
		
		return mNotification;
	}
	
	/**
	 * Opens the package installer for the versioned file and does nothing if the file is missing.
	 * FLAG_ACTIVITY_NEW_TASK is required because the context here is not an Activity.
	 */
	private void installApk(Context context, int newVersion) {
		String apkPath = Utils.SAVE_DIR+"mivoza"+newVersion+".apk";
		File apkfile = new File(apkPath);
		if (apkfile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apkfile),"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	private void savePlayRecord(Context context){
		PlayRecordItem item = (PlayRecordItem) DBApplication.getExtra(SAVE_TAG, true);
		// A record is stored only when the playback position is non-zero and neither picurl nor
		// duration is an empty string.
		if (item != null && item.position != 0 && !"".equals(item.picurl) && !"".equals(item.duration)) {
			DBApplication.getInstance().getPlayRecord().insert(item);
		}
	}
}
