/*
 * Robolectric tests for the local cache screen, reached by clicking menu row 4. Each test seeds
 * rows, and optionally files of the row's full size, through cache. It then opens the list and
 * drives the rows: resuming a partial download, playing a finished file, deleting in edit mode,
 * showing download speed and pausing, and reporting a failed download. The failure case makes one
 * media path fail with backend.Backend.down and restores it in a finally block.
 */
package com.lorvitor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.av2.activity.MainActivity;
import com.baidu.cyberplayer.core.BVideoView;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.Utils;
import com.lorvitor.data.cache.VideoDownHelper;
import com.lorvitor.data.entity.CacheItem;
import com.lorvitor.view.PullDownView;
import com.mivoza.AppTest;
import com.mivoza.LibraryTest;
import com.mivoza.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The local cache screen (menu entry 4) over cache_t rows and their files. */
public class LocalCacheTest extends AppTest {

	/**
	 * Inserts a row whose isCached is 1 only when cached equals length. When file is true it also
	 * creates a file already set to the full length at VIDEO_CACHE_DIR plus id.mp4. The returned
	 * File is that path even when no file was made.
	 */
	private static File cache(String id, long length, int cached, boolean file) throws Exception {
		CacheItem c = new CacheItem();
		c.video_id = id;
		c.title = "t" + id;
		c.fileLength = length;
		c.cached = cached;
		c.isCached = cached == length ? 1 : 0;
		c.picurl = "";
		DBApplication.getInstance().getCache().insert(c);
		File f = new File(Utils.VIDEO_CACHE_DIR + id + ".mp4");
		if (file) {
			RandomAccessFile r = new RandomAccessFile(f, "rw");
			r.setLength(length);
			r.close();
		}
		return f;
	}

	/**
	 * Clicks menu position 4, waits for the fragment tagged local, and idles 400 ms before taking
	 * the list out of its PullDownView.
	 */
	private static ListView open(MainActivity main) throws Exception {
		((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 4, 4);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("local") != null);
		idle(400);
		View v = main.getSupportFragmentManager().findFragmentByTag("local").getView();
		return ((PullDownView) v.findViewById(R.id.main_storelist)).getListView();
	}

