/*
 * Supplies a task slice's download URL and first refreshes the task's slice URLs once they are
 * older than Config.YKCLOUD_VIDEO_URL_EXPRIE. A refresh picks the mp4 stream whose quality ordinal
 * equals task.downloadQuality. It then fills an empty StreamData or updates the existing slices in
 * place. Failures stop the task via stopByError. The WorkerSlice is then repointed at the task's
 * slice with the same sequence number, and that slice's url is returned.
 */
package com.youku.pgc.qssk.downloader.modle;

import com.youku.pgc.cloudapi.CloudApi;
import com.youku.pgc.cloudapi.base.JsonResponse;
import com.youku.pgc.cloudapi.video.CloudVideoReqs.GetStream;
import com.youku.pgc.cloudapi.video.CloudVideoResps.Slice;
import com.youku.pgc.cloudapi.video.CloudVideoResps.Stream;
import com.youku.pgc.cloudapi.video.CloudVideoResps.StreamResp;
import com.youku.pgc.qssk.downloader.Config;
import com.youku.pgc.qssk.downloader.core.IUrlFactory;
import com.youku.pgc.qssk.downloader.core.Task;
import com.youku.pgc.qssk.downloader.core.WorkerSlice;
import com.youku.pgc.qssk.downloader.modle.DownloadData.StreamData;
import com.youku.pgc.qssk.downloader.modle.DownloadData.StreamSlice;

public class YKCloudVideoUrlFactory implements IUrlFactory {

	@Override
	public String getDownloadUrl(Task task, WorkerSlice slice) {
		// The first check skips locking while URLs are fresh. The recheck inside the lock lets
		// only one waiting thread send the request, because the others see the updated time.
		if(System.currentTimeMillis() - task.lastRrefreshUrlTime > Config.YKCLOUD_VIDEO_URL_EXPRIE) {//url过期了
			synchronized (this) {
				if(System.currentTimeMillis() - task.lastRrefreshUrlTime > Config.YKCLOUD_VIDEO_URL_EXPRIE) {//url过期了
					// Other task states get an empty URL immediately, with no request.
					if(task.isDownload() || task.isWaiting()) {//同步url
						GetStream getStreamReq = new GetStream();
						getStreamReq._id = task.downloadData.id;
						JsonResponse resp = CloudApi.sendReq(getStreamReq);
						if(resp.mErrorCode.code == -105) {//无此视频信息
							task.stopByError("无该视频信息");
						}else if(resp.mErrorCode.code != 0) {//同步失败
							task.stopByError("查询视频信息失败");
						}else {
							StreamResp streamResp = (StreamResp)resp.mResq;
							if(streamResp.mp4 == null || streamResp.mp4.size() == 0) {
								task.stopByError("没有提供下载");
							}else {
								boolean findStream = false;
								for(Stream stream : streamResp.mp4) {
									// The enum ordinal is compared to the stored int, so the
									// quality order must match how downloadQuality was saved.
									if(stream.quality.ordinal() == task.downloadQuality) {
										if(stream.slices == null || stream.slices.size() == 0) {
											task.stopByError("无可下载的视频");
										}else {
											StreamData streamData = task.downloadData.datas.get(task.downloadQuality);
											if(streamData == null) {
												streamData = new StreamData(stream.post_url, stream.duration);
												task.downloadData.addData(task.downloadQuality, streamData);
												// task.streamData is assigned only for a newly
												// created entry, and the slice lookup below reads
												// it.
												task.streamData = streamData;
											}
											// An empty slice list gets the response slices
											// appended in order. Otherwise each response slice
											// updates the stored slice at index seqNo - 1, e.g.
											// seq_no "3" updates index 2.
											boolean needAdd = streamData.getSlices().size() == 0;
											for(int i = 0; i < stream.slices.size(); ++i) {
												Slice sliceJson = stream.slices.get(i);
												// seq_no arrives as a string, and a non-numeric
												// value throws NumberFormatException.
												int seqNo = Integer.valueOf(sliceJson.seq_no);
												if(needAdd) {
													StreamSlice streamSliceData = new StreamSlice(sliceJson.duration, sliceJson.play_url, sliceJson.file_size, seqNo);
													streamData.addSlice(streamSliceData, false);
												}else {
													StreamSlice streamSliceData = streamData.getSlices().get(seqNo - 1);
													if(streamSliceData != null) {
														streamSliceData.seqNo = seqNo;
														streamSliceData.duration = sliceJson.duration;
														streamSliceData.url = sliceJson.play_url;
														streamSliceData.fileSize = sliceJson.file_size;
													}
												}
											}
											// The time advances only after a successful update, so
											// a failed refresh is retried on the next call.
											task.lastRrefreshUrlTime = System.currentTimeMillis();
											findStream = true;
										}
										// Only the first stream with the wanted quality is used.
										break;
									}
								}//遍历stream;
								if(!findStream) {
									task.stopByError("请更换清晰度重新下载");
								}
							}
						}
					}
					else { 
						return "";
					}
				}
			}
		}
		if(slice != null) {
			// Slices are numbered from 1. This ties the worker to the object currently stored in
			// task.streamData.
			StreamSlice newSlice = task.streamData.getSlices().get(slice.streamSlice.seqNo - 1);
			if(newSlice != slice.streamSlice) {
				slice.streamSlice = newSlice;
			}
		}

		return slice != null ? slice.streamSlice.url : "";
	}

	@Override
	public boolean onHttpErrorReturn(Task task, int errcode, String errDesc,
			Throwable throwable) {
		// Every HTTP error returns false.
		return false;
	}

}
