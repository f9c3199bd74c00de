/*
 * Covers the column detail activity and subscribing. A column is reached from the feed, the
 * category column list or the my-columns menu, and the tests check its paged lists, folding header
 * and playback, with and without a login. Clicks in MainActivity only record an intent; column()
 * then builds the ColumnActivity from that intent. IntColumn's list reflects the subscription
 * state, and backend answers update it asynchronously, so each change is awaited before the next
 * step.
 */
package com.mivoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.av2.activity.ColumnActivity;
import com.av2.activity.MainActivity;
import com.av2.app.IntColumn;
import com.av2.fm.ContentFragment1;
import com.av2.fm.ContentFragment3;
import com.av2.item.ColumnItem;
import com.av2.net.V2HTTP;
import com.dorlemex.StreamUtils;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.view.PullDownView;
import com.mivoza.wxapi.WXEntryActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

public class ColumnTest extends AppTest {

	/**
	 * Works like startMain but returns the controller, so a test can pause, stop and restart the
	 * activity.
	 */
	private static ActivityController<MainActivity> main() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("index") != null);
		return c;
	}

	/** Starts the activity the last click started, as the system would, with the window focused. */
	private static ColumnActivity column(Activity from) {
		// Fails unless the last started intent targets ColumnActivity; that intent is passed to
		// the new activity.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(ColumnActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ColumnActivity.class, i).setup().windowFocusChanged(true).get();
	}

	private static void menu(MainActivity m, int pos, String tag) throws Exception {
		((ListView) m.findViewById(R.id.menu_list)).performItemClick(null, pos, pos);
		waitUntil(() -> m.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
	}

	private static ListView pulled(Fragment f) {
		return ((PullDownView) f.getView().findViewById(R.id.pullview)).getListView();
	}

	private static ListView myColumns(MainActivity m) throws Exception {
		menu(m, 1, "columnmy");
		// The looper is drained once before the list is taken from the fragment.
		ShadowLooper.idleMainLooper();
		return pulled(m.getSupportFragmentManager().findFragmentByTag("columnmy"));
	}

	/** Home, the tab of category 2, its column list. */
	private static ListView columnList(MainActivity m) throws Exception {
		menu(m, 0, "index");
		Fragment index = m.getSupportFragmentManager().findFragmentByTag("index");
		((ViewPager) index.getView().findViewById(R.id.pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		for (Fragment f : index.getChildFragmentManager().getFragments()) {
			if (f instanceof ContentFragment3 && f.getUserVisibleHint()) {
				f.getView().findViewById(R.id.fm_column).performClick();
				ListView l = pulled(f);
				// The category has two columns, so two children mean the list has loaded.
				waitUntil(() -> l.getAdapter() != null && l.getChildCount() == 2);
				return l;
			}
		}
		throw new AssertionError("no column tab");
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static CompoundButton button(View row) {
		return (CompoundButton) row.findViewById(R.id.column_listitem_regc);
	}

	/** Logs in as a new user who has already subscribed to the column. */
	private static void loginSubscribedTo(int column) throws Exception {
		final String[] body = {null};
		// The column is subscribed for the user that login just created; the wait ends when the
		// reply body is exactly true.
		V2HTTP.addConcernColumn(column, login().id, in -> body[0] = StreamUtils.stream2String(in), null);
		waitUntil(() -> "true".equals(body[0]));
	}

	private static void touch(View v, int action, int y) {
		// A single-pointer event at x=300 with both times set to now; tests send DOWN, then MOVEs,
		// then UP, so the layout sees one whole gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 300, y, 0));
	}

	@Test
	public void columnFromTheFeedShowsItsListsPagesFoldsAndPlays() throws Exception {
		MainActivity m = main().get();
		Fragment index = m.getSupportFragmentManager().findFragmentByTag("index");
		ContentFragment1 feed = null;
		for (Fragment f : index.getChildFragmentManager().getFragments()) {
			// Keeps the last ContentFragment1 among the index page's child fragments.
			feed = f instanceof ContentFragment1 ? (ContentFragment1) f : feed;
		}
		// Here pullview is the ListView itself, not the PullDownView wrapper that pulled()
		// unwraps.
		ListView lv = (ListView) feed.getView().findViewById(R.id.pullview);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// Row 0 is built straight from the adapter, with no view to recycle.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("电影快评", text(row, R.id.column_name));
		row.findViewById(R.id.column_top).performClick();
		ColumnActivity a = column(m);
		ListView shows = (ListView) a.findViewById(R.id.column_listview1), videos = (ListView) a.findViewById(R.id.column_listview3);
		// The column has 11 shows, but only 10 are listed until column_btn1 asks for more; it also
		// has 3 videos.
		waitUntil(() -> text(a, R.id.column_t1).equals("节目(共有11个节目)") && shows.getChildCount() == 10
				&& videos.getChildCount() == 3 && ((ListView) a.findViewById(R.id.column_listview2)).getAdapter() != null);
		assertEquals("电影快评", text(a, R.id.column_name));
		assertEquals("三分钟看懂一部电影。", text(a, R.id.column_desc));
		// With every video already loaded, column_t2 is hidden and btn3 shows its all-loaded
		// caption.
		assertEquals(View.GONE, a.findViewById(R.id.column_t2).getVisibility());
		assertEquals("已加载完全部视频", text(a, R.id.column_btn3));
		a.findViewById(R.id.column_btn1).performClick();
		waitUntil(() -> shows.getChildCount() == 11);
		assertEquals("影评周刊", text(shows.getChildAt(10), R.id.column_video_r1));

		View sticky = a.findViewById(R.id.stickylayout), header = a.findViewById(R.id.header);
		// The header's starting height; an upward drag from y=900 to 600 folds it down to 0.
		assertEquals(432, header.getHeight());
		touch(sticky, MotionEvent.ACTION_DOWN, 900);
		touch(sticky, MotionEvent.ACTION_MOVE, 800);
		touch(sticky, MotionEvent.ACTION_MOVE, 600);
		touch(sticky, MotionEvent.ACTION_UP, 600);
		waitUntil(() -> header.getHeight() == 0);

		// Show 11, at index 10, plays with from set to show and program 203; video row 0 plays
		// video 1009.
		shows.performItemClick(shows.getChildAt(10), 10, 10);
		assertEquals(PlayVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("show", DBApplication.getExtra("from", true));
		assertEquals("203", DBApplication.getExtra("programid", true));
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		assertEquals(PlayVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1009", ((PlayerItem) DBApplication.getExtra("PlayerItem", true)).videoId);
	}

	@Test
	public void aFirstPageThatFailedWhileItsCountIsUnknownReloadsOnTap() throws Exception {
		// Both calls fail, so the show count stays unknown and btn1 offers a reload. down() with
		// no names then lets the tap load 10 shows, and the finally block makes the same call so
		// later tests see a working backend.
		Backend.down("getColumnInfo", "getColumnShowList");
		try {
			// Column 105 is handed over through the extras store rather than the intent.
			DBApplication.putExtra("ColumnItem", new ColumnItem(105));
			ColumnActivity a = Robolectric.buildActivity(ColumnActivity.class).setup().get();
			waitUntil(() -> text(a, R.id.column_btn1).equals("重新加载"));
			Backend.down();
			a.findViewById(R.id.column_btn1).performClick();
			ListView shows = (ListView) a.findViewById(R.id.column_listview1);
			waitUntil(() -> shows.getChildCount() == 10);
		} finally {
			Backend.down();
		}
	}

	@Test
	public void withoutAColumnTheDetailFinishesAtOnce() {
		// With no ColumnItem extra, create alone finishes the activity, and nothing is logged
		// under its tag.
		assertTrue(Robolectric.buildActivity(ColumnActivity.class).create().get().isFinishing());
		assertTrue(ShadowLog.getLogsForTag("ColumnActivity").isEmpty());
	}

	@Test
	public void loggedOutSubscribingAndMySubscriptionsAskForLogin() throws Exception {
		MainActivity m = main().get();
		ListView l = columnList(m);
		CompoundButton b = button(l.getChildAt(0));
		// While logged out, the toggle stays unchecked and a dialog asks for login; OK closes it
		// and starts WXEntryActivity.
		b.performClick();
		assertFalse(b.isChecked());
		assertEquals("订阅", b.getText().toString());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("当前无登录用户,请先登录再进行订阅!", ((TextView) d.findViewById(R.id.message)).getText().toString());
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isShowing());
		assertEquals(WXEntryActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		l.performItemClick(l.getChildAt(1), 1, 1);
		ColumnActivity a = column(m);
		CompoundButton reg = (CompoundButton) a.findViewById(R.id.column_reg);
		reg.performClick();
		assertFalse(reg.isChecked());
		// Cancel closes the login dialog and starts nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		ListView mine = myColumns(m);
		// The my-columns page lists nothing, and the titlebar button is shown as the way to log
		// in.
		assertEquals(0, mine.getChildCount());
		assertEquals("您当前尚未登录,请先登录", text(m, R.id.empty_view));
		View login = m.findViewById(R.id.titlebar_edit);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		assertEquals(WXEntryActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unsubscribedInMySubscriptionsDropOutAndNewOnesShowUp() throws Exception {
		loginSubscribedTo(105);
		MainActivity m = main().get();
		ListView mine = myColumns(m);
		waitUntil(() -> mine.getChildCount() == 1);
		assertEquals("电影快评", text(mine.getChildAt(0), R.id.column_listitem_name));
		CompoundButton b = button(mine.getChildAt(0));
		assertTrue(b.isChecked());
		// Unsubscribing changes the caption at once and disables the button until 2 s of
		// main-looper time have passed.
		b.performClick();
		assertEquals("订阅", b.getText().toString());
		assertFalse(b.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(b.isEnabled());
		waitUntil(() -> IntColumn.getList().isEmpty());

		// Subscribing from the category list adds column 101 to IntColumn, and reopening
		// my-columns shows only that column.
		CompoundButton other = button(columnList(m).getChildAt(0));
		other.performClick();
		assertTrue(other.isChecked());
		waitUntil(() -> IntColumn.contains(new ColumnItem(101)));
		ListView again = myColumns(m);
		assertEquals(1, again.getChildCount());
		assertEquals("搞笑日常", text(again.getChildAt(0), R.id.column_listitem_name));
	}

	@Test
	public void unsubscribedOnTheDetailPageIsGoneOnReturn() throws Exception {
		loginSubscribedTo(105);
		ActivityController<MainActivity> c = main();
		ListView mine = myColumns(c.get());
		waitUntil(() -> mine.getChildCount() == 1);
		mine.performItemClick(mine.getChildAt(0), 0, 0);
		// Pausing and stopping MainActivity while the detail page is open lets restart().resume()
		// below take the path of a return from that page.
		c.pause().stop();
		ColumnActivity a = column(c.get());
		CompoundButton reg = (CompoundButton) a.findViewById(R.id.column_reg);
		// Each tap toggles the subscription: the first empties IntColumn and the second restores
		// one entry. The caption reads subscribed as soon as that second tap is made, before the
		// list has updated. The third tap leaves the column unsubscribed.
		assertEquals("已订阅", reg.getText().toString());
		reg.performClick();
		waitUntil(() -> IntColumn.getList().isEmpty());
		reg.performClick();
		assertEquals("已订阅", reg.getText().toString());
		waitUntil(() -> IntColumn.getList().size() == 1);
		reg.performClick();
		assertFalse(reg.isChecked());
		waitUntil(() -> IntColumn.getList().isEmpty());
		a.finish();
		// After the restart and one looper pass, my-columns is empty and shows its empty text.
		c.restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(0, mine.getChildCount());
		assertEquals("您还没有订阅任何专栏", text(c.get(), R.id.empty_view));
	}
}