	@Test
	public void cachingRowResumesAndCachedRowPlaysTheFile() throws Exception {
		MainActivity main = startMain();
		cache("1001", 7 * 1024, 7 * 1024, true);
		File f = cache("1004", 300 * 1024, 100 * 1024, true);
		ListView lv = open(main);
		// Row 0 is the finished 1001, with its percentage hidden; row 1 is 1004.
		assertEquals(2, lv.getChildCount());
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.item_list_clip_txt).getVisibility());
		// 100 * 1024 of 300 * 1024 is 33.3%, shown as 33%.
		assertEquals("33%", text(lv.getChildAt(1), R.id.item_list_clip_txt));
		assertTrue(lv.getChildAt(1).findViewById(R.id.item_list_clip_iv).getWidth() > 0);
		// Clicking a partly cached row resumes it. info1 shows ... at first, and the percentage
		// hides once the download completes.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals("...", text(lv.getChildAt(1), R.id.item_list_info1));
		waitUntil(() -> lv.getChildAt(1).findViewById(R.id.item_list_clip_txt).getVisibility() == View.GONE);
		// Completion is written to the row, and the file keeps its full 300 * 1024 bytes.
		assertEquals(1, DBApplication.getInstance().getCache().getItem("1004").isCached);
		assertEquals(300 * 1024, f.length());
		// A finished row starts PlayVideoActivity. The test builds that activity from the captured
		// intent and waits for playback; the 7 KB file reports duration 7.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), i.getComponent().getClassName());
		PlayVideoActivity p = Robolectric.buildActivity(PlayVideoActivity.class, i).setup().get();
		BVideoView vv = (BVideoView) p.findViewById(R.id.video_view);
		waitUntil(() -> vv.isPlaying());
		assertEquals(7, vv.getDuration());
	}

	@Test
	public void editDeletesRowsWithTheirFilesThenClearsAll() throws Exception {
		// LibraryTest.main returns the controller, so the test can pause and resume MainActivity
		// itself.
		ActivityController<MainActivity> c = LibraryTest.main();
		MainActivity main = c.get();
		// a and b are complete, and d is half cached (1024 of 2048).
		File a = cache("1001", 1024, 1024, true), b = cache("1002", 1024, 1024, true), d = cache("1003", 2048, 1024, true);
		ListView lv = open(main);
		View v = main.getSupportFragmentManager().findFragmentByTag("local").getView();
		// resumed while editing: editing ends
		v.findViewById(R.id.titlebar_edit).performClick();
		// A pause and resume while editing ends edit mode. The button reads 编辑 again, and row 0 is
		// checked with LibraryTest.plays.
		c.pause().resume();
		idle(400);
		assertEquals("编辑", text(v, R.id.titlebar_edit));
		LibraryTest.plays(main, lv, 0);
		v.findViewById(R.id.titlebar_edit).performClick();
		// In edit mode a click marks the row instead of opening it, and the delete button shows
		// the count of marked rows.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		idle(10);
		assertEquals("删除缓存(1)", text(v, R.id.edit_delete));
		v.findViewById(R.id.edit_delete).performClick();
		// Nothing is deleted until the dialog's ok. It removes b's row and file and leaves a and
		// d.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals(2, lv.getAdapter().getCount());
		assertFalse(b.exists());
		assertTrue(a.exists() && d.exists());
		assertEquals(2, DBApplication.getInstance().getCache().getCacheList().size());
		// Clear all removes every row and file, and the empty view shows cache_empty.
		v.findViewById(R.id.edit_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertFalse(a.exists() || d.exists());
		assertEquals(0, DBApplication.getInstance().getCache().getCacheList().size());
		assertEquals(main.getString(R.string.cache_empty), text(v, R.id.empty_view));
		// cleared while editing, then resumed with a new cached video
		cache("1004", 1024, 1024, true);
		c.pause().resume();
		idle(400);
		LibraryTest.plays(main, lv, 0);
	}

	@Test
	public void speedGoesToTheRowOnScreenAndAClickPausesTheDownload() throws Exception {
		MainActivity main = startMain();
		// Fourteen 1 MB rows with nothing cached and no file, enough that selecting row 6 scrolls
		// the list.
		for (int i = 0; i < 14; i++)
			cache("a" + i, 1 << 20, 0, false);
		ListView lv = open(main);
		lv.setSelection(6);
		idle(10);
		// j is the adapter position of the second visible row, so child 1 shows item j. j > 1
		// proves the list scrolled.
		int j = lv.getFirstVisiblePosition() + 1;
		assertTrue(j > 1);
		LocalAdapter adapter = (LocalAdapter) lv.getAdapter();
		CacheItem item = (CacheItem) adapter.getItem(j);
		VideoDownHelper helper = VideoDownHelper.getInstance(null);
		// Putting the item in the helper's mDownloadUrls makes it count as downloading.
		helper.mDownloadUrls.put(item, true);
		// A MESSAGE_SPEED message carries bytes per second in arg1 and the item in obj. 2048 is
		// shown as 2 KB/S on the on-screen row for that item.
		adapter.delDownSpeed(Message.obtain(null, VideoDownHelper.MESSAGE_SPEED, 2048, 0, item));
		View row = lv.getChildAt(1);
		assertEquals("2 KB/S", text(row, R.id.item_list_info1));
		// Clicking a downloading row pauses it. info1 reads 已暂停, and the helper no longer reports
		// the item as downloading.
		lv.performItemClick(row, j, j);
		assertEquals("已暂停", text(row, R.id.item_list_info1));
		assertFalse(helper.isDownLoading(item));
	}

	@Test
	public void aFailedDownloadAsksForARetry() throws Exception {
		MainActivity main = startMain();
		cache("1003", 240 * 1024, 1024, true);
		ListView lv = open(main);
		// With the media file's path failing, resuming 1003 cannot finish. The finally block
		// restores the backend for later tests.
		backend.Backend.down("media/1003.mp4");
		try {
			lv.performItemClick(lv.getChildAt(0), 0, 0);
			// The row asks for a retry, and the stored row stays not cached.
			waitUntil(() -> "缓存失败,点击重试".equals(text(lv.getChildAt(0), R.id.item_list_info1)));
			assertEquals(0, DBApplication.getInstance().getCache().getItem("1003").isCached);
		} finally {
			backend.Backend.down();
		}
	}
}
