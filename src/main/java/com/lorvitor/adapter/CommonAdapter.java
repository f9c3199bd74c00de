/*
 * Fills comment rows for a list: each bind inflates a fresh row layout and writes the item's
 * content, user name and avatar, loading the avatar from its URL with a default head image until
 * it arrives. New comments go to the top through addAComment.
 */
package com.lorvitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitor.app.Utils;
import com.lorvitor.entity.CommonItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.util.List;

public class CommonAdapter extends CAdapter<CommonItem>{ 

	public CommonAdapter(Context context, List<CommonItem> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
 
		Context ct = parent.getContext();
		final View v = LayoutInflater.from(ct).inflate(R.layout.item_common, null);
		try{
			final CommonItem item = list.get(position);
			final ImageView iv = ((ImageView) v.findViewById(R.id.common_user));

			final TextView username = (TextView) v.findViewById(R.id.common_username);
			final TextView content = (TextView) v.findViewById(R.id.common_content);
			content.setText(item.content);
			username.setText(item.userName);
			UrlImageViewHelper.setUrlDrawable(iv,	item.picurl,R.drawable.head0);
		}catch(Exception e){		
			Utils.log("CommonAdapter", "Exception:" + e );
		}
		
		return v;
	} 

	public void addAComment(CommonItem item) {
		// Inserting at index 0 puts the newest comment first; the notify call redraws the list to
		// show it.
		list.add(0, item);
		notifyDataSetChanged();
	}

}
