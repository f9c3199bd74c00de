/*
 * Binds ShowItem records to cells inflated from column_videoitem, putting name and desc into the
 * two right-hand text views and loading picurl into the image with mivoza_temp as placeholder. The
 * bottom-left label is hidden on every bind. Views are cached in a Holder stored as the view's
 * tag, so the image height is set only once, when a cell is first inflated. The list field is
 * public and read directly on each getCount and getView call.
 */
package com.av2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.av2.item.ShowItem;
import com.lorvitor.app.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.util.List;

public class ColumnShowAdapter extends BaseAdapter {

	private Context context;
	public List<ShowItem> list;
	
	public ColumnShowAdapter(Context ctx,List<ShowItem> list){
		this.context = ctx;
		this.list = list;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// An out-of-range position throws here, before any view work.
		ShowItem item = list.get(position);
		Holder h;
		// Only a recycled view that carries a Holder is reused; anything else gets a fresh layout.
		if(v == null || v.getTag() == null){
			
			LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.column_videoitem, null);
			h = new Holder();
			
			TextView lBottom = (TextView) root.findViewById(R.id.column_video_lbottom);
			TextView r1 = (TextView) root.findViewById(R.id.column_video_r1);
			TextView r2 = (TextView) root.findViewById(R.id.column_video_r2);
			ImageView iv = (ImageView) root.findViewById(R.id.column_video_iv);
			
			// The cast requires the image's parent in column_videoitem to be a FrameLayout.
			FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) iv.getLayoutParams();
			// This is a 16:9 height for a half-screen cell less the divider, plus one pixel after
			// integer truncation. For example, SWIDTH 1080 and DIVIDER 10 give 530*9/16 = 298, then
			// 299.
			lps.height = (Utils.SWIDTH/2-Utils.DIVIDER) * 9 /16+1;
			
			h.iv = iv;
			h.lBottom = lBottom;
			h.rTv1 = r1;
			h.rTv2 = r2;
			v = root;
			v.setTag(h);
		}else h = (Holder) v.getTag();
		
		h.rTv1.setText(item.name);
		h.rTv2.setText(item.desc);
		UrlImageViewHelper.setUrlDrawable(h.iv, item.picurl, R.drawable.mivoza_temp,ScaleType.FIT_CENTER);
		// Hidden on every bind rather than once, since ColumnVideoAdapter fills this same label
		// with a duration.
		h.lBottom.setVisibility(View.GONE);
		
		return v;
	}
	
	private final class Holder {
		private ImageView iv;
		private TextView lBottom;
		private TextView rTv1;
		private TextView rTv2;
	}
}
