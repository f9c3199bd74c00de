/*
 * Lets a user sign in or register with a name and a password, and closes once the server answers
 * with a usersVO object. A click on submit or register first sets mFailText to that action's
 * refusal message, then starts a ServiceUtils request whose callbacks arrive in onGetResult or
 * onGetError. Registering first asks validate whether the name is taken. Both callbacks hand their
 * screen work to the Handler made in onCreate, so onCreate must have run before any request
 * starts.
 */
package com.mivoza.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.User;
import com.lorvitor.https.ServiceUtils;
import com.mivoza.R;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录/注册界面: 用户名和密码, 成功后保存用户并返回 */
public class WXEntryActivity extends Activity implements View.OnClickListener, OnHttpResult, OnHttpError {
	private EditText mName;
	private EditText mPassword;
	private Handler handler;
	/**
	 * String resource shown on a refusal. It is set just before each request, so the shared
	 * onGetError reports the action that was tried.
	 */
	private int mFailText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_login);
		handler = new Handler();
		((TextView) findViewById(R.id.titlebar_title)).setText("登录");
		mName = (EditText) findViewById(R.id.login_name);
		mPassword = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.titlebar_return).setOnClickListener(this);
		findViewById(R.id.login_submit).setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.titlebar_return) {
			finish();
			return;
		}
		// Only the name is trimmed; the password is sent exactly as typed, so leading and trailing
		// spaces count.
		final String name = mName.getText().toString().trim();
		final String pwd = mPassword.getText().toString();
		// An empty field stops both login and register with a toast, and no request is made.
		if (name.length() == 0 || pwd.length() == 0) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.login_submit) {
			mFailText = R.string.login_failed;
			ServiceUtils.loginLocal(name, pwd, this, this);
		} else {
			mFailText = R.string.register_failed;
			ServiceUtils.validate(name, this, new OnHttpResult() {
				@Override
				public void onGetResult(InputStream stream) {
					// A validate answer of true (after trimming) means the name is taken and is
					// reported as a refusal with the register message. Any other answer goes on to
					// registerLocal.
					if ("true".equals(StreamUtils.stream2String(stream).trim())) {
						onGetError(null);
					} else {
						ServiceUtils.registerLocal(name, pwd, WXEntryActivity.this, WXEntryActivity.this);
					}
				}
			});
		}
	}

	/** 登录或注册的结果: usersVO 为成功, 否则为被拒绝 */
	@Override
	public void onGetResult(InputStream stream) {
		try {
			// A body that is not JSON, or one missing usersVO, id or username, throws
			// JSONException and is reported as a refusal. A missing email or headPic becomes an
			// empty string through optString.
			JSONObject vo = new JSONObject(StreamUtils.stream2String(stream)).getJSONObject("usersVO");
			final User u = new User();
			u.id = vo.getInt("id");
			u.name = vo.getString("username");
			u.screen_name = u.name;
			u.email = vo.optString("email");
			u.iconurl = vo.optString("headPic");
			// The password is read from the field when the answer arrives, not when the button was
			// clicked.
			u.pwd = mPassword.getText().toString();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Saving and finishing run together on the handler, so the screen closes only
					// after an answer that parsed.
					User.writeUserInfo(WXEntryActivity.this, u);
					finish();
				}
			});
		} catch (JSONException e) {
			onGetError(null);
		}
	}

	/** msg 为 null 表示被服务器拒绝, 否则是网络错误 */
	@Override
	public void onGetError(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null msg shows mFailText. Any non-null msg shows the generic network error,
				// never the message text itself.
				Toast.makeText(WXEntryActivity.this, msg == null ? mFailText : R.string.netrowk_error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
