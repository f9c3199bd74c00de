/*
 * Shows one goods item in two tabs: a purchase panel that fetches the product info and lets the
 * user choose attribute values and a quantity, and a web view of the product's detail page. The
 * activity takes the item from DBApplication extras and swaps two retained fragments in one
 * container, tagged "1" and "2" to match mCurTab. The purchase fragment's HTTP callback parses the
 * reply into photos, a category of up to four attribute names and the visible product units, then
 * posts to its Handler. The Handler draws the choices and passes the detail URL to the web tab if
 * that tab opened first. getIndex maps the current selection back to one unit, which drives the
 * shown price, the cart and the order.
 */
package com.o2o.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.av2.item.GoodsItem;
import com.av2.item.OrdersItem;
import com.av2.net.V3HTTP;
import com.dorlemex.JSON;
import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.dorlemex.view.CheckButton;
import com.lorvitor.app.DBApplication;
import com.lorvitor.app.User;
import com.lorvitor.app.Utils;
import com.lorvitor.commonutils.DialogUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mivoza.R;
import com.mivoza.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the tab RadioGroup and the shared container; the fragments reach back through getGoodsItem
 * and the detailFragment field.
 */
public class GoodsDetailActivity extends FragmentActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, OnHttpResult, OnHttpError {

	protected static final String tag = "GoodsDetailActivity";

	private View mReturn;
	private TextView mTitle;

