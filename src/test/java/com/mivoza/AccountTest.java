/*
 * Robolectric tests of account features through MainActivity and the activities it starts. start
 * builds MainActivity and waits for the index fragment. open takes the system's part by building
 * the activity main asked for after stopping main, and back restarts main once that activity
 * finishes. Before each test the DownLoadApk static state is reset; afterwards Backend.down and
 * Backend.hold are called with no arguments, so the next test meets a working server. login, text,
 * idle and waitUntil are inherited helpers.
 */
package com.mivoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.av2.activity.DialogActivity;
import com.av2.activity.MainActivity;
import com.av2.activity.WebViewActivity;
import com.av2.app.IntColumn;
import com.av2.app.StoreVideos;
import com.av2.net.V2HTTP;
import com.dorlemex.Phone;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.ConnGET;
import com.lorvitor.FeedbackActivity;
import com.lorvitor.ModifyInfoActivity;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.UserSettings;
import com.lorvitor.app.Utils;
import com.lorvitor.app.boardcast.DownLoadApk;
import com.lorvitor.https.ServiceUtils;
import com.mivoza.wxapi.WXEntryActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Account: login and register, user centre, log out, profile, feedback, update check, player library. */
public class AccountTest extends AppTest {
	private ActivityController<MainActivity> ctl;
	private MainActivity main;

	/** Each test is a fresh start of the app: no update download under way, none shown. */
	@Before
	public void oneDownloadPerTest() throws Exception {
		// began is private, so reflection clears it. Without this reset a download from one test
		// would look already begun in the next.
		field(DownLoadApk.class, "began").set(null, false);
		DownLoadApk.SHOW_NOTI = false;
	}

	@After
	public void serverUp() {
		// With no arguments these undo any path a test made fail or held back.
		Backend.down();
		Backend.hold();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private void start() throws Exception {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		main = ctl.get();
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("index") != null);
		idle(10);
	}

	/** The user centre, opened from the menu header. */
	private View userCentre() throws Exception {
		// A stored id above 0 means signed in, and the menu header then shows menu_loginitem
		// instead of menu_login.
		main.findViewById(User.readUserInfo(main).id > 0 ? R.id.menu_loginitem : R.id.menu_login).performClick();
		// The user fragment may be missing at first, and its view can appear later still.
		waitUntil(() -> user() != null && user().getView() != null);
		return user().getView();
	}

	private Fragment user() {
		return main.getSupportFragmentManager().findFragmentByTag("user");
	}

	/** Starts the activity main asked for, as the system would, pausing main meanwhile. */
	private <T extends Activity> T open(Class<T> c) {
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// main is paused and stopped before the new activity is set up, in the order the system
		// uses.
		ctl.pause().stop();
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Back to main once the activity on top finished. */
	private void back(Activity top) {
		assertTrue(top.isFinishing());
		// Restart then resume is how main returns to the front; idle lets posted screen updates
		// run.
		ctl.restart().resume();
		idle(10);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void registerFromTheUserCentreSignsInAndTheMenuShowsTheUser() throws Exception {
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_login).getVisibility());
		userCentre().findViewById(R.id.user_gologin).performClick();
		WXEntryActivity login = open(WXEntryActivity.class);
		// nanoTime gives a name not yet on the server, which keeps its users from test to test.
		String name = "reg" + System.nanoTime();
		type(login, R.id.login_name, name);
		type(login, R.id.login_password, "secret");
		// Registering also signs in: the activity finishes, and the menu then shows the user
		// instead of the login entry.
		login.findViewById(R.id.login_register).performClick();
		waitUntil(login::isFinishing);
		back(login);
		User u = User.readUserInfo(main);
		assertTrue(u.id > 0);
		assertEquals(name, u.name);
		assertEquals(View.GONE, main.findViewById(R.id.menu_login).getVisibility());
		assertEquals(name, text(main.findViewById(R.id.menu_loginitem), R.id.menu_username));
		assertEquals(name, text(user().getView(), R.id.user_username));
		assertEquals(View.VISIBLE, user().getView().findViewById(R.id.user_loginout).getVisibility());
	}

