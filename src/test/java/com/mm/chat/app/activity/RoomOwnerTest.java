/*
 * Drives the room-owner, goods-promotion and pay-password screens end to end under Robolectric.
 * Each test seeds rows into the server's db, logs a user in, walks the activities through the Host
 * helpers, and then checks toasts, view text and db rows. Screens are chained with Host.next, and
 * their results are returned with passResultBack. Views that load asynchronously are polled with
 * waitFor before they are read. The helpers room, promotion and png build fixture data, while
 * pick, keypad, review, status and payWith perform the user's taps. The tests read row maps after
 * the app acts, so they treat the maps returned by insert, first and get as the rows the server
 * itself reads and writes.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.confirmDialog;
import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.passResultBack;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.registerAndLogIn;
import static com.mm.chat.app.Host.rowWith;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitFor;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.goods.GoodsInfoActivity;
import com.mm.chat.app.activity.room.RoomApplyActivity;
import com.mm.chat.app.activity.room.RoomApplyTipActivity;
import com.mm.chat.app.activity.room.RoomGoodsManagerActivity;
import com.mm.chat.app.activity.room.RoomGoodsShenheActivity;
import com.mm.chat.app.activity.room.RoomInfoActivity;
import com.mm.chat.app.activity.room.RoomManagerActivity;
import com.mm.chat.app.activity.room.RoomPayActivity;
import com.mm.chat.app.activity.room.RoomReleaseGoodsActivity;
import com.mm.chat.app.activity.room.RoomTalkingActivity;
import com.mm.chat.app.activity.room.RoomUpdateActivity;
import com.mm.chat.app.activity.room.RoomUpdatePriceActivity;
import com.mm.chat.app.activity.sys.SystemSettingActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.activity.user.PayPwdSet1Activity;
import com.mm.chat.app.activity.user.PayPwdSet2Activity;
import com.mm.chat.app.activity.user.PayPwdSetOldActivity;
import com.mm.chat.app.activity.util.CityActivity;
import com.mm.chat.app.activity.util.DisActivity;
import com.mm.chat.app.activity.util.ProvinceActivity;
import com.mm.chat.app.activity.util.RechargeActivty;
import com.mm.chat.app.activity.util.RechargeFailActivity;
import com.mm.chat.app.activity.util.SelectGoodsActivity;
import com.mm.chat.app.activity.util.SelectRoomKeywordActivity;
import com.mm.chat.app.activity.util.SelectRoomTypeActivity;
import com.mm.chat.app.activity.util.UpdateLatLngActivity;
import com.mm.chat.app.service.PushIntentService;
import com.mm.chat.app.util.SysConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** Rooms as their owner (J26-J31), promoting goods in a room (J32) and the pay password (J60), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomOwnerTest {

	/**
	 * Taken from Host again before every test. Its db both seeds fixtures and is queried for the
	 * outcome.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// isLogin is a static field, so without this reset a login made in an earlier test would
		// carry over into the next one.
		SysConstant.isLogin = false;
	}

	static void pick(Activity a, String key, String value) throws Exception {
		// Lists fill in asynchronously, so the row is polled for first. It is then looked up again
		// because the lambda's result is not kept.
		waitFor(() -> rowWith(a, key, value) != null);
		rowWith(a, key, value).performClick();
	}

	/** Types the digits on the pay-password keypad that screen a opens. */
	static void keypad(Activity a, String digits) throws Exception {
		// Matching the popup's context to this screen keeps a keypad left open by the previous
		// screen from taking the digits.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getContext() == a);
		View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (char c : digits.toCharArray()) {
			// Resolves the static field R.id.btnNum<digit> by reflection, so '1' clicks
			// R.id.btnNum1. A character with no such field throws NoSuchFieldException.
			keys.findViewById(R.id.class.getField("btnNum" + c).getInt(null)).performClick();
		}
	}

	static File png() throws Exception {
		// Every call writes to the same logo.png in the app's cache dir, overwriting the previous
		// image.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		// Closed before returning so the PNG bytes are flushed before a screen reads the file.
		out.close();
		return file;
	}

	/** Logs the registered phone in through the login screen; returns the 我 tab opened afterwards. */
	private MineActivity logIn(String phone) throws Exception {
		registerAndLogIn(phone);
		// A fresh 我 tab is built only after login, so it loads the logged-in user's state.
		return Robolectric.buildActivity(MineActivity.class).setup().get();
	}

	/** An open room of a new owner (phone), with promotion prices in yuan. */
	private Map<String, String> room(String phone, String year, String month, String day) throws Exception {
		// Status "1" is an open room. An empty price string means that period is not offered, so
		// room(…, "100", "", "5") shows 100元/年 and 5元/天 on the dashboard with the month row hidden
		// (J28).
		return server.db.insert("room", Store.row("userId", register(phone), "name", "西湖跑友群", "logo", "0", "desc", "一起跑步",
				"provinceName", "浙江省", "cityName", "杭州市", "disName", "西湖区", "status", "1",
				"priceYear", year, "priceMonth", month, "priceDay", day));
	}

	/** J26: logo, name, category with a tag of my own, area and map point; the room then waits for review. */
	@Test
	public void J26_applyForARoom() throws Exception {
		String me = register("13700070026");
		MineActivity mine = logIn("13700070026");
		mine.toOrgEnter(null);
		RoomApplyActivity apply = Host.next(mine, RoomApplyActivity.class);
		// The apply screen opens the category picker by itself, so the test waits for that start
		// instead of tapping anything.
		waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null);
		SelectRoomTypeActivity types = Host.next(apply, SelectRoomTypeActivity.class);
		pick(types, "name", "运动");
		SelectRoomKeywordActivity tags = Host.next(types, SelectRoomKeywordActivity.class);
		ViewGroup chips = (ViewGroup) tags.findViewById(R.id.contentLineBreak);
		// Two preset tags load first; adding 夜跑 makes three. Clicking the first and third chips
		// selects two tags, giving 确  定（2） and a stored keywordName of 跑步,夜跑.
		waitFor(() -> chips.getChildCount() == 2);
		type(tags, R.id.txtValue, "夜跑");
		tags.addKey(null);
		waitFor(() -> chips.getChildCount() == 3);
		chips.getChildAt(0).findViewById(R.id.content).performClick();
		chips.getChildAt(2).findViewById(R.id.content).performClick();
		assertEquals("确  定（2）", text(tags, R.id.btnOk));
		tags.submit(null);
		// Results go back innermost first: tags to types, then types to apply. This mirrors the
		// order in which the screens finish.
		passResultBack(types, tags);
		passResultBack(apply, types);
		assertEquals("运动", text(apply, R.id.txtType));

		apply.selectArea(null);
		ProvinceActivity province = Host.next(apply, ProvinceActivity.class);
		pick(province, "name", "浙江省");
		CityActivity city = Host.next(province, CityActivity.class);
		pick(city, "name", "杭州市");
		DisActivity dis = Host.next(city, DisActivity.class);
		pick(dis, "name", "西湖区");
		// The area pickers also unwind innermost first, from district to city to province to the
		// apply screen.
		passResultBack(city, dis);
		passResultBack(province, city);
		passResultBack(apply, province);
		assertEquals("浙江省 - 杭州市 - 西湖区", text(apply, R.id.txtArea));

		apply.selectAddress(null);
		UpdateLatLngActivity map = Host.next(apply, UpdateLatLngActivity.class);
		// The map screen fills in its address asynchronously, and submit is only tapped once it is
		// shown.
		waitFor(() -> "文三路90号".equals(text(map, R.id.txtAddress)));
		map.submit(null);
		passResultBack(apply, map);
		// Only the prefix is checked, so coordinate digits after 30.27 may vary.
		assertTrue(text(apply, R.id.txtLatLng).startsWith("文三路90号（30.27"));

		// Hands the logo file straight to the screen's image callback, skipping the image picker.
		apply.onSetSelectImage(png(), null);
		type(apply, R.id.txtRoomName, "西湖夜跑群");
		apply.submit(null);
		confirmDialog("确定填写完成，开始申请群？");
		waitFor(() -> apply.isFinishing());
		assertEquals("申请成功，请等待审核", latestToast());
		Map<String, String> room = server.db.first("room", "userId", me);
		// Status "2" is the state the 我 tab then labels （待审核）.
		assertEquals("2", room.get("status"));
		assertEquals("西湖区", room.get("disName"));
		assertEquals("跑步,夜跑", room.get("keywordName"));
		waitFor(() -> "（待审核）".equals(text(mine, R.id.txtShenhe)));
		mine.toOrgMananger(null);
		// While the room is pending, the manager entry opens the tip screen rather than the
		// dashboard.
		Host.next(mine, RoomApplyTipActivity.class);
	}

	/** The apply screen checks the logo first. */
	@Test
	public void anApplicationWithoutALogoIsStopped() throws Exception {
		register("13700070126");
		logIn("13700070126");
		// Built directly with nothing filled in, so submit stops at the logo check, which comes
		// before the other fields.
		RoomApplyActivity apply = Robolectric.buildActivity(RoomApplyActivity.class).setup().get();
		apply.submit(null);
		assertEquals("请选择群Logo图片", latestToast());
	}

	/**
	 * J27: the approved room's fee goes to the payment provider, which pays nothing, so the room waits; an
	 * order the pay screen reports paid but the provider never did ends on the failure screen with its id;
	 * an order the provider reported paid opens the room.
	 */
	@Test
	public void J27_payTheRoomFee() throws Exception {
		Map<String, String> room = room("13700070027", "", "", "");
		// Set on the live row before login so the 我 tab shows （待支付） and the manager entry leads to
		// the fee screen.
		room.put("status", "4");
		MineActivity mine = logIn("13700070027");
		waitFor(() -> "（待支付）".equals(text(mine, R.id.txtShenhe)));
		mine.toOrgMananger(null);
		RoomPayActivity pay = Host.next(mine, RoomPayActivity.class);
		waitFor(() -> "100元".equals(text(pay, R.id.txtPayMoney)));
		pay.toPay(null);
		RechargeActivty recharge = Host.next(pay, RechargeActivty.class);
		assertEquals("100元", text(recharge, R.id.txtPayMoney));
		recharge.toPay(null);
		waitFor(() -> recharge.isFinishing());
		// The provider pays nothing, so the recharge screen finishes with this toast and the room
		// stays at status "4".
		assertEquals("支付未完成，未扣款", latestToast());
		passResultBack(pay, recharge);
		assertEquals("4", room.get("status"));

		// Delivers result code 1000005154 with order PL027 straight to the pay screen. No payOrder
		// row exists for PL027, so the screen opens the failure screen and the status stays "4".
		shadowOf(pay).receiveResult(recharge.getIntent(), 1000005154, new Intent().putExtra("orderId", "PL027"));
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertEquals("支付失败，请牢记订单号，联系管理员手动充值", latestToast());
		RechargeFailActivity fail = Host.next(pay, RechargeFailActivity.class);
		assertEquals("订单号：PL027", text(fail, R.id.txtOrderId));
		assertEquals("4", room.get("status"));

		// A paid payOrder row for 100 makes the next reported order, PL127, succeed.
		server.db.insert("payOrder", Store.row("orderId", "PL127", "money", "100", "status", "paid"));
		pay.toPay(null);
		// getNextStartedActivity consumes the recharge intent started by toPay and reuses it as
		// the request intent of the result.
		shadowOf(pay).receiveResult(shadowOf(pay).getNextStartedActivity(), 1000005154, new Intent().putExtra("orderId", "PL127"));
		waitFor(() -> pay.isFinishing());
		assertEquals("支付成功", latestToast());
		assertEquals("1", room.get("status"));
		// Paying the fee also enrolls the owner as a member of the room exactly once.
		assertEquals(1, server.db.count("roomUser", "roomId", room.get("id"), "userId", room.get("userId")));
		waitFor(() -> mine.findViewById(R.id.txtShenhe).getVisibility() == View.GONE);
	}

	/** The owner's dashboard from the 我 tab. */
	private RoomManagerActivity dashboard(String phone) throws Exception {
		MineActivity mine = logIn(phone);
		// The manager entry only becomes visible once the 我 tab knows the user owns an open room.
		waitFor(() -> isVisible(mine, R.id.contentOrgManager));
		mine.toOrgMananger(null);
		RoomManagerActivity manager = Host.next(mine, RoomManagerActivity.class);
		// The goods count starts with 共 once the dashboard data has arrived, and the assertions
		// depend on that data.
		waitFor(() -> text(manager, R.id.txtGoodsCount).startsWith("共"));
		return manager;
	}

	/** A goods of a new seller (phone) asking to be shown in the room, paid fen. */
	private Map<String, String> promotion(Map<String, String> room, String phone, String goodsName, String fen) throws Exception {
		String seller = register(phone);
		// A price of "20" appears in the room chat as 20金币 (J31).
		Map<String, String> goods = server.db.insert("goods", Store.row("userId", seller, "goodsName", goodsName, "price", "20",
				"oldPrice", "30", "logo", "0", "sendTypeFee", "0", "sendTypePost", "0"));
		// Money is in fen, type "day", and status "pay" means the promotion is paid and awaiting
		// review. J32's ￥2.00 is stored as "200".
		return server.db.insert("roomGoods", Store.row("roomId", room.get("id"), "goodsId", goods.get("id"), "userId", seller,
				"type", "day", "money", fen, "status", "pay"));
	}

	/** J28: name, area, members, prices and the goods counts. */
	@Test
	public void J28_manageMyRoom() throws Exception {
		Map<String, String> room = room("13700070028", "100", "", "5");
		// Switched to "normal", this promotion is counted by 共1个商品. The second one stays "pay" and
		// is counted by 待审核1个.
		promotion(room, "13700070128", "跑鞋", "500").put("status", "normal");
		promotion(room, "13700070228", "水壶", "500");
		RoomManagerActivity manager = dashboard("13700070028");
		assertEquals("共1个商品", text(manager, R.id.txtGoodsCount));
		assertEquals("待审核1个", text(manager, R.id.txtShenheGoodsCount));
		// The dashboard joins the area with two spaces, while the apply screen uses " - ".
		assertEquals("浙江省  杭州市  西湖区", text(manager, R.id.txtArea));
		assertEquals("一起跑步", text(manager, R.id.txtRemark));
		assertEquals("100元/年", text(manager, R.id.txtPriceYear));
		assertEquals("5元/天", text(manager, R.id.txtPriceDay));
		// An empty priceMonth hides the whole month row.
		assertEquals(View.GONE, manager.findViewById(R.id.contentMonth).getVisibility());
	}

	/** J29: a new logo, the description emptied; the dashboard reloads. */
	@Test
	public void J29_editRoomLogoAndDescription() throws Exception {
		Map<String, String> room = room("13700070029", "", "", "");
		RoomManagerActivity manager = dashboard("13700070029");
		manager.toRoomUpdate(null);
		RoomUpdateActivity update = Host.next(manager, RoomUpdateActivity.class);
		assertEquals("一起跑步", text(update, R.id.txtRemark));
		update.onSetSelectImage(png(), null);
		// Emptying the description makes the reloaded dashboard hide the remark row.
		type(update, R.id.txtRemark, "");
		update.submit(null);
		waitFor(() -> update.isFinishing());
		assertEquals("群信息修改成功", latestToast());
		passResultBack(manager, update);
		waitFor(() -> !isVisible(manager, R.id.contentRemark));
		// The room row now holds the uploaded logo's id, which resolves in fileInfo.
		assertTrue(server.db.get("fileInfo", room.get("logo")) != null);
	}

	/** J30: the month price is switched on, the year price off; the dashboard shows what is offered. */
	@Test
	public void J30_setPromotionPrices() throws Exception {
		Map<String, String> room = room("13700070030", "100", "", "");
		RoomManagerActivity manager = dashboard("13700070030");
		manager.updatePrice(null);
		RoomUpdatePriceActivity prices = Host.next(manager, RoomUpdatePriceActivity.class);
		waitFor(() -> "100".equals(text(prices, R.id.txtPriceYear)));
		// Clicking both toggles switches the year price off and the month price on.
		prices.findViewById(R.id.tbCheckYear).performClick();
		prices.findViewById(R.id.tbCheckMonth).performClick();
		type(prices, R.id.txtPriceMonth, "30");
		prices.submit(null);
		confirmDialog("确定保存此推广价格？");
		waitFor(() -> prices.isFinishing());
		passResultBack(manager, prices);
		waitFor(() -> "30元/月".equals(text(manager, R.id.txtPriceMonth)));
		assertEquals(View.GONE, manager.findViewById(R.id.contentYear).getVisibility());
		// A switched-off price is stored as an empty string, the same convention room() uses.
		assertEquals("", room.get("priceYear"));
	}

	/**
	 * J31: one promotion approved (its fee goes to the owner, its goods card comes to the room's chat and opens the
	 * goods, J37), one rejected with a reason (refunded).
	 */
	@Test
	public void J31_reviewGoodsPromotions() throws Exception {
		Map<String, String> room = room("13700070031", "", "", "5");
		Map<String, String> shoes = promotion(room, "13700070131", "跑鞋", "500");
		Map<String, String> bottle = promotion(room, "13700070231", "水壶", "500");
		RoomManagerActivity manager = dashboard("13700070031");
		// The push service runs while the review happens. The goods card then reaches the chat,
		// and the service is destroyed once the card is in.
		ServiceController<PushIntentService> push = Robolectric.buildService(PushIntentService.class).create().startCommand(0, 1);
		RoomTalkingActivity chat = Robolectric.buildActivity(RoomTalkingActivity.class, new Intent().putExtra("roomId", room.get("id"))).setup().get();
		// Waiting until the member count is shown ensures the chat has loaded before the review
		// begins.
		waitFor(() -> "（0人）".equals(text(chat, R.id.txtUserCount)));
		manager.toGoodsManager(null);
		RoomGoodsManagerActivity list = Host.next(manager, RoomGoodsManagerActivity.class);
		review(list, "跑鞋").tongyi(null);
		confirmDialog("确定审核通过？");
		RoomGoodsShenheActivity no = review(list, "水壶");
		no.jujue(null);
		// An empty reason is refused with a toast before any dialog appears.
		assertEquals("请填写拒绝原因", latestToast());
		type(no, R.id.txtDesc, "与本群无关");
		no.jujue(null);
		confirmDialog("确定拒绝此商品的推广？");
		waitFor(() -> no.isFinishing());
		assertEquals("审核完成", latestToast());
		passResultBack(list, no);
		waitFor(() -> "已拒绝".equals(status(list, "水壶")));
		assertEquals("显示中", status(list, "跑鞋"));
		// The approved 500 fen is credited to the owner as a "jia" row, and the rejected 500 fen
		// is refunded to the bottle's seller.
		assertEquals(1, server.db.count("userMoney", "userId", room.get("userId"), "money", "500", "type", "jia"));
		assertEquals(1, server.db.count("userMoney", "userId", bottle.get("userId"), "money", "500", "type", "jia"));
		waitFor(() -> rowWith(chat, "friendName", "跑鞋") != null);
		push.destroy();
		assertEquals("20金币", text(rowWith(chat, "friendName", "跑鞋"), R.id.txtPrice));
		rowWith(chat, "friendName", "跑鞋").findViewById(R.id.contentGoodsClick).performClick();
		Intent card = shadowOf(chat).getNextStartedActivity();
		assertEquals(GoodsInfoActivity.class.getName(), card.getComponent().getClassName());
		// The card opens the goods page of the approved promotion, identified by that row's
		// goodsId.
		assertEquals(shoes.get("goodsId"), card.getStringExtra("goodsId"));
	}

	/** Opens the review screen of the pending goods from the list's 审核 button. */
	private static RoomGoodsShenheActivity review(RoomGoodsManagerActivity list, String goodsName) throws Exception {
		// Only a row showing 待审核 carries a usable review button, so the test waits for that
		// status.
		waitFor(() -> "待审核".equals(status(list, goodsName)));
		rowWith(list, "goodsName", goodsName).findViewById(R.id.btnShenhe).performClick();
		return Host.next(list, RoomGoodsShenheActivity.class);
	}

	private static String status(Activity a, String goodsName) {
		View row = rowWith(a, "goodsName", goodsName);
		// Returns "" while the row is absent, so a waitFor poll keeps trying instead of failing
		// while the list loads.
		return row == null ? "" : text(row, R.id.txtStatus);
	}

	/** J32: my goods for a day in someone's room, paid from my balance with the pay password. */
	@Test
	public void J32_promoteMyGoodsInSomeonesRoom() throws Exception {
		Map<String, String> room = room("13700070032", "", "30", "2");
		String me = register("13700070132");
		// The password and a 5000 "jia" balance row are seeded directly, so the payment can pass
		// both checks.
		server.db.get("userInfo", me).put("payPwd", "123456");
		server.db.insert("userMoney", Store.row("userId", me, "money", "5000", "type", "jia"));
		server.db.insert("goods", Store.row("userId", me, "goodsName", "跑鞋", "price", "20", "logo", "0"));
		logIn("13700070132");
		RoomInfoActivity info = Robolectric.buildActivity(RoomInfoActivity.class, new Intent().putExtra("roomId", room.get("id"))).setup().get();
		assertEquals(View.VISIBLE, info.findViewById(R.id.contentRelease).getVisibility());
		info.release(null);
		RoomReleaseGoodsActivity release = Host.next(info, RoomReleaseGoodsActivity.class);
		// Prices here are shown with two decimals, so 30 becomes 30.00元/月.
		waitFor(() -> "30.00元/月".equals(text(release, R.id.txtPriceMonth)));
		assertEquals(View.VISIBLE, release.findViewById(R.id.imgGou2).getVisibility());
		release.selectGoods(null);
		SelectGoodsActivity goods = Host.next(release, SelectGoodsActivity.class);
		pick(goods, "goodsName", "跑鞋");
		passResultBack(release, goods);
		// Choosing the 2 yuan day price gives ￥2.00 on the pay screen, 200 fen on the roomGoods
		// row, and a 200 "jian" row on the buyer's balance.
		release.findViewById(R.id.contentDay).performClick();
		release.submit(null);
		confirmDialog("确定在此群推广商品？输入支付密码，等待群主审核，审核通过，推广金额自动进入群主账户");
		PayForGoodsActivity pay = Host.next(release, PayForGoodsActivity.class);
		assertEquals("待支付：￥2.00", text(pay, R.id.txtMoney));
		keypad(pay, "123456");
		// The keypad screen returns the typed password to the release screen, which then submits
		// the promotion.
		passResultBack(release, pay);
		waitFor(() -> release.isFinishing());
		assertEquals("提交成功，等待群主审核", latestToast());
		Map<String, String> asked = server.db.first("roomGoods", "roomId", room.get("id"));
		// The new promotion waits for the owner's review with status "pay", the state J31 reviews.
		assertEquals("pay", asked.get("status"));
		assertEquals("200", asked.get("money"));
		assertEquals(1, server.db.count("userMoney", "userId", me, "money", "200", "type", "jian"));
	}

	/** Promoting needs a pay password (else the app offers to set one) and enough balance. */
	@Test
	public void promotingNeedsAPayPasswordAndTheMoney() throws Exception {
		// Only a day price is offered, and the buyer has neither a pay password nor a balance.
		Map<String, String> room = room("13700070033", "", "", "2");
		String me = register("13700070133");
		server.db.insert("goods", Store.row("userId", me, "goodsName", "水壶", "price", "20", "logo", "0"));
		logIn("13700070133");
		RoomReleaseGoodsActivity release = Robolectric.buildActivity(RoomReleaseGoodsActivity.class,
				new Intent().putExtra("roomId", room.get("id"))).setup().get();
		// imgGou3 turns visible once the room's prices have loaded.
		waitFor(() -> isVisible(release, R.id.imgGou3));
		release.selectGoods(null);
		// The goods choice is delivered directly with result code 10035454, carrying goodsId and
		// goodsName, instead of going through the selection screen.
		shadowOf(release).receiveResult(shadowOf(release).getNextStartedActivity(), 10035454,
				new Intent().putExtra("goodsId", server.db.first("goods", "userId", me).get("id")).putExtra("goodsName", "水壶"));
		payWith(release, "123456");
		// Without a pay password the screen offers to set one, and confirming opens the first
		// password screen.
		confirmDialog("您暂未设置支付密码，是否现在设置");
		Host.next(release, PayPwdSet1Activity.class);
		// With the password now set, the second attempt passes the password check and stops at the
		// balance check.
		server.db.get("userInfo", me).put("payPwd", "123456");
		payWith(release, "123456");
		waitForToast("余额不足");
		// Neither failed attempt creates a promotion row.
		assertEquals(0, server.db.count("roomGoods", "roomId", room.get("id")));
	}

	/** Submits the promotion and answers the keypad screen with the password, as PayForGoodsActivity does. */
	private static void payWith(RoomReleaseGoodsActivity release, String pwd) throws Exception {
		release.submit(null);
		confirmDialog("确定在此群推广商品？输入支付密码，等待群主审核，审核通过，推广金额自动进入群主账户");
		// Skips the keypad screen by answering the started intent with RESULT_CODE_INPUT_OK and
		// the password extra. This also consumes that intent.
		shadowOf(release).receiveResult(shadowOf(release).getNextStartedActivity(), PayForGoodsActivity.RESULT_CODE_INPUT_OK,
				new Intent().putExtra("password", pwd));
	}

	/** J60: set a first pay password (a mistyped confirmation is asked again), then change it with the old one. */
	@Test
	public void J60_setAndChangeThePayPassword() throws Exception {
		String me = register("13700070060");
		MineActivity mine = logIn("13700070060");
		mine.toSystemSetting(null);
		SystemSettingActivity settings = Host.next(mine, SystemSettingActivity.class);
		settings.setPwd(null);
		PayPwdSetOldActivity old = Host.next(settings, PayPwdSetOldActivity.class);
		// With no password yet, the old-password screen offers to set one instead of asking for
		// it.
		confirmDialog("您暂未设置支付密码，是否现在设置");
		PayPwdSet1Activity first = Host.next(old, PayPwdSet1Activity.class);
		keypad(first, "123456");
		PayPwdSet2Activity again = Host.next(first, PayPwdSet2Activity.class);
		keypad(again, "654321");
		// A mismatched confirmation shows an alert, and the same screen then accepts the correct
		// re-entry.
		assertEquals("两次输入的密码不一致，请重新输入", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		keypad(again, "123456");
		waitFor(() -> again.isFinishing());
		assertEquals("支付密码设置成功", latestToast());
		assertEquals("123456", server.db.get("userInfo", me).get("payPwd"));

		settings.setPwd(null);
		PayPwdSetOldActivity change = Host.next(settings, PayPwdSetOldActivity.class);
		// Now that a password exists, the screen asks for the original one.
		waitForToast("请输入原支付密码");
		keypad(change, "111111");
		// A wrong old password is rejected with a toast and the keypad stays on this screen, so
		// the next entry is read by the same screen.
		waitForToast("原支付密码错误");
		keypad(change, "123456");
		waitFor(() -> change.isFinishing());
		// The correct old password finishes this screen and leads into the same two-step setting
		// flow as before.
		PayPwdSet1Activity next = Host.next(change, PayPwdSet1Activity.class);
		keypad(next, "654321");
		PayPwdSet2Activity confirmed = Host.next(next, PayPwdSet2Activity.class);
		keypad(confirmed, "654321");
		waitFor(() -> confirmed.isFinishing());
		assertEquals("654321", server.db.get("userInfo", me).get("payPwd"));
	}
}
