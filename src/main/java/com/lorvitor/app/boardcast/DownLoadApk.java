/*
 * Downloads the update package from apkUrl into filename and reports progress and completion to a
 * Handler. The static began flag lets only one run proceed at a time across all instances; a run
 * started while another is active returns without doing anything. Progress, as a percentage of the
 * expected size, is sent at most every 500 ms and only when SHOW_NOTI is set. When a handler is
 * present, the run ends by sending DOWN_OVER with the version and apkInfo.
 */
package com.lorvitor.app.boardcast;

import android.os.Handler;

import com.lorvitor.app.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadApk implements Runnable {
	public static final int DOWN_OVER = 38962;
	public static final int DOWN_PROGRESS = DOWN_OVER+1;
	
	private static boolean began = false;
	public static boolean SHOW_NOTI = false;
	boolean mCancelUpdate = false; /* 是否取消更新 */
	
	private long size;
	private String apkUrl;
	private int newVersion;
	private String apkInfo;
	private Handler handler;
	private String tag = "DownLoadApk";
	private String filename = "";
	
	public DownLoadApk(String fileName, long size, String apkUrl, int newVersion, String apkInfo, Handler handler) {
		super();
		this.size = size;
		this.apkUrl = apkUrl;
		this.newVersion = newVersion;
		this.apkInfo = apkInfo;
		this.filename = fileName;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		if(!began){
			began = true;
			mCancelUpdate = false;
			
			long start = System.currentTimeMillis();
			int numread = 0;
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				
				InputStream ins = conn.getInputStream();
				File ApkFile = new File(filename);
				if (!ApkFile.exists()) {
					ApkFile.createNewFile();
				}
				FileOutputStream outStream = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024*1024];
				do {
					numread = ins.read(buf);
					count += numread;
					// For example, count 5,242,880 of size 10,485,760 gives 50. The 100L keeps the
					// multiplication in long arithmetic.
					int progress = (int)((count * 100L) / size);
					long cur = System.currentTimeMillis();
					if(cur-start>=500){
						if(handler!=null && SHOW_NOTI){
							handler.obtainMessage(DownLoadApk.DOWN_PROGRESS, progress, 0).sendToTarget();
						}
						start = cur;
					}
					// read returns -1 at the end of the stream, which stops the loop and sends
					// DOWN_OVER.
					if (numread <= 0) {
						mCancelUpdate = true;
						if(handler!=null){
							handler.sendMessage(handler.obtainMessage(DownLoadApk.DOWN_OVER, newVersion, SHOW_NOTI?0:-1, apkInfo));
						}
						break;
					}
					outStream.write(buf, 0, numread);
				} while (!mCancelUpdate);
				outStream.close();
				ins.close();
			} catch (Exception e) {
				Utils.log(tag, "run:"+e);
				// A failed download removes the partial file, so the receiver's existence check
				// finds nothing.
				new File(filename).delete();
				if(handler!=null){
					handler.sendMessage(handler.obtainMessage(DownLoadApk.DOWN_OVER, newVersion, -1, apkInfo));
				}
			}
			began = false;
		}
	}

}
