/*
 * Robolectric tests of MainActivity's start-up and navigation: the side menu's entries, one tab
 * per category, the category cache in the "mivoza" preferences, the back key's menu-then-exit
 * sequence, and a recreate. Each test starts its own activity and finds fragments by the tags
 * "index" and "history". Menu clicks go through performItemClick with a null view, so the
 * activity's item listener gets only a position and an id.
 */
package com.mivoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.av2.activity.MainActivity;
import com.av2.app.Clazzs;
import com.av2.fm.MainFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorvitor.fm.HistoryFragment;
import com.lorvitor.fm.SearchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

	@Test
	public void startShowsMenuAndOneTabPerCategory() throws Exception {
		MainActivity main = startMain();
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Entries 0 and 5 pin both ends of the menu's adapter.
		assertEquals("首页", menu.getAdapter().getItem(0));
		assertEquals("我的商品", menu.getAdapter().getItem(5));
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg);
		// Four tabs: the categories fetched at start plus one leading entry, as the cached case
		// below shows.
		assertEquals(4, tabs.getChildCount());
		assertEquals("订阅", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("精选", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("生活", ((TextView) tabs.getChildAt(3)).getText().toString());
		// The fetched category JSON is stored under "clazzs", where the next start can read it.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mivoza", 0).getString("clazzs", "").contains("categoryList"));
	}

	@Test
	public void cachedCategoriesAreShownWithoutAsking() throws Exception {
		// Seeds "clazzs" with one category, id 7, and no subcategories before the activity starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("mivoza", 0).edit().putString("clazzs", "{\"categoryList\":[{\"id\":7,\"name\":\"缓存\",\"subCategorySet\":[]}]}").commit();
		MainActivity main = startMain();
		// One cached category gives two tabs, and it sits at index 1 of Clazzs.list behind a
		// leading entry; so the tab count is the category count plus one.
		assertEquals(2, ((RadioGroup) main.findViewById(R.id.rg)).getChildCount());
		assertEquals("缓存", Clazzs.list.get(1).name);
	}

	@Test
	public void menuEntriesSwitchScreensAndBackToHome() throws Exception {
		MainActivity main = startMain();
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Entry 3 adds a HistoryFragment tagged "history" and detaches, rather than removes, the
		// home fragment. That is why the same home instance can be checked again after entry 0.
		menu.performItemClick(null, 3, 3);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("history") != null);
		Fragment home = main.getSupportFragmentManager().findFragmentByTag("index");
		assertTrue(home.isDetached());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("history") instanceof HistoryFragment);
		menu.performItemClick(null, 0, 0);
		waitUntil(() -> !home.isDetached());
		// Going home detaches the history fragment in turn.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("history").isDetached());
	}

	@Test
	public void backOpensTheMenuThenAsksForASecondPress() throws Exception {
		MainActivity main = startMain();
		SlidingMenu sm = main.getSlidingMenu();
		assertFalse(sm.isMenuShowing());
		// With the menu closed, the first back opens the menu instead of leaving.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sm.isMenuShowing());
		// The second back only shows the toast and keeps the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序!", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The third back finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void afterARotationTheKeptHomePageOpensSearchOnTheNewScreen() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("index") != null);
		Fragment kept = c.get().getSupportFragmentManager().findFragmentByTag("index");
		// recreate rebuilds the activity as a rotation does. The restored MainFragment must not be
		// added again, so exactly one is counted.
		c.recreate();
		idle(0);
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).count());
		// The view of the fragment kept from before recreate still opens search, and the
		// SearchFragment must appear in the new activity's manager.
		kept.getView().findViewById(R.id.search).performClick();
		waitUntil(() -> c.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchFragment));
	}
}
