/*
 * Starts the Backend server, builds `MainActivity` under Robolectric, prints the side menu items
 * and tab labels, and saves a PNG of the home screen. Native graphics mode makes `draw` render
 * real pixels.
 */
package com.mivoza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.av2.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** The host's part of the start: the backend stand-in, MainActivity under Robolectric, what the home screen shows, a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in at " + Backend.start());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioGroup tabs = null;
		// Polls up to 100 times, 50 ms apart (about 5 s), until the tab group has at least two
		// tabs; if it never appears, `tabs` stays null and no tabs are printed.
		for (int i = 0; i < 100 && (tabs == null || tabs.getChildCount() < 2); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			tabs = (RadioGroup) main.findViewById(R.id.rg);
		}
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("menu: " + menu.getAdapter().getItem(i));
		}
		for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
			System.out.println("tab: " + ((TextView) tabs.getChildAt(i)).getText());
		}
		View v = main.getWindow().getDecorView();
		// The qualifiers give a 360×640 dp xhdpi screen, at 2 px per dp, and the bitmap takes the
		// decor view's pixel size from that.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The path is relative to the working directory, and its target folder must already exist.
		try (FileOutputStream o = new FileOutputStream("target/home.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("screenshot: target/home.png");
	}
}
