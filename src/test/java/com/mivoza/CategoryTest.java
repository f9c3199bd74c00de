/*
 * Drives the home pages of the main activity. Page 1 holds the recommend list, and the category
 * pages are reached by pager index; each test checks what every tile, banner page or grid cell
 * opens. open finds a view by its caption, climbs to the nearest clickable ancestor, clicks it and
 * names the started activity. The arguments the app passes on are then read back from
 * DBApplication's extras. Sub-category picks go through the fm_clazz toggle and the secondary
 * panel, and column mode goes through fm_column.
 */
package com.mivoza;

import static com.mivoza.HomeTabsTest.drag;
import static com.mivoza.HomeTabsTest.idle;
import static com.mivoza.HomeTabsTest.list;
import static com.mivoza.HomeTabsTest.page;
import static com.mivoza.HomeTabsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.av2.activity.ColumnActivity;
import com.av2.activity.MainActivity;
import com.av2.adapter.ColumnListAdapter;
import com.av2.adapter.ViewAdapter;
import com.av2.app.IntColumn;
import com.av2.item.ColumnItem;
import com.av2.net.V2HTTP;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.entity.PlayerItem;
import com.lorvitor.fm.BaseFragment;

import org.junit.Test;

/** Page 1 (recommend blocks) and the category pages 2.. (recommend, sub-category grids, columns). */
public class CategoryTest extends AppTest {

	static final String PLAYER = PlayVideoActivity.class.getName(), COLUMN = ColumnActivity.class.getName();

	/**
	 * Depth-first search that returns the first TextView whose text equals text exactly, or null
	 * when none in the subtree matches.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Taps the tile, banner page or cell captioned text and returns the activity it starts. */
	static String open(MainActivity main, View root, String text) {
		View v = find(root, text);
		// A caption is usually only a label inside the tile, so the walk goes up from the caption
		// itself to the first view that has a click listener.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		// Taking the next started intent consumes it, so each open reports only what its own click
		// started.
		Intent i = shadowOf(main).getNextStartedActivity();
		// Explicit intents report their class name; implicit ones report the action and the data,
		// e.g. the VIEW action followed by the banner's web address.
		return i.getComponent() == null ? i.getAction() + " " + i.getDataString() : i.getComponent().getClassName();
	}

	static Object extra(String key) {
		return DBApplication.getExtra(key, true);
	}

	@Test
	public void recommendPageOpensEachBlockByItsType() throws Exception {
		MainActivity main = startMain();
		ListView lv = list(page(main, 1));
		// Three children: the banner row and two block rows.
		waitUntil(() -> lv.getChildCount() == 3);
		View banner = lv.getChildAt(0);
		// Six radio buttons, one per banner page; the first two captions are opened while the
		// banner is still on its first page.
		assertEquals(6, ((RadioGroup) banner.findViewById(R.id.rg)).getChildCount());
		assertEquals(PLAYER, open(main, banner, "本周新片速递"));
		assertEquals("1009", ((PlayerItem) extra("PlayerItem")).videoId);
		assertEquals(PLAYER, open(main, banner, "好歌精选"));
		assertEquals("playList", extra("from"));
		assertEquals("301", extra("programid"));
		// the banner moves on by itself every 6 s, bringing the later blocks
		idle(6000);
		// After one 6 s step, the second radio button is checked, showing the banner has advanced.
		assertTrue(((RadioButton) ((RadioGroup) banner.findViewById(R.id.rg)).getChildAt(1)).isChecked());
		assertEquals(PLAYER, open(main, banner, "吃遍天下"));
		assertEquals("show", extra("from"));
		assertEquals("202", extra("programid"));
		idle(6000);
		assertEquals(COLUMN, open(main, banner, "旅行日记"));
		assertEquals(104, ((ColumnItem) extra("ColumnItem")).id);
		idle(6000);
		assertEquals("android.intent.action.VIEW http://www.example.com/news", open(main, banner, "新版客户端上线"));
		assertEquals(PLAYER, open(main, lv.getChildAt(1), "云南大理骑行"));
		assertEquals("1007", ((PlayerItem) extra("PlayerItem")).videoId);
		assertEquals(COLUMN, open(main, lv.getChildAt(2), "音乐现场"));
		assertEquals(102, ((ColumnItem) extra("ColumnItem")).id);
	}

