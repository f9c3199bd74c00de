/*
 * Shows a dialog-styled screen whose title, message and two button labels, plus an optional click
 * listener, are handed over through DBApplication extras by the static start methods. onCreate
 * reads them back, so start must run before the activity is created; either button closes the
 * screen and then passes the clicked view to the listener.
 */
package com.av2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorvitor.app.DBApplication;
import com.mivoza.R;

public class DialogActivity extends Activity implements OnClickListener{
	private TextView mTitle;
	private TextView mContent;
	private Button mOk;
	private Button mCancle;
	private OnClickListener listener;
	private static final String LISTENER = "listener";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		
		mTitle = (TextView) findViewById(R.id.title);
		mContent = (TextView) findViewById(R.id.message);
		mOk = (Button) findViewById(R.id.ok);
		mCancle = (Button) findViewById(R.id.cancle);
		// strs holds the title, message, ok label and cancel label in that order; start rejects
		// arrays shorter than four.
		String[] strs = (String[]) DBApplication.getExtra(Intent.EXTRA_TEXT, true);
		mTitle.setText(strs[0]+"");
		mContent.setText(strs[1]+"");
		mOk.setText(strs[2]+"");
		mCancle.setText(strs[3]+"");
		mOk.setOnClickListener(this);
		mCancle.setOnClickListener(this);

		// A missing or wrongly typed listener is ignored, leaving listener null, so clicks only
		// close the screen.
		try {
			listener = (OnClickListener) DBApplication.getExtra(LISTENER, true);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false, starting nothing, when fewer than four strings are given.
	 */
	public static boolean start(Context context, OnClickListener listener,
			String... strs) {
		if(strs.length<4){
			return false;
		}
		DBApplication.putExtra(Intent.EXTRA_TEXT, strs);
		DBApplication.putExtra(LISTENER, listener);
		context.startActivity(new Intent(context, DialogActivity.class));
		return true;
	}

	public static boolean start(Context context, int flag,
			OnClickListener listener, String... strs) {
		if(strs.length<4){
			return false;
		}
		DBApplication.putExtra(Intent.EXTRA_TEXT, strs);
		DBApplication.putExtra(LISTENER, listener);
		// NEW_TASK, added to the given flags, lets a non-Activity context start this activity.
		context.startActivity(new Intent(context, DialogActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flag));
		return true;
	}

	@Override
	public void onClick(View v) {
		// The clicked view is passed on, so the listener can tell ok from cancel by its id.
		finish();
		if (listener != null) {
			listener.onClick(v);
		}
	}
}