	@Test
	public void loginRefusesEmptyFieldsAWrongPasswordAndATakenName() throws Exception {
		String name = "acc" + System.nanoTime();
		WXEntryActivity a = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		type(a, R.id.login_name, name);
		// With only the name filled, the empty-field toast shows.
		a.findViewById(R.id.login_register).performClick();
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.login_password, "right");
		a.findViewById(R.id.login_register).performClick();
		// The first registration succeeds. Clearing the stored user lets the second activity start
		// signed out.
		waitUntil(a::isFinishing);
		User.clearUserInfo(a);
		WXEntryActivity b = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		type(b, R.id.login_name, name);
		type(b, R.id.login_password, "other");
		b.findViewById(R.id.login_register).performClick();
		// Registering the same name again is refused as taken.
		waitUntil(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		// Login with the wrong password gets the failure toast, the activity stays open and no
		// user is stored.
		b.findViewById(R.id.login_submit).performClick();
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(b.isFinishing());
		assertEquals(0, User.readUserInfo(b).id);
		type(b, R.id.login_password, "right");
		b.findViewById(R.id.login_submit).performClick();
		waitUntil(b::isFinishing);
		assertEquals(name, User.readUserInfo(b).name);
	}

	@Test
	public void userCentreShowsTheUserKeepsTheTogglesAndOpensARecommendation() throws Exception {
		User u = login();
		start();
		// left before the recommendations arrive, then paused and resumed before they arrive
		Backend.hold("getRecommend");
		userCentre();
		ctl.pause().stop().destroy();
		// Releasing the hold after destroy lets the answer arrive with no screen to show it; the
		// test then starts main again.
		Backend.hold();
		Thread.sleep(300);
		idle(10);
		start();
		Backend.hold("getRecommend");
		View v = userCentre();
		ctl.pause().resume();
		Backend.hold();
		assertEquals(u.name, text(v, R.id.user_username));
		assertEquals("版本: 1.0", text(v, R.id.user_version));
		// Setting 2 starts as the string true. After a click on each toggle the end checks find 1
		// true and 2 false.
		assertEquals("true", UserSettings.readSettings(main, 2));
		v.findViewById(R.id.user_settings1).performClick();
		v.findViewById(R.id.user_settings2).performClick();
		ViewGroup recs = (ViewGroup) v.findViewById(R.id.recommends);
		waitUntil(() -> recs.getChildCount() > 0);
		// Waiting after the first rows appear lets any later answer land, and the count must still
		// be 2.
		Thread.sleep(300);
		idle(10);
		assertEquals(2, recs.getChildCount());
		assertEquals(View.VISIBLE, v.findViewById(R.id.settings_recommend).getVisibility());
		recs.getChildAt(0).performClick();
		WebViewActivity web = open(WebViewActivity.class);
		// A recommendation opens WebViewActivity with its shown name as title and an http url.
		assertEquals(text(recs.getChildAt(0), R.id.recommend_item_name), web.getIntent().getStringExtra("title"));
		assertTrue(web.getIntent().getStringExtra("url").startsWith("http"));
		assertEquals("true", UserSettings.readSettings(main, 1));
		assertEquals("false", UserSettings.readSettings(main, 2));
	}