	private RadioGroup rg;
	private GoodsItem item;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private SimpleFragment simpleFragment;
	private DetailFragment detailFragment;
	/**
	 * 0 means no tab is shown yet; 1 and 2 double as the fragment tags, so the first setTab1 finds
	 * no fragment tagged "0" and detaches nothing.
	 */
	private int mCurTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_goods_detail);

		fm = getSupportFragmentManager();
		// After a rotation the retained tabs come back under their tags, the first with its item.
		simpleFragment = (SimpleFragment) fm.findFragmentByTag("1");
		detailFragment = (DetailFragment) fm.findFragmentByTag("2");
		try {
			// On a fresh start the item comes from the extras, after recreation from the retained
			// fragment; an exception leaves item null, so the check below closes the screen.
			item = simpleFragment != null ? simpleFragment.item : (GoodsItem) DBApplication.getExtra("GoodsItem", true);
		} catch (Exception e) {
			Utils.log(tag, "onCreate:" + e);
		}

		if (item == null) {
			finish();
			return;
		}

		initView();
	}

	private void initView() {
		mReturn = findViewById(R.id.titlebar_return);
		mReturn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.v3_titlebar_title);
		mTitle.setText("" + item.name);
		rg = (RadioGroup) findViewById(R.id.goodsdetail_tabs);
		rg.setOnCheckedChangeListener(this);
		setTab1();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing while tab 1 is showing; otherwise it detaches the fragment tagged with the
	 * current tab, adds the first fragment once and only re-attaches it later. Detach keeps the
	 * fragment in the manager, so its fields and loaded data survive a switch.
	 */
	private void setTab1() {
		if (mCurTab != 1) {
			ft = fm.beginTransaction();
			Fragment tmp = fm.findFragmentByTag(mCurTab + "");
			if (tmp != null)
				ft.detach(tmp);

			mCurTab = 1;
			if (simpleFragment == null) {
				simpleFragment = new SimpleFragment();
				ft.add(R.id.v2_goodsitem_detail, simpleFragment, mCurTab + "");
			} else
				ft.attach(simpleFragment);

			ft.commit();
		}
	}

	private void setTab2() {
		if (mCurTab != 2) {
			ft = fm.beginTransaction();
			Fragment tmp = fm.findFragmentByTag(mCurTab + "");
			if (tmp != null)
				ft.detach(tmp);

			mCurTab = 2;
			if (detailFragment == null) {

				detailFragment = new DetailFragment();

				// The detail URL is read from the first tab once, when the second tab is first
				// opened; one not there yet is handed over when the info arrives. After that the
				// fragment is only re-attached.
				String detailPage = simpleFragment.getDetailPage();
				Bundle dp = new Bundle();
				dp.putString("dp", detailPage);
				detailFragment.setArguments(dp);

				ft.add(R.id.v2_goodsitem_detail, detailFragment, mCurTab + "");
			} else
				ft.attach(detailFragment);

			ft.commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.v2_goodsdetail_tab1:
			setTab1();
			break;
		case R.id.v2_goodsdetail_tab2:
			setTab2();
			break;
		default:
			break;
		}
	}

	/**
	 * Read by SimpleFragment.onCreate, so that fragment must be created by this activity after
	 * item is set.
	 */
	public GoodsItem getGoodsItem() {
		return item;
	}

	@Override
	public void onGetError(String error) {
	}

	@Override
	public void onGetResult(InputStream ins) {
	}

	/**
	 * Sizes each photo from Utils.SWIDTH: with SWIDTH 1080, width is 1080*8/10 = 864 and height is
	 * 1080*9/16 = 607 after integer division.
	 */
	public static class GalleryAdapter extends BaseAdapter {

		private List<PhotosVO> photosList;
		int width = Utils.SWIDTH * 8 / 10;
		int height = Utils.SWIDTH * 9 / 16;

		public GalleryAdapter(List<PhotosVO> photosList) {
			this.photosList = photosList;
		}

		@Override
		public int getCount() {
			return photosList == null ? 0 : photosList.size();
		}

		@Override
		public Object getItem(int position) {
			return photosList == null ? null : photosList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotosVO item = photosList.get(position);
			View ll = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_goodsdetail_galleryitem, null);
			ImageView iv = (ImageView) ll.findViewById(R.id.galleryitem_iv);

			// The params are cast and changed in place, so the ImageView must sit in a
			// LinearLayout in that layout.
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) iv
					.getLayoutParams();
			lps.width = width;
			lps.height = height;

			// The placeholder drawable shows until the URL's image is set.
			UrlImageViewHelper.setUrlDrawable(iv, item.picurl,
					R.drawable.mivoza_temp1, ImageView.ScaleType.CENTER);
			return ll;
		}

	}

	/**
	 * One entry of photosVO; only picurl reaches the screen.
	 */
	static class PhotosVO {
		public PhotosVO(String postdate, String picurl, String key, int id,
				int seat) {
			super();
			this.postdate = postdate;
			this.picurl = picurl;
			this.key = key;
			this.id = id;
			this.seat = seat;
		}

		public String postdate;
		public String picurl;
		public String key;
		public int id;
		public int seat;
	}

	/**
	 * One purchasable variant: attr holds its values in the same order as the ShopCategoryVO.attr
	 * names, and once selected, price replaces the shown price and num is copied to item.stock.
	 */
	static class ProductUnitVO {
		public ProductUnitVO(String postdate, double price, int id, int num,
				List<String> attr) {
			super();
			this.postdate = postdate;
			this.price = price;
			this.id = id;
			this.num = num;
			this.attr = attr;
		}

		public String postdate;
		public double price;
		public int id;
		public int num;
		public List<String> attr;
	}

	/**
	 * attr holds the attribute names, at most four, each labelling one row of choices.
	 */
	static class ShopCategoryVO {
		public String postdate;
		public String name;
		public int id;
		public List<String> attr;

		public ShopCategoryVO(String postdate, String name, int id,
				List<String> attr) {
			super();
			this.postdate = postdate;
			this.name = name;
			this.id = id;
			this.attr = attr;
		}
	}

	/**
	 * Retained, so detailPage survives rotation; its arguments must carry "dp", which setTab2
	 * sets. Each view creation builds a new WebView and loads the URL again.
	 */
	public static class DetailFragment extends Fragment {

		private String detailPage;
		private WebView wv;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);

			detailPage = getArguments().getString("dp");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			wv = new WebView(getActivity());
			wv.loadUrl(detailPage);

			return wv;
		}

	}

	/**
	 * Purchase tab: onResume calls getGoodsInfo, onGetResult fills the fields and posts to the
	 * handler, which calls setUpView; the attribute rows report to onCheckedChanged and the
	 * buttons to onClick.
	 */
	public static class SimpleFragment extends Fragment implements
			View.OnClickListener, OnHttpResult, OnHttpError, RadioGroup.OnCheckedChangeListener {

		private final String tag = "SimpleFragment";

		private View mRoot;
		private Gallery gallery;
		private TextView mName;
		private TextView mPrice;
		private EditText mNumber;

		private RadioButton mStore;
		private View mBuy, mMinus, mPlus;
		private GoodsItem item;
		private GalleryAdapter adapter;
		private User mUsr;
		private Handler handler;

		private String detailPage;

		private String name;
		private double price;
		protected int stock;

		/**
		 * Ids of the four attribute RadioGroups, parallel to the rows pvl1..pvl4 in viewList;
		 * index i of both is attribute i.
		 */
		private int[] rgIds = new int[] { R.id.pv1, R.id.pv2, R.id.pv3, R.id.pv4 };
		private List<View> viewList = new ArrayList<View>();
		/**
		 * Keyed by unit index; setUpView records each unit that has at least one attribute value,
		 * so its size counts those units.
		 */
		private Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();
		private List<ProductUnitVO> productUnitList = new ArrayList<ProductUnitVO>();
		private List<PhotosVO> photosList = new ArrayList<PhotosVO>();
		private ShopCategoryVO shopCategory;
		/**
		 * Cart row id from the last add-to-cart reply; the delete request sends it.
		 */
		private int cartId;

		// set while the second attribute group is being reset programmatically
		boolean beginClean = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);

			// The host must be GoodsDetailActivity; with the instance retained this runs once per
			// screen.
			item = ((GoodsDetailActivity) getActivity()).getGoodsItem();

			// Created in onCreate on the main thread, so its messages run there and setUpView can
			// touch the views.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// A detail tab opened before the info arrived takes its address now.
					GoodsDetailActivity a = (GoodsDetailActivity) getActivity();
					if (a != null && a.detailFragment != null && a.detailFragment.detailPage == null) {
						a.detailFragment.detailPage = detailPage;
						if (a.detailFragment.getView() != null)
							a.detailFragment.wv.loadUrl(detailPage);
					}
					// Only 1 redraws; 0 is sent when there is no category to draw or the request
					// failed, and then only the URL handoff above happens.
					switch (msg.what) {
					case 1:
						setUpView();
						break;
					default:
						break;
					}
				}

			};
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mRoot = inflater.inflate(R.layout.aty_goods_detail_fm1, null);
			initView();
			return mRoot;

		}

		protected void initView() {
			gallery = (Gallery) findViewById(R.id.goods_detail_gallery);
			mBuy = findViewById(R.id.goods_detail_buy);
			mBuy.setOnClickListener(this);
			mName = (TextView) findViewById(R.id.goods_detail_tv);
			mPrice = (TextView) findViewById(R.id.goods_detail_price);

			mName.setText(item.name);
			// Shows the passed-in item's name and price until the fetched info replaces them.
			mPrice.setText(String.format("￥ %.2f", item.price));

			mStore = (RadioButton) findViewById(R.id.goods_detail_store);
			mStore.setOnClickListener(this);
			mNumber = (EditText) findViewById(R.id.goods_detail_number);
			mNumber.setCursorVisible(false);
			mMinus = findViewById(R.id.goods_detail_number_i);
			mPlus = findViewById(R.id.goods_detail_number_a);
			mMinus.setOnClickListener(this);
			mPlus.setOnClickListener(this);
			// Minus starts disabled and is enabled only by the quantity buttons.
			mMinus.setEnabled(false);

			viewList.clear();
			viewList.add(findViewById(R.id.pvl1));
			viewList.add(findViewById(R.id.pvl2));
			viewList.add(findViewById(R.id.pvl3));
			viewList.add(findViewById(R.id.pvl4));

			// All four attribute rows start hidden; setUpView shows as many as there are attribute
			// names.
			for (int i = 0; i < viewList.size(); i++) {
				setVisible(viewList.get(i), View.GONE);
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			mUsr = User.readUserInfo(getActivity());
			// Info is fetched or redrawn only when a user id is stored; with id 0 the panel keeps
			// the item's own name and price.
			if (mUsr.id != 0) {
				if (name!=null && !"".equals(name)) {
					// Without a visible category nothing was drawn, as when the info arrived.
					handler.sendEmptyMessage(shopCategory == null ? 0 : 1);
				} else {
					getGoodsInfo();
				}
			}
		}

		private void setVisible(View v, int vi) {
			v.setVisibility(vi);
		}

		final void setUpView() {

			mName.setText(name);
			mPrice.setText(String.format("￥ %.2f", price));

			// Row i is attribute i; viewList has four rows and shopCategory.attr holds at most
			// four names, so the index stays in range.
			for (int i = 0; i < shopCategory.attr.size(); i++) {
				View v = viewList.get(i);
				v.setVisibility(View.VISIBLE);
				TextView tv = (TextView) ((ViewGroup) v).getChildAt(0);
				tv.setText(shopCategory.attr.get(i));
				RadioGroup rg = (RadioGroup) v.findViewById(rgIds[i]);

				rg.removeAllViews();

				// Distinct values at position i, in first-seen order. Example: units [red, L],
				// [red, M], [blue, L] give row 0 the buttons red, blue and row 1 the buttons L, M.
				List<String> ls = new ArrayList<String>();

				for (int j = 0; j < productUnitList.size(); j++) {
					ProductUnitVO tmp = productUnitList.get(j);
					if (i < tmp.attr.size()) {
						String attr = tmp.attr.get(i);
						if (!ls.contains(attr))
							ls.add(attr);
						map.put(j, ls);
					}
				}

				for (int j = 0; j < ls.size(); j++) {
					ViewGroup vg = (ViewGroup) LayoutInflater.from(
							getActivity()).inflate(R.layout.goods_classfybtn,
							null);
					CheckButton btn = (CheckButton) vg.getChildAt(0);
					// The button is detached from its inflated wrapper so the RadioGroup can take
					// it as a child.
					vg.removeAllViews();
					btn.setText(ls.get(j));
					// The id equals the button's position, which onCheckedChanged uses to look the
					// button up with getChildAt(checkedId).
					btn.setId(j);
					RadioGroup.LayoutParams lps = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT);

					lps.setMargins(10, 0, 10, 0);
					btn.setLayoutParams(lps);
					rg.addView(btn);
				}

				// A row whose attribute no unit carries stays hidden.
				if (ls.size() == 0)
					v.setVisibility(View.GONE);

				// Every row reports to onCheckedChanged, which tells the rows apart by group id.
				rg.setOnCheckedChangeListener(this);
			}

			// Each redraw gives the gallery a new adapter over the retained photosList.
			adapter = new GalleryAdapter(photosList);
			gallery.setAdapter(adapter);
		}

		private void getGoodsInfo() {
			V3HTTP.getProductInfo(item.id, this, this);
		}

		protected View findViewById(int id) {
			return mRoot.findViewById(id);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.goods_detail_store:
				delStore(mStore.isChecked());
				break;
			case R.id.goods_detail_number_i: {
				// updateButton first turns an empty or "0" field into 1. Minus stops at 1: from 2
				// it goes to 1 and disables itself, and from 1 the value stays 1.
				int i = updateButton();
				if (i >= 2)
					i -= 1;
				mNumber.setText(i + "");
				mMinus.setEnabled(!(i == 1));
			}
				break;
			case R.id.goods_detail_number_a: {
				int i = updateButton();
				i += 1;
				mNumber.setText(i + "");
				mMinus.setEnabled(true);
			}
				break;
			case R.id.goods_detail_buy: {
				// Not logged in: a dialog offers login; OK opens WXEntryActivity and any other
				// button only dismisses it.
				if (mUsr.id == 0) {
					String info = "您尚未登录,请先登录再进行购买!";
					new DialogUtils(getActivity(), "提示!", info, false) {
						@Override
						public void onClick(View arg0) {
							dismiss();
							if (arg0.getId() == R.id.ok) {
								startActivity(new Intent(getActivity(),
										WXEntryActivity.class));
							}
						}
					}.show();
					return;
				}

				// No order is started unless a value is checked in every row and the values match
				// one unit.
				ProductUnitVO pd = getIndex();
				if (pd == null) {
					Toast.makeText(getActivity(), R.string.select_goods, 1000)
							.show();
					return;
				}

				Intent in = new Intent(getActivity(),
						ConfirmOrdersActivity.class);
				List<GoodsItem> goods = new ArrayList<GoodsItem>();
				goods.add(item);
				// The chosen unit's id, attributes, price, stock and quantity are copied onto the
				// shared item before it goes into the order. A unit id of 0 starts no order.
				item.unit_Id = pd.id;
				item.attr = pd.attr;
				item.price = pd.price;
				item.stock = pd.num;
				item.count = updateButton();

				if (item.unit_Id != 0) {
					OrdersItem order = new OrdersItem(0L, 0f, "", goods, 1);
					DBApplication.putExtra("OrdersItem", order);
					startActivity(in);
				}
			}
				break;
			default:
				break;
			}
		}

		/**
		 * Called with the store button's new checked state; like buying, it needs a full selection
		 * that matches a unit.
		 */
		private void delStore(boolean add) {

			ProductUnitVO pd = getIndex();

			if (pd == null) {
				Toast.makeText(getActivity(), R.string.select_goods, 1000)
						.show();
				return;
			}

			OnHttpResult r = new OnHttpResult() {

				@Override
				public void onGetResult(InputStream ins) {
					try {
						// The reply's id replaces cartId, and a missing id keeps the previous
						// value as the default. The delete reply goes through the same callback,
						// so the same rule applies to it.
						cartId = JSON.json(new JSONObject(StreamUtils.stream2String(ins)), Integer.class, "id", cartId);
					} catch (Exception e) {
						Utils.log(tag, "delStore:" + e);
					}
				}
			};

			OnHttpError e = new OnHttpError() {

				@Override
				public void onGetError(String error) {
				}
			};

			// Checked adds the quantity in the number field to the cart and keeps the cart row id
			// it answers. Unchecked deletes that row.
			if (add) {
				int num = updateButton();
				V3HTTP.addToShoppingCart(mUsr.id, pd.id, num, r, e);
			} else {
				V3HTTP.delProductCart(cartId, r, e);
			}
		}

		/**
		 * Returns the unit that matches the checked value in every shown row, or null. Rows are
		 * read in order, so seList[j] is the value for attribute j. Example: names [color, size]
		 * with red and L checked match a unit with attr [red, L]; with no size checked, seList has
		 * one entry, the sizes differ and the result is null.
		 */
		private ProductUnitVO getIndex() {
			List<String> seList = new ArrayList<String>();
			if (shopCategory == null)
				return null;

			for (int i = 0; i < shopCategory.attr.size(); i++) {

				RadioGroup rg = (RadioGroup) viewList.get(i).findViewById(
						rgIds[i]);

				for (int j = 0; j < rg.getChildCount(); j++) {
					RadioButton rb = (RadioButton) rg.getChildAt(j);
					if (rb.isChecked()) {
						seList.add(rb.getText().toString());
						continue;
					}
				}
			}

			int index = -1;

			if (seList.size() == shopCategory.attr.size()) {
				for (int i = 0; i < productUnitList.size(); i++) {
					ProductUnitVO gs = productUnitList.get(i);
					boolean result = true;
					for (int j = 0; j < seList.size(); j++) {
						// A unit with fewer values than there are rows can't match; the first
						// match in list order wins.
						if (j >= gs.attr.size() || !seList.get(j).equals(gs.attr.get(j))) {
							result = false;
							break;
						}
					}
					if (result) {
						index = i;
						break;
					}
				}

				if (index != -1) {
					if (index < productUnitList.size()) {
						return productUnitList.get(index);
					}

					else
						return null;

				} else {
					return null;
				}
			} else
				return null;
		}

		/**
		 * Reads the quantity field and writes 1 back when it is empty or "0". Text that isn't an
		 * integer, e.g. "abc", is logged and gives 0 while the field keeps its text.
		 */
		private int updateButton() {
			String str = mNumber.getText().toString();
			if (str.equals("0") || str.equals(""))
				mNumber.setText("1");

			int i = 0;
			try {
				i = Integer.valueOf(mNumber.getText().toString());

			} catch (NumberFormatException e) {
				Utils.log(tag, "NumberFormatException:" + e);
			}

			return i;
		}

		@Override
		public void onGetError(String error) {
			// A failure sends 0, which only runs the detail-URL handoff; no choices are drawn.
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onGetResult(InputStream ins) {

			try {
				String str = StreamUtils.stream2String(ins);
				// Every field sits under pdInfoVO; any parse failure is logged and no message is
				// sent, so the panel stays as it was.
				JSONObject obj = new JSONObject(str).getJSONObject("pdInfoVO");
				name = JSON.json(obj, String.class, "name", "");
				stock = JSON.json(obj, Integer.class, "sum", 0);
				detailPage = JSON.json(obj, String.class, "detailPage", "");
				price = JSON.json(obj, Double.class, "price", 0.00);

				// Photos are appended to the retained list.
				JSONArray ar1 = JSON.json(obj, JSONArray.class, "photosVO", null);
				if (ar1 != null && ar1.length() > 0) {
					for (int i = 0; i < ar1.length(); i++) {
						JSONObject temp = ar1.getJSONObject(i);
						PhotosVO tmp = photosVO(temp);
						photosList.add(tmp);
					}
				}

				JSONObject obj1 = JSON.json(obj, JSONObject.class, "shopCategoryVO",
						null);
				if (obj1 != null)
					shopCategory = shopCategoryVO(obj1);

				// Units are read only when a visible category exists; otherwise message 0 leaves
				// the rows hidden and getIndex returns null, so buy and store show the select
				// toast.
				if (shopCategory == null) {
					handler.sendEmptyMessage(0);
				} else {
					JSONArray ar2 = JSON.json(obj, JSONArray.class,
							"productUnitVOList", null);
					if (ar2 != null && ar2.length() > 0) {
						for (int i = 0; i < ar2.length(); i++) {
							JSONObject temp = ar2.getJSONObject(i);
							ProductUnitVO tmp = productUnitVOList(temp);
							if (tmp != null)
								productUnitList.add(tmp);
						}
					}

					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Utils.log(tag, "DetailFragment:onGetResult:" + e.toString());
			}

		}

		PhotosVO photosVO(JSONObject obj) throws Exception {
			String pd = JSON.json(obj, String.class, "createdate", "");
			int id = JSON.json(obj, Integer.class, "id", 0);

			String picurl = JSON.json(obj, String.class, "href", "");
			int seat = JSON.json(obj, Integer.class, "seat", 0);
			String key = JSON.json(obj, String.class, "key", "");

			return new PhotosVO(pd, picurl, key, id, seat);
		}

		ProductUnitVO productUnitVOList(JSONObject obj) throws Exception {
			String pd = JSON.json(obj, String.class, "createdate", "");
			int id = JSON.json(obj, Integer.class, "id", 0);
			int num = JSON.json(obj, Integer.class, "num", 0);
			double db = JSON.json(obj, Double.class, "price", 0.00);

			List<String> list = new ArrayList<String>();

			// Values p1v..p4v are kept in order with blanks skipped, so later values move up: p1v
			// red, p2v empty and p3v L give [red, L].
			for (int i = 1; i < 5; i++) {
				String tmp = JSON.json(obj, String.class, "p" + i + "v", "");
				if (!"".equals(tmp))
					list.add(tmp);
			}

			int visible = JSON.json(obj, Integer.class, "visible", 0);

			// A unit whose visible isn't 1 returns null, and the caller drops it.
			return visible == 1 ? new ProductUnitVO(pd, db, id, num, list)
					: null;
		}

		ShopCategoryVO shopCategoryVO(JSONObject obj) {
			String pd = JSON.json(obj, String.class, "createdate", "");
			int id = JSON.json(obj, Integer.class, "id", 0);
			String name = JSON.json(obj, String.class, "name", "");

			List<String> list = new ArrayList<String>();
			// Names p1..p4 follow the same skip-blank rule, which caps the attributes at four.
			for (int i = 1; i < 5; i++) {
				String tmp = JSON.json(obj, String.class, "p" + i, "");
				if (!"".equals(tmp))
					list.add(tmp);
			}

			int visible = JSON.json(obj, Integer.class, "visible", 0);

			// A category not marked visible 1 counts as none, which stops the units from being
			// read.
			return visible == 1 ? new ShopCategoryVO(pd, name, id, list) : null;
		}

		public String getDetailPage() {
			return detailPage;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// checkedId is the button position set in setUpView, so getChildAt finds the checked
			// button.
			RadioButton rb = (RadioButton) group.getChildAt(checkedId);
			String str = rb.getText().toString();

			switch (group.getId()) {
			case R.id.pv1:
				// Filtering happens only when there isn't exactly one unit with attributes. A unit
				// with a single value has no second value to offer.
				if (map.size() != 1) {

					// collect second attributes available for the chosen first attribute
					List<String> sel = new ArrayList<String>();

					int i = 0;

					// Each unit whose first value equals the choice adds its second value, or ""
					// when it has none.
					for (i = 0; i < productUnitList.size(); i++) {
						List<String> attr = productUnitList.get(i).attr;

						String pv2 = attr.size() > 1 ? attr.get(1) : "";

						if (str.equals(attr.get(0)))
							sel.add(pv2);
					}

					beginClean = true;
					RadioGroup rg = (RadioGroup) viewList.get(1).findViewById(
							rgIds[1]);

					// All second-row buttons are disabled and unchecked, then those in sel are
					// re-enabled, so the user must pick the second value again.
					for (i = 0; i < rg.getChildCount(); i++) {
						rg.getChildAt(i).setEnabled(false);
					}

					for (i = 0; i < rg.getChildCount(); i++) {
						rb = (RadioButton) rg.getChildAt(i);
						if (sel.contains(rb.getText().toString())) {
							rb.setEnabled(true);
						}
						if (rb.isChecked())
							rb.setChecked(false);

						rb.invalidate();
					}

					beginClean = false;
				} else
					return;
				break;
			case R.id.pv2:
				// Outside a reset, the reported button is forced checked.
				if(!beginClean && !rb.isChecked()){
					rb.setChecked(true);
					rb.invalidate();
				}
				
				break;
			default:
				break;
			}

			// Reached from pv1 only when filtering ran; a full matching selection shows that
			// unit's price, otherwise the shown price stays.
			ProductUnitVO pd = getIndex();

			if (pd != null)
				mPrice.setText(String.format("￥ %.2f", pd.price));
		}
	}
}
