/*
 * Robolectric tests of the home screen: its tab strip and view pager, the side menu's swipe, the
 * feed video stopping on a tab change, and the ad banner. The helpers build on one another. page
 * taps a tab, steps the pager's scroll and finds the page fragment. list pulls the ListView out of
 * that page, and playRow starts a row's video from it. drag feeds a four-event gesture through
 * touch, which dispatches one MotionEvent at a time. Every helper takes the MainActivity that
 * startMain returned, so it needs a started activity.
 */
package com.mivoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.av2.activity.MainActivity;
import com.av2.activity.WebViewActivity;
import com.baidu.cyberplayer.core.BVideoView;
import com.lorvitor.view.PullDownView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home screen's category tabs and its ad banner. */
public class HomeTabsTest extends AppTest {

	/**
	 * Looks up the home fragment by its "index" tag in the activity's own manager. It is null
	 * while that fragment is not added, and page's child-manager lookup relies on it being there.
	 */
	static Fragment home(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("index");
	}

	/** Taps tab i and returns its page once the page's list has rows. */
	static Fragment page(MainActivity main, int i) throws Exception {
		((RadioGroup) main.findViewById(R.id.rg)).getChildAt(i).performClick();
		// Robolectric draws no frames: the pager's smooth scroll is stepped as drawing would
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Three rounds of idle(300), each followed by one computeScroll step, carry the smooth
		// scroll to its target page. With fewer rounds the pager could still sit between two
		// pages.
		for (int k = 0; k < 3; k++) {
			idle(300);
			pager.computeScroll();
		}
		// The tag is the one FragmentPagerAdapter gives a page, built from the pager's view id and
		// the position. It is looked up in the home fragment's child manager because the pages are
		// nested there; for i = 3 it reads "android:switcher:" plus the pager id plus ":3".
		Fragment f = home(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		// The page's list fills after the tap, so the wait for a first child row lets callers use
		// getChildAt(0) at once.
		waitUntil(() -> list(f).getChildCount() > 0);
		return f;
	}

	/**
	 * Some pages put a plain ListView under R.id.pullview and others a PullDownView that wraps
	 * one; both cases yield the inner ListView.
	 */
	static ListView list(Fragment f) {
		View v = f.getView().findViewById(R.id.pullview);
		return v instanceof ListView ? (ListView) v : ((PullDownView) v).getListView();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both the current uptime, so each event looks fresh to the
		// view. MotionEvent.obtain takes the event from a pool, so it is recycled after dispatch.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drag from (x0,y0) to (x1,y1). */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// A midpoint move before the final move gives the view two moves to track; a drag from x
		// 20 to x 600 passes x 310 on the way.
		touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	static BVideoView playRow(View row) throws Exception {
		// Tapping the preview image starts playback in the same row's BVideoView, and the wait
		// lasts until that view reports playing.
		row.findViewById(R.id.video_img).performClick();
		BVideoView vv = (BVideoView) row.findViewById(R.id.video_view);
		waitUntil(vv::isPlaying);
		return vv;
	}

	@Test
	public void tabsAndPagerMoveTogetherAndOnlyPage0SwipesTheMenu() throws Exception {
		MainActivity main = startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg);
		View sm = main.getSlidingMenu();
		// The pager opens on page 1, not page 0.
		assertEquals(1, pager.getCurrentItem());
		page(main, 3);
		assertEquals(3, pager.getCurrentItem());
		// Setting the pager directly must check the matching radio button, the reverse of the
		// tab-to-pager direction checked just before.
		pager.setCurrentItem(2, false);
		assertTrue(((RadioButton) tabs.getChildAt(2)).isChecked());
		// On page 2, a drag of 580 px from the left edge must leave the side menu closed.
		drag(sm, 20, 400, 600, 400);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		page(main, 0);
		// The same drag on page 0 opens the menu.
		drag(sm, 20, 400, 600, 400);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.getSlidingMenu().showContent();
		// leaving page 0 stops the feed's video, also after the home screen came back from another screen
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Menu entry 3 detaches the home fragment and entry 0 brings its view back, so the video
		// check below runs on a re-attached home screen.
		menu.performItemClick(null, 3, 3);
		waitUntil(() -> home(main).isDetached());
		menu.performItemClick(null, 0, 0);
		waitUntil(() -> home(main).getView() != null);
		BVideoView vv = playRow(list(page(main, 0)).getChildAt(0));
		((RadioGroup) main.findViewById(R.id.rg)).getChildAt(1).performClick();
		// Tab 1 leaves page 0, and the row's video must stop.
		assertFalse(vv.isPlaying());
	}

	@Test
	public void adBannerOpensItsPageOrCloses() throws Exception {
		MainActivity main = startMain();
		View adv = main.findViewById(R.id.adv);
		// The banner becomes visible only after a wait.
		waitUntil(() -> adv.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.adv_imageview).performClick();
		// One tap on the image both hides the banner and starts WebViewActivity. Its intent then
		// builds that activity, so the URL its WebView loaded can be read.
		assertEquals(View.GONE, adv.getVisibility());
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		assertEquals("http://www.example.com/spring", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void adBannerCloseButtonAndASingleTabHome() throws Exception {
		// An empty category list, cached under "clazzs" before start, gives a home screen with a
		// single tab, and the banner still shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("mivoza", 0).edit().putString("clazzs", "{\"categoryList\":[]}").commit();
		MainActivity main = startMain();
		View adv = main.findViewById(R.id.adv);
		waitUntil(() -> adv.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.adv_imagebutton).performClick();
		assertEquals(View.GONE, adv.getVisibility());
		// The close button hides the banner without starting any activity, so nothing is queued as
		// started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
