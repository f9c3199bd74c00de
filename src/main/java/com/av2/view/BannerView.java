/*
 * Shows a swipeable banner of BlockItems, with one radio button per item as a page indicator, and
 * advances it every 6000 ms. The adapter reports 999 pages and maps each page onto the list with a
 * modulo, so the pager starts mid-range and can be swiped either way. A Handler loop posts START
 * messages: getView, onPageSelected and start post one, while stop and any non-START message clear
 * them. The list must hold at least one item, because instantiateItem and onPageSelected both
 * divide by its size.
 */
package com.av2.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.av2.item.BlockItem;
import com.lorvitor.app.Utils;
import com.lorvitor.entity.ItemView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;

import java.util.ArrayList;
import java.util.List;

public class BannerView implements ItemView,ViewPager.OnPageChangeListener{
	private Context context;
	private List<BlockItem>list;


	public static final int STOP = 0;
	public static final int START = 1;
	private final String tag = "BannerView";
	private ViewPager viewPager;
	private BannerAdapter adapter;
	private List<RadioButton> listbtn;
	private RadioGroup rg;
	private View view;
	public BannerView(Context context, 
			List<BlockItem> list,FourBlockView.OnBlockItemClickListener listener) {
		super();
		this.context = context;
		this.list = list;
		listbtn = new ArrayList<RadioButton>();
		// Inflated once here; getView returns this same view every time and ignores convertView.
		view = LayoutInflater.from(context).inflate(R.layout.bannerview, null);
		viewPager = (ViewPager)view.findViewById(R.id.viewpager);

		rg = (RadioGroup)view.findViewById(R.id.rg);
		// One indicator button per item, in list order, so button i matches list item i.
		for(int i =0;i<list.size();i++){
			RadioButton rb = (RadioButton)LayoutInflater.from(context).inflate(R.layout.radiobutton_vpflash, null);
			listbtn.add(rb);
			rg.addView(rb);
		}
		if(listbtn.size()>0){				
			//默认第一个相应图片
			listbtn.get(0).setChecked(true);
		}
		adapter = new BannerAdapter(this.list,listener);
		viewPager.setAdapter(adapter);
		// 498 is near the middle of the 999 pages; with 3 items 498%3 = 0, so the first item is
		// shown.
		viewPager.setCurrentItem(498);
		viewPager.setOnPageChangeListener(this);
	}
	/**
	 * Each START moves the pager one page forward; past the last index (998) it jumps back to
	 * getCount()/2 = 499, which keeps the position away from both ends.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				if(viewPager!=null&&adapter!=null){

					int i = viewPager.getCurrentItem();
					i++;
					if(i>=adapter.getCount()){
						i = adapter.getCount()/2;
							
					}
					viewPager.setCurrentItem(i,true);
					// Re-posts itself every 6000 ms.
					sendEmptyMessageDelayed(START,6000);
				}
			break;
			// STOP or any other what value cancels pending START messages, which ends the loop.
			default:
				removeMessages(START);
				break;
			}
		};
	};
	@Override
	public View getView(Context context, View convertView) {
		// Screen-wide with a 16:9 height, e.g. a width of 1080 gives 1080*9/16 = 607.
		AbsListView.LayoutParams lps = new AbsListView.LayoutParams(Utils.SWIDTH,Utils.SWIDTH*9/16);
		view.setLayoutParams(lps);
		// Clearing before posting keeps one pending START from this path, even when getView runs
		// repeatedly on rebinds.
		handler.removeMessages(START);
		handler.sendEmptyMessageDelayed(START,6000);
		return view;
	}
	/**
	 * Builds a fresh BlockView for every page without reusing views; destroyItem removes it from
	 * the container again.
	 */
	public static  class BannerAdapter extends PagerAdapter {
		private List<BlockItem>list;
		
		FourBlockView.OnBlockItemClickListener listener;
		
		public BannerAdapter(List<BlockItem> list,FourBlockView.OnBlockItemClickListener listener) {
			super();
			this.list = list;
			this.listener = listener;
		}
		@Override
		public int getCount() {
			// Fixed count, independent of the list size; pages repeat the items in order.
			return 999;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BlockView bv = new BlockView(container.getContext());
			container.addView(bv,0);
			// Maps the page to an item, e.g. page 500 with 3 items gives item 2.
			position = position%list.size();
			// Size 4 is full screen width; it follows addView because setSize edits the layout
			// params that the container assigned.
			bv.setSize(4);
			final BlockItem bi = list.get(position);
			bv.setText(bi.title);
			ImageView iv = bv.getImageView();
			ViewGroup.LayoutParams lps = iv.getLayoutParams();
			lps.width =ViewGroup.LayoutParams.MATCH_PARENT;
			lps.height = Utils.SWIDTH*9/16;
			iv.setLayoutParams(lps);
			bv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener may be null, in which case clicks are ignored.
					if(listener!=null){
						listener.onBlockItemClick(v,bi);
					}
				}
			});
			UrlImageViewHelper.setUrlDrawable(bv.getImageView(),bi.picurl);
			return bv;
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
			
	}
	@Override
	public void onPageScrolled(int arg0, float arg1,
			int arg2) {
			
	}
	@Override
	public void onPageSelected(int arg0) {
		// Same page-to-item mapping as the adapter, so the indicator follows the item shown.
		int position = arg0%list.size();
		if(listbtn!=null&&listbtn.size()>position){
			listbtn.get(position).setChecked(true);
		}
		// A manual swipe restarts the 6000 ms countdown.
		handler.removeMessages(START);
		handler.sendEmptyMessageDelayed(START,6000);
	};
	public void start(){
		handler.sendEmptyMessageDelayed(START,6000);
	}
	public void stop(){
		// Removing pending START messages halts the auto-advance until getView, onPageSelected or
		// start posts again.
		handler.removeMessages(START);
	}
}
