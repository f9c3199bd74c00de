package com.av2.item;

/**
 * 地址
 */
public class Address {
	// 空地址提示
	public static String EMPTYADDR = "请输入收货地址";

	public String name = "";// 收货人
	public String tel = "";// 收货人电话
	public String addr = "";// 收货人地址

	public int id = 0;// 地址id

	public Address() {
		super();
	}

	/**
	 * @param name
	 *            收货人姓名
	 * @param tel
	 *            收货人电话
	 * @param addr
	 *            收货地址
	 */
	public Address(int id, String name, String tel, String addr) {
		super();
		this.name = name;
		this.tel = tel;
		this.addr = addr;
		this.id = id;
	}

	/**
	 * 判断地址是否填写完整
	 */
	public static boolean isEmpty(Address ad) {
		// A null address counts as incomplete, so getAddr shows the prompt instead of failing.
		if (ad == null) {
			return true;
		}
		// Only empty strings count as blank; a field holding only spaces passes as filled.
		return ad.name.equals("") || ad.tel.equals("") || ad.addr.equals("");
	}

	/**
	 * 获得地址显示，判断是否填写完整
	 */
	public static String getAddr(Address ad) {
		if (isEmpty(ad))
			return EMPTYADDR;
		// The order is address, name, phone: addr "A", name "B", tel "C" gives "A,B,C".
		return ad.addr + "," + ad.name + "," + ad.tel;
	}
}
