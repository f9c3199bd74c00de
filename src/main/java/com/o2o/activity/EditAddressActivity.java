/*
 * Lets the user edit the recipient name, phone and address of the order passed in through the
 * DBApplication extra "OrdersItem". On submit the fields are written into the order's address
 * object. When the user has a nonzero id and the formatted address differs from the one read in
 * onCreate, the server is asked either to add a new address or to update the existing one. The
 * screen closes as soon as the request is started, and the server's reply is only logged.
 */
package com.o2o.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.av2.item.Address;
import com.av2.item.OrdersItem;
import com.av2.net.V3HTTP;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.mivoza.R;

import java.io.InputStream;

public class EditAddressActivity extends Activity implements View.OnClickListener, OnHttpResult, OnHttpError{
	private EditText mName;

	private EditText mPhone;

	private EditText mAddress;

	private View mReturn;
	
	private View mSubmit;
	
	private OrdersItem item;
	
	private TextView mTitle;
	/*
	 * 原地址
	 * */
	private String oriAddr;
	
	/*
	 * 使用此用户的id生成地址
	 */
	private User mUsr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_edit_address);
		
		try{
			item = (OrdersItem) DBApplication.getExtra("OrdersItem", true);
		}catch(Exception e){
			Utils.log("tag", "onCreate:" + e);
		}
		
		if(item == null){
			finish();
			return;
		}
		
		mUsr = User.readUserInfo(EditAddressActivity.this);
		
		// This is kept as formatted text so setAddress can tell whether anything changed.
		oriAddr = OrdersItem.getAddr(item);
		
		initView();
	}

	private void initView() {
		mName    = (EditText) findViewById(R.id.edit_address_name);
		mPhone   = (EditText) findViewById(R.id.edit_address_phone);
		mAddress = (EditText) findViewById(R.id.edit_address_addr);
		
		mReturn = findViewById(R.id.titlebar_return);
		mSubmit = findViewById(R.id.edit_address_submit);
		
		mTitle = (TextView) findViewById(R.id.v3_titlebar_title);
		mTitle.setText(R.string.edit_user_address);
		
		mReturn.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		
		// The fields stay blank when the order has no address.
		if(!Address.isEmpty(item.addr)){
			
			mAddress.setText(item.addr.addr);
			mName.setText(item.addr.name);
			mPhone.setText(item.addr.tel);
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.edit_address_submit:
			setAddress();
			// finish runs right after the request is started; the reply arrives later in
			// onGetResult or onGetError.
			finish();
			break;
		}
	}
	
	private void setAddress(){
		
		String name = mName.getText().toString();
		String phone = mPhone.getText().toString();
		String addr = mAddress.getText().toString();
		
		// The order's address is changed in place even when nothing is sent to the server.
		item.addr.addr = addr;
		item.addr.tel = phone;
		item.addr.name = name;
		
		String newAddr = OrdersItem.getAddr(item);
		
		if(mUsr.id != 0 && !newAddr.equals(oriAddr)){
			/*
			 *新旧地址不等：
			 *原地址为空且id为0时新增地址，
			 *否则更新已有地址
			 **/
			if(oriAddr.equals(Address.EMPTYADDR) && item.addr.id == 0){
				
				V3HTTP.addAddress(name, phone, addr, mUsr.id, this, this);
				
			}else{
				
				Utils.log("tag", "update");
				V3HTTP.updateAddress(name, phone, addr, item.addr.id, this, this);
				
			}
			
		}
		
	}

	@Override
	public void onGetError(String error) {
		
	}

	@Override
	public void onGetResult(InputStream ins) {
		// The reply body is only logged; neither reply changes the screen.
		Utils.log("tag", StreamUtils.stream2String(ins));
	}
	
}