	static String firstText(View v) {
		// Empty labels are skipped, so this returns the first caption that shows text, e.g. the
		// title in a row's first cell.
		if (v instanceof TextView && ((TextView) v).length() > 0)
			return ((TextView) v).getText().toString();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void bannerTakesTheFirstRowOfAnyLengthAndARowKeepsItsSeatOrder() throws Exception {
		MainActivity main = startMain();
		ListView lv = list(page(main, 3));
		waitUntil(() -> lv.getChildCount() == 2);
		// Page 3's banner has four pages against page 1's six.
		assertEquals(4, ((RadioGroup) lv.getChildAt(0).findViewById(R.id.rg)).getChildCount());
		// seats 1362 and 1361 come in that order and share their block of ten
		assertEquals("美食地图", firstText(lv.getChildAt(1)));
		assertEquals(COLUMN, open(main, lv.getChildAt(1), "旅行日记"));
		assertEquals(104, ((ColumnItem) extra("ColumnItem")).id);
	}

	static void sub(Fragment cf3, String name) {
		// Opens the sub-category panel, then taps the entry captioned name inside it.
		cf3.getView().findViewById(R.id.fm_clazz).performClick();
		find(cf3.getView().findViewById(R.id.secondary_panel), name).performClick();
	}

	static int rows(ListView lv) {
		// Returns -1 while no adapter is set, so this case differs from an empty grid, which
		// returns 0.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	@Test
	public void subCategoryPanelAndGridsLoadingMoreByPagesOf20() throws Exception {
		MainActivity main = startMain();
		Fragment cf3 = page(main, 2);
		ListView lv = list(cf3);
		View panel = cf3.getView().findViewById(R.id.secondary_scrollview);
		cf3.getView().findViewById(R.id.fm_clazz).performClick();
		// fm_clazz toggles the panel: the first click shows it and the second hides it.
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(5, ((RadioGroup) cf3.getView().findViewById(R.id.secondary_panel)).getChildCount());
		cf3.getView().findViewById(R.id.fm_clazz).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// an empty sub-category closes its progress dialog and shows an empty grid
		sub(cf3, "直播");
		waitUntil(() -> !((BaseFragment) cf3).isShowing());
		assertEquals(0, rows(lv));
		// a refresh and a tap on "load more" under a short grid leave later grids able to load more
		sub(cf3, "搞笑");
		waitUntil(() -> rows(lv) == 1 && lv.getChildCount() == 1);
		drag(lv, 300, 50, 300, 600);
		idle(1500);
		// The tap lands 30 px below the only row, where the load-more footer sits under a grid
		// this short.
		int y = lv.getChildAt(0).getBottom() + 30;
		touch(lv, MotionEvent.ACTION_DOWN, 300, y);
		touch(lv, MotionEvent.ACTION_UP, 300, y);
		idle(100);
		sub(cf3, "短片");
		// Ten rows of two cells hold the first 20 videos; the first row starts with episode 02.
		waitUntil(() -> rows(lv) == 10 && lv.getChildCount() > 0);
		// Picking a sub-category also closes the panel.
		assertFalse(panel.isShown());
		assertTrue(find(lv.getChildAt(0), "短片第02集") != null);
		lv.setSelection(9);
		// Selecting row 9, the last, loads the next page and the grid grows to 11 rows; the new
		// row holds episode 22, whose video id is 1122.
		waitUntil(() -> rows(lv) == 11);
		lv.setSelection(10);
		idle(100);
		assertEquals(PLAYER, open(main, lv, "短片第22集"));
		assertEquals("1122", ((PlayerItem) extra("PlayerItem")).videoId);
	}

	@Test
	public void theLastVideoOfAnOddCountHasAHalfRowOfItsOwn() throws Exception {
		MainActivity main = startMain();
		Fragment cf3 = page(main, 3);
		ListView lv = list(cf3);
		// The sub-category is picked only once the page's first ViewAdapter is in place.
		waitUntil(() -> lv.getAdapter() instanceof ViewAdapter);
		sub(cf3, "美食");
		waitUntil(() -> find(lv, "独家幕后花絮") != null);
		// An odd video count fills two rows, with the last row holding a single video.
		assertEquals(2, rows(lv));
		ViewGroup last = (ViewGroup) lv.getChildAt(1);
		// The empty second cell is INVISIBLE, not GONE, so it keeps its space and the lone video
		// keeps the width of half a row.
		assertEquals(View.INVISIBLE, last.getChildAt(1).getVisibility());
		assertEquals(PLAYER, open(main, last, "独家幕后花絮"));
		assertEquals("1011", ((PlayerItem) extra("PlayerItem")).videoId);
	}

	@Test
	public void columnModeShowsTheCategorysColumnsAndTheirSubscriptionThenRecommendComesBack() throws Exception {
		User u = login();
		boolean[] done = new boolean[1];
		// The subscription to column 102 is confirmed before the activity starts; the test then
		// waits for IntColumn to finish its startup load.
		V2HTTP.addConcernColumn(102, u.id, in -> done[0] = true, null);
		waitUntil(() -> done[0]);
		MainActivity main = startMain();
		waitUntil(IntColumn::isInited);
		Fragment cf3 = page(main, 2);
		ListView lv = list(cf3);
		cf3.getView().findViewById(R.id.fm_column).performClick();
		// Column mode swaps in a ColumnListAdapter; this category has two columns.
		waitUntil(() -> lv.getAdapter() instanceof ColumnListAdapter && lv.getChildCount() == 2);
		assertTrue(find(lv.getChildAt(0), "搞笑日常") != null);
		// Row 0 is unsubscribed; row 1 is column 102, which was subscribed above.
		assertEquals("订阅", ((TextView) lv.getChildAt(0).findViewById(R.id.column_listitem_regc)).getText().toString());
		assertEquals("已订阅", ((TextView) lv.getChildAt(1).findViewById(R.id.column_listitem_regc)).getText().toString());
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals(COLUMN, shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(102, ((ColumnItem) extra("ColumnItem")).id);
		sub(cf3, "推荐");
		// Picking the recommend entry brings the ViewAdapter back, and there a tile opens column
		// 101.
		waitUntil(() -> lv.getAdapter() instanceof ViewAdapter && lv.getChildCount() == 2);
		assertEquals(COLUMN, open(main, lv.getChildAt(1), "搞笑日常"));
		assertEquals(101, ((ColumnItem) extra("ColumnItem")).id);
	}
}
