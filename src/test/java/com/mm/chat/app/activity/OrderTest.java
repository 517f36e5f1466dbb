/*
 * Covers buying, delivery addresses and the order lifecycle against the in-process ApiServer.
 * setUp gives every test a new seller with a shop and a goods row priced 29.5 with stock 5. logIn
 * funds the buyer, and add and order create and pay orders through HttpUtil in the server session.
 * Tests then change the returned db rows directly to move orders between statuses before opening
 * screens. payPwd drives the pay keypad screen and hands its result back to the screen that asked
 * for it.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.confirmLatestDialog;
import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.registerAndLogIn;
import static com.mm.chat.app.Host.rowWith;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.goods.GoodsBuyActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.goods.GoodsOrderInfoActivity;
import com.mm.chat.app.activity.goods.GoodsOrderPingActivity;
import com.mm.chat.app.activity.goods.GoodsOrderReceiveActivity;
import com.mm.chat.app.activity.goods.GoodsOrderSendActivity;
import com.mm.chat.app.activity.goods.OrderListActivity;
import com.mm.chat.app.activity.sys.PhraseManagerActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.activity.user.UserRechargeMoneyActivity;
import com.mm.chat.app.activity.user.delivery.DeliveryAddressAddActivity;
import com.mm.chat.app.activity.user.delivery.DeliveryAddressListActivity;
import com.mm.chat.app.service.PhraseService;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** Buying, delivery addresses and orders (J40-J45), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * JUnit makes a new instance per test, so the counter is static to give each test a new seller
	 * phone: the first is "1370009" + 2000 = 13700092000, the next 13700092001.
	 */
	static int sellers;
	ApiServer server;
	String seller, goods;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		SysConstant.isLogin = false;
		seller = register("1370009" + (2000 + sellers++));
		// The seller manages the shop, and the goods row starts with stock 5, which the refusal
		// test expects to get back.
		String shop = server.db.insert("shop", Store.row("managerUser", seller, "shopName", "九号小铺", "status", "1")).get("id");
		goods = server.db.insert("goods", Store.row("userId", seller, "shopId", shop, "goodsName", "九号茶叶", "price", "29.5",
				"goodsCount", "5", "logo", "0", "banner", "0", "images", "0", "sendType", "KDPS", "sendTypePost", "0",
				"podJbdkCount", "100", "podHpsjbCount", "20")).get("id");
	}

	/** Registers (once) and logs in through the login screen; gives the user 100 yuan, 500 coins and the pay password 123456. */
	private String logIn(String phone) throws Exception {
		String id = register(phone, "userName", "小九", "payPwd", "123456");
		// Money is stored in cents: 10000 shows as ￥100.0 on the buy page. Rows are added on every
		// call, so logging the same phone in twice funds it twice.
		server.db.insert("userMoney", Store.row("userId", id, "money", "10000", "type", "jia", "desc", "充值"));
		server.db.insert("userScore", Store.row("userId", id, "score", "500", "type", "jia", "desc", "签到"));
		return registerAndLogIn(phone);
	}

	private String post(String url, String... kv) throws Exception {
		// The call runs as whichever user the server session holds at the time.
		return HttpUtil.doPost(RuntimeEnvironment.getApplication(), url, Store.row(kv));
	}

	private String address(String userId) {
		return server.db.insert("delivery", Store.row("userId", userId, "deliveryName", "小九", "phone", "13700090000",
				"provinceName", "九省", "cityName", "九市", "disName", "九区", "address", "九路9号", "isDefault", "1")).get("id");
	}

	/** The session user orders the goods (buyCount, score ...) to a new address; answers the reply. */
	private String add(String buyer, String... kv) throws Exception {
		Map<String, String> p = Store.row(kv);
		// goodsId and deliveryId are put after kv, so they override the same keys there; each call
		// adds a new default address.
		p.putAll(Store.row("goodsId", goods, "deliveryId", address(buyer)));
		return HttpUtil.doPost(RuntimeEnvironment.getApplication(), "goodsOrder.do?method=addOrder", p);
	}

	private static String result(String reply) {
		// The whole reply is replaced by the result string field, so {"result":"45.00"} gives
		// 45.00. A reply without that field comes back unchanged, and . does not cross line
		// breaks.
		return reply.replaceAll(".*\"result\":\"([^\"]*)\".*", "$1");
	}

	/** The session user orders and pays count of the goods; answers the order row. */
	private Map<String, String> order(String buyer, int count) throws Exception {
		String id = result(add(buyer, "buyCount", "" + count));
		post("goodsOrder.do?method=payOrder", "orderId", id, "payPwd", "123456");
		// The live row from the server's db is returned, so a put() on it changes the order's
		// status on the server directly.
		return server.db.get("goodsOrder", id);
	}

	/** Plays the keypad of the pay password screen that a asked for and hands its answer back to a. */
	private static void payPwd(Activity a, String pwd) throws Exception {
		// Consuming the request intent lets the pay screen be built with exactly what was asked,
		// and lets the result be returned against it.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		PayForGoodsActivity pay = Robolectric.buildActivity(PayForGoodsActivity.class, asked).setup().get();
		// The keypad popup appears after a delay on the main looper; 600 ms of idling lets it show
		// before the keys are looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (char c : pwd.toCharArray()) {
			// Each digit's key is found by the resource name btnNum plus that digit; the screen
			// finishes by itself after the last digit.
			keys.findViewById(pay.getResources().getIdentifier("btnNum" + c, "id", pay.getPackageName())).performClick();
		}
		assertTrue(pay.isFinishing());
		shadowOf(a).receiveResult(asked, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
	}

	/** The order list as the 我 tab opens it: the orders of my goods when I have goods, else my purchases. */
	private OrderListActivity orders() throws Exception {
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// Filling in the user name shows that the user info has loaded, which decides which order
		// list toOrderList opens.
		Host.waitFor(() -> text(mine, R.id.txtUserName).length() > 0);
		mine.toOrderList(null);
		return Host.next(mine, OrderListActivity.class);
	}

	/** Opens the goods page and taps 购买, which shows the buy popup; answers the page. */
	private GoodsInfoNewActivity openBuyPopup() throws Exception {
		GoodsInfoNewActivity info = Robolectric.buildActivity(GoodsInfoNewActivity.class,
				new Intent().putExtra("goodsId", goods)).setup().get();
		Host.waitFor(() -> text(info, R.id.txtGoodsName).equals("九号茶叶"));
		info.doBuy(null);
		// The buy popup appears on a later step, so this waits for it.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		return info;
	}

	/** J40: pick an option and a count, use coins, pay with the pay password; balance, coins and stock go down. */
	@Test
	public void J40_buyGoods() throws Exception {
		// The first two numbers of each mapping entry are read as price and stock: the red option
		// shows stock 3, and buying 2 leaves 28,1,0.
		server.db.get("goods", goods).putAll(Store.row("buyOptionArr", "颜色", "buyOptionList", "[{\"0\":\"红\",\"1\":\"绿\"}]",
				"mapping", "{\"红\":\"28,3,0\",\"绿\":\"30,2,0\"}"));
		String me = logIn("13700090040");
		address(me);
		GoodsInfoNewActivity info = openBuyPopup();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("库存：3件", text(pop, R.id.txtBuyOptionCount));
		// Raising the count from 1 to 2 gives 28 × 2 = 56.
		pop.findViewById(R.id.btnJia).performClick();
		assertEquals("￥56.0", text(pop, R.id.txtBuyOptionPrice));
		pop.findViewById(R.id.btnOk).performClick();
		GoodsBuyActivity buy = Host.next(info, GoodsBuyActivity.class);
		Host.waitFor(() -> text(buy, R.id.txtUserPrice).equals("￥100.0"));
		assertEquals("详细地址：九路9号", text(buy, R.id.txtAddress));
		// Using coins takes 1 yuan off 56, giving 55. The balance goes from 100 to 45.00 and coins
		// from 500 to 400.
		buy.findViewById(R.id.ckScore).performClick();
		assertEquals("购买并支付（￥55.00）", text(buy, R.id.btnSubmit));
		buy.buy(null);
		waitForToast("订单创建成功，请输入支付密码");
		payPwd(buy, "123456");
		waitForToast("购买成功，可到个人中心，我的订单中查看此订单");
		Map<String, String> order = server.db.first("goodsOrder", "userId", me);
		assertEquals("0", order.get("status"));
		assertEquals("红", order.get("buyOptionName"));
		assertEquals("55", order.get("totalPrice"));
		assertEquals("45.00", result(post("userMoney.do?method=getUserMoney")));
		assertEquals("400", result(post("userScore.do?method=getScore")));
		assertTrue(server.db.get("goods", goods).get("mapping").contains("28,1,0"));
	}

	/** The buy popup totals a price with cents exactly, counting up and down. */
	@Test
	public void theBuyPopupTotalsPricesWithCents() throws Exception {
		server.db.get("goods", goods).putAll(Store.row("buyOptionArr", "颜色", "buyOptionList", "[{\"0\":\"红\"}]",
				"mapping", "{\"红\":\"19.9,9,0\"}"));
		logIn("13700090048");
		openBuyPopup();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.btnJia).performClick();
		pop.findViewById(R.id.btnJia).performClick();
		// Three at 19.9 must show exactly 59.7, with no binary rounding such as
		// 59.699999999999996, and going up to 4 and back down to 3 must give the same text.
		assertEquals("￥59.7", text(pop, R.id.txtBuyOptionPrice));
		pop.findViewById(R.id.btnJia).performClick();
		pop.findViewById(R.id.btnJian).performClick();
		assertEquals("￥59.7", text(pop, R.id.txtBuyOptionPrice));
	}

	/** J41: add an address from 我 (area from the picker), make it the default, delete the other one. */
	@Test
	public void J41_manageAddresses() throws Exception {
		String me = logIn("13700090041");
		address(me);
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.toDeliveryAddress(null);
		DeliveryAddressListActivity list = Host.next(mine, DeliveryAddressListActivity.class);
		Host.waitFor(() -> rowWith(list, "address", "九路9号") != null);
		list.toAdd(null);
		DeliveryAddressAddActivity add = Host.next(list, DeliveryAddressAddActivity.class);
		// The contact box is prefilled with the logged-in user's phone.
		assertEquals("13700090041", text(add, R.id.txtContact));
		add.selectArea(null);
		// The area picker's result is fed in by hand with the three area names the address row is
		// built from.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, 101010,
				new Intent().putExtra("provinceName", "九省").putExtra("cityName", "九市").putExtra("disName", "九区"));
		type(add, R.id.txtAddress, "九路1号");
		add.submit(null);
		waitForToast("收货地址保存成功！");
		// Passing the add screen's result code to the list makes it reload and show the new
		// address.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), null);
		Host.waitFor(() -> rowWith(list, "address", "九路1号") != null);
		View added = rowWith(list, "address", "九路1号");
		assertEquals("九省九市九区   九路1号", text(added, R.id.txtDesc));
		// Making the new address the default clears the flag on the old one, as the two db checks
		// show.
		added.findViewById(R.id.contentNoDefault).performClick();
		waitForToast("默认地址设置成功");
		assertEquals("1", server.db.first("delivery", "userId", me, "address", "九路1号").get("isDefault"));
		assertEquals("0", server.db.first("delivery", "userId", me, "address", "九路9号").get("isDefault"));
		rowWith(list, "address", "九路9号").findViewById(R.id.btnDelete).performClick();
		confirmLatestDialog();
		waitForToast("删除成功！");
		Host.waitFor(() -> rowWith(list, "address", "九路9号") == null);
		assertEquals(1, server.db.count("delivery", "userId", me));
	}

	/** J42: my purchases by status; a finished order shows its review (the seller's side: J43). */
	@Test
	public void J42_viewOrders() throws Exception {
		String me = logIn("13700090042");
		// Counts 1 and 2 give totals 29.50 and 59.00; the second order is marked finished directly
		// on its row and given a stored review.
		Map<String, String> paid = order(me, 1), done = order(me, 2);
		done.put("status", "4");
		server.db.insert("userPing", Store.row("userId", me, "refId", done.get("id"), "goodsId", goods, "comment", "好茶", "star", "5|5|4"));
		OrderListActivity bought = orders();
		Host.waitFor(() -> rowWith(bought, "id", done.get("id")) != null);
		assertEquals("已付款，待发货", text(rowWith(bought, "id", paid.get("id")), R.id.txtStatus));
		assertEquals("合计：￥59.00", text(rowWith(bought, "id", done.get("id")), R.id.txtTotalMoney));
		// The tab-6 filter keeps the finished order and drops the paid one.
		bought.setPage((View) bought.findViewById(R.id.txtTab6).getParent());
		Host.waitFor(() -> rowWith(bought, "id", paid.get("id")) == null && rowWith(bought, "id", done.get("id")) != null);
		rowWith(bought, "id", done.get("id")).performClick();
		GoodsOrderInfoActivity info = Host.next(bought, GoodsOrderInfoActivity.class);
		Host.waitFor(() -> isVisible(info, R.id.contentPing));
		assertEquals("5分", text(info, R.id.txtStar));
		assertEquals("合计：￥59.0", text(info, R.id.txtTotalMoney));
	}

	/** J43: the seller ships a paid order with a quick phrase as the remark; the list reloads. */
	@Test
	public void J43_shipOrder() throws Exception {
		String buyer = logIn("13700090043");
		Map<String, String> paid = order(buyer, 1);
		logIn(server.db.get("userInfo", seller).get("phone"));
		OrderListActivity sold = orders();
		// Because the seller has goods, orders() opens the seller's list, which shows its tab bar.
		assertEquals(View.VISIBLE, sold.findViewById(R.id.contentTab).getVisibility());
		Host.waitFor(() -> rowWith(sold, "id", paid.get("id")) != null);
		rowWith(sold, "id", paid.get("id")).findViewById(R.id.btnFahuo).performClick();
		GoodsOrderSendActivity send = Host.next(sold, GoodsOrderSendActivity.class);
		assertEquals("合计：¥29.50", text(send, R.id.txtTotalMoney));
		// The phrase is saved first, so the phrase manager lists it and choosing it returns it as
		// the remark.
		new PhraseService(send).save("顺丰快递，明天到");
		send.selectPhrase(null);
		Intent asked = shadowOf(send).getNextStartedActivityForResult().intent;
		PhraseManagerActivity phrases = Robolectric.buildActivity(PhraseManagerActivity.class, asked).setup().get();
		rowWith(phrases, "value", "顺丰快递，明天到").performClick();
		shadowOf(send).receiveResult(asked, shadowOf(phrases).getResultCode(), shadowOf(phrases).getResultIntent());
		send.submit(null);
		confirmLatestDialog();
		waitForToast("发货成功");
		assertEquals("1", paid.get("status"));
		assertEquals("顺丰快递，明天到", paid.get("sendDesc"));
		// The send screen's result makes the list reload; the row then reads as in delivery, and
		// its ship button is hidden.
		shadowOf(sold).receiveResult(send.getIntent(), shadowOf(send).getResultCode(), null);
		Host.waitFor(() -> rowWith(sold, "id", paid.get("id")) != null && text(rowWith(sold, "id", paid.get("id")), R.id.txtStatus).equals("派送中"));
		assertEquals(View.GONE, rowWith(sold, "id", paid.get("id")).findViewById(R.id.btnFahuo).getVisibility());
	}

	/** J44: the buyer confirms receipt with the pay password (the seller is paid) or reports a problem. */
	@Test
	public void J44_confirmReceiptOrReportAProblem() throws Exception {
		String me = logIn("13700090044");
		Map<String, String> sent = order(me, 2), other = order(me, 1);
		// Only the first order is marked shipped, so only it can be confirmed; the other stays
		// paid.
		sent.put("status", "1");
		OrderListActivity bought = orders();
		Host.waitFor(() -> rowWith(bought, "id", sent.get("id")) != null);
		rowWith(bought, "id", sent.get("id")).findViewById(R.id.btnQueren).performClick();
		GoodsOrderReceiveActivity receive = Host.next(bought, GoodsOrderReceiveActivity.class);
		assertEquals("合计：¥59.00", text(receive, R.id.txtTotalMoney));
		receive.submit(null);
		confirmLatestDialog();
		payPwd(receive, "123456");
		waitForToast("确认收货成功");
		assertEquals("3", sent.get("status"));
		Map<String, String> paid = server.db.find("userMoney", "userId", seller).get(0);
		// The seller is paid 2 × 29.5 = 59.00, stored as 5900 in cents, as a single money row.
		assertEquals("5900 jia", paid.get("money") + " " + paid.get("type"));

		rowWith(bought, "id", other.get("id")).performClick();
		GoodsOrderReceiveActivity view = Host.next(bought, GoodsOrderReceiveActivity.class);
		// A paid order that has not shipped shows no confirm button, but a problem can still be
		// reported.
		assertEquals(View.GONE, view.findViewById(R.id.btnSubmit).getVisibility());
		view.doException(null);
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		type(dialog, R.id.txtDesc, "包装破损");
		dialog.findViewById(R.id.btnOk).performClick();
		waitForToast("提交成功");
		assertEquals("5 包装破损", other.get("status") + " " + other.get("exceptionDesc"));
	}

	/** J45: review a received order with stars, text and a photo; it becomes 交易成功 and the promised coins arrive. */
	@Test
	public void J45_reviewPurchase() throws Exception {
		String me = logIn("13700090045");
		server.db.insert("userScore", Store.row("userId", seller, "score", "50", "type", "jia", "desc", "签到"));
		Map<String, String> got = order(me, 1);
		got.put("status", "3");
		OrderListActivity bought = orders();
		Host.waitFor(() -> rowWith(bought, "id", got.get("id")) != null);
		rowWith(bought, "id", got.get("id")).findViewById(R.id.btnPing).performClick();
		GoodsOrderPingActivity ping = Host.next(bought, GoodsOrderPingActivity.class);
		assertEquals("合计：￥29.5", text(ping, R.id.txtTotalMoney));
		((ViewGroup) ((ViewGroup) ping.findViewById(R.id.starSlide1)).getChildAt(0)).getChildAt(3).performClick();
		type(ping, R.id.txtRemark, "茶叶很香");
		File photo = File.createTempFile("ping", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 4×4 PNG is written, so the image is valid to decode; onSetSelectImage takes
			// it without going through a picker.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ping.onSetSelectImage(photo, null);
		ping.submit(null);
		waitForToast("评论成功");
		Map<String, String> review = server.db.first("userPing", "refId", got.get("id"));
		assertEquals("4|5|5 茶叶很香", review.get("star") + " " + review.get("comment"));
		assertNotNull(server.db.get("fileInfo", review.get("imageList")));
		assertEquals("4", got.get("status"));
		// The buyer's 500 coins plus the goods' podHpsjbCount of 20 give 520.
		assertEquals("520", result(post("userScore.do?method=getScore")));
	}

	/** Checkout needs an address and enough money (else it offers to recharge). */
	@Test
	public void checkoutNeedsAnAddressAndEnoughMoney() throws Exception {
		logIn("13700090046");
		// A price of 30 and a count of 4 make 120, more than the 100 yuan balance.
		Intent i = new Intent().putExtra("id", goods).putExtra("goodsName", "九号茶叶").putExtra("price", "30")
				.putExtra("logo", "0").putExtra("buyCount", "4");
		GoodsBuyActivity buy = Robolectric.buildActivity(GoodsBuyActivity.class, i).setup().get();
		Host.waitFor(() -> text(buy, R.id.txtUserPrice).equals("￥100.0"));
		assertEquals(View.VISIBLE, buy.findViewById(R.id.contentNoData).getVisibility());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.txtPriceTip).getVisibility());
		buy.jianCount(null);
		// At count 3 the total is 90, within the balance, so the missing address is what gets
		// reported.
		buy.buy(null);
		assertEquals("请选择收货地址", latestToast());
		buy.jiaCount(null);
		// Back at count 4, the shortfall dialog comes up, and confirming it opens the recharge
		// screen.
		buy.buy(null);
		assertEquals("余额不足，是否现在充值？", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txtContent));
		confirmLatestDialog();
		Host.next(buy, UserRechargeMoneyActivity.class);
	}

	/** The seller refuses a paid order with a reason (one is required): the buyer gets money and coins back, the stock returns. */
	@Test
	public void aRefusedOrderRefundsTheBuyer() throws Exception {
		String me = logIn("13700090047");
		String id = result(add(me, "buyCount", "2", "score", "60"));
		post("goodsOrder.do?method=payOrder", "orderId", id, "payPwd", "123456");
		assertEquals("3", server.db.get("goods", goods).get("goodsCount"));
		// Two at 29.5 is 59, minus 60 coins (0.60) is 58.40, leaving 41.60; the stock drops from 5
		// to 3.
		assertEquals("41.60", result(post("userMoney.do?method=getUserMoney")));
		logIn(server.db.get("userInfo", seller).get("phone"));
		Intent i = new Intent().putExtra("id", id).putExtra("goodsLogo", "0");
		GoodsOrderSendActivity send = Robolectric.buildActivity(GoodsOrderSendActivity.class, i).setup().get();
		send.doNoSend(null);
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.btnOk).performClick();
		// An empty reason is refused with a toast, and the dialog stays open for the second try.
		assertEquals("请输入拒绝原因", latestToast());
		type(dialog, R.id.txtDesc, "缺货");
		dialog.findViewById(R.id.btnOk).performClick();
		waitForToast("已成功拒绝此订单");
		assertEquals("2 缺货", server.db.get("goodsOrder", id).get("status") + " " + server.db.get("goodsOrder", id).get("sendDesc"));
		assertEquals("5", server.db.get("goods", goods).get("goodsCount"));
		logIn("13700090047");
		// The refund of 58.40 plus the 100 added by this second logIn gives 200.00. Coins are 440
		// + 60 refunded + 500 added = 1000.
		assertEquals("200.00", result(post("userMoney.do?method=getUserMoney")));
		assertEquals("1000", result(post("userScore.do?method=getScore")));
	}
}
