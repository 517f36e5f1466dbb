/*
 * Robolectric tests of red packets, money, withdrawals and coins that seed ApiServer db rows
 * directly (give, packet, roomChat), drive the screens, answer their for-result starts by hand
 * (asked, payWith) and then check view text and ledger rows. logIn stores the user id in me, and
 * give and several assertions read it, so logIn has to come first in each test. Money rows hold
 * cents while score rows hold whole coins: 1250 shows as 12.50元, and 0.8 yuan is stored as 80.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.confirmLatestDialog;
import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.registerAndLogIn;
import static com.mm.chat.app.Host.rowContaining;
import static com.mm.chat.app.Host.rowWith;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitFor;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.redpacket.RedPacketCenter;
import com.mm.chat.app.activity.room.RoomTalkingActivity;
import com.mm.chat.app.activity.shop.ShopInfoActivity;
import com.mm.chat.app.activity.shop.ShopTuiguangActivity;
import com.mm.chat.app.activity.user.InvitationCodeActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.activity.user.PayPwdSet1Activity;
import com.mm.chat.app.activity.user.UserCashActivity;
import com.mm.chat.app.activity.user.UserCashListActivity;
import com.mm.chat.app.activity.user.UserRechargeActivity;
import com.mm.chat.app.activity.user.UserRechargeMoneyActivity;
import com.mm.chat.app.activity.user.money.MoneyListActivity;
import com.mm.chat.app.activity.user.red.RedPacketGetActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseMoneyActivity;
import com.mm.chat.app.activity.user.score.MakeScoreActivity;
import com.mm.chat.app.activity.user.score.ScoreListActivity;
import com.mm.chat.app.activity.user.score.ScoreMainActivity;
import com.mm.chat.app.service.PushIntentService;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** Red packets (J57-J59), money and coins (J61-J66), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

	/**
	 * The server whose db the helpers write and the tests read.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// Static login state is reset so each test logs in through logIn rather than carrying over
		// a session.
		SysConstant.isLogin = false;
	}

	/** The message of the app's latest confirm dialog ("" while another dialog is the latest). */
	static String said() {
		return text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txtContent);
	}

	/** Row i of the screen's list, drawn by its adapter, once n items are loaded. */
	static View row(Activity a, int n, int i) throws Exception {
		// Expects a ListView with id listView on the screen.
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Footer views are left out of the count, so the wait ends only when n real items are
		// loaded.
		waitFor(() -> list.getCount() - list.getFooterViewsCount() >= n);
		// The row is inflated fresh from the adapter with no parent, so it reflects the adapter
		// data even if the ListView has not laid out its children.
		return list.getAdapter().getView(i, null, null);
	}

	/** Registers, logs in through the login screen and opens the 我 tab; the user id is in me. */
	private MineActivity logIn(String phone) throws Exception {
		// Sets me as a side effect; give and the later assertions depend on it.
		me = registerAndLogIn(phone);
		return Robolectric.buildActivity(MineActivity.class).setup().get();
	}

	/**
	 * Id of the user logged in by logIn.
	 */
	String me;

	private void give(String table, String amount) {
		// userMoney rows keep the amount under "money" and every other table under "score". The
		// desc 测试 is what J64's history row shows.
		server.db.insert(table, Store.row("userId", me, table.equals("userMoney") ? "money" : "score", amount, "type", "jia", "desc", "测试"));
	}

	/** A packet as redPacket.save leaves it, at the configured position. */
	private String packet(String sender, String type, String total, String count, String desc, String packetType, String refKey, String refId) {
		// Writes the row without going through the server's save, so no coins or money are taken
		// from the sender; refKey and refId tie the packet to its room, shop or goods, for example
		// "roomId","1".
		return server.db.insert("redPacket", Store.row("userId", sender, "type", type, "totalMoney", total, "count", count, "desc", desc,
				"packetType", packetType, refKey, refId, "city", "杭州市", "lat", "30.274085", "lng", "120.155070")).get("id");
	}

	/** An open room of the members; returns its chat, opened as a room row opens it. */
	private RoomTalkingActivity roomChat(String name, String... members) throws Exception {
		// Room owned by user "0" with status "1"; one roomUser row is added for each member.
		String room = server.db.insert("room", Store.row("userId", "0", "name", name, "status", "1")).get("id");
		for (String m : members) {
			server.db.insert("roomUser", Store.row("roomId", room, "userId", m));
		}
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RoomTalkingActivity.class).putExtra("roomId", room);
		RoomTalkingActivity chat = Robolectric.buildActivity(RoomTalkingActivity.class, in).setup().get();
		// The full-width count label, for example （2人） for two members, shows that the room's
		// members have loaded.
		waitFor(() -> text(chat, R.id.txtUserCount).equals("（" + members.length + "人）"));
		return chat;
	}

	/** Opens a packet as RedPacketCenter's row does. */
	private RedPacketGetActivity open(String redId, String packetType, String refKey, String refId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RedPacketGetActivity.class).putExtra("redId", redId)
				.putExtra("desc", server.db.get("redPacket", redId).get("desc")).putExtra("packetType", packetType).putExtra(refKey, refId);
		return Robolectric.buildActivity(RedPacketGetActivity.class, i).setup().get();
	}

	/** The latest start of cls that a asked a result of, once it comes. */
	private static Intent asked(Activity a, Class<?> cls) throws Exception {
		// Polls until the start at the head of the for-result queue targets cls, then consumes it
		// with getNextStartedActivityForResult.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null
				&& cls.getName().equals(shadowOf(a).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** Answers the pay-password keypad the screen asked for. */
	private static void payWith(Activity a, String pwd) throws Exception {
		// Answers with RESULT_CODE_INPUT_OK and the password in the "password" extra, as the
		// keypad screen would.
		shadowOf(a).receiveResult(asked(a, PayForGoodsActivity.class), PayForGoodsActivity.RESULT_CODE_INPUT_OK, new Intent().putExtra("password", pwd));
	}

	/** J57: 首页 → 附近红包 lists the packets with what is left, and my counters. */
	@Test
	public void J57_browseNearbyRedPackets() throws Exception {
		String sender = register("13700110570");
		logIn("13700110057");
		give("userScore", "7");
		// 30 coins in 3 shares; the sender's redPacketUser row of 9 takes one share, which leaves
		// 2 of 3 unclaimed.
		String room = packet(sender, "score", "30", "3", "十一号群红包", "room", "roomId", "1");
		server.db.insert("redPacketUser", Store.row("redId", room, "userId", sender, "money", "9"));
		// One share of 100 already taken by the next row, so this packet shows as fully claimed.
		String shop = packet(sender, "money", "100", "1", "十一号店铺红包", "shop", "shopId", "1");
		server.db.insert("redPacketUser", Store.row("redId", shop, "userId", sender, "money", "100"));
		DefaultPageNewActivity home = Robolectric.buildActivity(DefaultPageNewActivity.class).setup().get();
		home.toRedPacketCenter(null);
		RedPacketCenter center = Host.next(home, RedPacketCenter.class);
		// The list and the coin counter load separately, so the wait covers both the last packet
		// row and the 7 coins given above.
		waitFor(() -> rowContaining(center, "desc", "十一号店铺红包") != null && text(center, R.id.txtScore).equals("7"));
		View row = rowContaining(center, "desc", "十一号群红包");
		assertEquals("共3份，还有2份未领取", text(row, R.id.txtCount));
		assertEquals("进群就能领红包", text(row, R.id.txtRedDesc));
		assertEquals("群内红包", text(row, R.id.txtPacketType));
		assertEquals("红包被领完了", text(rowContaining(center, "desc", "十一号店铺红包"), R.id.txtRedDesc));
		row.findViewById(R.id.content).performClick();
		// The row's click starts RedPacketGetActivity with the packet id as redId.
		assertEquals(room, Host.next(center, RedPacketGetActivity.class).getIntent().getStringExtra("redId"));
	}

	/** J58: a packet sent in my room comes to my open chat as a bubble; from it I grab a share: the coins are mine, my row tops the list; the shares add up to the total, then none is left. */
	@Test
	public void J58_grabARoomRedPacket() throws Exception {
		String sender = register("13700110580", "payPwd", "123456");
		String other = register("13700110581");
		register("13700110582");
		logIn("13700110058");
		// The sender needs 10 coins for the packet sent below.
		server.db.insert("userScore", Store.row("userId", sender, "score", "10", "type", "jia"));
		// The push service is running so the server's message about the new packet reaches the
		// open chat.
		ServiceController<PushIntentService> push = Robolectric.buildService(PushIntentService.class).create().startCommand(0, 1);
		RoomTalkingActivity chat = roomChat("十一号抢红包群", me, sender);
		// The packet is saved under the sender's account: 10 coins split into 2 shares in this
		// room.
		Host.onAnotherPhone("13700110580", "redPacket.do?method=save", Store.row("roomId", chat.getIntent().getStringExtra("roomId"),
				"totalMoney", "10", "count", "2", "desc", "十一号抢红包", "payPwd", "123456"));
		String red = server.db.first("redPacket", "userId", sender).get("id");
		waitFor(() -> rowWith(chat, "ext1", red) != null);
		// The service is destroyed once the bubble has arrived; it is not needed for the rest of
		// the test.
		push.destroy();
		// The left-side bubble marks an incoming message from the sender.
		View bubble = rowWith(chat, "ext1", red).findViewById(R.id.contentRedPacketLeft);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		bubble.performClick();
		RedPacketGetActivity get = Host.next(chat, RedPacketGetActivity.class);
		waitFor(() -> isVisible(get, R.id.btnChai));
		get.findViewById(R.id.btnChai).performClick();
		waitFor(() -> isVisible(get, R.id.contentYes));
		// My share is read from my userScore row with desc 抢红包.
		int mine = Integer.parseInt(server.db.first("userScore", "userId", me, "desc", "抢红包").get("score"));
		assertEquals(mine + "", text(get, R.id.txtMoney));
		assertEquals("已抢   金币红包", text(get, R.id.txtRedDesc));
		// My grab is the first row of the takers list.
		assertEquals(mine + "金币", text(row(get, 1, 0), R.id.txtMoney));

		// Switches the session to the second user by logging in with the last verification code
		// the server issued to that phone.
		HttpUtil.doPost(get, "userInfo.do?method=doLogin", Store.row("phone", "13700110581", "loginPwd", server.lastCode("13700110581")));
		HttpUtil.doPost(get, "redPacket.do?method=get", Store.row("redId", red));
		int theirs = Integer.parseInt(server.db.first("redPacketUser", "userId", other).get("money"));
		// Both shares are at least 1 and they add up to the total, for example 3 and 7.
		assertTrue(mine >= 1 && theirs >= 1 && mine + theirs == 10);
		HttpUtil.doPost(get, "userInfo.do?method=doLogin", Store.row("phone", "13700110582", "loginPwd", server.lastCode("13700110582")));
		// The third user finds no share left and gets "money":"0", while the taker count stays 2.
		assertTrue(HttpUtil.doPost(get, "redPacket.do?method=get", Store.row("redId", red)).contains("\"money\":\"0\""));
		assertEquals(2, server.db.count("redPacketUser", "redId", red));
	}

	/** A shop packet is grabbed only after staying 10 s on the shop page. */
	@Test
	public void aShopPacketNeedsAVisitOfTenSeconds() throws Exception {
		String sender = register("13700110600");
		logIn("13700110060");
		String shop = server.db.insert("shop", Store.row("managerUser", sender, "shopName", "十一号小店", "logo", "0", "status", "1")).get("id");
		RedPacketGetActivity get = open(packet(sender, "money", "300", "3", "十一号看店", "shop", "shopId", shop), "shop", "shopId", shop);
		waitFor(() -> text(get, R.id.txtShopName).equals("十一号小店"));
		get.findViewById(R.id.contentShopInner).performClick();
		// Entering the shop starts its page for a result; the intent is kept so the same request
		// can be answered again.
		Intent visit = shadowOf(get).getNextStartedActivityForResult().intent;
		// Answering at once stands for leaving the shop page before the required time.
		shadowOf(get).receiveResult(visit, Activity.RESULT_CANCELED, null);
		assertEquals("您在此页面停留的时间过短，无法领取此红包，请再试一次", latestToast());

		get.findViewById(R.id.contentShopInner).performClick();
		// The shop page is built from the kept intent; its "timeKey" preference reaching "10"
		// marks the finished ten-second stay.
		ShopInfoActivity page = Robolectric.buildActivity(ShopInfoActivity.class, visit).setup().get();
		waitFor(() -> "10".equals(DataUtil.getString(page, "timeKey")));
		shadowOf(get).receiveResult(visit, Activity.RESULT_CANCELED, null);
		waitFor(() -> isVisible(get, R.id.contentYes));
		assertEquals("已抢   现金红包", text(get, R.id.txtRedDesc));
		// The cash share taken is credited to my userMoney row with the same amount.
		assertEquals(server.db.first("redPacketUser", "userId", me).get("money"), server.db.first("userMoney", "userId", me).get("money"));
	}

	/** A question packet needs an answer, confirmed; the answer shows in the list. */
	@Test
	public void aQuestionPacketNeedsAnAnswer() throws Exception {
		String sender = register("13700110610");
		logIn("13700110061");
		String goods = server.db.insert("goods", Store.row("userId", sender, "shopId", "0", "goodsName", "十一号茶叶", "logo", "0")).get("id");
		// A 6-coin, 2-share packet tied to the goods row through goodsId; its desc is the question
		// shown to the taker.
		RedPacketGetActivity get = open(packet(sender, "score", "6", "2", "这茶好喝吗？", "problem", "goodsId", goods), "problem", "goodsId", goods);
		waitFor(() -> text(get, R.id.txtProblemGoodsName).equals("十一号茶叶"));
		assertEquals("这茶好喝吗？", text(get, R.id.txtDesc2));
		// Opening with an empty answer only raises a toast.
		get.doChai(null);
		assertEquals("请输入您的解答内容", latestToast());
		type(get, R.id.txtAnswer, "好喝");
		get.doChai(null);
		// With an answer typed, the screen asks for confirmation before grabbing.
		assertEquals("确定解答完成，提交领红包", said());
		confirmLatestDialog();
		waitFor(() -> isVisible(get, R.id.contentYes));
		assertEquals("好喝", text(row(get, 1, 0), R.id.txtAnswerStr));
	}

	/** J59: in a room chat send a coin packet with the pay password; the coins are taken and a red-packet bubble appears. */
	@Test
	public void J59_sendACoinPacketInARoom() throws Exception {
		logIn("13700110062");
		// The pay password is set straight on the user row.
		server.db.get("userInfo", me).put("payPwd", "123456");
		give("userScore", "50");
		RoomTalkingActivity chat = roomChat("十一号红包群", me);
		chat.toRedPacket(null);
		// toRedPacket starts the sender screen for a result; the test builds it from that intent
		// and later sends its result back to the chat.
		Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
		RedPacketReleaseActivity send = Robolectric.buildActivity(RedPacketReleaseActivity.class, asked).setup().get();
		waitFor(() -> text(send, R.id.txtScore).equals("我的金币：50EP"));
		type(send, R.id.txtTotalMoney, "20");
		type(send, R.id.txtCount, "4");
		send.submit(null);
		// 20 coins in 4 shares; submitting asks for the pay-password keypad, which payWith
		// answers.
		payWith(send, "123456");
		waitFor(() -> send.isFinishing());
		assertEquals("红包发送成功", latestToast());
		Map<String, String> red = server.db.first("redPacket", "userId", me);
		assertEquals("room", red.get("packetType"));
		// The debit of 20 coins is recorded with desc 发红包.
		assertEquals("20", server.db.first("userScore", "userId", me, "desc", "发红包").get("score"));
		// Hands the sender screen's own result code and intent back to the chat, as returning from
		// it would.
		shadowOf(chat).receiveResult(asked, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
		waitFor(() -> rowContaining(chat, "ext1", red.get("id")) != null);
		// With no desc typed, the right-side bubble shows the default blessing text.
		assertEquals("恭喜发财，大吉大利！", text(rowContaining(chat, "ext1", red.get("id")), R.id.txtRedDescRight));
	}

	/** J59: 小店管理 → 推广 sends a cash packet for the shop; the pay password screen asks for money. */
	@Test
	public void J59_sendACashPacketForMyShop() throws Exception {
		logIn("13700110063");
		server.db.get("userInfo", me).put("payPwd", "123456");
		// 1000 cents is shown as ￥10.00 below.
		give("userMoney", "1000");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ShopTuiguangActivity.class).putExtra("shopId", "7").putExtra("shopName", "十一号推广店");
		ShopTuiguangActivity tuiguang = Robolectric.buildActivity(ShopTuiguangActivity.class, in).setup().get();
		tuiguang.releaseShopRedPacket(null);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Row 0 of the choice dialog opens the cash-packet screen.
		choices.getAdapter().getView(0, null, choices).performClick();
		RedPacketReleaseMoneyActivity send = Host.next(tuiguang, RedPacketReleaseMoneyActivity.class);
		assertEquals("十一号推广店", text(send, R.id.txtShopName));
		waitFor(() -> text(send, R.id.txtScore).equals("我的余额：\uFFE510.00"));
		type(send, R.id.txtTotalMoney, "0.8");
		type(send, R.id.txtCount, "2");
		send.submit(null);
		// The keypad screen is built from the intent the sender screen started, so it shows the
		// amount it was asked to collect.
		PayForGoodsActivity pay = Robolectric.buildActivity(PayForGoodsActivity.class, asked(send, PayForGoodsActivity.class)).setup().get();
		// 0.8 yuan is shown as ￥0.80.
		assertEquals("待支付：￥0.80 您将支付以上金额", text(pay, R.id.txtMoney) + " " + text(pay, R.id.txtTip));
		RoomOwnerTest.keypad(pay, "123456");
		Host.passResultBack(send, pay);
		waitFor(() -> send.isFinishing());
		Map<String, String> red = server.db.first("redPacket", "userId", me);
		// The shop id and name come from the intent extras; 0.8 yuan is stored as 80.
		assertEquals("shop 7 money 80", red.get("packetType") + " " + red.get("shopId") + " " + red.get("type") + " " + red.get("totalMoney"));
		assertEquals("80", server.db.first("userMoney", "userId", me, "desc", "发红包").get("money"));
	}

	/** Sending: too few coins or too little money offers a recharge; no pay password offers to set one; a wrong one is refused. */
	@Test
	public void sendingChecksFundsAndThePayPassword() throws Exception {
		logIn("13700110064");
		// 5 coins and 500 cents (5.00 yuan), so each send below can be made to exceed its balance.
		give("userScore", "5");
		give("userMoney", "500");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RedPacketReleaseActivity.class).putExtra("roomId", "1");
		RedPacketReleaseActivity coins = Robolectric.buildActivity(RedPacketReleaseActivity.class, in).setup().get();
		waitFor(() -> text(coins, R.id.txtScore).equals("我的金币：5EP"));
		type(coins, R.id.txtTotalMoney, "6");
		type(coins, R.id.txtCount, "1");
		// 6 coins against a balance of 5 gives the recharge question.
		coins.submit(null);
		assertEquals("金币不足，是否需要充值？", said());
		confirmLatestDialog();
		// Confirming opens the coin recharge screen.
		Host.next(coins, UserRechargeActivity.class);

		type(coins, R.id.txtTotalMoney, "5");
		coins.submit(null);
		// 5 coins passes the balance check, but the user has no pay password yet, so the server's
		// answer leads to the set-password dialog.
		payWith(coins, "123456");
		waitFor(() -> "您暂未设置支付密码，是否现在设置".equals(said()));
		confirmLatestDialog();
		assertEquals(PayPwdSet1Activity.class.getName(), shadowOf(coins).getNextStartedActivity().getComponent().getClassName());
		server.db.get("userInfo", me).put("payPwd", "123456");
		coins.submit(null);
		// With a password now set, a wrong one is refused and no packet row is written.
		payWith(coins, "654321");
		waitForToast("支付密码错误");
		assertNull(server.db.first("redPacket", "userId", me));

		RedPacketReleaseMoneyActivity money = Robolectric.buildActivity(RedPacketReleaseMoneyActivity.class, in).setup().get();
		waitFor(() -> text(money, R.id.txtScore).equals("我的余额：\uFFE55.00"));
		type(money, R.id.txtTotalMoney, "6");
		type(money, R.id.txtCount, "1");
		// 6 yuan against 5.00 gives the money recharge question.
		money.submit(null);
		assertEquals("余额不足，是否需要充值？", said());
		// A lone "." is refused as an empty amount; the toast wording mentions coins even on the
		// money screen.
		type(money, R.id.txtTotalMoney, ".");
		money.submit(null);
		assertEquals("请输入要发红包金币的数量", latestToast());

		// Two more cents make the balance 5.02.
		give("userMoney", "2");
		RedPacketReleaseMoneyActivity all = Robolectric.buildActivity(RedPacketReleaseMoneyActivity.class, in).setup().get();
		waitFor(() -> text(all, R.id.txtScore).equals("我的余额：\uFFE55.02"));
		type(all, R.id.txtTotalMoney, "5.02");
		type(all, R.id.txtCount, "1");
		all.submit(null);
		// Sending exactly the whole balance passes the check and reaches the keypad.
		asked(all, PayForGoodsActivity.class);
	}

	/** J61: withdraw to WeChat with the pay password; the balance drops and the record waits for review. */
	@Test
	public void J61_withdrawCash() throws Exception {
		MineActivity mine = logIn("13700110161");
		server.db.get("userInfo", me).put("payPwd", "123456");
		// 5000 cents, that is 50 yuan.
		give("userMoney", "5000");
		mine.toTixian(null);
		UserCashActivity cash = Host.next(mine, UserCashActivity.class);
		type(cash, R.id.txtPrice, "20");
		type(cash, R.id.txtAccount, "wx_eleven");
		// Picks the contentWX account kind, shown later as （微信账户）.
		cash.findViewById(R.id.contentWX).performClick();
		cash.submit(null);
		assertEquals("确定提现20元", said());
		confirmLatestDialog();
		payWith(cash, "123456");
		waitFor(() -> cash.isFinishing());
		assertEquals("提现成功，请等待管理员审核", latestToast());
		// 20 yuan is debited as 2000 cents with desc 提现.
		assertEquals("2000", server.db.first("userMoney", "userId", me, "desc", "提现").get("money"));

		cash.toList(null);
		// The withdrawal record is the first row of the list.
		View row = row(Host.next(cash, UserCashListActivity.class), 1, 0);
		assertEquals("20元", text(row, R.id.txtMoney));
		assertEquals("wx_eleven（微信账户）", text(row, R.id.txtAccount));
		assertEquals("待处理", text(row, R.id.txtStatus));
	}

	/** Withdrawing: below 10 yuan is refused on the phone, more than the balance by the server. */
	@Test
	public void withdrawingChecksTheAmount() throws Exception {
		logIn("13700110162");
		server.db.get("userInfo", me).put("payPwd", "123456");
		UserCashActivity cash = Robolectric.buildActivity(UserCashActivity.class).setup().get();
		// Nine yuan is refused on the phone before any dialog appears.
		type(cash, R.id.txtPrice, "9");
		type(cash, R.id.txtAccount, "ap_eleven");
		cash.submit(null);
		assertEquals("提现金额不能小于10元", latestToast());
		// A fractional amount such as 10.5 fails the amount calculation.
		type(cash, R.id.txtPrice, "10.5");
		cash.submit(null);
		assertEquals("计算提现金额失败", latestToast());
		type(cash, R.id.txtPrice, "10");
		// Ten yuan passes the phone's checks; with no money rows the balance is 0, so the server
		// answers 余额不足.
		cash.submit(null);
		confirmLatestDialog();
		payWith(cash, "123456");
		waitForToast("余额不足");
		assertNull(server.db.first("userCash", "userId", me));
	}

	/** J62: the account history lists the ledger, signed, in yuan, with the balance and the recharge entry. */
	@Test
	public void J62_moneyHistory() throws Exception {
		MineActivity mine = logIn("13700110163");
		give("userMoney", "1250");
		// A 300-cent debit after the 1250 credit leaves 950 cents, shown as 9.50元.
		server.db.insert("userMoney", Store.row("userId", me, "money", "300", "type", "jian", "desc", "发红包"));
		mine.toMoneyList(null);
		MoneyListActivity list = Host.next(mine, MoneyListActivity.class);
		// The newest entry comes first: the 发红包 debit, signed "-" and shown as 3.00元.
		View newest = row(list, 2, 0);
		assertEquals("发红包 - 3.00元", text(newest, R.id.txtDesc) + " " + text(newest, R.id.txtType) + " " + text(newest, R.id.txtScore));
		assertEquals("+", text(row(list, 2, 1), R.id.txtType));
		waitFor(() -> text(list, R.id.txtMoney).equals("账户余额：9.50元"));
		assertTrue(isVisible(list, R.id.contentRecharge));
	}

	/** J63: recharging money or coins goes to the payment provider; unpaid, nothing changes. */
	@Test
	public void J63_rechargeMoneyOrCoins() throws Exception {
		MineActivity mine = logIn("13700110164");
		give("userMoney", "1250");
		mine.toRecharge(null);
		UserRechargeMoneyActivity money = Host.next(mine, UserRechargeMoneyActivity.class);
		waitFor(() -> text(money, R.id.txtMoney).equals("账户余额：12.50元"));
		money.submit(null);
		assertEquals("请选择或输入充值金额", latestToast());
		// contentMoney2 picks a preset amount.
		money.findViewById(R.id.contentMoney2).performClick();
		money.submit(null);
		// The payment is not completed here, so the screen stays open and only the seeded ledger
		// row exists.
		waitForToast("支付未完成，账户余额未变动");
		assertFalse(money.isFinishing());
		assertEquals(1, server.db.count("userMoney", "userId", me));

		mine.toScore(null);
		MakeScoreActivity make = Host.next(mine, MakeScoreActivity.class);
		make.toRecharge(null);
		UserRechargeActivity coins = Host.next(make, UserRechargeActivity.class);
		waitFor(() -> text(coins, R.id.txtScore).equals("当前金币：0"));
		// A custom coin amount of 5 goes through the same unpaid path.
		type(coins, R.id.txtCustMoney, "5");
		coins.submit(null);
		waitForToast("支付未完成，金币未变动");
	}

	/** J64: 赚金币 shows my coins and the server's ways to earn; an item opens its page, 金币商城 the mall; the history lists the coins. */
	@Test
	public void J64_earnCoinsAndSeeTheHistory() throws Exception {
		MineActivity mine = logIn("13700110165");
		give("userScore", "7");
		// The history row below shows this createDate as month, day, hour and minute.
		server.db.first("userScore", "userId", me).put("createDate", "2025-12-17 20:57:00");
		mine.toScore(null);
		MakeScoreActivity make = Host.next(mine, MakeScoreActivity.class);
		LinearLayout items = (LinearLayout) make.findViewById(R.id.content);
		// Two children in the earn list, the second being the daily sign-in item, together with 7
		// coins in the header.
		waitFor(() -> items.getChildCount() == 2 && text(make, R.id.txtScore).equals("EP 7"));
		assertEquals("每日签到", text(items.getChildAt(1), R.id.txtTitle));
		items.getChildAt(1).findViewById(R.id.contentItem).performClick();
		// The item opens a web page whose url ends in the sign task.
		assertTrue(Host.next(make, WebViewActivity.class).getIntent().getStringExtra("url").endsWith("scoreTask.jsp?task=sign"));
		make.toScoreMall(null);
		// The mall goes through a WebViewActivity, which in turn asks for the mall screen.
		asked(Host.next(make, WebViewActivity.class), ScoreMainActivity.class);
		make.toScoreList(null);
		View row = row(Host.next(make, ScoreListActivity.class), 1, 0);
		assertEquals("测试 +7 12月17日 20时57分", text(row, R.id.txtDesc) + " " + text(row, R.id.txtScore) + " " + text(row, R.id.txtCreateDate));
	}

	/** J65: binding an inviter gives coins once (an unknown phone is refused); afterwards the screen is locked. */
	@Test
	public void J65_bindAnInviter() throws Exception {
		register("13700110266");
		MineActivity mine = logIn("13700110166");
		mine.toScore(null);
		MakeScoreActivity make = Host.next(mine, MakeScoreActivity.class);
		make.toInvit(null);
		InvitationCodeActivity invit = Host.next(make, InvitationCodeActivity.class);
		// An unregistered phone is refused by the server.
		type(invit, R.id.txtCode, "13700110999");
		invit.submit(null);
		waitForToast("该邀请人尚未注册");
		type(invit, R.id.txtCode, "13700110266");
		invit.submit(null);
		waitFor(() -> invit.isFinishing());
		assertEquals("恭喜您，获得10个金币", latestToast());
		// Binding credits 10 coins, the only score row for this user.
		assertEquals("10", server.db.first("userScore", "userId", me).get("score"));
		// The stored userInfoJSON is refreshed with the inviter's phone, which is what makes the
		// next screen show as locked.
		waitFor(() -> DataUtil.getString(mine, "userInfoJSON").contains("13700110266"));
		InvitationCodeActivity again = Robolectric.buildActivity(InvitationCodeActivity.class).setup().get();
		assertEquals("已绑定邀请人", text(again, R.id.btnSubmit));
		assertFalse(again.findViewById(R.id.txtCode).isEnabled());
	}

	/** J66: 我 → 金币商城 fetches the mall address and opens it in the mall screen; a page off the mall loses the mall bridge. */
	@Test
	public void J66_openTheCoinMall() throws Exception {
		MineActivity mine = logIn("13700110167");
		mine.toScoreMall(null);
		WebViewActivity web = Host.next(mine, WebViewActivity.class);
		Intent mall = asked(web, ScoreMainActivity.class);
		// The mall address carries the logged-in phone as uid.
		assertEquals(SysConstant.serverUrl + "scoreMall.jsp?uid=13700110167", mall.getStringExtra("url"));
		ScoreMainActivity shown = Robolectric.buildActivity(ScoreMainActivity.class, mall).setup().get();
		assertEquals("金币商城", text(shown, R.id.txtTitle));
		android.webkit.WebView page = (android.webkit.WebView) shown.findViewById(R.id.webView);
		assertEquals(mall.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
		// A page on the server's scoreMall.jsp keeps the "mall" JavaScript interface.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SysConstant.serverUrl + "scoreMall.jsp?page=2");
		assertNotNull(shadowOf(page).getJavascriptInterface("mall"));
		// A url off the mall is loaded and the interface is removed.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/");
		assertEquals("https://example.com/", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(page).getJavascriptInterface("mall"));
	}
}
