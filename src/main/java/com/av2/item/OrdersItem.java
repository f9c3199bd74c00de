/*
 * Holds an order: its total, state, delivery address, payment and shipping text, and its list of
 * goods. getAddr formats the address through Address.getAddr. Orders compare and hash by their
 * long id.
 */
package com.av2.item;

import java.util.List;

/**
 * 订单
 */
public class OrdersItem {
	
	public static final String tag = "OrdersItem";
	public long id = 0;// 订单id
	public float totalPrice = 0.0f;// 总价
	public int state = 0;// 订单状态

	/**
	 * Starts as an empty Address, so getAddr returns the empty-address prompt until name, tel and
	 * addr are all filled.
	 */
	public Address addr = new Address();
	public String payway;//付款方式 支付宝	、汇款
	public String exCom;//物流公司
	public String exNum;//物流编号
	public String addi;//附加信息
	
	public String time;// 时间
	public List<GoodsItem> goods;// 商品列表
	

	public OrdersItem(long id, float totalPrice, String time,
			List<GoodsItem> goods, int state) {
		super();
		this.id = id;
		this.totalPrice = totalPrice;
		this.time = time;
		this.goods = goods;
		this.state = state;
	}

	/**
	 * 获得地址
	 */
	public static String getAddr(OrdersItem ot) {
		return Address.getAddr(ot.addr);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the long id into an int. For example, id 4294967301 (2^32 + 5) gives 5 ^ 1 = 4 in
		// the low bits, so the result is 31 + 4 = 35.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OrdersItem other = (OrdersItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
