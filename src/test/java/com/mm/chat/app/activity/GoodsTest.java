/*
 * Tests the 群购 tab and the goods, shop, review and share screens it leads to. setUp logs out on
 * the server, fixes the city and position, and seeds the store only when 八号火锅店 is not yet there.
 * Later tests can therefore find rows that earlier ones left; J37 deletes the review it adds so
 * that J36's count of two holds in any order. Checks read server.db and the screens' views, built
 * fresh from their adapters.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.logInWithFreshCode;
import static com.mm.chat.app.Host.open;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.goods.GoodsConditionSearchActivity;
import com.mm.chat.app.activity.goods.GoodsInfoActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.goods.GoodsPingListActivity;
import com.mm.chat.app.activity.goods.GoodsSearchListActivity;
import com.mm.chat.app.activity.goods.GoodsSearchPreActivity;
import com.mm.chat.app.activity.shop.ShopInfoActivity;
import com.mm.chat.app.activity.shop.ShopNoticeListActivity;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** The 群购 tab: goods, shops, reviews and sharing (J33-J39), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

	/**
	 * Stored under cityKey in setUp, and used as the city of every seeded shop and of the private
	 * seller.
	 */
	static final String CITY = "八号市";
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		SysConstant.isLogin = false;
		// Posts doLoginOut so a server-side login from an earlier test ends; the isLogin line
		// above resets only the app's flag.
		HttpUtil.doPost(RuntimeEnvironment.getApplication(), "userInfo.do?method=doLoginOut", Store.row());
		DataUtil.putString(RuntimeEnvironment.getApplication(), SysConstant.cityKey, CITY);
		// A fixed position makes the distances known. 0.001° of latitude is about 111 m, so the
		// hotpot shop is about 111 m away, the fruit shop (30.02) about 2.2 km, and the seller
		// (30.1) about 11 km.
		SysConstant.currentLat = 30.0;
		SysConstant.currentLng = 120.0;
		// Seeding runs only when the shop is missing, which keeps its rows from being inserted
		// twice.
		if (server.db.first("shop", "shopName", "八号火锅店") == null) {
			seed();
		}
	}

	/** Rows as owners leave them: two open shops, one under review, a private seller; reviews, notices, a room. */
	private void seed() {
		String boss = user("13700080001", "火锅老板"), fruit = user("13700080002", "水果老板");
		String waiting = user("13700080003", "新店老板"), buyer = user("13700080005", "八号吃客");
		String seller = user("13700080004", "个人卖家");
		// The seller has no shop, so the location is set on the user row itself; the goods stored
		// with shopId "0" are the ones listed as 个人.
		server.db.get("userInfo", seller).putAll(Store.row("city", CITY, "lat", "30.1", "lng", "120.0"));
		String a = shop(boss, "八号火锅店", "1", "201", "火锅,小吃", "30.001", "100");
		String b = shop(fruit, "八号水果铺", "1", "202", "水果", "30.02", "20");
		// The shop with status "2" is kept for the check that its 待审商品 stays out of the tab's
		// list.
		String c = shop(waiting, "八号新店", "2", "201", "甜品", "30.0", "0");
		String hotpot = goods(boss, a, "麻辣火锅套餐", "88", "30");
		// putAll changes the stored row in place; extList supplies the 辣度 parameter that J36 reads
		// as 中辣.
		server.db.get("goods", hotpot).putAll(Store.row("sendType", "SJPS,PSYPS", "podZpbz", "1", "podJbdkCount", "10",
				"extList", "[{\"key\":\"辣度\",\"value\":\"中辣\"}]"));
		goods(boss, a, "鸳鸯锅底", "58", "5");
		goods(fruit, b, "新鲜水果拼盘", "25", "12");
		goods(waiting, c, "待审商品", "10", "0");
		goods(seller, "0", "二手自行车", "150", "1");
		server.db.insert("userPing", Store.row("userId", buyer, "goodsId", hotpot, "comment", "锅底很香", "star", "5|4|5"));
		// Inserted after 锅底很香, so 有点辣 is the newest review, the one shown on the goods row and the
		// detail screen.
		server.db.insert("userPing", Store.row("userId", buyer, "goodsId", hotpot, "comment", "有点辣", "star", "3|3|3"));
		server.db.insert("shopNotice", Store.row("shopId", a, "title", "开业大吉", "content", "全场八折"));
		server.db.insert("shopNotice", Store.row("shopId", a, "title", "周末特惠", "content", "锅底半价"));
		// The roomGoods row links 麻辣火锅套餐 to 八号吃货群, which J37 shows as 来自群：八号吃货群.
		String room = server.db.insert("room", Store.row("userId", buyer, "name", "八号吃货群", "status", "1")).get("id");
		server.db.insert("roomGoods", Store.row("roomId", room, "goodsId", hotpot));
	}

	private String user(String phone, String name) {
		return server.db.insert("userInfo", Store.row("phone", phone, "userName", name, "headFile", "0")).get("id");
	}

	private String shop(String owner, String name, String status, String type, String tags, String lat, String views) {
		return server.db.insert("shop", Store.row("managerUser", owner, "shopName", name, "logo", "0", "type", type,
				"keywordName", tags, "lat", lat, "lng", "120.0", "address", "八号路1号", "province", "八号省", "city", CITY,
				"dis", "一区", "status", status, "viewCount", views)).get("id");
	}

	private String goods(String owner, String shopId, String name, String price, String views) {
		return server.db.insert("goods", Store.row("userId", owner, "shopId", shopId, "goodsName", name, "price", price,
				"oldPrice", "199", "logo", "0", "banner", "0", "images", "0", "sendType", "SJPS", "sendTypeFee", "0",
				"sendTypePost", "0", "viewCount", views)).get("id");
	}

	/**
	 * Uses the first matching row; if none matches, first returns null and this throws a
	 * NullPointerException.
	 */
	private String id(String table, String key, String value) {
		return server.db.first(table, key, value).get("id");
	}

	/** The rows of a list as its adapter draws them (no header, no footer). */
	private static List<View> rows(ListView list) {
		// The cast expects the list to carry header or footer views; the wrapped adapter counts
		// only the data rows. A list with no adapter gives an empty list.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; adapter != null && i < adapter.getWrappedAdapter().getCount(); i++) {
			rows.add(adapter.getWrappedAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(list)) {
			names.add(text(row, R.id.txtGoodsName));
		}
		return names;
	}

	/**
	 * Four goods make the tab loaded: the shop under review adds none, so 待审商品 never appears.
	 */
	private NearNewActivity openTab() throws Exception {
		NearNewActivity near = Robolectric.buildActivity(NearNewActivity.class).setup().get();
		Host.waitFor(() -> names((ListView) near.findViewById(R.id.listView)).size() == 4);
		return near;
	}

	/** J33: banners, the flagship shop, recommended shops and the listed goods, nearest first. */
	@Test
	public void J33_browseNearbyGoodsAndShops() throws Exception {
		NearNewActivity near = openTab();
		View head = near.headView.getView();
		assertEquals(2, ((ViewGroup) head.findViewById(R.id.ScrollLayout)).getChildCount());
		assertEquals("八号火锅店", text(head, R.id.txtShopName));
		ViewGroup shops = (ViewGroup) head.findViewById(R.id.contentShop);
		assertEquals(2, shops.getChildCount());
		ListView list = (ListView) near.findViewById(R.id.listView);
		// Nearest first: both hotpot goods (about 111 m), then the fruit platter (about 2.2 km),
		// then the bicycle (about 11 km).
		assertEquals(Arrays.asList("麻辣火锅套餐", "鸳鸯锅底", "新鲜水果拼盘", "二手自行车"), names(list));
		View row = rows(list).get(0);
		assertEquals("￥88", text(row, R.id.txtGoodsPrice));
		assertEquals("有点辣", text(row, R.id.txtComment));
		assertEquals("个人", text(rows(list).get(3), R.id.txtType));
		row.performClick();
		GoodsInfoNewActivity info = Host.next(near, GoodsInfoNewActivity.class);
		assertEquals(id("goods", "goodsName", "麻辣火锅套餐"), info.getIntent().getStringExtra("goodsId"));
	}

	/** J34: search by a hot word; the result screen says how many goods it found. */
	@Test
	public void J34_searchGoodsByKeyword() throws Exception {
		NearNewActivity near = openTab();
		near.toSearch(null);
		GoodsSearchPreActivity pre = Host.next(near, GoodsSearchPreActivity.class);
		ViewGroup chips = (ViewGroup) pre.findViewById(R.id.contentLineBreak);
		Host.waitFor(() -> chips.getChildCount() > 0);
		chips.getChildAt(0).findViewById(R.id.content).performClick();
		// The chip's click starts the result screen only after a delay, so 300 ms of looper time
		// pass before Host.next looks for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		GoodsSearchListActivity result = Host.next(pre, GoodsSearchListActivity.class);
		Host.waitFor(() -> isVisible(result, R.id.txtRightTip));
		assertEquals("搜索到“火锅”相关商品", text(result, R.id.txtleftTip));
		assertEquals("共2个商品", text(result, R.id.txtRightTip));
		assertEquals(Arrays.asList("麻辣火锅套餐", "鸳鸯锅底"), names((ListView) result.findViewById(R.id.listView)));
	}

	/** An empty keyword is refused; a word nothing matches says so. */
	@Test
	public void searchNeedsAKeywordAndSaysWhenNothingIsFound() throws Exception {
		Robolectric.buildActivity(GoodsSearchPreActivity.class).setup().get().search(null);
		assertEquals("请输入搜索关键字", latestToast());
		GoodsSearchListActivity result = open(GoodsSearchListActivity.class, "keyword", "潜水艇");
		Host.waitFor(() -> text(result, R.id.txtleftTip).equals("没有找到“潜水艇”相关商品"));
		assertEquals(View.GONE, result.findViewById(R.id.txtRightTip).getVisibility());
	}

	/** Picks choice i of the filter popup opened by the bar button holding the label. */
	private void pick(GoodsConditionSearchActivity screen, int label, int i) throws Exception {
		// showPop takes the bar button, which is the parent of the label view; the latest popup
		// window is the one it just showed.
		screen.showPop((View) screen.findViewById(label).getParent());
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView choices = (ListView) pop.getContentView().findViewById(R.id.listView);
		// Waits until the choice at index i has loaded, then clicks a freshly built view for it.
		Host.waitFor(() -> choices.getAdapter().getCount() > i);
		choices.getAdapter().getView(i, null, choices).performClick();
	}

	/** J35: filter by category, order and distance; the bar shows each choice. */
	@Test
	public void J35_filterGoods() throws Exception {
		NearNewActivity near = openTab();
		near.toConditionSearch(null);
		GoodsConditionSearchActivity screen = Host.next(near, GoodsConditionSearchActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listView);
		Host.waitFor(() -> names(list).size() == 4);
		pick(screen, R.id.txtType, 1);
		Host.waitFor(() -> names(list).equals(Arrays.asList("麻辣火锅套餐", "鸳鸯锅底")));
		assertEquals("美食", text(screen, R.id.txtType));
		pick(screen, R.id.txtOrder, 3);
		Host.waitFor(() -> names(list).equals(Arrays.asList("鸳鸯锅底", "麻辣火锅套餐")));
		assertEquals("价格最低", text(screen, R.id.txtOrder));
		pick(screen, R.id.txtType, 0);
		// Clearing the category first leaves only distance and the 价格最低 order. Within 5 km are the
		// fruit platter (25), 鸳鸯锅底 (58) and the hotpot set (88), in that price order; the bicycle,
		// about 11 km away, drops out.
		pick(screen, R.id.txtDistance, 4);
		Host.waitFor(() -> names(list).equals(Arrays.asList("新鲜水果拼盘", "鸳鸯锅底", "麻辣火锅套餐")));
		assertEquals("5千米", text(screen, R.id.txtDistance));
	}

	private GoodsInfoNewActivity openGoods(String name) throws Exception {
		GoodsInfoNewActivity info = open(GoodsInfoNewActivity.class, "goodsId", id("goods", "goodsName", name));
		Host.waitFor(() -> text(info, R.id.txtGoodsName).length() > 0);
		return info;
	}

	/** J36: details with shop card, delivery, guarantees, parameters and the newest review; then all reviews. */
	@Test
	public void J36_viewGoodsDetailsAndReviews() throws Exception {
		Map<String, String> goods = server.db.first("goods", "goodsName", "麻辣火锅套餐");
		// Read before opening, because opening the screen counts a view on the stored row, which
		// the next assertion checks.
		int views = Integer.parseInt(goods.get("viewCount"));
		GoodsInfoNewActivity info = openGoods("麻辣火锅套餐");
		assertEquals(String.valueOf(views + 1), goods.get("viewCount"));
		assertEquals("八号火锅店", text(info, R.id.txtShopName));
		assertEquals("免费", text(info, R.id.txtSendTypeSJPS));
		assertEquals("正品保证", text(info, R.id.txtPod));
		assertEquals("中辣", text(info, R.id.txtValue));
		ViewGroup stars = (ViewGroup) info.findViewById(R.id.contentStar);
		assertEquals(View.GONE, stars.getChildAt(4).getVisibility());
		assertEquals(View.VISIBLE, stars.getChildAt(3).getVisibility());
		Host.waitFor(() -> isVisible(info, R.id.contentPing));
		assertEquals("宝贝评价（2）", text(info, R.id.txtPingCount));
		assertEquals("有点辣", text(info, R.id.txtComment));

		info.toGoodsPingList(null);
		ListView list = (ListView) Host.next(info, GoodsPingListActivity.class).findViewById(R.id.listView);
		Host.waitFor(() -> rows(list).size() == 2);
		assertEquals("锅底很香", text(rows(list).get(1), R.id.txtComment));
	}

	/**
	 * Opens the review dialog, types the text and presses OK; the dialog is returned for tests
	 * that want to inspect it.
	 */
	private Dialog comment(GoodsInfoActivity info, String text) {
		info.ping(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.txtContent, text);
		dialog.findViewById(R.id.btnOk).performClick();
		return dialog;
	}

	/** J37: the goods card of a room chat opens the old goods screen; a logged-in user comments. */
	@Test
	public void J37_openGoodsCardAndComment() throws Exception {
		logInWithFreshCode("13700080005");
		GoodsInfoActivity info = open(GoodsInfoActivity.class, "goodsId", id("goods", "goodsName", "麻辣火锅套餐"));
		Host.waitFor(() -> text(info, R.id.txtPrice).length() > 0);
		assertEquals("88  金币", text(info, R.id.txtPrice));
		assertEquals("来自群：八号吃货群", text(info, R.id.txtRoomName));
		info.showShare(null);
		assertEquals("分享功能暂时关闭，等待升级后使用", latestToast());
		// An empty comment is refused on the screen with 请输入评论内容, before anything reaches the
		// server.
		comment(info, "");
		assertEquals("请输入评论内容", latestToast());
		comment(info, "群里推荐的");
		waitForToast("评论成功");
		Map<String, String> ping = server.db.first("userPing", "comment", "群里推荐的");
		assertEquals(id("goods", "goodsName", "麻辣火锅套餐"), ping.get("goodsId"));
		// Removed so the hotpot set keeps exactly the two reviews that J36 counts.
		server.db.delete("userPing", ping.get("id"));
	}

	/** A logged-out user's comment is refused by the server. */
	@Test
	public void aLoggedOutCommentIsRefused() throws Exception {
		comment(open(GoodsInfoActivity.class, "goodsId", id("goods", "goodsName", "鸳鸯锅底")), "路过");
		waitForToast("请先登录");
		assertNull(server.db.first("userPing", "comment", "路过"));
	}

	/** J38: visit the flagship shop from the 群购 header; the visit is counted and logged; then its notices. */
	@Test
	public void J38_visitAShop() throws Exception {
		logInWithFreshCode("13700080005");
		Map<String, String> shop = server.db.first("shop", "shopName", "八号火锅店");
		int views = Integer.parseInt(shop.get("viewCount"));
		NearNewActivity near = openTab();
		near.headView.getView().findViewById(R.id.contentSafeShop).performClick();
		ShopInfoActivity page = Host.next(near, ShopInfoActivity.class);
		Host.waitFor(() -> isVisible(page, R.id.contentNotice));
		// The page shows the visit this test just made, one more than the count read before
		// opening.
		assertEquals("人气值：" + (views + 1), text(page, R.id.txtViewCount));
		assertEquals("周末特惠", text(page, R.id.txtNoticeTitle));
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.contentGoods)).getChildCount());
		// The visit is logged as a shopView row for the logged-in buyer.
		assertNotNull(server.db.first("shopView", "shopId", shop.get("id"), "userId", id("userInfo", "phone", "13700080005")));

		page.toShopNotice(null);
		ShopNoticeListActivity notices = Host.next(page, ShopNoticeListActivity.class);
		ListView list = (ListView) notices.findViewById(R.id.listView);
		Host.waitFor(() -> rows(list).size() == 2);
		assertEquals("全场八折", text(rows(list).get(1), R.id.txtContent));
	}

	/** A shop that does not exist closes its page. */
	@Test
	public void anUnknownShopClosesItsPage() throws Exception {
		// No shop has this id, so the page gets nothing to show and closes with 无法获取店铺信息.
		ShopInfoActivity page = open(ShopInfoActivity.class, "shopId", "999999");
		Host.waitFor(() -> page.isFinishing());
		assertEquals("无法获取店铺信息", latestToast());
	}

	/** Asks for a share and answers the share service's dialog with the button. */
	private void share(Runnable ask, int button) throws Exception {
		// Noted first, so the wait ends only when the share service shows a new dialog, not on one
		// left by an earlier share.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ask.run();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** J39: share goods; the server logs the share for the user. */
	@Test
	public void J39_shareGoods() throws Exception {
		logInWithFreshCode("13700080005");
		GoodsInfoNewActivity info = openGoods("鸳鸯锅底");
		share(() -> info.showShare(null), AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> server.db.first("shareList", "title", "鸳鸯锅底") != null);
		assertEquals("分享成功", latestToast());
		Map<String, String> log = server.db.first("shareList", "title", "鸳鸯锅底");
		assertEquals(id("userInfo", "phone", "13700080005"), log.get("userId"));
		// The logged link must end with the share page for this goods id.
		assertTrue(log.get("url").endsWith("share.jsp?goodsId=" + id("goods", "goodsName", "鸳鸯锅底")));
	}

	/** Sharing a shop can be cancelled; a share without a link fails. Neither is logged. */
	@Test
	public void aCancelledOrFailedShareIsNotLogged() throws Exception {
		ShopInfoActivity page = open(ShopInfoActivity.class, "shopId", id("shop", "shopName", "八号水果铺"));
		Host.waitFor(() -> text(page, R.id.txtShopName).length() > 0);
		share(() -> page.showShare(null), AlertDialog.BUTTON_NEGATIVE);
		waitForToast("分享取消");
		// The same shop shared with an empty link must fail, and together with the cancel above
		// leave no shareList row.
		share(() -> page.showShare("八号水果铺", "新鲜水果", ""), AlertDialog.BUTTON_POSITIVE);
		waitForToast("分享失败");
		assertNull(server.db.first("shareList", "title", "八号水果铺"));
	}
}
