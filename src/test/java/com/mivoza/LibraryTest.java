/*
 * Robolectric tests of the side menu's history and favourites screens. History rows are seeded
 * with record through the app's PlayRecord store, and favourites through ServiceUtils.addStore,
 * before the screen opens. open then clicks a menu entry, waits for the tagged fragment and
 * returns its view. confirm presses OK on the latest dialog. plays checks that a row tap starts
 * PlayVideoActivity and takes both extras, so they are not left over for the next check. main()
 * keeps the ActivityController, so a test can pause and resume the activity in the middle of an
 * edit.
 */
package com.mivoza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.av2.activity.MainActivity;
import com.av2.app.StoreVideos;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.data.PlayRecord;
import com.lorvitor.data.entity.PlayRecordItem;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.https.ServiceUtils;
import com.lorvitor.view.PullDownView;
import com.mivoza.wxapi.WXEntryActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The side menu's library screens: history (entry 3) and favourites (entry 2). */
public class LibraryTest extends AppTest {

	/**
	 * The 600 ms idle after the fragment appears lets its list fill before its view is returned.
	 */
	static View open(MainActivity main, int entry, String tag) throws Exception {
		((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, entry, entry);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		idle(600);
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/**
	 * Acts only on the latest dialog; the 10 ms idle lets the deletion run before the caller
	 * checks the adapter.
	 */
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.ok).performClick();
		idle(10);
	}

	/** Main under a controller, so a test can pause and resume it. */
	public static ActivityController<MainActivity> main() throws Exception {
		// setup runs the activity to resumed, and the wait for "index" means the home fragment
		// exists before any menu click.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("index") != null);
		return c;
	}

