package com.av2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivoza.R;

/** 在应用内打开一个网页(广告、推荐) */
public class WebViewActivity extends Activity implements View.OnClickListener {
	private static final String URL = "url";
	private static final String TITLE = "title";

	public static void start(Context context, String url, String title) {
		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra(URL, url);
		i.putExtra(TITLE, title);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_webview);
		((TextView) findViewById(R.id.titlebar_title)).setText(getIntent().getStringExtra(TITLE));
		findViewById(R.id.titlebar_return).setOnClickListener(this);
		WebView wv = (WebView) findViewById(R.id.webview);
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getIntent().getStringExtra(URL));
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
