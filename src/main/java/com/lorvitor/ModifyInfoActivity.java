/*
 * Lets the user view and change the avatar, email and password. onResume reloads the stored User
 * each time the screen comes back and fills the form from it. Tapping the avatar opens a dialog
 * with a grid of ten built-in head images; confirming a choice updates mUser.iconurl and the shown
 * image. The finish button copies valid inputs into mUser and sends them to the server. Only when
 * the response body is exactly "true" does it save the User locally and close the screen.
 */
package com.lorvitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.adapter.CAdapter;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.https.ServiceUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyInfoActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnHttpError {
	private TextView mUserName;
	private ImageView mHead;
	private EditText mEmail;
	private EditText mPwd;
	private Button mFinish;
	private User mUser;
	private Button mSetHead;
	private GridView mGridViewSetHead;
	private View mReturn;
	private TextView mTitleBar;
	private String tag="ModifyInfoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_modify_usrinfo);
		initView();
	}

	private void initView() {
		mReturn = this.findViewById(R.id.titlebar_return);
		mTitleBar = (TextView) findViewById(R.id.titlebar_title);
		mFinish = (Button) this.findViewById(R.id.register);
		mFinish.setText("完成");
		mTitleBar.setText("用户信息");
		mUserName = (TextView) this.findViewById(R.id.modify_usrname);
		mHead = (ImageView) this.findViewById(R.id.modify_head);
		mEmail = (EditText) this.findViewById(R.id.modify_email);
		mPwd = (EditText) this.findViewById(R.id.modify_password);

		mReturn.setOnClickListener(this);
		mFinish.setOnClickListener(this);
		mHead.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mUser is replaced with the stored copy on every resume, so an avatar chosen but not yet
		// submitted is dropped when the activity is paused and resumed.
		mUser = User.readUserInfo(this);
		mUserName.setText("欢迎您" + mUser.name);
		UrlImageViewHelper.setUrlDrawable(mHead, mUser.iconurl,R.drawable.head0);
		// The literal string "null" is treated like a missing email, as are null and "".
		if (mUser.email != null && !"null".equals(mUser.email) && !"".equals(mUser.email)) {
			mEmail.setText(""+mUser.email);
		}
		
		if (mUser.pwd != null && !"".equals(mUser.pwd)) {
			mPwd.setText(""+mUser.pwd);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 设置头像
	 */
	private void showSetHead() {

		final Dialog md = new Dialog(this, R.style.MyDialog);
		md.setCanceledOnTouchOutside(false);
		View v = getLayoutInflater().inflate(R.layout.dialog1, null);
		mGridViewSetHead = (GridView) v.findViewById(R.id.gridview);
		mGridViewSetHead.setOnItemClickListener(this);
		mGridViewSetHead.setChoiceMode(GridView.CHOICE_MODE_SINGLE);// 设置只能选中一个GridVIew item
		mSetHead = (Button) v.findViewById(R.id.ok);
		// Drawable ids in grid order, so grid position j shows head(j+1). The list is filled
		// before the dialog is shown, so the click handler always sees all ten entries.
		final List<Integer> list = new ArrayList<Integer>();
		mSetHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				md.dismiss();
				// The button text acts as the state. onItemClick switches it from the cancel label
				// to the confirm label and stores the chosen position in the tag, and only the
				// confirm label applies the choice.
				String flag = mSetHead.getText().toString();
				if ("确定".equals(flag)) {
					Integer i = (Integer) mSetHead.getTag();
					int j = i;
					int id = list.get(j);
					// Position j maps to file number j+1. For example, position 0 gives a URL
					// ending in head1.jpg, matching R.drawable.head1 shown locally.
					cacheUserIcon(j);
					mHead.setImageResource(id);
				}

			}
		});

		list.add(R.drawable.head1);
		list.add(R.drawable.head2);
		list.add(R.drawable.head3);
		list.add(R.drawable.head4);
		list.add(R.drawable.head5);
		list.add(R.drawable.head6);
		list.add(R.drawable.head7);
		list.add(R.drawable.head8);
		list.add(R.drawable.head9);
		list.add(R.drawable.head10);

		HeadAdapter adapter = new HeadAdapter(this, list);
		mGridViewSetHead.setAdapter(adapter);
		md.setContentView(v);
		md.show();

	}

	/**
	 * 缓存选定的用户图像
	 */
	protected void cacheUserIcon(int i) {
		// The server base can be overridden by the videoapp.server system property. The result
		// stays in mUser until modifyUserInfo sends it and saves it.
		String pre = System.getProperty("videoapp.server", "http://media.example:8989/") + "mifeng/pic/head/head";
		String realUrl = pre + (i + 1) + ".jpg";
		mUser.iconurl = realUrl;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回程序
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.modify_head:
			showSetHead();
			break;
		case R.id.register:
			modifyUserInfo();
			break;
		default:
			break;
		}

	}

	/**
	 * 修改用户信息
	 */
	private void modifyUserInfo() {
		String email = mEmail.getText().toString();
		String pwd = mPwd.getText().toString();
		// The password is replaced only when it is non-empty and passes checkString. An invalid
		// entry is silently ignored and the previous password is sent.
		if(!"".equals(pwd)&&checkString(pwd)){
			mUser.pwd = pwd;
		}
		// An email that fails checkEmail likewise keeps the previous value without any message.
		if(checkEmail(email)){
			mUser.email=email;
		}
		// mUser is saved only when the body equals "true". Any other body leaves the screen open,
		// with mUser already changed in memory until the next onResume reloads it.
		ServiceUtils.modifyUserInfo("" + mUser.id, mUser.iconurl, mUser.email,
				mUser.pwd, new OnHttpResult() {
					@Override
					public void onGetResult(InputStream is) {
						String result = StreamUtils.stream2String(is);
						if ("true".equals(result)) {
							User.writeUserInfo(getApplication(), mUser);
							finish();
						}

					}
				}, this);

	}
	
	/* 
	 * 验证邮箱
	 */  
	private boolean checkEmail(String email){
	    String check = "\\w+@(\\w+.)+[a-z]{2,3}";
	    Pattern regex = Pattern.compile(check);
	    Matcher matcher = regex.matcher(email);
	    return matcher.find();
	}
	    /**
	     * 
	     * 判断字符串是否是6到16位字母或数字（不含下划线），检验密码的合法性
	     */
	    protected boolean checkString(String str){
	    	if(str==null)return false;
	    	int len = str.length();
	    	// Length must be 6 to 16 inclusive. For example, "abc12" (5) fails and "abc123" (6)
	    	// passes.
	    	if(len<6||len>16)return false;
	    	// \w also matches the underscore, so it has to be rejected here. For example,
	    	// "abc_123" fails even though it matches ^\w+$.
	    	if(str.contains("_"))return false;
	        String pat = "^\\w+$";  
	        Pattern p = Pattern.compile(pat);
	        Matcher m = p.matcher(str);
	        return m.find();
	     
	    }
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Shows the item as the single selection and keeps its position in the button tag for the
		// confirm handler.
		mGridViewSetHead.setItemChecked(position, true);
		mSetHead.setTag(position);
		if (mSetHead.getText().equals("取消")) {
			mSetHead.setText("确定");
		}

	}

	class HeadAdapter extends CAdapter<Integer> {
		int dimen = 110;

		public HeadAdapter(Context context, List<Integer> list) {
			super(context, list);
			// Items are square with a side of one fifth of Utils.SWIDTH, which replaces the
			// initial 110.
			dimen = Utils.SWIDTH / 5;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated for every position and convertView is not reused.
			ImageView iv = (ImageView) LayoutInflater.from(context).inflate(
					R.layout.circleimageview_, null);
			iv.setImageResource(list.get(position));
			AbsListView.LayoutParams lps = new AbsListView.LayoutParams(dimen, dimen);
			iv.setLayoutParams(lps);
			iv.setPadding(5, 5, 5, 5);
			return iv;
		}

	}

	@Override
	public void onGetError(String msg) {
		// Errors from modifyUserInfo are only logged. The screen stays open and mUser keeps the
		// values already copied into it.
		Utils.log(tag, "onGetError:"+msg);
		
	}

}
