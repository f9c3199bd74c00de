/*
 * Drives page 0 of MainActivity, the feed list, where each row holds its own inline BVideoView and
 * controller. Page, list and row-player access come from helpers imported from HomeTabsTest. The
 * tests cover paging, the row controller, stopping a row's video when it scrolls off screen,
 * recycled rows, and what a row's top and bottom areas open. They also check that caching a video
 * and stopping it leave a cache entry and a play record.
 */
package com.mivoza;

import static com.mivoza.HomeTabsTest.drag;
import static com.mivoza.HomeTabsTest.idle;
import static com.mivoza.HomeTabsTest.list;
import static com.mivoza.HomeTabsTest.page;
import static com.mivoza.HomeTabsTest.playRow;
import static com.mivoza.HomeTabsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.av2.activity.ColumnActivity;
import com.av2.activity.MainActivity;
import com.av2.app.IntColumn;
import com.av2.item.FeedVideoItem;
import com.av2.net.V2HTTP;
import com.baidu.cyberplayer.core.BVideoView;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.data.entity.PlayRecordItem;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Page 0: the subscription feed and the video played inside its rows. */
public class FeedTest extends AppTest {

	@Test
	public void feedOfTheUsersColumnsRefreshesAndLoadsMoreByPagesOf20() throws Exception {
		User u = login();
		boolean[] done = new boolean[1];
		// Column 107 is subscribed before startup, so the feed lists that column's videos.
		V2HTTP.addConcernColumn(107, u.id, in -> done[0] = true, null);
		waitUntil(() -> done[0]);
		MainActivity main = startMain();
		ListView lv = list(page(main, 0));
		waitUntil(IntColumn::isInited);
		// A drag down from y=100 to 600 refreshes the feed; the first page holds 20 items, and row
		// 0 is episode 22.
		drag(lv, 300, 100, 300, 600);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20 && lv.getChildCount() > 0);
		View row = lv.getChildAt(0);
		assertEquals("短片合集", text(row, R.id.column_name));
		assertEquals("短片第22集", text(row, R.id.column_videoname));
		assertEquals("2015年1月", text(row, R.id.column_time));
		assertEquals("已播放　2200次", text(row, R.id.column_watch));
		lv.setSelection(19);
		// Selecting the last of the 20 loads the next page, which adds two: 22 items in all, and
		// the last of them is episode 01.
		waitUntil(() -> lv.getAdapter().getCount() == 22);
		assertEquals("短片第01集", ((FeedVideoItem) lv.getAdapter().getItem(21)).title);
	}

	@Test
	public void rowPlaysPausesSeeksShowsItsControllerAndStopsWhenScrolledAway() throws Exception {
		MainActivity main = startMain();
		ListView lv = list(page(main, 0));
		View row = lv.getChildAt(0);
		View ctrl = row.findViewById(R.id.video_controller);
		BVideoView vv = playRow(row);
		idle(500);
		// A duration of 130 s is shown as 02:10, that is 2 × 60 + 10.
		assertEquals(130, vv.getDuration());
		assertEquals("02:10", text(row, R.id.controller_duration));
		row.findViewById(R.id.controller_play_pause).performClick();
		assertFalse(vv.isPlaying());
		row.findViewById(R.id.controller_play_pause).performClick();
		assertTrue(vv.isPlaying());
		SeekBar bar = (SeekBar) row.findViewById(R.id.controller_play_progress);
		// A tap at the middle of the bar seeks to about half of 130, i.e. 65, allowing 3 either
		// way.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f);
		assertTrue(Math.abs(vv.getCurrentPosition() - 65) <= 3);
		View time = row.findViewById(R.id.controller_current);
		// A touch on the controller near its current-time label hides the controller; a touch on
		// the video shows it again, and 3 s without touches hide it.
		touch(ctrl, MotionEvent.ACTION_DOWN, time.getLeft() + 2, 10);
		assertEquals(View.GONE, ctrl.getVisibility());
		touch(vv, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(View.VISIBLE, ctrl.getVisibility());
		idle(3000);
		assertEquals(View.GONE, ctrl.getVisibility());
		// Moving the selection from row 1 to row 4 scrolls row 0 off screen, which stops its
		// video.
		for (int i = 1; i <= 4; i++) {
			lv.setSelection(i);
			idle(100);
		}
		assertFalse(vv.isPlaying());
		// row 4 comes in row 0's recycled view; row 0 then plays its own video again, not row 4's
		assertEquals(210, playRow(lv.getChildAt(0)).getDuration());
		for (int i = 3; i >= 0; i--) {
			lv.setSelection(i);
			idle(100);
		}
		// Scrolling back from row 3 to row 0 brings back row 0's own 130 s video.
		assertEquals(130, playRow(lv.getChildAt(0)).getDuration());
	}

	@Test
	public void rowOpensItsColumnOrTheFullPlayerAtThePlayedPosition() throws Exception {
		MainActivity main = startMain();
		ListView lv = list(page(main, 0));
		View row = lv.getChildAt(0);
		row.findViewById(R.id.column_top).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(ColumnActivity.class.getName(), i.getComponent().getClassName());
		ColumnActivity col = Robolectric.buildActivity(ColumnActivity.class, i).setup().get();
		waitUntil(() -> "电影快评".equals(((TextView) col.findViewById(R.id.column_name)).getText().toString()));
		BVideoView vv = playRow(row);
		// After 2 s of play, the bottom area pauses the row and hands position 2 to the full
		// player.
		idle(2000);
		row.findViewById(R.id.column_bottom).performClick();
		assertFalse(vv.isPlaying());
		i = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, DBApplication.getExtra("position", false));
		PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, i).setup().get();
		assertEquals("本周新片速递", ((TextView) player.findViewById(R.id.title_video)).getText().toString());
	}

	@Test
	public void cacheButtonQueuesOnceAndStoppingSavesAPlayRecord() throws Exception {
		MainActivity main = startMain();
		View row = list(page(main, 0)).getChildAt(0);
		playRow(row);
		// The video plays for 3 s, so the play record saved when playback stops holds position 3.
		idle(3000);
		row.findViewById(R.id.controller_cache).performClick();
		assertEquals("已加入缓存队列", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> DBApplication.getInstance().getCache().getCacheList().size() == 1);
		assertEquals("1009", DBApplication.getInstance().getCache().getCacheList().get(0).video_id);
		// A second tap finds video 1009 already queued, so only a warning toast appears.
		row.findViewById(R.id.controller_cache).performClick();
		assertEquals("该视频已在缓存列表中", ShadowToast.getTextOfLatestToast());
		// Switching to page 1 leaves the row, and after that exactly one play record exists.
		page(main, 1);
		List<PlayRecordItem> records = DBApplication.getInstance().getPlayRecord().getPlaySortedRecordList();
		assertEquals(1, records.size());
		assertEquals("1009", records.get(0).videoId);
		assertEquals(3, records.get(0).position);
	}
}