	@Test
	public void logOutAsksThenForgetsTheUserAndTheirLists() throws Exception {
		User u = login();
		// Subscribes to column 101 on the server before start, so IntColumn loads one entry.
		subscribe(u.id);
		start();
		waitUntil(() -> IntColumn.getList().size() == 1 && StoreVideos.isInited());
		View v = userCentre();
		v.findViewById(R.id.user_loginout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Confirming clears the stored user, resets IntColumn and StoreVideos, and the menu goes
		// back to the login entry.
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isShowing());
		assertEquals(0, User.readUserInfo(main).id);
		assertFalse(IntColumn.isInited());
		assertTrue(IntColumn.getList().isEmpty());
		assertFalse(StoreVideos.isInited());
		idle(10);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.menu_username).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.user_gologin).getVisibility());
	}

	private static void subscribe(int uid) throws Exception {
		// A one-element array lets the lambda report that the request finished.
		boolean[] done = {false};
		V2HTTP.addConcernColumn(101, uid, in -> done[0] = true, null);
		waitUntil(() -> done[0]);
	}

	@Test
	public void editProfilePicksAHeadAndSavesAValidEmailAndPassword() throws Exception {
		login();
		start();
		userCentre().findViewById(R.id.modify_usrinfo).performClick();
		ModifyInfoActivity m = open(ModifyInfoActivity.class);
		m.findViewById(R.id.modify_head).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		GridView g = (GridView) d.findViewById(R.id.gridview);
		// Grid position 2 is the third head, which is saved as an iconurl ending in head3.jpg.
		g.performItemClick(null, 2, 2);
		d.findViewById(R.id.ok).performClick();
		// A well-formed email and a six-character password are saved, and the email then shows in
		// the menu header.
		type(m, R.id.modify_email, "a@b.com");
		type(m, R.id.modify_password, "abc123");
		m.findViewById(R.id.register).performClick();
		waitUntil(m::isFinishing);
		User s = User.readUserInfo(m);
		assertEquals("a@b.com", s.email);
		assertEquals("abc123", s.pwd);
		assertTrue(s.iconurl.endsWith("head3.jpg"));
		back(m);
		assertEquals("a@b.com", text(main.findViewById(R.id.menu_loginitem), R.id.menu_uremail));
	}

	@Test
	public void editProfileKeepsTheOldEmailAndPasswordForInvalidOnes() throws Exception {
		User u = login();
		u.email = "old@example.com";
		u.pwd = "pw";
		User.writeUserInfo(RuntimeEnvironment.getApplication(), u);
		ModifyInfoActivity m = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
		// An email without @ and a two-character password are not saved, yet the activity still
		// finishes with the old values kept.
		type(m, R.id.modify_email, "not-an-email");
		type(m, R.id.modify_password, "12");
		m.findViewById(R.id.register).performClick();
		waitUntil(m::isFinishing);
		assertEquals("old@example.com", User.readUserInfo(m).email);
		assertEquals("pw", User.readUserInfo(m).pwd);
	}

	@Test
	public void feedbackRefusesAnEmptyFieldAndSendsTheDeviceKey() throws Exception {
		start();
		userCentre().findViewById(R.id.user_feedback).performClick();
		FeedbackActivity f = open(FeedbackActivity.class);
		String text = "卡顿" + System.nanoTime();
		type(f, R.id.feedback_content, text);
		// With only the content filled, submitting shows an alert asking for correct feedback.
		f.findViewById(R.id.feedback_submit).performClick();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("请输入正确的反馈信息!", shadowOf((AlertDialog) alert).getMessage().toString());
		alert.dismiss();
		type(f, R.id.feedback_contact, "me@example.com");
		// With both fields filled, a progress dialog shows and the content field empties at once.
		// The server's list then gains the text, the email and the device IMEI as d_key.
		f.findViewById(R.id.feedback_submit).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("", text(f.getWindow().getDecorView(), R.id.feedback_content));
		waitUntil(() -> get("feedbackList").contains(text));
		JSONArray all = new JSONObject(get("feedbackList")).getJSONArray("list");
		JSONObject sent = all.getJSONObject(all.length() - 1);
		assertEquals(text, sent.getString("problem"));
		assertEquals("me@example.com", sent.getString("email"));
		assertEquals(Phone.getIMEI(f), sent.getString("d_key"));
		// 1200 ms of clock passes before the progress dialog is checked closed.
		idle(1200);
		assertFalse(progress.isShowing());
	}

	private static String get(String path) throws Exception {
		String[] body = {null};
		// A GET of URLPRE plus the path, run on the app's pool, with the body read into the array.
		DBApplication.submit(new ConnGET(ServiceUtils.URLPRE + path, in -> body[0] = StreamUtils.stream2String(in), null));
		waitUntil(() -> body[0] != null);
		return body[0];
	}

	@Test
	public void playerLibraryIsFetchedOnlyWhereTheCpuNeedsIt() throws Exception {
		// On arm64 no player library is fetched, so so.zip never appears. On x86_64 it is fetched
		// until IS_SO_FILE_EXIST turns true, and the zip holds libcyberplayer.so.
		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		start();
		File so = new File(Utils.SAVE_DIR + "so.zip");
		assertFalse(so.exists());
		ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
		start();
		waitUntil(() -> Utils.IS_SO_FILE_EXIST);
		try (ZipFile zip = new ZipFile(so)) {
			assertNotNull(zip.getEntry("libcyberplayer.so"));
		}
		// the next start of the app finds the library and fetches nothing: a fetch would fail and
		// delete it
		Utils.IS_SO_FILE_EXIST = false;
		Backend.down("cyberplayer/x86.zip");
		start();
		// Half a second gives any fetch time to start; the file must still be there.
		Thread.sleep(500);
		assertTrue(so.exists());
	}

	private static Intent started(Class<?> c) throws Exception {
		// Peeking does not remove the intent, so the later get still returns it.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The install offer is accepted; the downloaded package is handed to the installer. */
	private static void install(Intent offer) throws Exception {
		DialogActivity d = Robolectric.buildActivity(DialogActivity.class, offer).setup().get();
		// The offer names version 2. ok starts an ACTION_VIEW of the package type on a file of
		// 20480 bytes.
		assertEquals("新版本2已经下载完成,是否立即安装?", text(d.getWindow().getDecorView(), R.id.title));
		d.findViewById(R.id.ok).performClick();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(20480, new File(i.getData().getPath()).length());
	}

	@Test
	public void onWifiTheUpdateIsFetchedTwoSecondsAfterStartAndOffered() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi network makes the app check for an update on its own after start.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		start();
		// 2000 ms of clock covers the delay, and the offer comes with no toast.
		idle(2000);
		install(started(DialogActivity.class));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void theSettingsButtonChecksDownloadsAndOffersTheUpdate() throws Exception {
		start();
		View check = (View) userCentre().findViewById(R.id.user_version).getParent();
		// A click on the version row checks, toasts that a new version is downloading in the
		// background, then offers it; a second click offers it again.
		check.performClick();
		waitUntil(() -> "发现新版本,正在后台下载".equals(ShadowToast.getTextOfLatestToast()));
		install(started(DialogActivity.class));
		check.performClick();
		install(started(DialogActivity.class));
	}

	@Test
	public void aFailedCheckOrDownloadIsNotTakenForNewestOrInstallable() throws Exception {
		start();
		View check = (View) userCentre().findViewById(R.id.user_version).getParent();
		// With getUpdateInfo failing, the check toasts a network failure.
		Backend.down("getUpdateInfo");
		check.performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("网络连接失败,请检查网络", ShadowToast.getTextOfLatestToast());
		// With only the download failing, the check still finds the new version, but no offer
		// starts once the pool is idle.
		Backend.down("FileDownload");
		check.performClick();
		waitUntil(() -> "发现新版本,正在后台下载".equals(ShadowToast.getTextOfLatestToast()));
		// pool is private. Waiting until it has no active or queued task means the failed download
		// is over.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field(DBApplication.class, "pool").get(null);
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		idle(10);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// the next try downloads again
		Backend.down();
		check.performClick();
		// The offer arrives, so the failed download was not kept as ready to install.
		install(started(DialogActivity.class));
	}
}
