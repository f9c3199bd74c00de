/*
 * Robolectric tests for SearchFragment, opened by the home screen's search button. The helpers
 * open the fragment and wait until it is resumed, type and submit words, and wait until the first
 * result row shows an expected title. They press back through MainActivity.onKeyDown. History is
 * kept in the SearchHistory preferences as words each followed by a semicolon, which the tests
 * seed and read directly. The expected titles are what the test server returns for each query.
 */
package com.lorvitor.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.av2.activity.ColumnActivity;
import com.av2.activity.MainActivity;
import com.av2.item.ColumnItem;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.view.PullDownView;
import com.mivoza.AppTest;
import com.mivoza.R;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The search screen opened by the home screen's search button; its 400 ms guards read Robolectric's clock. */
@Config(instrumentedPackages = "com.lorvitor.fm")
public class SearchTest extends AppTest {

	/**
	 * Scans the attached fragments by type instead of by tag, and returns null when none is a
	 * SearchFragment.
	 */
	private static SearchFragment find(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof SearchFragment)
				return (SearchFragment) f;
		return null;
	}

	private static SearchFragment open(MainActivity main) throws Exception {
		main.findViewById(R.id.search).performClick();
		// Waiting for resumed, not just attached, means the view and its listeners exist before
		// the test clicks.
		waitUntil(() -> find(main) != null && find(main).isResumed());
		return find(main);
	}

	private static SharedPreferences history() {
		// Mode 0 is MODE_PRIVATE. The history key holds entries such as 火锅;吉他; in the order they
		// were searched.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SearchHistory", 0);
	}

	/** Types the words and presses the submit button. */
	private static void search(View r, String words) {
		((EditText) r.findViewById(R.id.search_edittext)).setText(words);
		r.findViewById(R.id.search_submit).performClick();
		// 500 ms of Robolectric clock runs past the 400 ms guards before the next step.
		idle(500);
	}

	/** The result list once its first row shows the given name. */
	private static ListView results(View r, String first, int name) throws Exception {
		ListView lv = ((PullDownView) r.findViewById(R.id.search_listview)).getListView();
		// Waits for the first row's text, because a new search can briefly leave the previous
		// results on screen.
		waitUntil(() -> lv.getChildCount() > 0 && first.equals(text(lv.getChildAt(0), name)));
		return lv;
	}

	/**
	 * Video, show and play-list rows use item_list_title; column rows pass column_listitem_name
	 * instead.
	 */
	private static ListView results(View r, String first) throws Exception {
		return results(r, first, R.id.item_list_title);
	}

	private static void back(MainActivity main) {
		// Back is sent as a key-down to MainActivity.onKeyDown, then 500 ms of clock passes the
		// guards.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(500);
	}

	private static String started(MainActivity main) {
		// Takes the started intent off the queue, so each call sees the next activity.
		Intent i = shadowOf(main).getNextStartedActivity();
		return i.getComponent().getClassName();
	}

	@Test
	public void searchPageShowsHotWordsAndHistory() throws Exception {
		// Seeds two history entries before the fragment opens, so the history tab lists them.
		history().edit().putString("history", "吉他;火锅;").commit();
		View r = open(startMain()).getView();
		ViewGroup hot = (ViewGroup) r.findViewById(R.id.search_tab1_hotword);
		waitUntil(() -> hot.getChildCount() == 2);
		// Hot words are groups of word views; the view at index 1 of group 1 reads 火锅.
		assertEquals("火锅", ((TextView) ((ViewGroup) hot.getChildAt(1)).getChildAt(1)).getText().toString());
		// The history button switches the tab host to tab 1, which lists the seeded entries in
		// stored order.
		r.findViewById(R.id.search_history).performClick();
		ListView h = (ListView) r.findViewById(R.id.search_history_list);
		assertEquals(1, ((TabHost) r.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(2, h.getAdapter().getCount());
		assertEquals("火锅", h.getAdapter().getItem(1));
		// Clearing hides the list, shows the empty view and stores an empty string instead of
		// removing the key.
		r.findViewById(R.id.search_history_clear).performClick();
		assertEquals(View.GONE, h.getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.search_history_empty).getVisibility());
		assertEquals("", history().getString("history", null));
		EditText e = (EditText) r.findViewById(R.id.search_edittext);
		e.setText("abc");
		e.requestFocus();
		// With text and focus the clear icon at the right of the field shows, and a click on it
		// empties the field.
		assertEquals(View.VISIBLE, r.findViewById(R.id.search_editright).getVisibility());
		r.findViewById(R.id.search_editright).performClick();
		assertEquals("", e.getText().toString());
	}

	@Test
	public void submitEnterHotWordAndHistoryEntrySearch() throws Exception {
		MainActivity main = startMain();
		View r = open(main).getView();
		search(r, "火锅");
		// Submitting hides search_page1 while the results show.
		assertEquals(View.GONE, r.findViewById(R.id.search_page1).getVisibility());
		ListView lv = results(r, "成都火锅探店");
		assertEquals(1, lv.getAdapter().getCount());
		// The typed word is stored with a trailing semicolon.
		assertEquals("火锅;", history().getString("history", null));
		back(main);
		EditText e = (EditText) r.findViewById(R.id.search_edittext);
		e.setText("吉他");
		// Enter in the field submits just as the button does.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle(500);
		results(r, "街头吉他弹唱");
		back(main);
		ViewGroup hot = (ViewGroup) r.findViewById(R.id.search_tab1_hotword);
		// Hot words arrive again after back, so the test waits for both groups before clicking
		// one.
		waitUntil(() -> hot.getChildCount() == 2);
		((ViewGroup) hot.getChildAt(0)).getChildAt(0).performClick();
		idle(500);
		results(r, "猫咪的搞笑日常");
		// The hot-word search left history unchanged; it still holds only the two typed words.
		assertEquals("火锅;吉他;", history().getString("history", null));
		back(main);
		ListView h = (ListView) r.findViewById(R.id.search_history_list);
		// Clicking history row 0 searches 火锅 again.
		h.performItemClick(null, 0, 0);
		idle(500);
		results(r, "成都火锅探店");
	}

	@Test
	public void resultTabsFindShowsPlayListsAndColumnsAndOpenThem() throws Exception {
		MainActivity main = startMain();
		View r = open(main).getView();
		// One query with three words has a hit of each kind, and the video results show first.
		search(r, "音乐 吃遍 好歌");
		ListView lv = results(r, "夏日音乐节现场");
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(PlayVideoActivity.class.getName(), started(main));
		// The clicked video reaches PlayVideoActivity as a PlayerItem stored with DBApplication,
		// not in the intent.
		assertEquals("1004", ((PlayerItem) DBApplication.getExtra("PlayerItem", true)).videoId);
		// Each tab button reloads the same list. A show opens PlayVideoActivity with from set to
		// show and its program id, a play list uses playList, and a column opens ColumnActivity
		// with a ColumnItem.
		r.findViewById(R.id.search_show).performClick();
		results(r, "吃遍天下");
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(PlayVideoActivity.class.getName(), started(main));
		assertEquals("show", DBApplication.getExtra("from", true));
		assertEquals("202", DBApplication.getExtra("programid", true));
		r.findViewById(R.id.search_special).performClick();
		results(r, "好歌精选");
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("playList", DBApplication.getExtra("from", true));
		assertEquals("301", DBApplication.getExtra("programid", true));
		r.findViewById(R.id.search_column).performClick();
		results(r, "音乐现场", R.id.column_listitem_name);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(ColumnActivity.class.getName(), started(main));
		assertEquals(102, ((ColumnItem) DBApplication.getExtra("ColumnItem", true)).id);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		View r = open(startMain()).getView();
		search(r, "短片第");
		ListView lv = results(r, "短片第01集");
		// The first page holds 20 rows; reaching row 19 loads the next, for 22 in all.
		assertEquals(20, lv.getAdapter().getCount());
		lv.setSelection(19);
		waitUntil(() -> lv.getAdapter().getCount() == 22);
		lv.setSelection(21);
		// The last row is 短片第22集, so the second page is appended after the first.
		waitUntil(() -> lv.getLastVisiblePosition() == 21);
		assertEquals("短片第22集", text(lv.getChildAt(lv.getChildCount() - 1), R.id.item_list_title));
	}

	@Test
	public void everyShowAndPlayListSearchIsAnswered() throws Exception {
		View r = open(startMain()).getView();
		// Several searches in a row on the show and play-list tabs each get their own answer,
		// including one with no hits.
		search(r, "办公室");
		results(r, "办公室爆笑瞬间");
		r.findViewById(R.id.search_show).performClick();
		results(r, "爆笑办公室");
		// A new search from the shows tab stays on that tab and lists the word as its first title.
		for (String w : new String[] { "吃遍天下", "影评周刊" }) {
			search(r, w);
			results(r, w);
		}
		r.findViewById(R.id.search_special).performClick();
		idle(10);
		// The play-list tab for the last query, 影评周刊, has no hits, so the empty view shows 暂无搜索结果
		// before the next searches.
		waitUntil(() -> "暂无搜索结果".equals(text(r, R.id.empty_view)) && r.findViewById(R.id.empty_view).isShown());
		for (String w : new String[] { "好歌精选", "在路上" }) {
			search(r, w);
			results(r, w);
		}
	}

	@Test
	public void anUnreadableAnswerClosesTheProgressDialog() throws Exception {
		SearchFragment s = open(startMain());
		s.showDialog();
		assertTrue(s.isShowing());
		// s.new builds the fragment's inner callback. An HTML body it cannot read must still close
		// the dialog opened by showDialog.
		s.new SearchVideos().onGetResult(new ByteArrayInputStream("<html>".getBytes()));
		idle(10);
		assertFalse(s.isShowing());
	}

	@Test
	public void backLeavesTheResultsThenTheSearch() throws Exception {
		MainActivity main = startMain();
		SearchFragment s = open(main);
		View r = s.getView();
		search(r, "火锅");
		results(r, "成都火锅探店");
		back(main);
		assertEquals(View.VISIBLE, r.findViewById(R.id.search_page1).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.search_page2).getVisibility());
		// Back from the results returns to search_page1 and clears the field.
		assertEquals("", text(r, R.id.search_edittext));
		// The title bar's return removes the fragment and leaves the sliding menu shut; a later
		// back opens it.
		r.findViewById(R.id.titlebar_return).performClick();
		idle(500);
		assertNull(find(main));
		assertFalse(main.getSlidingMenu().isMenuShowing());
		back(main);
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}
}
