/*
 * Empty activity that only runs the default onCreate and sets no layout.
 */
package com.av2.activity;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