	/** A tap on the row opens the player (outside edit mode); the extras handed to it are taken. */
	public static void plays(MainActivity main, ListView lv, int row) {
		// The row's own view is passed, so the item handler gets a real row.
		lv.performItemClick(lv.getChildAt(row), row, row);
		assertEquals(PlayVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Calling with true takes each extra, so no value is left behind for the next plays or
		// getExtra check.
		DBApplication.getExtra("PlayerItem", true);
		DBApplication.getExtra("position", true);
	}

	/**
	 * Inserts one play record straight into the database. datetime decides where it sorts on the
	 * history screen, and position is the saved playback point shown there.
	 */
	private static void record(String id, long time, long pos) {
		PlayRecordItem r = new PlayRecordItem();
		r.videoId = id;
		r.title = "t" + id;
		r.datetime = time;
		r.position = pos;
		r.picurl = "";
		DBApplication.getInstance().getPlayRecord().insert(r);
	}

	@Test
	public void historyShowsNewestFirstAndOpensThePlayerAtTheSavedPosition() throws Exception {
		// Record 1005 has the later datetime, 2000 against 1000, so it becomes row 0.
		record("1001", 1000, 30);
		record("1005", 2000, 42);
		MainActivity main = startMain();
		View v = open(main, 3, "history");
		ListView lv = (ListView) v.findViewById(R.id.main_history_listview);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getChildAt(0);
		assertEquals("t1005", text(row, R.id.item_list_title));
		// The saved position 42 is shown as 00:42.
		assertEquals("已观看至00:42", text(row, R.id.item_list_viewcount));
		lv.performItemClick(row, 0, 0);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1005", ((PlayerItem) DBApplication.getExtra("PlayerItem", false)).videoId);
		// The player is handed the record's id and its saved position, 42; false reads the extras
		// without taking them.
		assertEquals(42, DBApplication.getExtra("position", false));
	}
	@Test
	public void historyEditDeletesChosenRowsThenClearsAll() throws Exception {
		record("1001", 1000, 1);
		record("1002", 2000, 2);
		record("1003", 3000, 3);
		PlayRecord pr = DBApplication.getInstance().getPlayRecord();
		ActivityController<MainActivity> c = main();
		View v = open(c.get(), 3, "history");
		ListView lv = (ListView) v.findViewById(R.id.main_history_listview);
		// The edit button switches its label between the two values checked here.
		v.findViewById(R.id.titlebar_edit).performClick();
		assertEquals("完成", text(v, R.id.titlebar_edit));
		// resumed while editing: editing ends
		c.pause().resume();
		idle(600);
		assertEquals("编辑", text(v, R.id.titlebar_edit));
		// Out of edit mode again, a tap plays the row instead of selecting it.
		plays(c.get(), lv, 0);
		v.findViewById(R.id.titlebar_edit).performClick();
		// In edit mode, taps select rows 0 and 2, which are 1003 and 1001 with newest first; the
		// delete label counts them as 2.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		idle(10);
		assertEquals("删除历史(2)", text(v, R.id.edit_delete));
		v.findViewById(R.id.edit_delete).performClick();
		confirm();
		// Only 1002 is left, in both the adapter and the database.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("1002", pr.getPlaySortedRecordList().get(0).videoId);
		assertEquals(1, pr.getPlaySortedRecordList().size());
		// Clear removes every record, and the empty view's text appears.
		v.findViewById(R.id.edit_clear).performClick();
		confirm();
		assertEquals("您当前还没有视频播放记录!", text(v, R.id.empty_view));
		assertEquals(0, pr.getPlaySortedRecordList().size());
		// cleared while editing, then resumed with a new record
		record("1004", 4000, 4);
		c.pause().resume();
		idle(600);
		// After the resume, the new record 1004 is listed and row 0 plays, so the list was
		// reloaded on resume.
		plays(c.get(), lv, 0);
	}

	@Test
	public void favouritesAskALoggedOutUserToLogIn() throws Exception {
		MainActivity main = startMain();
		// Logged out, the store screen shows the user_empty text, and its edit button becomes a
		// login button that opens WXEntryActivity.
		View v = open(main, 2, "store");
		assertEquals(main.getString(R.string.user_empty), text(v, R.id.empty_view));
		assertEquals("登录", text(v, R.id.titlebar_edit));
		v.findViewById(R.id.titlebar_edit).performClick();
		assertEquals(WXEntryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favouritesOpenThePlayerAndStayDeleted() throws Exception {
		// Two favourites are added on the server for the logged-in user. Each addStore callback
		// sets its flag, so the second add starts only after the first has finished.
		User u = login();
		for (String id : new String[] { "1003", "1007" }) {
			final boolean[] done = { false };
			ServiceUtils.addStore(id, u.id, in -> done[0] = true, null);
			waitUntil(() -> done[0]);
		}
		ActivityController<MainActivity> c = main();
		MainActivity main = c.get();
		// The screen opens only after StoreVideos reports that it is inited.
		waitUntil(StoreVideos::isInited);
		View v = open(main, 2, "store");
		ListView lv = ((PullDownView) v.findViewById(R.id.main_storelist)).getListView();
		waitUntil(() -> lv.getAdapter() != null && lv.getChildCount() == 2);
		// Row 0 holds 1007 and row 1 holds 1003, as the tap below confirms.
		assertEquals("云南大理骑行", text(lv.getChildAt(0), R.id.item_list_title));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals(PlayVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1003", ((PlayerItem) DBApplication.getExtra("PlayerItem", true)).videoId);
		// resumed while editing: editing ends
		v.findViewById(R.id.titlebar_edit).performClick();
		c.pause().resume();
		idle(10);
		assertEquals("编辑", text(v, R.id.titlebar_edit));
		// Editing has ended, so a tap plays the row.
		plays(main, lv, 0);
		v.findViewById(R.id.titlebar_edit).performClick();
		// Selecting row 0 and deleting it removes it from the adapter and, after a wait, from
		// StoreVideos.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		idle(10);
		v.findViewById(R.id.edit_delete).performClick();
		confirm();
		assertEquals(1, lv.getAdapter().getCount());
		waitUntil(() -> StoreVideos.getList().size() == 1);
		// Leaving for history and coming back rebuilds the store screen; the deleted video must
		// stay gone, and only the other one is left.
		open(main, 3, "history");
		open(main, 2, "store");
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("街头吉他弹唱", text(lv.getChildAt(0), R.id.item_list_title));
	}
}
