/*
 * Binds a list of ColumnItem records to rows that show name, description, album and video counts,
 * subscriber count and a subscribe toggle, and the adapter also handles clicks on that toggle.
 * getView stores each row's position in the toggle's tag, and onClick reads it back. onClick then
 * checks for a logged-in user, sets the item's isReg flag at once and sends an add or delete
 * request through V2HTTP. Only when the response body is exactly "true" does the callback update
 * the item and the IntColumn collection. The clicked toggle is disabled, and the handler
 * re-enables it 2000 ms later.
 */
package com.av2.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RadioButton;
import android.widget.TextView;

import com.av2.app.IntColumn;
import com.av2.item.ColumnItem;
import com.av2.net.V2HTTP;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.commonutils.DialogUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.util.List;

public class ColumnListAdapter extends BaseAdapter implements OnClickListener {

	private List<ColumnItem> list;
	private Handler handler;
	private String tag = "ColumnListAdapter";
	/**
	 * When true, getView shows the placeholder drawable instead of loading the item's picture.
	 */
	private boolean isBusy = false;
	private Activity acty;
	/**
	 * Re-read from storage on every toggle click; the request calls below use its id.
	 */
	private User ur;
	public ColumnListAdapter(Activity ac,List<ColumnItem> list){
		this.acty = ac;
		this.list = list;
		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// the adapter must be built on a thread that has one.
		handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				switch(msg.what){
				case 0:
					// obj is the view disabled in onClick; what 0 is the only message handled.
					if(msg.obj != null){
						try {
							((View)msg.obj).setEnabled(true);
						} catch (Exception e) {
							Utils.log(tag, "handleMessage:"+e);
						}
					}
					break;
				}
			};
		};
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {		
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder holder=null;
		View v = convertView;
		// A recycled view without a Holder tag is treated as unusable and a fresh row is inflated.
		if(null == v || v.getTag() == null){
			holder = new Holder();
			v = LayoutInflater.from(acty).inflate(R.layout.column_list_item, null);
			ImageView iv = (ImageView) v.findViewById(R.id.column_listitem_iv);
			TextView name = (TextView) v.findViewById(R.id.column_listitem_name);
			TextView desc = (TextView) v.findViewById(R.id.column_listitem_desc);
			TextView cinfo = (TextView) v.findViewById(R.id.column_listitem_content);
			TextView reg = (TextView) v.findViewById(R.id.column_listitem_reg);
			RadioButton regbtn = (RadioButton) v.findViewById(R.id.column_listitem_regc);
			
			// One listener serves every row, so the row is identified only through the position
			// tag set at bind time.
			regbtn.setOnClickListener(this);
			
			LayoutParams lps = iv.getLayoutParams();
			// The image is a quarter of the screen wide and 16:9 tall, e.g. SWIDTH 1080 gives 270
			// by 480.
			lps.width = Utils.SWIDTH/4;
			lps.height = lps.width * 16 /9;
			iv.setLayoutParams(lps);
			
			holder.cinfo = cinfo;
			holder.desc = desc;
			holder.reg = reg;
			holder.name = name;
			holder.iv = iv;
			holder.regbtn = regbtn;
			v.setTag(holder);
		}else{
			holder = (Holder) v.getTag();
		}
		ColumnItem ci = list.get(position);
		holder.name.setText(ci.name);
		holder.desc.setText(ci.desc);
		// The album figure is showCount plus specialCount, and video counts above 99 are capped to
		// the text "99+".
		holder.cinfo.setText(new StringBuilder().append(ci.showCount+ci.specialCount).append("个专辑\r\n")
				.append(ci.videoCount>99?"99+":ci.videoCount).append("个视频"));
		holder.reg.setText(new StringBuilder().append(ci.concernCount).append("人订阅"));
		holder.regbtn.setChecked(ci.isReg);
		// Reset on every bind because a recycled row can move to another position; onClick casts
		// this tag back to Integer.
		holder.regbtn.setTag(position);
		holder.regbtn.setText(ci.isReg?"已订阅":"订阅");

		if(isBusy){
			holder.iv.setScaleType(ScaleType.FIT_CENTER);
			holder.iv.setImageResource(R.drawable.mivoza_temp1);
		}else UrlImageViewHelper.setUrlDrawable(holder.iv, ci.picurl, R.drawable.mivoza_temp1,ScaleType.FIT_CENTER);
		return v;
	}

	@Override
	public void onClick(View v) {
		if(v instanceof RadioButton){		
			ur = User.readUserInfo(acty);
			final RadioButton btn = (RadioButton) v;
			// Without a valid user the click's check is undone by toggle(), so the button still
			// matches isReg; the dialog's ok button opens WXEntryActivity.
			if(!User.checkUser(ur)){
				new DialogUtils(acty, "提示!", "当前无登录用户,请先登录再进行订阅!", true){
					public void onClick(View v) {
						dismiss();
						if(v.getId() == R.id.ok)acty.startActivity(new Intent(acty,WXEntryActivity.class));	
					};
				}.show();
				btn.toggle();
			}else{

				// The label changes before the server answers.
				if(btn.isChecked())btn.setText("已订阅");else btn.setText("订阅");

				Integer postag = (Integer) v.getTag();

				if(postag != null){
					final int pos = postag;
					boolean isRegNow = btn.isChecked();
					// The item's flag is set before the request, and the callbacks only touch it
					// again when the body is exactly "true".
					list.get(pos).isReg = isRegNow;
					if(isRegNow){
						OnHttpResult r = new OnHttpResult(){
							@Override
							public void onGetResult(InputStream is) {
								String body = StreamUtils.stream2String(is);			
								if(body.equals("true")){
									ColumnItem ci = list.get(pos);
									// The contains check keeps the same item from being added
									// twice.
									if(!IntColumn.contains(ci)){
										ci.isReg = true;
										IntColumn.add(list.get(pos));
									}
								}
							}
						};
						V2HTTP.addConcernColumn(list.get(pos).id, ur.id, r, null);
					}else{
						OnHttpResult r = new OnHttpResult(){
							@Override
							public void onGetResult(InputStream is) {
								String body = StreamUtils.stream2String(is);			
								if(body.equals("true")){
									ColumnItem ci = list.get(pos); 
									ci.isReg = false;
									IntColumn.delete(ci);
								}
							}
						};
						V2HTTP.deleteConcernColumn(list.get(pos).id, ur.id, r, null);
					}
					/** 将组件禁用,防止API调用过多,
					 * 本组件使用异步Handler进行启用
					 */
					v.setEnabled(false);
					// The message carries the clicked view so the handler can re-enable that exact
					// button.
					Message msg = handler.obtainMessage(0,v);
					handler.sendMessageDelayed(msg, 2000L);
				}
			}
		}
	}


	/**
	 * No notifyDataSetChanged here, so only rows bound after the call reflect the new value.
	 */
	public void setBusy(boolean isBusy){
		this.isBusy = isBusy;		
	}

	private final class Holder {
		public ImageView iv;
		public TextView name;
		public TextView desc;
		public TextView cinfo;
		public TextView reg;
		public RadioButton regbtn;
	}

}
