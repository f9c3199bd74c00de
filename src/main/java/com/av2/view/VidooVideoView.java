/*
 * A row of two VidooView cells showing up to two video items. setVidooList stores the items, hides
 * cells that have no item and gives each filled cell a click handler. invalidate(boolean) then
 * writes titles and loads pictures from the same stored list, so it shows nothing until a list has
 * been set. Clicks reach whatever listener was last set.
 */
package com.av2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.av2.item.VideoItem;
import com.lorvitor.app.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.util.ArrayList;
import java.util.List;

public class VidooVideoView extends LinearLayout {

	protected List<VideoItem> vidooList;
	private List<VidooView> list;
	
	protected static final String tag="VidooVideoView";
	
	
	public VidooVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VidooVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VidooVideoView(Context context) {
		super(context);
		init();
	}
	
	protected void init(){
		// Placeholder listener, so a click before setOnItemClickListener does nothing instead of
		// failing on null.
		l=new OnVidooItemClickListener(){
			@Override
			public void onVidooItemClick(View v, VideoItem vi) {
				
			}
		};
		list=new ArrayList<VidooView>();
		setOrientation(HORIZONTAL);
		VidooView bv1=new VidooView(getContext());
		addView(bv1);
		// Margins and sizes are set only after addView, since a child has no layout params until
		// it is added to this layout.
		setDivider(bv1, true);
		bv1.setParams();
		list.add(bv1);
		
		VidooView bv2=new VidooView(getContext());
		addView(bv2);
		setDivider(bv2, true);
		bv2.setParams();
		list.add(bv2);
	}
	
	
	public void setVidooList(List<VideoItem> videoList){
		vidooList=videoList;
		if(vidooList!=null && list!=null){
			// Only the first min(cells, items) entries are bound. Cells past a shorter list show
			// nothing, so a reused row keeps no old picture, title or listener in view.
			final int size=Math.min(list.size(), vidooList.size());
			for(int j=0;j<list.size();j++){
				list.get(j).setVisibility(j<size ? VISIBLE : INVISIBLE);
			}
			
			for(int j=0;j<size;j++){
				View v=list.get(j);
				final VideoItem bi=videoList.get(j);
				// The handler keeps its own item but reads the field l at click time, so a
				// listener set later still gets clicks from handlers bound earlier.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						l.onVidooItemClick(v, bi);
					}
				});
			}
		}
	}
	
	@Override
	public void invalidate(boolean isBusy) {
		if(vidooList!=null && list!=null){
			final int size=Math.min(list.size(), vidooList.size());
			for(int i=0;i<size;i++){
				VideoItem bi=vidooList.get(i);
				VidooView bv=list.get(i);
				bv.setText(bi.title);
				UrlImageViewHelper.setUrlDrawable(bv.getImageView(), bi.picurl, R.drawable.mivoza_temp, ImageView.ScaleType.FIT_CENTER);
			}
		}
	}
	
	
	private OnVidooItemClickListener l;
	public interface OnVidooItemClickListener{
		public void onVidooItemClick(View v,VideoItem bi);
	}
	
	
	/**
	 * Each cell gets a left margin of one divider, matching the cell width in VidooView, which
	 * leaves room for three dividers.
	 */
	private void setDivider(View v,boolean left){
		LayoutParams params=(LayoutParams) v.getLayoutParams();
		if(left)	
			params.leftMargin=Utils.DIVIDER;
		else
			params.topMargin=Utils.DIVIDER;
		v.setLayoutParams(params);
	}
	
	/**
	 * 用于 发送子view点击事件。 传递item
	 * @param l
	 */
	public void setOnItemClickListener(OnVidooItemClickListener l){
		this.l=l;
	}
}
