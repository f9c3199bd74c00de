/*
 * Lays out two to four BlockViews as one grid row from a block-type code, then binds BlockItems to
 * them in the order the blocks were recorded in list. generateBlockType turns a number from 1 to 7
 * into a code, setBlockType builds the nested layouts, setBlockList attaches click handlers and
 * getView fills in titles and images. setBlockType must run before setBlockList and getView, since
 * both walk only the blocks it has created. Clicks reach whichever listener is current when they
 * happen, starting with one that does nothing.
 */
package com.av2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.av2.item.BlockItem;
import com.lorvitor.app.Utils;
import com.lorvitor.entity.ItemView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.util.ArrayList;
import java.util.List;

public class FourBlockView extends LinearLayout implements ItemView{
	protected static final String tag = "ItemBlockView";
	private OnBlockItemClickListener l;
	private List<BlockView>list;
	protected List<BlockItem>blocklist;
	
	public FourBlockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	} 
	public FourBlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FourBlockView(Context context) {
		super(context);
		init();
	}
	protected void init(){
		// A no-op default means clicks before setOnItemClickListener do nothing.
		l = new OnBlockItemClickListener() {
			@Override
			public void onBlockItemClick(View v, BlockItem bi) {
				
			}
		};
		list = new ArrayList<BlockView>();
	}
	public void setBlockList(List<BlockItem> blocklist) {
		this.blocklist = blocklist;
		// Pairs blocks and items by index up to the shorter list; extra blocks get no handler and
		// extra items are ignored.
		for(int j = 0 ;j<list.size()&&j<blocklist.size();j++){
			View v = list.get(j);
			final BlockItem bi = blocklist.get(j);
			v.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Reads the field l at click time, so a listener set after setBlockList still
					// receives the click.
					l.onBlockItemClick(v,bi);
				}
			});
		}
	}
	/**
	 * Any other number, including 0, yields an empty string, which matches no branch in
	 * setBlockType, so nothing is built.
	 */
	public static String generateBlockType(int i){
		String s = "";
		switch (i) {
		case 1:
			s = "1111";
		break;
		case 2:
			s = "131";
		break;
		case 3:
			s = "311";
		break;
		case 4:
			s = "112";
		break;
		case 5:
			s = "211";
		break;
		case 6:
			s = "22";
		break;
		case 7:
			s = "33";
		break;
		}
		return s;
	}
	
	/**
	 * 根据BlockType配置 类型参考generateBlockType
	 */
	public void setBlockType(String flag) {
		// Two rows of two size-1 blocks: each row gets a left margin, the second row also a top
		// margin, and the second block in each row a left margin between it and the first.
		if (flag.equals("1111")) {
			setOrientation(VERTICAL);
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(HORIZONTAL);
			addView(ll);
			// setDivider and setSize need the parent's params, so each call follows addView.
			setDivider(ll, true);
			BlockView bv1 = new BlockView(getContext());
			ll.addView(bv1);
			bv1.setSize(1);
			list.add(bv1);
			BlockView bv2 = new BlockView(getContext());
			ll.addView(bv2);
			bv2.setSize(1);
			setDivider(bv2, true);
			list.add(bv2);

			LinearLayout ll1 = new LinearLayout(getContext());
			ll1.setOrientation(HORIZONTAL);
			addView(ll1);
			setDivider(ll1, true);
			setDivider(ll1, false);

			BlockView bv11 = new BlockView(getContext());
			ll1.addView(bv11);
			bv11.setSize(1);
			list.add(bv11);
			BlockView bv21 = new BlockView(getContext());
			ll1.addView(bv21);
			bv21.setSize(1);
			setDivider(bv21, true);
			list.add(bv21);
		} else if (flag.equals("22")) {
			setOrientation(VERTICAL);
			BlockView bv = new BlockView(getContext());
			addView(bv);
			bv.setSize(2);
			setDivider(bv, true);
			list.add(bv);
			BlockView bv1 = new BlockView(getContext());
			addView(bv1);
			bv1.setSize(2);
			setDivider(bv1, true);
			setDivider(bv1, false);
			list.add(bv1);
		} else if (flag.equals("112")) {
			setOrientation(VERTICAL);
			LinearLayout ll = new LinearLayout(getContext());
			addView(ll);
			setDivider(ll, true);
			BlockView bv1 = new BlockView(getContext());
			ll.addView(bv1);
			bv1.setSize(1);
			list.add(bv1);
			BlockView bv2 = new BlockView(getContext());
			ll.addView(bv2);
			bv2.setSize(1);
			setDivider(bv2, true);
			list.add(bv2);
			BlockView bv3 = new BlockView(getContext());
			addView(bv3);
			bv3.setSize(2);
			setDivider(bv3, true);
			setDivider(bv3, false);
			list.add(bv3);
		}else if(flag.equals("211")){
			setOrientation(VERTICAL);
			LinearLayout ll = new LinearLayout(getContext());
			addView(ll);
			BlockView bv1 = new BlockView(getContext());
			ll.addView(bv1);
			bv1.setSize(1);
			setDivider(bv1, true); 
			setDivider(bv1, false);
			list.add(bv1);
			BlockView bv2 = new BlockView(getContext());
			ll.addView(bv2);
			bv2.setSize(1);
			setDivider(bv2, true);
			setDivider(bv2, false);
			list.add(bv2);
			BlockView bv3 = new BlockView(getContext());
			// Inserted at index 0 so the wide block shows on top, yet it is recorded third, so
			// blocklist item 2 binds to it.
			addView(bv3,0);
			bv3.setSize(2);
			setDivider(bv3, true);
			list.add(bv3);
		} else if (flag.equals("33")) {
			setOrientation(HORIZONTAL);
			BlockView bv = new BlockView(getContext());
			addView(bv);
			setDivider(bv, true);
			bv.setSize(3);
			list.add(bv);
			BlockView bv1 = new BlockView(getContext());
			addView(bv1);
			bv1.setSize(3);
			setDivider(bv1, true);
			list.add(bv1);
		} else if (flag.equals("131")) {
			setOrientation(HORIZONTAL);
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(VERTICAL);
			addView(ll);
			setDivider(ll, true);
			BlockView bv1 = new BlockView(getContext());
			ll.addView(bv1);
			bv1.setSize(1);
			list.add(bv1);
			BlockView bv2 = new BlockView(getContext());
			ll.addView(bv2);
			bv2.setSize(1);
			setDivider(bv2, false);
			list.add(bv2);
			BlockView bv = new BlockView(getContext());
			addView(bv);
			bv.setSize(3);
			setDivider(bv, true);
			list.add(bv);
		} else if (flag.equals("311")) {
			setOrientation(HORIZONTAL);
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(VERTICAL);
			addView(ll);
			setDivider(ll, true);
			BlockView bv1 = new BlockView(getContext());
			ll.addView(bv1);
			bv1.setSize(1);
			BlockView bv2 = new BlockView(getContext());
			ll.addView(bv2);
			bv2.setSize(1);
			setDivider(bv2, false);
			list.add(bv1);
			list.add(bv2);
			BlockView bv = new BlockView(getContext());
			// Index 0 puts the tall block left of the column, but it is recorded after the two
			// small blocks, so item 2 binds to it.
			addView(bv,0);
			bv.setSize(3);
			setDivider(bv, true);
			list.add(bv);
		}  
	}
	/**
	 * The cast needs v to sit inside a LinearLayout already, so each call follows addView; left
	 * sets the left margin, otherwise the top margin, both to Utils.DIVIDER.
	 */
	protected void setDivider(View v, boolean left) {
		LayoutParams params = (LayoutParams) v
				.getLayoutParams();
		if (left) {
			params.leftMargin = Utils.DIVIDER;
		} else {
			params.topMargin = Utils.DIVIDER;
		}
		v.setLayoutParams(params);
	}
	public interface OnBlockItemClickListener{
		public void onBlockItemClick(View v,BlockItem bi);
	}
	public void setOnItemClickListener(OnBlockItemClickListener listener){
		this.l = listener;
	}
	@Override
	public View getView(Context context, View convertView) {
		int i = 0;
		// Any exception, e.g. blocklist still null because setBlockList was never called, is
		// logged, and the view is returned as it stands.
		try {
			for( i = 0;i<list.size()&&i<blocklist.size();i++){
				BlockItem bi = blocklist.get(i);
				BlockView bv = list.get(i);
				bv.setText(bi.title);
				// mivoza_temp is passed as the default drawable for the image while the URL is
				// fetched.
				UrlImageViewHelper.setUrlDrawable(bv.getImageView(), bi.picurl,R.drawable.mivoza_temp,ImageView.ScaleType.FIT_CENTER);
			}
		} catch (Exception e) {
			Utils.log(tag, "getView:"+e);
		}
		return this;
	}
}
