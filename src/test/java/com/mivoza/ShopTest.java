/*
 * Drives the shop screens end to end against the Backend server: the goods tab and all-goods list,
 * the detail screen's attribute and quantity controls, the cart, order confirmation with address
 * editing, the order list and payment. Each test walks screens the way a user would, and `next`
 * takes the activity each screen asked the system to start and builds it. `call` reads or seeds
 * the server's stored state directly, so a test can check what a click changed on the server.
 * `PayTask.answerPaid` and `Backend.hold` are shared between tests, so `unpaid` resets them after
 * every test.
 */
package com.mivoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.av2.activity.MainActivity;
import com.av2.app.ShopingCarts;
import com.av2.item.GoodsItem;
import com.av2.view.BlockView;
import com.lorvitor.PlayVideoActivity;
import com.lorvitor.app.User;
import com.lorvitor.fm.PlayerFragment4;
import com.lorvitor.view.PullDownView;
import com.mivoza.wxapi.WXEntryActivity;
import com.o2o.activity.ConfirmOrdersActivity;
import com.o2o.activity.EditAddressActivity;
import com.o2o.activity.GoodsActivity;
import com.o2o.activity.GoodsDetailActivity;
import com.o2o.activity.OrdersInfoActivity1;
import com.o2o.activity.OrdersInfoActivity2;
import com.o2o.fm.GoodsOrdersFragment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The shop, reached from the player's goods tab and from the side menu's "my goods" entry. */
public class ShopTest extends AppTest {

	/**
	 * Runs after every test so that a paid answer or a held call never carries into the next test;
	 * `hold()` with no names is also what the rotation test calls to let its held call through.
	 */
	@After
	public void unpaid() {
		// Resets the payment answer so that the first payment attempt in each test fails.
		PayTask.answerPaid(false);
		Backend.hold();
	}

