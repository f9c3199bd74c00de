/*
 * Hosts two child fragments under one tab group. A RadioGroup switches between the orders list and
 * the cart, swapping them in the v2_goods_detail container: it detaches the fragment tagged curTag
 * and attaches or adds the other one. The cart is kept under the tag tab1 and the orders under
 * tab2, the reverse of the tab numbers. On resume, the orders tab is created if its field is still
 * empty.
 */
package com.o2o.fm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.activity.MainActivity;
import com.lorvitor.app.User;
import com.lorvitor.fm.BaseFragment;
import com.mivoza.R;

public class MyOrdersFragment extends BaseFragment 
		implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
	
	private MainActivity mAc;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private View mReturn,mRoot;
	private TextView mTitle;
	private RadioGroup rg;
	/**
	 * 1 is the orders tab and 2 the cart; onCheckedChanged sets it and onResume reads it.
	 */
	private int mCurTab=1;
	private String curTag = "";
	private GoodsStoresFragment storesFragment;
	private GoodsOrdersFragment ordersFragment;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAc = (MainActivity) getActivity();
		initFragmentManager();
	}
	
	private void initFragmentManager() {
		// A child manager, so the tab fragments belong to this fragment and not to the activity.
		fm = getChildFragmentManager();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		User ur = User.readUserInfo(getActivity());
		// A stored id of 0 is taken as not signed in; the warning shows, but the tabs still load.
		if(ur.id == 0)
			Toast.makeText(getActivity(), "您当前尚未登录,请先登录查看订单!", 1000).show();
		switch(mCurTab){
		case 1:
			// Adds the orders fragment on the first resume only; later resumes find ordersFragment
			// set and leave the attached child as it is.
			if(ordersFragment == null)
				setOrdersFragment();
			break;
		case 2:
			break;
		default:
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.aty_main_mygoods_fm, null);
		initView();
		return mRoot;
	}

	private void initView() {
		mReturn = findViewById(R.id.titlebar_return);
		mReturn.setOnClickListener(mAc);
		rg = (RadioGroup) findViewById(R.id.mygoods_tabs);
		rg.setOnCheckedChangeListener(this);
		mTitle = (TextView) findViewById(R.id.titlebar_title);
		mTitle.setText(R.string.my_goods);
		findViewById(R.id.titlebar_edit).setVisibility(View.GONE);
	}
	
	protected View findViewById(int id){
		return mRoot.findViewById(id);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.titlebar_return:
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup rg, int checkid) {
		switch (checkid) {
		case R.id.v2_mygoods_tab1:
			mCurTab = 1;
			setOrdersFragment();
			break;
			
		case R.id.v2_mygoods_tab2:
			mCurTab = 2;
			setStoresFragment();
			break;
		}
	}
	
	void setStoresFragment(){
		ft = fm.beginTransaction();
		// Detaching rather than removing keeps the old tab's fragment in the manager, so switching
		// back attaches it again instead of building a new one.
		Fragment temp = fm.findFragmentByTag(curTag);
		if(temp != null)
			ft.detach(temp);
		Fragment tmp = fm.findFragmentByTag("tab1");
		if(tmp != null)
			ft.attach(tmp);
		else{
			storesFragment = new GoodsStoresFragment();
			ft.add(R.id.v2_goods_detail,storesFragment , "tab1");
		}
		// The commit is applied later, not at once, but curTag is updated right away, so the next
		// switch detaches this tab.
		ft.commit();
		curTag = "tab1";
	}
	
	void setOrdersFragment(){
		ft = fm.beginTransaction();
		Fragment temp = fm.findFragmentByTag(curTag);
		if(temp != null)
			ft.detach(temp);
		Fragment tmp = fm.findFragmentByTag("tab2");
		if(tmp != null)
			ft.attach(tmp);
		else{
			ordersFragment = new GoodsOrdersFragment();
			ft.add(R.id.v2_goods_detail,ordersFragment , "tab2");
		}
		ft.commit();
		curTag = "tab2";
	}

}
