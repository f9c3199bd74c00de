/*
 * Robolectric tests of PlayVideoActivity against a test server whose base URL comes from the
 * "videoapp.server" system property. Most tests first fake the active network with wifi or net,
 * then call openFromHome. That call starts MainActivity, finds a tile by its text, clicks the
 * tile's nearest clickable ancestor and builds the player from the intent MainActivity started.
 * The home activity is kept in the static main and the player's controller in the static ctl, so
 * each openFromHome replaces both, and later pause, resume or menu calls act on the newest pair.
 * Time passes through idleSeconds on the main looper, and get reads the server directly to check
 * what the app sent. The cache test hands broadcasts over by hand through deliver, which counts
 * its progress in sent.
 */
package com.mivoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.av2.activity.MainActivity;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.DBApplication;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTest {

	/**
	 * Makes Wi-Fi the active network, so playing or caching goes ahead without the mobile-data
	 * prompt.
	 */
	static void wifi() {
		net(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Marks a connected network of the given ConnectivityManager type as active; TYPE_MOBILE makes
	 * the player ask before it caches.
	 */
	static void net(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void idleSeconds(int seconds) {
		// Moving the main looper on by whole seconds also moves the player's clock: ten seconds of
		// playback put the position at 10.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given one. Only a ViewGroup
	 * enters the loop, and the result is null when nothing matches.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static MainActivity main;

	/** Taps the home screen tile with this title and starts the player it opens. */
	static PlayVideoActivity openFromHome(String title) throws Exception {
		main = startMain();
		// The tile's text appears only once the home feed has loaded.
		waitUntil(() -> find(main.getWindow().getDecorView(), title) != null);
		View v = find(main.getWindow().getDecorView(), title);
		// The text view itself has no click listener, so the walk climbs to the first ancestor
		// that has one.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		return start(main);
	}

	static org.robolectric.android.controller.ActivityController<PlayVideoActivity> ctl;

	static PlayVideoActivity start(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), i.getComponent().getClassName());
		// The player is built from the exact intent MainActivity started, so its extras reach it,
		// and setup runs it through to resumed.
		ctl = Robolectric.buildActivity(PlayVideoActivity.class, i).setup();
		return ctl.get();
	}

	static String get(String path) throws Exception {
		// Reads a server path as UTF-8 text without going through the app, to check what the
		// server stored.
		java.net.URLConnection c = new java.net.URL(System.getProperty("videoapp.server") + path).openConnection();
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static void started(Activity a, Class<?> c) {
		assertEquals(c.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	static String dialogMessage() {
		// Text of the R.id.message view in the most recent dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	static ListView list(PlayVideoActivity p) {
		// The list under tab 3 is found by the id field that PlayerFragment3 exposes.
		return (ListView) p.findViewById(com.lorvitor.fm.PlayerFragment3.id);
	}

	@Test
	public void videoIdHandedToMainOpensThePlayerWhichAsksFirstOnMobileData() throws Exception {
		// The flag is static and a later test sets it to true, so it is reset here before the
		// prompt is expected.
		PlayVideoActivity.mIgnore2gPlay = false;
		// A videoId extra on MainActivity's intent makes it start the player at once.
		PlayVideoActivity p = start(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("videoId", "1001")).setup().get());
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("当前是2G/3G网络,请确认是否继续播放!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		// Playback waits for the dialog's OK.
		assertFalse(p.mVV.isPlaying());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitUntil(() -> p.mVV.isPlaying());
		// The path is the server base plus media/1001.mp4, and the duration the player reports for
		// 1001 is 120.
		assertEquals(serverBase() + "media/1001.mp4", p.mCurPlayer.videoPath);
		assertEquals(120, p.mVV.getDuration());
		waitUntil(() -> "办公室爆笑瞬间".equals(text(p, R.id.title_video)));
		// a single video: tab 3 lists related videos
		assertEquals("推荐", text(p, R.id.playvideo_tab3));
		// For a single video, tab 3 lists related videos, one for 1001.
		waitUntil(() -> list(p).getAdapter() != null && list(p).getAdapter().getCount() == 1);
	}

	static String serverBase() {
		return System.getProperty("videoapp.server");
	}

	@Test
	public void aVideoTheServerCannotPlayShowsTheErrorToast() throws Exception {
		wifi();
		// handed to the running home screen
		org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// newIntent hands the id to a MainActivity that is already running, the other route into
		// the player.
		home.newIntent(new Intent().putExtra("videoId", "999"));
		PlayVideoActivity p = start(home.get());
		// Id 999 cannot be played, so the player shows the error toast and stays stopped.
		waitUntil(() -> "请求播放视频失败,请稍后再试!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(p.mVV.isPlaying());
	}

	@Test
	public void aShowPlaysItsFirstEpisodeAndARowSwitchesTheVideo() throws Exception {
		wifi();
		// This tile is a show: tab 3 becomes the episode list and the first episode plays.
		PlayVideoActivity p = openFromHome("爆笑办公室");
		waitUntil(() -> p.mVV.isPlaying());
		assertEquals("剧集", text(p, R.id.playvideo_tab3));
		waitUntil(() -> "办公室爆笑瞬间".equals(text(p, R.id.title_video)));
		// the episode list, shown again after another tab, stays under the player when a row plays
		tab(p, R.id.playvideo_tab2);
		tab(p, R.id.playvideo_tab3);
		ListView l = list(p);
		assertEquals(2, l.getAdapter().getCount());
		// The playing episode is checked. Row 1 plays the second episode, moves the check to 1 and
		// keeps the same ListView under the player.
		assertEquals(0, l.getCheckedItemPosition());
		l.performItemClick(l.getChildAt(1), 1, 1);
		waitUntil(() -> "猫咪的搞笑日常".equals(text(p, R.id.title_video)) && p.mVV.isPlaying());
		assertEquals(l, list(p));
		assertEquals(1, l.getCheckedItemPosition());
		// The second episode, 1002, is 95 s long.
		assertEquals(95, p.mVV.getDuration());
	}

	@Test
	public void aFailedEpisodeListEndsItsLoadingAndARowWithoutATitleFetchesIt() throws Exception {
		wifi();
		// Backend.down with a name makes that server call fail. The call without a name in finally
		// is made even if the wait throws.
		backend.Backend.down("getShowVideoList");
		try {
			PlayVideoActivity p = openFromHome("爆笑办公室");
			// With the episode list failing, the loading view must still stop being visible.
			waitUntil(() -> p.findViewById(R.id.play_related_loading).getVisibility() != View.VISIBLE);
		} finally {
			backend.Backend.down();
		}
		PlayVideoActivity p = openFromHome("猫咪的搞笑日常");
		waitUntil(() -> list(p).getAdapter() != null);
		// An item built from only an id, with watch "0", has no title; once added to the adapter,
		// its row fetches the title of 1003.
		com.lorvitor.entity.PlayerItem blank = new com.lorvitor.entity.PlayerItem("1003");
		blank.watch = "0";
		((com.lorvitor.adapter.VideoListAdapter) list(p).getAdapter()).addLists(java.util.Collections.singletonList(blank));
		waitUntil(() -> find(list(p), "街头吉他弹唱") != null);
	}

	static void tab(PlayVideoActivity p, int id) throws Exception {
		p.findViewById(id).performClick();
		// idleSeconds(0) runs the tasks the click posted without moving the clock.
		idleSeconds(0);
	}

	@Test
	public void portraitAndFullScreenControlsAndTheEpisodePopup() throws Exception {
		wifi();
		PlayVideoActivity p = openFromHome("爆笑办公室");
		waitUntil(() -> p.mVV.isPlaying() && p.findViewById(R.id.controller_play_pause) != null);
		// Ten seconds of playback, then pause; five more seconds leave the position at 10, shown
		// as 00:10 of 02:00.
		idleSeconds(10);
		p.findViewById(R.id.controller_play_pause).performClick();
		idleSeconds(5);
		assertFalse(p.mVV.isPlaying());
		assertEquals(10, p.mVV.getCurrentPosition());
		assertEquals("00:10", text(p, R.id.controller_current));
		assertEquals("02:00", text(p, R.id.controller_duration));
		p.findViewById(R.id.controller_play_pause).performClick();
		assertTrue(p.mVV.isPlaying());
		android.widget.SeekBar sb = (android.widget.SeekBar) p.findViewById(R.id.controller_play_progress);
		// Progress 60 followed by stop-tracking seeks to 60, and one more second gives 61.
		sb.setProgress(60);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		idleSeconds(1);
		assertEquals(61, p.mVV.getCurrentPosition());
		// a tap on the controls hides them; a tap on the video shows them for 3 s
		View ctrl = p.findViewById(R.id.player_controller);
		touch(ctrl);
		assertEquals(View.GONE, ctrl.getVisibility());
		touch(p.mVV);
		assertEquals(View.VISIBLE, ctrl.getVisibility());
		idleSeconds(3);
		assertEquals(View.GONE, ctrl.getVisibility());
		touch(p.mVV);
		// Full play turns the screen to landscape, hides the bottom panel and shows the title in
		// controller_filename.
		p.findViewById(R.id.controller_full_play).performClick();
		idleSeconds(0);
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		assertEquals(View.GONE, p.findViewById(R.id.playvideo_bottom).getVisibility());
		assertEquals("办公室爆笑瞬间", text(p, R.id.controller_filename));
		// The popup lists the episodes by title. Picking row 1 closes it and switches the video,
		// and the checked row in the tab list follows.
		p.findViewById(R.id.controller_showlist).performClick();
		android.widget.PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		ListView pl = (ListView) pw.getContentView();
		assertEquals("猫咪的搞笑日常", pl.getAdapter().getItem(1));
		pl.performItemClick(null, 1, 1);
		assertFalse(pw.isShowing());
		waitUntil(() -> "猫咪的搞笑日常".equals(text(p, R.id.title_video)) && p.mVV.isPlaying());
		assertEquals("猫咪的搞笑日常", text(p, R.id.controller_filename));
		idleSeconds(0);
		assertEquals(1, list(p).getCheckedItemPosition());
		// Return leaves full screen: the bottom panel is back and the full-play button is present
		// again.
		p.findViewById(R.id.controller_return).performClick();
		idleSeconds(0);
		assertEquals(View.VISIBLE, p.findViewById(R.id.playvideo_bottom).getVisibility());
		assertNotNull(p.findViewById(R.id.controller_full_play));
		// back in full screen leaves full screen, not the player
		p.findViewById(R.id.controller_full_play).performClick();
		idleSeconds(0);
		p.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		idleSeconds(0);
		assertFalse(p.isFinishing());
		assertEquals(View.VISIBLE, p.findViewById(R.id.player_titlebar).getVisibility());
	}

	/**
	 * A lone ACTION_DOWN at (1,1) makes up the whole tap, and the controller reacts to it.
	 */
	static void touch(View v) {
		android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
		v.dispatchTouchEvent(e);
	}

	@Test
	public void theEndOfAnEpisodeMovesToTheNext() throws Exception {
		wifi();
		PlayVideoActivity p = openFromHome("爆笑办公室");
		waitUntil(() -> p.mVV.isPlaying());
		// Episode 1001 lasts 120 s, so 121 s runs past its end. The next episode starts, and the
		// list check moves to row 1.
		idleSeconds(121);
		waitUntil(() -> "猫咪的搞笑日常".equals(p.mCurPlayer.title) && p.mVV.isPlaying());
		idleSeconds(0);
		assertEquals(1, list(p).getCheckedItemPosition());
	}

	@Test
	public void detailsTabShowsTheVideoOrTheShow() throws Exception {
		wifi();
		PlayVideoActivity p = openFromHome("猫咪的搞笑日常");
		waitUntil(() -> p.mVV.isPlaying() && "猫咪的搞笑日常".equals(text(p, R.id.title_video)));
		// For a single video, the details tab shows the video's own title, play count and
		// introduction; for a show it shows the show's.
		tab(p, R.id.playvideo_tab1);
		assertEquals("猫咪的搞笑日常", text(p, R.id.play_title));
		assertEquals("3.0万次播放", text(p, R.id.play_watch));
		assertEquals("家里的猫又闯祸了。", text(p, R.id.play_introduction));
		PlayVideoActivity s = openFromHome("爆笑办公室");
		waitUntil(() -> s.mVV.isPlaying());
		tab(s, R.id.playvideo_tab1);
		waitUntil(() -> "爆笑办公室".equals(text(s, R.id.play_title)));
		assertEquals("4.5万次播放", text(s, R.id.play_watch));
		assertEquals("职场里的欢乐时光。", text(s, R.id.play_introduction));
	}

	@Test
	public void goodsTabOpensAGoodOrAllGoods() throws Exception {
		wifi();
		PlayVideoActivity p = openFromHome("猫咪的搞笑日常");
		waitUntil(() -> p.mVV.isPlaying());
		tab(p, R.id.playvideo_tab4);
		// The goods list is the first child of playvideo_list, not a view with its own id.
		ListView l = (ListView) ((ViewGroup) p.findViewById(R.id.playvideo_list)).getChildAt(0);
		waitUntil(() -> l.getAdapter() != null);
		int n = l.getAdapter().getCount();
		// Row 0 opens a goods detail screen with the item handed over as an extra; the last row, n
		// - 1, is a footer that opens the full goods screen.
		l.performItemClick(null, 0, 0);
		assertEquals(com.o2o.activity.GoodsDetailActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(DBApplication.getExtra("GoodsItem", true) instanceof com.av2.item.GoodsItem);
		l.performItemClick(null, n - 1, n - 1);
		assertEquals(com.o2o.activity.GoodsActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		// after a related video is picked the tab lists that video's one goods and the footer
		tab(p, R.id.playvideo_tab3);
		waitUntil(() -> list(p).getAdapter() != null);
		list(p).performItemClick(null, 0, 0);
		waitUntil(() -> "1001".equals(p.mCurPlayer.videoId) && p.mVV.isPlaying());
		tab(p, R.id.playvideo_tab4);
		ListView g = (ListView) ((ViewGroup) p.findViewById(R.id.playvideo_list)).getChildAt(0);
		waitUntil(() -> g.getAdapter() != null);
		// For 1001, one goods row plus the footer makes 2.
		assertEquals(2, g.getAdapter().getCount());
	}

	@Test
	public void commentsListAndPostingAskOnceForALoginThenAddTheRow() throws Exception {
		wifi();
		PlayVideoActivity p = openFromHome("爆笑办公室");
		// The wait covers a non-empty oriVideoId as well as playback before the comments tab
		// opens.
		waitUntil(() -> p.mVV.isPlaying() && !"".equals(p.mCurPlayer.oriVideoId));
		tab(p, R.id.playvideo_tab2);
		ListView l = (ListView) p.findViewById(R.id.playvideo_commonslist);
		waitUntil(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2);
		android.widget.EditText ed = (android.widget.EditText) p.findViewById(R.id.editmyreply);
		ed.setText("好看");
		// Enter, pressed down and then up, submits the reply; a logged-out user gets exactly one
		// new dialog, with the login prompt.
		int shown = ShadowDialog.getShownDialogs().size();
		ed.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		ed.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("当前无登录帐户,如果想添加评论,请先登录!", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		started(p, com.mivoza.wxapi.WXEntryActivity.class);
		// After login, pause and resume let the player see the user. sendreply then posts the kept
		// text, which appears at row 0 and is cleared from the box, and the server lists it under
		// the user's name.
		com.lorvitor.app.User u = login();
		ctl.pause().resume();
		p.findViewById(R.id.sendreply).performClick();
		waitUntil(() -> l.getAdapter().getCount() == 3);
		assertEquals("好看", ((com.lorvitor.entity.CommonItem) l.getAdapter().getItem(0)).content);
		assertEquals("", ed.getText().toString());
		assertTrue(get("getCommentList?video_id=1001").contains(u.name));
	}

	@Test
	public void favouriteAsksForALoginThenAddsAndRemoves() throws Exception {
		wifi();
		PlayVideoActivity p = openFromHome("猫咪的搞笑日常");
		waitUntil(() -> p.mVV.isPlaying());
		View fav = p.findViewById(R.id.interest);
		// Logged out, the favourite button asks for a login first.
		fav.performClick();
		assertEquals("当前无登录账户,如果想收藏视频,请先登录!", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		started(p, com.mivoza.wxapi.WXEntryActivity.class);
		com.lorvitor.app.User u = login();
		// StoreVideos must be inited after the login and resume before the next tap.
		idleSeconds(2);
		ctl.pause().resume();
		waitUntil(() -> com.av2.app.StoreVideos.isInited());
		idleSeconds(0);
		fav.performClick();
		waitUntil(() -> "已加入收藏".equals(ShadowToast.getTextOfLatestToast()));
		// Added: the icon changes to store02, the video is first in StoreVideos, and the server
		// lists it.
		assertEquals(R.drawable.store02, shadowOf(((android.widget.ImageButton) fav).getDrawable()).getCreatedFromResId());
		assertEquals("1002", com.av2.app.StoreVideos.get(0).videoId);
		assertTrue(get("getCollectVideos?userid=" + u.id).contains("\"video_id\":1002"));
		// The button is disabled right after a tap and enabled again within 2 s.
		assertFalse(fav.isEnabled());
		idleSeconds(2);
		assertTrue(fav.isEnabled());
		// A second tap removes the favourite: the icon is store01, the list is empty and the
		// server no longer lists 1002.
		fav.performClick();
		waitUntil(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.store01, shadowOf(((android.widget.ImageButton) fav).getDrawable()).getCreatedFromResId());
		assertEquals(0, com.av2.app.StoreVideos.getList().size());
		assertFalse(get("getCollectVideos?userid=" + u.id).contains("1002"));
	}

	/**
	 * Saved playback position of a video in the play records, or -1 when the video has no record.
	 */
	static long position(String id) {
		for (com.lorvitor.data.entity.PlayRecordItem r : DBApplication.getInstance().getPlayRecord().getPlaySortedRecordList()) {
			if (r.videoId.equals(id)) {
				return r.position;
			}
		}
		return -1;
	}

	@Test
	public void switchingLeavingAndFinishingSaveThePositionThatResumeAndHistoryRead() throws Exception {
		wifi();
		PlayVideoActivity p = openFromHome("爆笑办公室");
		waitUntil(() -> p.mVV.isPlaying());
		// After 30 s of 1001, switching to row 1 saves 30 for 1001.
		idleSeconds(30);
		list(p).performItemClick(null, 1, 1);
		waitUntil(() -> p.mVV.isPlaying() && "猫咪的搞笑日常".equals(p.mCurPlayer.title));
		assertEquals(30, position("1001"));
		idleSeconds(20);
		// Pause saves 20 for 1002, and resume seeks back to 20 on the same video.
		ctl.pause();
		idleSeconds(0);
		assertEquals(20, position("1002"));
		ctl.resume();
		waitUntil(() -> p.mVV.isPlaying());
		assertEquals(20, p.mVV.getCurrentPosition());
		assertEquals("1002", p.mCurPlayer.videoId);
		// 76 more seconds run the 95 s video 1002 to its end, so the saved position is its
		// duration.
		idleSeconds(76);
		assertEquals(95, position("1002"));
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Menu entry 3 of the kept home activity opens history; row 1 is 1001, the older record,
		// and its player starts at 30.
		menu.performItemClick(null, 3, 3);
		idleSeconds(1);
		ListView h = (ListView) main.findViewById(R.id.main_history_listview);
		waitUntil(() -> h.getAdapter() != null && h.getAdapter().getCount() == 2);
		h.performItemClick(null, 1, 1);
		PlayVideoActivity again = start(main);
		assertEquals("1001", again.mCurPlayer.videoId);
		waitUntil(() -> again.mVV.isPlaying());
		assertEquals(30, again.mVV.getCurrentPosition());
	}

	/**
	 * Opens the share popup, taps a platform button by id and checks that the popup closed.
	 */
	static void share(PlayVideoActivity p, int id) {
		p.findViewById(R.id.share).performClick();
		android.widget.PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		pw.getContentView().findViewById(id).performClick();
		assertFalse(pw.isShowing());
	}

	@Test
	public void shareAsksForALinkAndRecordsEachPlatform() throws Exception {
		wifi();
		com.lorvitor.app.User u = login();
		PlayVideoActivity p = openFromHome("猫咪的搞笑日常");
		waitUntil(() -> p.mVV.isPlaying() && "猫咪的搞笑日常".equals(text(p, R.id.title_video)));
		// Share-more pauses playback and starts a chooser whose text ends with a share page link
		// carrying the user id and to=UnKnown; fetching that page checks that it names the video.
		share(p, R.id.share_more);
		assertFalse(p.mVV.isPlaying());
		waitUntil(() -> shadowOf(p).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(share-\\w+\\.html)\\?uid=" + u.id + "&to=UnKnown$").matcher(text);
		assertTrue(text, m.find());
		assertTrue(get(m.group(1)).contains("猫咪的搞笑日常"));
		// a picture that does not decode (to null, as on a device) still shares, without a thumbnail
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		String pic = p.mCurPlayer.picurl;
		// A picture URL set to the getCategory path does not decode; the old URL is put back
		// before the next two shares.
		p.mCurPlayer.picurl = serverBase() + "getCategory";
		share(p, R.id.share_weixin);
		waitUntil(() -> get("getShareRecords?userid=" + u.id).contains("WeiXin"));
		p.mCurPlayer.picurl = pic;
		share(p, R.id.share_friends);
		share(p, R.id.share_sina);
		// Four records split on "shareTo" give five pieces, and then each platform name must
		// appear.
		waitUntil(() -> get("getShareRecords?userid=" + u.id).split("shareTo").length == 5);
		String r = get("getShareRecords?userid=" + u.id);
		for (String to : new String[] {"UnKnown", "WeiXin", "FriendsCircle", "Sina"}) {
			assertTrue(r, r.contains("\"shareTo\":\"" + to + "\""));
		}
	}

	/**
	 * File of a cached video: the cache directory plus the id and ".mp4".
	 */
	static java.io.File cached(String id) {
		return new java.io.File(com.lorvitor.app.Utils.VIDEO_CACHE_DIR + id + ".mp4");
	}

	/**
	 * A video counts as complete only when the cache database has its item with isCached 1; a
	 * missing item is not complete.
	 */
	static boolean complete(String id) {
		com.lorvitor.data.entity.CacheItem c = DBApplication.getInstance().getCache().getItem(id);
		return c != null && c.isCached == 1;
	}

	/**
	 * Opens the video and, when url is given, swaps its path before the cache tap, so the download
	 * fetches that URL instead.
	 */
	static PlayVideoActivity tapCache(String title, String url) throws Exception {
		PlayVideoActivity p = openFromHome(title);
		waitUntil(() -> p.mVV.isPlaying() && p.findViewById(R.id.controller_cache) != null);
		if (url != null) {
			p.mCurPlayer.videoPath = url;
		}
		p.findViewById(R.id.controller_cache).performClick();
		idleSeconds(0);
		return p;
	}

	@Test
	public void cacheDownloadsTheVideoWhichThenPlaysFromTheFile() throws Exception {
		wifi();
		PlayVideoActivity p = tapCache("猫咪的搞笑日常", null);
		assertEquals(p.getString(R.string.cache_normal), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> complete("1002"));
		// The cached file of 1002 is 95 × 1024 = 97280 bytes.
		assertEquals(95 * 1024, cached("1002").length());
		p.findViewById(R.id.controller_cache).performClick();
		// A second tap on a cached video shows the cache_repet toast.
		assertEquals(p.getString(R.string.cache_repet), ShadowToast.getTextOfLatestToast());
		PlayVideoActivity again = openFromHome("猫咪的搞笑日常");
		waitUntil(() -> again.mVV.isPlaying());
		// Reopened from the cache, the player's videoPath is expected to read "com.mivoza", and
		// the duration stays 95.
		assertEquals("com.mivoza", again.mCurPlayer.videoPath);
		assertEquals(95, again.mVV.getDuration());
	}

	/**
	 * Number of broadcasts already handed over; deliver goes on from there.
	 */
	static int sent;

	/** Hands each broadcast sent so far to a new instance of the manifest receiver, as a device does. */
	static void deliver() {
		// The shadow application keeps every broadcast sent. Each one not yet handed over goes to
		// a new AppBroadCast, and the looper runs afterwards.
		android.app.Application app = RuntimeEnvironment.getApplication();
		java.util.List<Intent> l = shadowOf(app).getBroadcastIntents();
		for (; sent < l.size(); sent++) {
			new com.lorvitor.app.boardcast.AppBroadCast().onReceive(app, l.get(sent));
		}
		idleSeconds(0);
	}

	/**
	 * Waits on System.currentTimeMillis, so real time passes, which idling the looper does not
	 * give.
	 */
	static void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void aCancelledOrFailedCacheIsNeverCompleteAndTheNextTryFetchesAll() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// With the registered receivers cleared and sent set to the current count, only deliver
		// hands over broadcasts, and only those sent from here on.
		shadowOf(app).clearRegisteredReceivers();
		sent = shadowOf(app).getBroadcastIntents().size();
		// Used as the swapped path for the two downloads that must fail.
		String down = "http://127.0.0.1:1/media/1001.mp4";
		// the media host cannot be reached
		wifi();
		tapCache("爆笑办公室", down);
		deliver();
		settle(500);
		// on mobile data the download starts at once and the prompt's cancel stops it
		net(ConnectivityManager.TYPE_MOBILE);
		// With the flag set to true, the cache tap still shows the mobile-data prompt while the
		// download is already under way.
		PlayVideoActivity.mIgnore2gPlay = true;
		tapCache("爆笑办公室", null);
		assertEquals("当前是2G/3G网络,请确认是否继续缓存视频!", dialogMessage());
		deliver();
		// The cache entry must exist before cancel is pressed.
		waitUntil(() -> DBApplication.getInstance().getCache().contains("1001"));
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
		deliver();
		settle(1200);
		assertFalse(complete("1001"));
		// a failed resume of the partial file
		tapCache("爆笑办公室", down);
		deliver();
		settle(500);
		assertFalse(complete("1001"));
		// a stop of all downloads under way
		wifi();
		tapCache("爆笑办公室", null);
		deliver();
		settle(300);
		// The downloader's static field "helper" is read by reflection so that stopAll can be
		// called on it.
		java.lang.reflect.Field helper = com.lorvitor.data.cache.VideoDownHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		((com.lorvitor.data.cache.VideoDownHelper) helper.get(null)).stopAll();
		settle(1200);
		assertFalse(complete("1001"));
		// After three tries that did not complete, this last one on Wi-Fi must fetch the whole
		// file, byte for byte equal to the server's media.
		tapCache("爆笑办公室", null);
		deliver();
		waitUntil(() -> complete("1001"));
		assertTrue(java.util.Arrays.equals(new java.net.URL(System.getProperty("videoapp.server") + "media/1001.mp4").openStream().readAllBytes(),
				java.nio.file.Files.readAllBytes(cached("1001").toPath())));
	}
}