	/**
	 * Depth-first, parent before children, returns the first view of type c that is shown. A
	 * hidden match is skipped, but its children are still searched if it is a group.
	 */
	static View find(View v, Class<?> c) {
		if (c.isInstance(v) && v.isShown())
			return v;
		// Only a `ViewGroup` is descended into; any other view that does not match ends this
		// branch.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), c);
			if (r != null)
				return r;
		}
		// Nothing shown of type c anywhere under v.
		return null;
	}

	/** Starts the activity the given one asked for, as the system would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) throws Exception {
		// A start is recorded asynchronously after the click, so this waits for it.
		// `getNextStartedActivity` then removes it from the queue, so two calls in a row take two
		// different starts.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		// The requested class must match exactly, so a wrong screen fails here rather than later.
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Reuses the app's own intent, so the new activity gets the same extras; `setup` takes it
		// through create, start and resume.
		return Robolectric.buildActivity(c, i).setup();
	}

	/** Asks the backend stand-in directly, for setting up or checking its stored state. */
	static String call(String path, String... kv) throws Exception {
		// Builds a form body "k1=v1&k2=v2" from alternating key/value arguments; only values are
		// URL-encoded. An odd count throws on `kv[i + 1]`.
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// The base address comes from the system property "videoapp.server"; if it is unset, the
		// address starts with "null" and fails to parse.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("videoapp.server") + path).openConnection();
		// Turning on output makes the connection send the body as a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(q.toString().getBytes("UTF-8"));
		// Reads the whole reply as UTF-8, so tests can match the server's JSON text.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(ListView lv, int pos) throws Exception {
		// The adapter fills asynchronously, so this waits until row pos exists before clicking it.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > pos);
		// Passes the on-screen child for pos, found by subtracting the first visible position; a
		// row that is not laid out gives a null view.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
	}

	static String names(ListView lv) {
		StringBuilder b = new StringBuilder();
		// Gives an empty string while the list has no adapter, so a wait on a full name list keeps
		// polling.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			b.append(((GoodsItem) lv.getAdapter().getItem(i)).name).append(' ');
		return b.toString().trim();
	}

	/** Home → a video → the player's goods tab (by time: 旅行背包, 蓝牙耳机, 同款卫衣, 麻辣火锅底料, then "全部商品"). */
	static PlayVideoActivity goodsTab() throws Exception {
		// Opens the home screen and clicks its first shown `BlockView` to start the player.
		MainActivity main = startMain();
		waitUntil(() -> find(main.getWindow().getDecorView(), BlockView.class) != null);
		find(main.getWindow().getDecorView(), BlockView.class).performClick();
		PlayVideoActivity play = next(main, PlayVideoActivity.class).get();
		// The goods tab is only clicked once the player exists.
		waitUntil(() -> play.mCurPlayer != null);
		play.findViewById(R.id.playvideo_tab4).performClick();
		// Five rows means the four goods and the final "all goods" row, so row 4 opens
		// `GoodsActivity`.
		waitUntil(() -> goods(play) != null && goods(play).getCount() == 5);
		return play;
	}

	/**
	 * Finds the goods list inside whichever `PlayerFragment4` has a view; it is null until that
	 * tab has been built.
	 */
	static ListView goods(PlayVideoActivity play) {
		for (Fragment f : play.getSupportFragmentManager().getFragments())
			if (f instanceof PlayerFragment4 && f.getView() != null)
				return ((PullDownView) f.getView().findViewById(R.id.playvideo_list)).getListView();
		return null;
	}

	static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		// Some screens wrap their list in a `PullDownView`; unwrapping here gives callers the
		// inner `ListView` either way.
		return v instanceof PullDownView ? ((PullDownView) v).getListView() : (ListView) v;
	}

	static GoodsDetailActivity detail(int row) throws Exception {
		PlayVideoActivity play = goodsTab();
		click(goods(play), row);
		return next(play, GoodsDetailActivity.class).get();
	}

	static RadioGroup attrs(GoodsDetailActivity d, int id) throws Exception {
		RadioGroup rg = (RadioGroup) d.findViewById(id);
		// Waits on pv1 whatever id is asked for, because both attribute groups are filled by the
		// same info answer.
		waitUntil(() -> ((RadioGroup) d.findViewById(R.id.pv1)).getChildCount() > 0);
		return rg;
	}

	@Test
	public void allGoodsSortsByEachTabAndOpensTheRowShown() throws Exception {
		PlayVideoActivity play = goodsTab();
		// Row 4 is the last of the five rows.
		click(goods(play), 4);
		GoodsActivity goods = next(play, GoodsActivity.class).get();
		ListView lv = list(goods, R.id.v2_goods_list);
		waitUntil(() -> names(lv).equals("旅行背包 蓝牙耳机 同款卫衣 麻辣火锅底料"));
		// The first sales click orders by sales one way, the second click reverses it; price and
		// new each give their own order, and "new" returns to the starting order.
		goods.findViewById(R.id.v2_goods_sort_sales).performClick();
		waitUntil(() -> names(lv).equals("麻辣火锅底料 蓝牙耳机 同款卫衣 旅行背包"));
		goods.findViewById(R.id.v2_goods_sort_sales).performClick();
		waitUntil(() -> names(lv).equals("旅行背包 同款卫衣 蓝牙耳机 麻辣火锅底料"));
		goods.findViewById(R.id.v2_goods_sort_price).performClick();
		waitUntil(() -> names(lv).equals("蓝牙耳机 旅行背包 同款卫衣 麻辣火锅底料"));
		goods.findViewById(R.id.v2_goods_sort_new).performClick();
		waitUntil(() -> names(lv).equals("旅行背包 蓝牙耳机 同款卫衣 麻辣火锅底料"));
		// Row 1 of the list restored by "new" is 蓝牙耳机, so its title is what the detail screen must
		// show.
		click(lv, 1);
		assertEquals("蓝牙耳机", text(next(goods, GoodsDetailActivity.class).get(), R.id.v3_titlebar_title));
	}

	@Test
	public void detailEnablesMatchingUnitsAndBuysTheChosenQuantity() throws Exception {
		login();
		// Row 2 has two attribute groups (pv1 and pv2) and two gallery pictures.
		GoodsDetailActivity d = detail(2);
		RadioGroup colour = attrs(d, R.id.pv1), size = attrs(d, R.id.pv2);
		assertEquals("黑色", ((TextView) colour.getChildAt(1)).getText().toString());
		assertEquals(2, ((Gallery) d.findViewById(R.id.goods_detail_gallery)).getAdapter().getCount());
		// Choosing the second colour disables the sizes that have no matching unit and leaves the
		// first matching size enabled.
		colour.getChildAt(1).performClick();
		assertFalse(size.getChildAt(0).isEnabled());
		assertTrue(size.getChildAt(1).isEnabled());
		size.getChildAt(1).performClick();
		assertEquals("￥ 99.00", text(d, R.id.goods_detail_price));
		View minus = d.findViewById(R.id.goods_detail_number_i);
		// Quantity starts at 1, so minus is disabled. Two plus clicks make 3 and enable minus; one
		// minus gives 2.
		assertFalse(minus.isEnabled());
		d.findViewById(R.id.goods_detail_number_a).performClick();
		d.findViewById(R.id.goods_detail_number_a).performClick();
		assertTrue(minus.isEnabled());
		minus.performClick();
		assertEquals("2", text(d, R.id.goods_detail_number));
		d.findViewById(R.id.goods_detail_buy).performClick();
		ConfirmOrdersActivity confirm = next(d, ConfirmOrdersActivity.class).get();
		// 2 × 99.00 = 198.00, so the confirm total of 208.00 is 10.00 more than the goods price.
		// The cart test's totals show the same 10.00 gap (150.00 and 160.00).
		assertEquals("￥ 208.00", text(confirm, R.id.orders_totalprice));
		d.findViewById(R.id.v2_goodsdetail_tab2).performClick();
		waitUntil(() -> d.getSupportFragmentManager().findFragmentByTag("2").getView() != null);
		WebView web = (WebView) ((ViewGroup) d.getSupportFragmentManager().findFragmentByTag("2").getView()).getChildAt(0);
		// The detail tab loads the goods page in the first child of fragment "2".
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("goods/501.html"));
	}

	@Test
	public void cartButtonAddsAndRemovesTheRowOfASingleAttributeGoods() throws Exception {
		User u = login();
		// Row 3 has only one attribute group, so the second group's row (pvl2) is gone.
		GoodsDetailActivity d = detail(3);
		RadioGroup taste = attrs(d, R.id.pv1);
		assertEquals(View.GONE, d.findViewById(R.id.pvl2).getVisibility());
		taste.getChildAt(1).performClick();
		((EditText) d.findViewById(R.id.goods_detail_number)).setText("");
		d.findViewById(R.id.goods_detail_store).performClick();
		waitUntil(() -> call("getProductCart", "userid", "" + u.id).matches(".*\"num\":1,.*\"productUnit_id\":5032.*"));
		// Reads the private `cartId` of info fragment "1" by reflection, because the screen's
		// store button only toggles the row off once that id has arrived.
		Fragment info = d.getSupportFragmentManager().findFragmentByTag("1");
		Field cartId = info.getClass().getDeclaredField("cartId");
		cartId.setAccessible(true);
		waitUntil(() -> cartId.getInt(info) != 0); // the add's answer has reached the screen
		// The second click on the same button removes the row, leaving the server's cart list
		// empty.
		d.findViewById(R.id.goods_detail_store).performClick();
		waitUntil(() -> call("getProductCart", "userid", "" + u.id).equals("{\"psVOList\":[]}"));
	}

	@Test
	public void loggedOutDetailAsksToLogIn() throws Exception {
		GoodsDetailActivity d = detail(2);
		// With no attribute chosen the store button only warns; the buy button then asks the user
		// to log in, and confirming opens `WXEntryActivity`.
		d.findViewById(R.id.goods_detail_store).performClick();
		assertEquals("请先选择商品规格", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.goods_detail_buy).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		next(d, WXEntryActivity.class);
	}

	@Test
	public void detailOfGoodsWithoutACategoryShowsAPageOpenedEarlyAndSurvivesReturnAndRotation() throws Exception {
		login();
		// Holds the info call so that the detail tab is opened before the goods info has arrived.
		Backend.hold("getProductInfo");
		PlayVideoActivity play = goodsTab();
		click(goods(play), 1);
		ActivityController<GoodsDetailActivity> c = next(play, GoodsDetailActivity.class);
		GoodsDetailActivity d = c.get();
		// the detail tab, opened before the info has arrived, shows the page once it does
		d.findViewById(R.id.v2_goodsdetail_tab2).performClick();
		waitUntil(() -> d.getSupportFragmentManager().findFragmentByTag("2").getView() != null);
		WebView web = (WebView) ((ViewGroup) d.getSupportFragmentManager().findFragmentByTag("2").getView()).getChildAt(0);
		// Releases the held call; the page must then load into the tab that was already open.
		Backend.hold();
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("goods/502.html"));
		d.findViewById(R.id.v2_goodsdetail_tab1).performClick();
		// A pause and resume after the info has arrived must not rebuild attribute rows; goods
		// without a category keep pvl1 gone.
		c.pause().resume();
		idle(0);
		assertEquals(View.GONE, d.findViewById(R.id.pvl1).getVisibility());
		// After recreation the title is restored and the detail container holds exactly one child,
		// not a duplicate.
		c.recreate();
		assertEquals("蓝牙耳机", text(c.get(), R.id.v3_titlebar_title));
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.v2_goodsitem_detail)).getChildCount());
	}

	@Test
	public void aUnitMissingALaterValueIsNotChosenForAFullSelection() throws Exception {
		login();
		// Row 0: the third value of the first attribute plus the second value of the second must
		// select the unit that has both values, whose price is 169.00.
		GoodsDetailActivity d = detail(0);
		attrs(d, R.id.pv1).getChildAt(2).performClick();
		attrs(d, R.id.pv2).getChildAt(1).performClick();
		assertEquals("￥ 169.00", text(d, R.id.goods_detail_price));
	}

	@Test
	public void orderScreensOpenedWithoutTheirOrderClose() throws Exception {
		// Each screen is built without the intent extras it needs and only created; each must
		// finish itself rather than crash.
		for (Class<? extends Activity> c : java.util.Arrays.asList(ConfirmOrdersActivity.class, EditAddressActivity.class,
				OrdersInfoActivity1.class, OrdersInfoActivity2.class, GoodsDetailActivity.class))
			assertTrue(c.getName(), Robolectric.buildActivity(c).create().get().isFinishing());
	}

	static Fragment myGoods(MainActivity main, String tab) throws Exception {
		((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 5, 5);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("orders") != null);
		Fragment my = main.getSupportFragmentManager().findFragmentByTag("orders");
		// The child tab tagged "tab1" is reached by clicking the view with id `v2_mygoods_tab2`;
		// "tab2" is already there without a click.
		if (tab.equals("tab1"))
			my.getView().findViewById(R.id.v2_mygoods_tab2).performClick();
		// Waits for both the child fragment and its view, since callers read widgets from the view
		// straight away.
		waitUntil(() -> my.getChildFragmentManager().findFragmentByTag(tab) != null
				&& my.getChildFragmentManager().findFragmentByTag(tab).getView() != null);
		return my.getChildFragmentManager().findFragmentByTag(tab);
	}

	@Test
	public void cartCountsQuantitiesIntoTotalsAndShowsWhatTheServerHoldsAfterAnOrder() throws Exception {
		User u = login();
		// Seeds the server with one cart row and an address, so that the cart holds two rows once
		// the detail screen adds its own.
		call("addToShoppingCart", "userid", "" + u.id, "productUnit_id", "5013", "num", "1");
		call("addAddress", "userid", "" + u.id, "name", "张三", "tel", "138", "address", "北京路1号");
		// two of a goods put in the cart from its detail screen
		GoodsDetailActivity d = detail(3);
		attrs(d, R.id.pv1).getChildAt(0).performClick();
		d.findViewById(R.id.goods_detail_number_a).performClick();
		d.findViewById(R.id.goods_detail_store).performClick();
		waitUntil(() -> call("getProductCart", "userid", "" + u.id).contains("\"num\":2"));
		MainActivity main = startMain();
		Fragment tab = myGoods(main, "tab1");
		View cart = tab.getView();
		ListView lv = (ListView) cart.findViewById(R.id.listview);
		waitUntil(() -> lv.getChildCount() == 2);
		// Loads the shared `ShopingCarts` list for this user and waits until it holds both rows,
		// before the cart screen relies on it.
		new ShopingCarts().init(u.id, null);
		waitUntil(() -> ShopingCarts.getList().size() == 2);
		// Submitting with no row chosen opens the all-goods screen instead of an order.
		cart.findViewById(R.id.stores_submit).performClick();
		next(main, GoodsActivity.class);
		lv.getChildAt(0).findViewById(R.id.storegoods_item_rb).performClick();
		lv.getChildAt(1).findViewById(R.id.storegoods_item_rb).performClick();
		// Both rows selected give a goods total of 150.00 and an overall total of 160.00.
		// Deselecting row 0 leaves 61.00, so only row 1 is ordered.
		assertEquals("￥150.00", ((TextView) cart.findViewById(R.id.stores_totalgoodsprice)).getText().toString());
		assertEquals("￥160.00", ((TextView) cart.findViewById(R.id.stores_totalprice)).getText().toString());
		lv.getChildAt(0).findViewById(R.id.storegoods_item_rb).performClick();
		assertEquals("￥61.00", ((TextView) cart.findViewById(R.id.stores_totalprice)).getText().toString());
		cart.findViewById(R.id.stores_submit).performClick();
		ConfirmOrdersActivity confirm = next(main, ConfirmOrdersActivity.class).get();
		assertEquals(1, list(confirm, R.id.orders_list).getCount());
		assertEquals("￥ 61.00", text(confirm, R.id.orders_totalprice));
		// The confirm screen fills in the seeded address from the server.
		waitUntil(() -> text(confirm, R.id.orders_address).startsWith("北京路1号"));
		confirm.findViewById(R.id.orders_submit).performClick();
		next(confirm, OrdersInfoActivity1.class);
		// the cart tab shown again holds only the row that was not ordered
		main.findViewById(R.id.v2_mygoods_tab1).performClick();
		main.findViewById(R.id.v2_mygoods_tab2).performClick();
		waitUntil(() -> tab.getView() != null && ((ListView) tab.getView().findViewById(R.id.listview)).getChildCount() == 1);
		// emptied on the server, the cart empties on a pull to refresh
		order(u, 5013);
		ListView rows = (ListView) tab.getView().findViewById(R.id.listview);
		PullToRefreshScrollView pull = (PullToRefreshScrollView) tab.getView().findViewById(R.id.pull_refresh_scrollview);
		// A drag from y=100 down to y=800 in steps of 100, then a release, starts the pull to
		// refresh; the wait ends when the rows are gone and refreshing has stopped.
		HomeTabsTest.touch(pull, MotionEvent.ACTION_DOWN, 300, 100);
		for (int y = 200; y <= 800; y += 100)
			HomeTabsTest.touch(pull, MotionEvent.ACTION_MOVE, 300, y);
		HomeTabsTest.touch(pull, MotionEvent.ACTION_UP, 300, 800);
		idle(1000);
		waitUntil(() -> rows.getChildCount() == 0 && !pull.isRefreshing());
	}

	@Test
	public void confirmOrderRefusesAnEmptyAddressThenSavesItAndCommits() throws Exception {
		User u = login();
		GoodsDetailActivity d = detail(2);
		attrs(d, R.id.pv1).getChildAt(0).performClick();
		attrs(d, R.id.pv2).getChildAt(0).performClick();
		d.findViewById(R.id.goods_detail_number_a).performClick();
		d.findViewById(R.id.goods_detail_buy).performClick();
		ActivityController<ConfirmOrdersActivity> c = next(d, ConfirmOrdersActivity.class);
		ConfirmOrdersActivity confirm = c.get();
		ListView rows = list(confirm, R.id.orders_list);
		waitUntil(() -> rows.getChildCount() == 1);
		// The row's plus raises the quantity from 2 to 3, as the num 3 in the server's order list
		// later confirms.
		rows.getChildAt(0).findViewById(R.id.confirm_orders_listitem_a).performClick();
		assertEquals("￥ 277.00", text(confirm, R.id.orders_totalprice));
		waitUntil(() -> text(confirm, R.id.orders_address).equals("请输入收货地址"));
		// With no saved address, submitting only shows a toast and stays on this screen.
		confirm.findViewById(R.id.orders_submit).performClick();
		assertEquals("请输入正确的收货地址!", ShadowToast.getTextOfLatestToast());
		confirm.findViewById(R.id.orders_address).performClick();
		// The confirm screen is paused while the editor is in front, so the later `resume` is what
		// makes it show the saved address.
		c.pause();
		EditAddressActivity edit = next(confirm, EditAddressActivity.class).get();
		((EditText) edit.findViewById(R.id.edit_address_name)).setText("张三");
		((EditText) edit.findViewById(R.id.edit_address_phone)).setText("13800000000");
		((EditText) edit.findViewById(R.id.edit_address_addr)).setText("北京路1号");
		edit.findViewById(R.id.edit_address_submit).performClick();
		// Submitting a complete address closes the editor.
		assertTrue(edit.isFinishing());
		c.resume();
		waitUntil(() -> text(confirm, R.id.orders_address).equals("北京路1号,张三,13800000000"));
		waitUntil(() -> call("getUserAddress", "userid", "" + u.id).contains("北京路1号"));
		confirm.findViewById(R.id.orders_submit).performClick();
		// The submit button is disabled as soon as it is clicked, before the order screen opens.
		assertFalse(confirm.findViewById(R.id.orders_submit).isEnabled());
		OrdersInfoActivity1 info = next(confirm, OrdersInfoActivity1.class).get();
		assertTrue(text(info, R.id.orders_detail_totalmoney).endsWith("￥ 277.00"));
		assertTrue(call("getUsrOrderList", "userid", "" + u.id).contains("\"num\":3"));
		// buying again starts from the saved address, and an edit updates it
		d.findViewById(R.id.goods_detail_buy).performClick();
		ConfirmOrdersActivity again = next(d, ConfirmOrdersActivity.class).get();
		waitUntil(() -> text(again, R.id.orders_address).equals("北京路1号,张三,13800000000"));
		again.findViewById(R.id.orders_address).performClick();
		EditAddressActivity edit2 = next(again, EditAddressActivity.class).get();
		((EditText) edit2.findViewById(R.id.edit_address_addr)).setText("上海路2号");
		edit2.findViewById(R.id.edit_address_submit).performClick();
		waitUntil(() -> call("getUserAddress", "userid", "" + u.id).contains("上海路2号"));
	}

	/**
	 * Commits a one-unit order straight to the server, with a fixed address and an empty memo.
	 */
	static void order(User u, int unit) throws Exception {
		call("commitOrder", "userid", "" + u.id, "address", "北京路1号", "receiver", "张三", "tel", "138", "memo", "",
				"goods", "[{\"num\":1,\"productUnit_id\":" + unit + "}]");
	}

	@Test
	public void ordersPageByTenAndOpenUnpaidOrPaidAfterPayingFromTheList() throws Exception {
		User u = login();
		// Eleven orders fill one page of ten plus one row on the next page.
		for (int i = 0; i < 11; i++)
			order(u, 5011);
		MainActivity main = startMain();
		GoodsOrdersFragment orders = (GoodsOrdersFragment) myGoods(main, "tab2");
		ListView lv = ((PullDownView) orders.getView().findViewById(R.id.pulldownview)).getListView();
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
		// Calls the paging method directly; the list then holds all 11 orders.
		orders.onLoadMore();
		waitUntil(() -> lv.getAdapter().getCount() == 11);
		click(lv, 0);
		assertTrue(text(next(main, OrdersInfoActivity1.class).get(), R.id.orders_detail_totalmoney).endsWith("￥ 99.00"));
		View pay = lv.getChildAt(0).findViewById(R.id.order_paystatus);
		// The first attempt fails because `unpaid` left the answer set to unpaid. After
		// `answerPaid(true)`, the same row's button succeeds and its label changes.
		pay.performClick();
		waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		PayTask.answerPaid(true);
		pay.performClick();
		waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> ((TextView) lv.getChildAt(0).findViewById(R.id.order_paystatus)).getText().toString().equals("已支付"));
		// A paid order opens `OrdersInfoActivity2` instead of `OrdersInfoActivity1`.
		click(lv, 0);
		assertTrue(text(next(main, OrdersInfoActivity2.class).get(), R.id.orders_detail_orderid).startsWith("订单号: "));
	}

	@Test
	public void payingAnOrderMovesItToPaidOnlyOnAPaidAnswer() throws Exception {
		User u = login();
		// One order with two units and a later order with one; the list shows the later order at
		// row 0, so row 1 is the two-goods order.
		call("commitOrder", "userid", "" + u.id, "address", "北京路1号", "receiver", "张三", "tel", "138", "memo", "",
				"goods", "[{\"num\":1,\"productUnit_id\":5011},{\"num\":1,\"productUnit_id\":5031}]");
		order(u, 5031);
		MainActivity main = startMain();
		ListView lv = ((PullDownView) myGoods(main, "tab2").getView().findViewById(R.id.pulldownview)).getListView();
		// a row of two goods, reused for an order of one, keeps no second picture
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// Builds row 1 fresh, then reuses that view for row 0, to check that a recycled row has
		// its second picture cleared.
		View row = lv.getAdapter().getView(1, null, lv);
		assertTrue(((ImageView) row.findViewById(R.id.order_iv2)).getDrawable() != null);
		lv.getAdapter().getView(0, row, lv);
		assertEquals(null, ((ImageView) row.findViewById(R.id.order_iv2)).getDrawable());
		click(lv, 0);
		OrdersInfoActivity1 info = next(main, OrdersInfoActivity1.class).get();
		String id = text(info, R.id.orders_detail_orderid);
		info.findViewById(R.id.orders_detail_pay).performClick();
		waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed payment keeps the unpaid order screen open. A successful one opens the paid
		// screen for the same order id and finishes this one.
		assertFalse(info.isFinishing());
		PayTask.answerPaid(true);
		info.findViewById(R.id.orders_detail_pay).performClick();
		OrdersInfoActivity2 paid = next(info, OrdersInfoActivity2.class).get();
		assertEquals(id, text(paid, R.id.orders_detail_orderid));
		assertTrue(info.isFinishing());
	}

	@Test
	public void myGoodsLoggedOutWarnsAndShowsBothTabs() throws Exception {
		MainActivity main = startMain();
		Fragment cart = myGoods(main, "tab1");
		// Logged out, the tab still opens, showing a toast and the shop title.
		assertEquals("您当前尚未登录,请先登录查看订单!", ShadowToast.getTextOfLatestToast());
		assertEquals("我的商品", text(main, R.id.titlebar_title));
		main.findViewById(R.id.v2_mygoods_tab1).performClick();
		// Clicking the other tab detaches the cart fragment.
		waitUntil(() -> cart.isDetached());
	}
}
