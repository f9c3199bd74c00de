/*
 * Wraps an Android Dialog built from the dialog layout, with a title, a message and two buttons.
 * The class is abstract and registers itself as both buttons' listener, so the subclass's onClick
 * handles OK and cancel. The constructor finds every view once, and the setters, show and dismiss
 * only touch those stored references.
 */
package com.lorvitor.commonutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivoza.R;

public abstract class DialogUtils implements View.OnClickListener{
	private Dialog dialog;
	private Context context;
	private TextView mContent,mTitle;
	private Button  mOk,mCancle;
	public DialogUtils(Activity context, String title,String content,boolean cancelable) {
		// A null activity leaves every field null, so the null checks in the methods below make
		// them do nothing instead of crashing.
		if (context==null) {
			return;
		}
		this.context = context;
		dialog = new Dialog(this.context,R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setContentView(R.layout.dialog);
		mTitle = (TextView) dialog.findViewById(R.id.title);
		mContent = (TextView) dialog.findViewById(R.id.message);
		mOk = (Button) dialog.findViewById(R.id.ok);
		mCancle = (Button) dialog.findViewById(R.id.cancle);
		mTitle.setText(title);;
		mContent.setText(content);
		mOk.setOnClickListener(this);
		mCancle.setOnClickListener(this);
		mOk.setText("确定");
		mCancle.setText("取消");
	}

	
	public void setContent(String content){
		if (mContent!=null) {
			mContent.setText(content);
		}
	}
	public void setTitle(String title){
		if (mTitle!=null) {
			mTitle.setText(title);
		}
	}
	
	public void show(){
		if (dialog!=null) {
			dialog.show();
		}
	}
	
	public void dismiss(){
		if (dialog!=null) {
			dialog.dismiss();
		}
	}
	
}
