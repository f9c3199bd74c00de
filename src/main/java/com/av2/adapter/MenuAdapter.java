/*
 * Builds menu rows from CAdapter's string list and a parallel ress array of drawable ids, which
 * needs at least as many entries as the list. The last position is an image-only row of fixed
 * height that isEnabled reports as not clickable. Every other row inflates item_menu with icon and
 * label, and the row at selectedIndex gets a semi-transparent dark background. setSelectedItem
 * moves that highlight and rebinds the list.
 */
package com.av2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.lorvitor.adapter.CAdapter;
import com.mivoza.R;

import java.util.List;

public class MenuAdapter extends CAdapter<String> {		
		
	public int selectedIndex = 0;
	private int height = 0;
	int[] ress;
	
	public MenuAdapter(Context context, List<String> list,int[] ress) {
		super(context, list);		
		// The fixed height applied to the image-only last row.
		height = context.getResources().getDimensionPixelSize(R.dimen.v2menuitem_height);
		this.ress = ress;
	}		

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call builds a new view.
		View v = null;			
			if (position == list.size() - 1){
				ImageView view = new ImageView(context);
				v = view;
				AbsListView.LayoutParams lps = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, height);
				view.setLayoutParams(lps);
				view.setScaleType(ScaleType.CENTER_INSIDE);
				view.setImageResource(ress[position]);
		}else{				
			v =  LayoutInflater.from(context).inflate(R.layout.item_menu, null);
			
			ImageView iv = (ImageView) v.findViewById(R.id.menu_img);
			iv.setImageResource(ress[position]);
	
			TextView tv = (TextView) v.findViewById(R.id.menu_name);
			tv.setText(""+list.get(position));		
			
			// A colour of 0 is fully transparent, which clears the highlight left on other rows.
			v.setBackgroundColor(position == selectedIndex ? Color.parseColor("#8a242424") : 0);			
		}
			
		return v;
	}

	public void setSelectedItem(int index) {
		this.selectedIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// The last row is not clickable, so it cannot be chosen as a menu item.
		if (position == list.size() - 1)
			return false;
		return true;
	}
}
