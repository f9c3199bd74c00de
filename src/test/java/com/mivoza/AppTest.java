/*
 * Each test starts the backend and clears the app's static class, column and video caches, so no
 * state carries over from earlier tests in the same JVM. waitUntil keeps draining the main looper
 * so results that worker threads post can run on the test thread. startMain and login are both
 * built on waitUntil. login registers through the app's own service call and stores the new user
 * as signed in, so it must run before the activity that should see it.
 */
package com.mivoza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.av2.activity.MainActivity;
import com.av2.app.Clazzs;
import com.av2.app.IntColumn;
import com.av2.app.StoreVideos;
import com.lorvitor.app.User;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Runs the app against the backend stand-in; the app's static caches start empty for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

	@Before
	public void startBackend() {
		Backend.start();
		Clazzs.list.clear();
		IntColumn.setInited(false);
		StoreVideos.setInited(false);
		StoreVideos.list.clear();
	}

	/** Lets the main looper and the app's worker threads run until the condition holds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls up to 1000 times with a 20 ms sleep between checks, so the test fails after about
		// 20 s of wall time plus looper work. Draining the looper before each check lets posted
		// callbacks update the state being checked.
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main looper's tasks due within the next ms milliseconds of the app's clock. */
	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static MainActivity startMain() throws Exception {
		// setup() only brings the activity to resumed; the wait returns once the fragment tagged
		// index is in its fragment manager.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("index") != null);
		return main;
	}

	private static int users;

	/** Signs in as a new user registered on the backend stand-in, as the login screen does. */
	protected static User login() throws Exception {
		final User u = new User();
		// The counter and nanoTime make a name that no earlier call in this JVM used, e.g. user3-
		// followed by the nanos; the password is always pw.
		final String name = "user" + (++users) + "-" + System.nanoTime();
		com.lorvitor.https.ServiceUtils.registerLocal(name, "pw", null, in -> {
			try {
				// The reply is read as JSON and the id is taken from its usersVO object; a parse
				// failure becomes an unchecked exception.
				u.id = new org.json.JSONObject(com.dorlemex.StreamUtils.stream2String(in)).getJSONObject("usersVO").getInt("id");
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
		});
		// A positive id is the sign that registration has answered; with no reply, waitUntil fails
		// the test.
		waitUntil(() -> u.id > 0);
		u.name = name;
		// Activities started after this point find the stored user as the signed-in one.
		User.writeUserInfo(RuntimeEnvironment.getApplication(), u);
		return u;
	}
}
