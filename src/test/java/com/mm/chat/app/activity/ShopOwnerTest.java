/*
 * Robolectric tests of the shop owner's flows: applying for a shop, review, fee payment, the
 * dashboard, goods, buy options, notices, visitors and quick phrases. Helpers insert users, shops
 * and goods straight into the server store, and logIn keeps the MineActivity in `mine`, from which
 * dashboard() opens ShopManagerActivity. That screen forwards to a different screen depending on
 * the shop's status. setUp sets the shopReview config to "2", which the shenhe request applies as
 * the new status; the rejection test changes it to "3" and "4". The @After method waits for the
 * app's background threads, so that their replies do not reach the next test's screens.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.confirmDialog;
import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.logInFromMineTab;
import static com.mm.chat.app.Host.passResultBack;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.type;
import static com.mm.chat.app.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.goods.AddGoodsActivity;
import com.mm.chat.app.activity.goods.AddGoodsBuyOptionActivity;
import com.mm.chat.app.activity.goods.BuyOptionSettingActivity;
import com.mm.chat.app.activity.goods.GoodsManagerActivity;
import com.mm.chat.app.activity.goods.GoodsUpdateActivity;
import com.mm.chat.app.activity.shop.*;
import com.mm.chat.app.activity.sys.PhraseManagerActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.util.*;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Store;

/** The shop owner: open a shop, its review and fee, the dashboard, goods, buy options, notices, visitors (J46-J56). */
@RunWith(RobolectricTestRunner.class)
public class ShopOwnerTest {

	/**
	 * The server whose store is seeded and read back; shop maps from it are read after actions to
	 * see status changes.
	 */
	ApiServer server;
	Application app;
	/**
	 * The 我 screen from the latest logIn; dashboard() and the goods-list tests start from it.
	 */
	MineActivity mine;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		SysConstant.isLogin = false;
		// External storage is reported as mounted for the photo, crop and image code these tests
		// go through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The shenhe request sets the shop's status to this config value, so a review submitted
		// under "2" leaves the shop at "2".
		server.setData("config", "shopReview", "2");
	}

	/** Lets the app's tasks and image loads end within the test: their replies would reach the next test's screens. */
	@After
	public void settle() throws Exception {
		// The check passes when no thread is an app AsyncTask and no "uil-pool" thread is running;
		// && binds tighter than ||, so the RUNNABLE state is only required of uil-pool threads.
		Callable<Boolean> quiet = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AsyncTask
				|| t.getName().startsWith("uil-pool") && t.getState() == Thread.State.RUNNABLE);
		// Idling the main looper can run callbacks that start new tasks, so the check is repeated
		// after each idle until it holds.
		do {
			Host.waitFor(quiet);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!quiet.call());
	}

	private String user(String phone) {
		// The user name is "店主" plus the phone from index 7, e.g. "13700100155" gives "店主0155",
		// which J55 matches against.
		return server.db.insert("userInfo", Store.row("phone", phone, "userName", "店主" + phone.substring(7), "sex", "0")).get("id");
	}

	/** A user with a shop in the given status, logged in through the 我 tab (mine). */
	private Map<String, String> shopOf(String phone, String status) throws Exception {
		// Fixed fields feed later checks: viewCount "7" appears as "人气值：7", keywordName "火锅" must
		// survive a profile edit, and tests read status changes straight from the returned map.
		Map<String, String> shop = server.db.insert("shop", Store.row("managerUser", user(phone), "shopName", "十号小店",
				"logo", "1", "type", "201", "keywordId", "2011", "keywordName", "火锅", "city", "十号市", "address", "十号路",
				"status", status, "viewCount", "7"));
		logIn(phone);
		return shop;
	}

	private String goods(Map<String, String> shop, String name) {
		// Every goods row starts at price "20", goodsCount "9", banner "2" and images "3,4,5"; J51
		// and J52 expect these values to be kept when not edited.
		return server.db.insert("goods", Store.row("userId", shop.get("managerUser"), "shopId", shop.get("id"), "goodsName", name,
				"price", "20", "oldPrice", "30", "goodsCount", "9", "logo", "1", "banner", "2", "images", "3,4,5", "sendType", "SJPS",
				"sendTypeFee", "0", "extList", "[]", "podZpbz", "1", "podAsfh", "0", "podCjzx", "0", "podQtth", "0", "podJbdk", "0",
				"podHpsjb", "0")).get("id");
	}

	private void logIn(String phone) throws Exception {
		// After logging in, the user-info refresh broadcast is sent and contentIsLogin is waited
		// for, so that `mine` shows the logged-in state.
		mine = logInFromMineTab(phone);
		app.sendBroadcast(new Intent("action.refresh.user_info"));
		Host.waitFor(() -> isVisible(mine, R.id.contentIsLogin));
	}

	private ShopManagerActivity dashboard() throws Exception {
		// ShopManagerActivity forwards by status: "0" goes to the setup step, "2" to
		// ShopCompleteInfoActivity, "3" to ApplyShopActivity and "4" to ShopPayActivity, so tests
		// call Host.next on the result.
		mine.toShopMananger(null);
		return Host.next(mine, ShopManagerActivity.class);
	}

	/** The rows of a list (without the footer of the app's auto-loading lists). */
	private static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// The app's auto-loading lists add a footer, which wraps the adapter in a
		// HeaderViewListAdapter; unwrapping it makes counts and indexes cover only the data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static View row(ListView list, int i) {
		// Each call builds a fresh row view from the adapter rather than reading the on-screen
		// one, so clicks on it go through the adapter's listeners.
		return rows(list).getView(i, null, list);
	}

	private String png(String name) throws Exception {
		File file = new File(app.getFilesDir(), name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// An 8x8 bitmap compressed as PNG is enough for upload and crop; J46 checks that the
		// stored file's contentType is "image/png".
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/** Taps the add tile of an image container, picks 相册 and answers with the photos. */
	private void pickPhotos(AddGoodsActivity screen, int container, String... paths) {
		((ViewGroup) ((ViewGroup) screen.findViewById(container)).getChildAt(0)).getChildAt(0).performClick();
		// Item 1 of the picker dialog is the album choice; the gallery intent it starts is then
		// answered with the given paths under "imageList".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 105456454, new Intent().putExtra("imageList", paths));
	}

	/** J46: from the 群购 banner, logo (album and crop), name, map point, type and a new tag; the next step opens with the new shop and 我 says what is left. */
	@Test
	public void J46_applyForAShop() throws Exception {
		user("13700100046");
		Host.logInWithFreshCode("13700100046");
		NearNewActivity near = Robolectric.buildActivity(NearNewActivity.class).setup().get();
		// The banner pager loads asynchronously; its second banner is the one that opens the shop
		// application.
		ViewGroup banners = (ViewGroup) near.headView.getView().findViewById(R.id.ScrollLayout);
		Host.waitFor(() -> banners.getChildCount() == 2);
		banners.getChildAt(1).findViewById(R.id.imageView).performClick();
		ApplyShopActivity apply = Host.next(near, ApplyShopActivity.class);
		apply.showSelectImage(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Answers the album pick with one PNG, after which the apply screen is expected to open
		// CropImageActivity.
		shadowOf(apply).receiveResult(shadowOf(apply).getNextStartedActivity(), 105456454, new Intent().putExtra("imageList", new String[] { png("logo") }));
		CropImageActivity crop = Host.next(apply, CropImageActivity.class);
		crop.crop(null);
		Host.waitFor(() -> crop.isFinishing());
		passResultBack(apply, crop);
		type(apply, R.id.txtShopName, "麻辣小馆");
		apply.selectAddress(null);
		UpdateLatLngActivity map = Host.next(apply, UpdateLatLngActivity.class);
		// The map screen fills in its address on its own; submitting before that would return no
		// address.
		Host.waitFor(() -> "文三路90号".equals(text(map, R.id.txtAddress)));
		map.submit(null);
		passResultBack(apply, map);

		apply.selectType(null);
		SelectShopTypeActivity types = Host.next(apply, SelectShopTypeActivity.class);
		ListView list = (ListView) types.findViewById(R.id.listView);
		Host.waitFor(() -> rows(list).getCount() == 4);
		row(list, 0).performClick();
		SelectShopKeywordActivity tags = Host.next(types, SelectShopKeywordActivity.class);
		ViewGroup chips = (ViewGroup) tags.findViewById(R.id.contentLineBreak);
		// The keyword screen starts with three preset chips; adding "麻辣烫" makes four, and
		// selecting chips 0 and 3 gives keywordName "火锅,麻辣烫".
		Host.waitFor(() -> chips.getChildCount() == 3);
		type(tags, R.id.txtValue, "麻辣烫");
		tags.addKey(null);
		Host.waitFor(() -> chips.getChildCount() == 4);
		chips.getChildAt(0).findViewById(R.id.content).performClick();
		chips.getChildAt(3).findViewById(R.id.content).performClick();
		tags.submit(null);
		// Results are passed back in order: from the keyword screen to the type screen, then from
		// the type screen to the apply screen.
		passResultBack(types, tags);
		passResultBack(apply, types);
		assertEquals("美食", text(apply, R.id.txtType));

		apply.submit(null);
		waitForToast("提交成功， 请继续完善店铺信息");
		ApplyShopAddGoodsPreActivity pre = Host.next(apply, ApplyShopAddGoodsPreActivity.class);
		assertEquals("麻辣小馆", text(pre, R.id.txtShopName));
		Map<String, String> shop = server.db.first("shop", "shopName", "麻辣小馆");
		// toAddGoods takes the button view; the intent it starts must carry the new shop's id.
		pre.toAddGoods(pre.findViewById(R.id.btnSubmit));
		assertEquals(shop.get("id"), shadowOf(pre).getNextStartedActivity().getStringExtra("shopId"));
		assertEquals("0", shop.get("status"));
		assertEquals("火锅,麻辣烫", shop.get("keywordName"));
		// The city comes from the map pick, not from the user's profile.
		assertEquals("杭州市", shop.get("city"));
		assertEquals("image/png", server.db.get("fileInfo", shop.get("logo")).get("contentType"));
		// A new MineActivity is built to show the remaining-step text read for a shop at status
		// "0".
		mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		Host.waitFor(() -> "（还差一步，完善商品）".equals(text(mine, R.id.txtShenhe2)));
	}

	/** J47: the dashboard sends an unfinished shop to the setup step; with goods it goes to review. */
	@Test
	public void J47_finishSetupAndSubmitForReview() throws Exception {
		Map<String, String> shop = shopOf("13700100047", "0");
		// At status "0" with no goods, the dashboard forwards to the setup step.
		ApplyShopAddGoodsPreActivity pre = Host.next(dashboard(), ApplyShopAddGoodsPreActivity.class);
		pre.toAddGoods(pre.findViewById(R.id.btnSubmit));
		Intent add = shadowOf(pre).getNextStartedActivity();
		assertEquals(AddGoodsActivity.class.getName(), add.getComponent().getClassName());
		goods(shop, "招牌火锅");
		// Goods are inserted straight into the store, and only the add-success result is fed back,
		// which should finish the setup screen.
		shadowOf(pre).receiveResult(add, AddGoodsActivity.RESULT_CODE_ADD_SUCCESS, null);
		assertTrue(pre.isFinishing());

		ApplyShopAddGoodsPreActivity again = Host.next(dashboard(), ApplyShopAddGoodsPreActivity.class);
		// On the second visit the shop has goods, so btnShenhe shows and the submit button reads
		// "管理我的商品".
		Host.waitFor(() -> isVisible(again, R.id.btnShenhe));
		assertEquals("修改并确认您的商品信息，再提交给我们审核哦~", text(again, R.id.txtTipRed));
		assertEquals("管理我的商品", text(again, R.id.btnSubmit));
		again.shenhe(null);
		confirmDialog("确认填写完善所有信息，提交审核？");
		Host.waitFor(() -> again.isFinishing());
		// The review submission sets the status to "2", the value configured in setUp.
		assertEquals("2", shop.get("status"));
		Host.waitFor(() -> "（待审核）".equals(text(mine, R.id.txtShenhe2)));
		ShopCompleteInfoActivity review = Host.next(dashboard(), ShopCompleteInfoActivity.class);
		Host.waitFor(() -> "美食".equals(text(review, R.id.txtType)));
	}

	/** J48: the fee is confirmed with the server, which finds no paid order: the shop waits and the failure screen keeps the order id. */
	@Test
	public void J48_payTheShopFee() throws Exception {
		// At status "4" the 我 tab reads "（待支付）", and the dashboard forwards to the fee screen.
		Map<String, String> shop = shopOf("13700100048", "4");
		assertEquals("（待支付）", text(mine, R.id.txtShenhe2));
		ShopPayActivity pay = Host.next(dashboard(), ShopPayActivity.class);
		Host.waitFor(() -> "100元".equals(text(pay, R.id.txtPayMoney)));
		pay.toPay(null);
		// With no paid order on the server, payment fails; the failure screen gets an orderId
		// starting with "PL", and the status stays "4".
		waitForToast("支付失败，请牢记订单号，联系管理员手动充值");
		assertTrue(Host.next(pay, RechargeFailActivity.class).getIntent().getStringExtra("orderId").startsWith("PL"));
		assertEquals("4", shop.get("status"));
	}

	/** J49: the dashboard of an open shop: name, goods, orders, stars and views. */
	@Test
	public void J49_shopDashboard() throws Exception {
		Map<String, String> shop = shopOf("13700100049", "1");
		String id = goods(shop, "鸳鸯锅");
		goods(shop, "清汤锅");
		// One order on one goods item gives "1个订单进行中"; the star string "4|4|4" is expected to show
		// four stars.
		server.db.insert("goodsOrder", Store.row("goodsId", id));
		server.db.insert("userPing", Store.row("goodsId", id, "star", "4|4|4"));
		ShopManagerActivity board = dashboard();
		Host.waitFor(() -> text(board, R.id.txtGoodsCount).equals("共2个商品"));
		assertEquals("十号小店", text(board, R.id.txtShopName));
		assertEquals("1个订单进行中", text(board, R.id.txtOrderCount));
		assertEquals("人气值：7", text(board, R.id.txtViewCount));
		ViewGroup stars = (ViewGroup) board.findViewById(R.id.contentStar);
		// Star views are indexed from 0, so index 3 is the fourth star and index 4 the fifth.
		assertEquals(View.VISIBLE, stars.getChildAt(3).getVisibility());
		assertEquals(View.GONE, stars.getChildAt(4).getVisibility());
	}

	/** J50: a goods item with photos, a parameter, two delivery types and coin deduction; then the buy-option offer. */
	@Test
	public void J50_postAGoodsItem() throws Exception {
		Map<String, String> shop = shopOf("13700100050", "1");
		ShopManagerActivity board = dashboard();
		board.toAddGoods(null);
		AddGoodsActivity add = Host.next(board, AddGoodsActivity.class);
		type(add, R.id.txtGoodsName, "手工水饺");
		type(add, R.id.txtGoodsPrice, "15");
		type(add, R.id.txtGoodsOldPrice, "20");
		type(add, R.id.txtGoodsCount, "50");
		pickPhotos(add, R.id.imageContainerLogo, png("a"));
		pickPhotos(add, R.id.imageContainerBanner, png("b"));
		// Answering the photo picks for the logo and banner must not start any further screen.
		assertNull(shadowOf(add).getNextStartedActivity());
		pickPhotos(add, R.id.imageContainerList, png("c"), png("d"), png("e"));
		// addGoodsOption adds the parameter row whose key and value fields are typed next.
		add.addGoodsOption(null);
		type(add, R.id.txtKey, "馅料");
		type(add, R.id.txtValue, "猪肉白菜");
		add.selectSendType(null);
		SelectSendTypeActivity send = Host.next(add, SelectSendTypeActivity.class);
		ListView types = (ListView) send.findViewById(R.id.listView);
		Host.waitFor(() -> rows(types).getCount() == 3);
		row(types, 0).performClick();
		row(types, 1).performClick();
		// Picking the first two send types updates the button to show the count "（2）"; they are
		// stored as "SJPS,KDPS".
		assertEquals("确     定（2）", text(send, R.id.txtOk));
		send.submit(null);
		passResultBack(add, send);
		assertEquals(View.VISIBLE, add.findViewById(R.id.contentSendTypeKDPS).getVisibility());
		// The view tagged "JBDK" is the coin-deduction switch; its count field then becomes
		// podJbdkCount "5".
		add.setGoodsPod(add.getWindow().getDecorView().findViewWithTag("JBDK"));
		type(add, R.id.txtJbdkCount, "5");

		// submit takes the clicked view; a bare View is passed because only the call matters.
		add.submit(new View(app));
		confirmDialog("确认商品信息填写完成，提交审核？");
		waitForToast("添加商品成功");
		// Submitting goes through two confirmations: one before saving, and one offering buy
		// options, which opens AddGoodsBuyOptionActivity with the new goodsId.
		confirmDialog("商品添加成功，是否需要设置购买选项？设置后，其他人购买时可根据不同选项，支付不同的金额。");
		assertEquals(AddGoodsActivity.RESULT_CODE_ADD_SUCCESS, shadowOf(add).getResultCode());
		AddGoodsBuyOptionActivity options = Host.next(add, AddGoodsBuyOptionActivity.class);
		Map<String, String> g = server.db.first("goods", "goodsName", "手工水饺");
		assertEquals(g.get("id"), options.getIntent().getStringExtra("goodsId"));
		assertEquals(shop.get("id"), g.get("shopId"));
		assertEquals("SJPS,KDPS", g.get("sendType"));
		assertEquals(3, g.get("images").split(",").length);
		assertEquals("猪肉白菜", ToolUtil.jsonToList(g.get("extList")).get(0).get("value"));
		assertEquals("5", g.get("podJbdkCount"));
		assertEquals("1", g.get("podZpbz"));
	}

	/** J51: two options from the goods list, a price for one combination and a stock for another. */
	@Test
	public void J51_setBuyOptions() throws Exception {
		String id = goods(shopOf("13700100051", "1"), "T恤");
		mine.toMyGoods(null);
		GoodsManagerActivity manage = Host.next(mine, GoodsManagerActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.listView);
		Host.waitFor(() -> rows(list).getCount() == 1);
		row(list, 0).findViewById(R.id.btnBuyOption).performClick();
		AddGoodsBuyOptionActivity buy = Host.next(manage, AddGoodsBuyOptionActivity.class);
		waitForToast("暂未设置购买选项");
		buy.toSetBuyOptionSetting(null);
		BuyOptionSettingActivity set = Host.next(buy, BuyOptionSettingActivity.class);
		// The first option gets two colour values; addItem adds a second option block at index 1
		// for the size.
		option(set, 0, "颜色", "红", "蓝");
		set.addItem(null);
		option(set, 1, "尺寸", "L");
		set.submit(null);
		passResultBack(buy, set);
		// The price field starts at the goods price "20".
		assertEquals("20", text(buy, R.id.txtBuyOptionPrice));
		// The price 25 is typed while the first combination, 红,L, is selected; tapping the second
		// colour chip switches to 蓝,L, which takes stock 3 and keeps price 20. An untouched stock
		// stays at the goods' "9".
		type(buy, R.id.txtBuyOptionPrice, "25");
		View colours = ((ViewGroup) buy.findViewById(R.id.contentBuyOption)).getChildAt(0);
		((ViewGroup) colours.findViewById(R.id.contentLineBreak)).getChildAt(1).findViewById(R.id.content).performClick();
		type(buy, R.id.txtBuyOptionCount, "3");
		buy.submit(null);
		waitForToast("购买选项设置成功");
		Map<String, String> g = server.db.get("goods", id);
		assertEquals("颜色,尺寸", g.get("buyOptionArr"));
		Map<String, String> mapping = ToolUtil.jsonToMap(g.get("mapping"));
		assertEquals("25,9,0", mapping.get("红,L"));
		assertEquals("20,3,0", mapping.get("蓝,L"));
	}

	private void option(BuyOptionSettingActivity set, int i, String name, String... values) {
		// Sets the option block's name, then adds each value through btnAdd's dialog, typing it
		// and confirming with btnOk.
		View item = ((ViewGroup) set.findViewById(R.id.content)).getChildAt(i);
		((EditText) item.findViewById(R.id.txtOptionName)).setText(name);
		for (String value : values) {
			item.findViewById(R.id.btnAdd).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			type(d, R.id.txtValue, value);
			d.findViewById(R.id.btnOk).performClick();
		}
	}

	/** J52: from 我, edit one of my goods and delete another; the list reloads each time. */
	@Test
	public void J52_manageEditAndDeleteMyGoods() throws Exception {
		Map<String, String> shop = shopOf("13700100052", "1");
		String kept = goods(shop, "旧名字");
		String gone = goods(shop, "要删的");
		// The fee is changed in the stored map before the list loads, so the edit screen sees
		// sendTypeFee "5".
		server.db.get("goods", kept).put("sendTypeFee", "5");
		mine.toMyGoods(null);
		GoodsManagerActivity manage = Host.next(mine, GoodsManagerActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.listView);
		Host.waitFor(() -> rows(list).getCount() == 2);
		// The goods inserted first is expected at index 1, so row 1 is the one being edited.
		row(list, 1).findViewById(R.id.btnUpdate).performClick();
		GoodsUpdateActivity edit = Host.next(manage, GoodsUpdateActivity.class);
		Host.waitFor(() -> "旧名字".equals(text(edit, R.id.txtGoodsName)));
		assertTrue(edit.findViewById(R.id.txtSendTypeSJPS).isEnabled());
		type(edit, R.id.txtGoodsName, "新名字");
		type(edit, R.id.txtGoodsPrice, "18");
		edit.submit(new View(app));
		confirmDialog("确认商品信息填写完成？");
		waitForToast("修改商品成功");
		passResultBack(manage, edit);
		Host.waitFor(() -> rows(list).getCount() == 2 && "新名字".equals(text(row(list, 1), R.id.txtGoodsName)));
		Map<String, String> g = server.db.get("goods", kept);
		assertEquals("18", g.get("price"));
		// Images and banner were not touched in the form and must keep their stored values.
		assertEquals("3,4,5", g.get("images"));
		assertEquals("2", g.get("banner"));

		row(list, 0).findViewById(R.id.btnDel).performClick();
		confirmDialog("确定要删除此商品吗？");
		waitForToast("删除成功");
		Host.waitFor(() -> rows(list).getCount() == 1);
		// After the delete, get returns null for the removed id, and the list reloads to one row.
		assertNull(server.db.get("goods", gone));
	}

	/** J53: change the shop's name and description, then pick a cover (served as an image); the dashboard reloads. */
	@Test
	public void J53_editShopProfileAndCover() throws Exception {
		Map<String, String> shop = shopOf("13700100053", "1");
		// The description is set straight on the stored map so that the edit form has something to
		// show.
		shop.put("shopDesc", "十号老店");
		ShopManagerActivity board = dashboard();
		board.toShopUpdate(null);
		ShopUpdateActivity update = Host.next(board, ShopUpdateActivity.class);
		Host.waitFor(() -> "十号路".equals(text(update, R.id.txtAddress)));
		assertEquals("十号老店", text(update, R.id.txtShopDesc));
		type(update, R.id.txtShopName, "十号新店");
		type(update, R.id.txtShopDesc, "老字号");
		update.submit(null);
		waitForToast("店铺信息设置成功");
		assertEquals("十号新店", shop.get("shopName"));
		assertEquals("老字号", shop.get("shopDesc"));
		// Saving the name and description leaves the shop's keywordName unchanged.
		assertEquals("火锅", shop.get("keywordName"));

		board.toSetShopBanner(null);
		BannerListActivity covers = Host.next(board, BannerListActivity.class);
		ViewGroup content = (ViewGroup) covers.findViewById(R.id.content);
		// Three cover choices are listed; the tag on each btnSet is the file id that gets stored
		// as the shop's banner.
		Host.waitFor(() -> content.getChildCount() == 3);
		View button = content.getChildAt(1).findViewById(R.id.btnSet);
		button.performClick();
		waitForToast("封面设置成功");
		assertEquals(button.getTag(), shop.get("banner"));
		passResultBack(board, covers);
		Host.waitFor(() -> "十号新店".equals(text(board, R.id.txtShopName)));
		// Fetches the chosen cover from the server by id; the first byte 0x89 is the start of the
		// PNG signature.
		InputStream in = new URL(SysConstant.serverUrl + "fileInfo.do?method=showImage&id=" + shop.get("banner")).openStream();
		assertEquals(0x89, in.read());
		in.close();
	}

	/** J54: the owner's notice list offers adding; the new notice is listed. */
	@Test
	public void J54_postAShopNotice() throws Exception {
		shopOf("13700100054", "1");
		ShopManagerActivity board = dashboard();
		// The dashboard is waited on until the shop has loaded before it navigates.
		Host.waitFor(() -> text(board, R.id.txtShopName).length() > 0);
		board.toShopNotice(null);
		ShopNoticeListActivity notices = Host.next(board, ShopNoticeListActivity.class);
		notices.addNotice(null);
		AddShopNoticeActivity add = Host.next(notices, AddShopNoticeActivity.class);
		type(add, R.id.txtTitle, "中秋休息");
		type(add, R.id.txtDesc, "中秋节休息一天");
		add.submit(null);
		waitForToast("添加公告成功");
		// Advances the main looper by 600 ms so that delayed callbacks after the save toast run
		// before the result is passed back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		passResultBack(notices, add);
		ListView list = (ListView) notices.findViewById(R.id.listView);
		Host.waitFor(() -> rows(list).getCount() == 1 && "中秋休息".equals(text(row(list, 0), R.id.txtTitle)));
	}

	/** J55: the latest visitors first, each once; a visitor opens their page. */
	@Test
	public void J55_seeRecentShopVisitors() throws Exception {
		Map<String, String> shop = shopOf("13700100055", "1");
		String a = user("13700100155"), b = user("13700100255"), c = user("13700100355");
		// The visits are a, b, c and then a again, so a is the most recent visitor and also a
		// repeat.
		for (String v : new String[] { a, b, c, a }) {
			server.db.insert("shopView", Store.row("shopId", shop.get("id"), "userId", v));
		}
		ShopManagerActivity board = dashboard();
		Host.waitFor(() -> text(board, R.id.txtShopName).length() > 0);
		board.toUserViewList(null);
		UserViewListActivity visitors = Host.next(board, UserViewListActivity.class);
		ListView list = (ListView) visitors.findViewById(R.id.listView);
		Host.waitFor(() -> rows(list).getCount() == 1);
		View three = row(list, 0);
		// The row lists a, then c, then b: most recent first, with a shown once.
		assertEquals("店主0155", text(three.findViewById(R.id.contentUser1), R.id.txtUserName));
		assertEquals("店主0355", text(three.findViewById(R.id.contentUser2), R.id.txtUserName));
		assertEquals("店主0255", text(three.findViewById(R.id.contentUser3), R.id.txtUserName));
		three.findViewById(R.id.contentUser2).performClick();
		// Tapping the second slot opens the visitor's page with their user id in the "id" extra.
		assertEquals(c, Host.next(visitors, UserDefaultPageActivity.class).getIntent().getStringExtra("id"));
	}

	/** J56: add quick phrases (a repeated one once), delete one. */
	@Test
	public void J56_manageQuickPhrases() throws Exception {
		shopOf("13700100056", "1");
		ShopManagerActivity board = dashboard();
		board.toPhraseManager(null);
		PhraseManagerActivity phrases = Host.next(board, PhraseManagerActivity.class);
		for (String p : new String[] { "今天发货", "已发顺丰", "今天发货" }) {
			phrases.toAdd(null);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			type(d, R.id.txtDesc, p);
			d.findViewById(R.id.btnOk).performClick();
			// The repeated phrase still toasts "添加成功", but only two rows result.
			assertEquals("添加成功", latestToast());
		}
		ListView list = (ListView) phrases.findViewById(R.id.listView);
		assertEquals(2, rows(list).getCount());
		row(list, 0).findViewById(R.id.btnDel).performClick();
		confirmDialog("确定删除此常用语？");
		// Deleting row 0 removes "今天发货", so the list changes right after the dialog is confirmed.
		assertEquals(1, rows(list).getCount());
		assertEquals("已发顺丰", text(row(list, 0), R.id.txtDesc));
	}

	/** The review needs goods; it ends rejected (the apply screen shows why, re-applying starts over) or passed. */
	@Test
	public void reviewNeedsGoodsAndEndsRejectedOrPassed() throws Exception {
		Map<String, String> shop = shopOf("13700100060", "0");
		// Review is refused with "请先添加商品" while the shop has no goods.
		assertEquals("请先添加商品", ToolUtil.parseResult(HttpUtil.doPost(app, "shop.do?method=shenhe", Store.row())).getMessage());
		goods(shop, "样品");
		// Under config "3", the shenhe request sets the status to "3", which the 我 tab shows as
		// not passed after the refresh broadcast.
		server.setData("config", "shopReview", "3");
		HttpUtil.doPost(app, "shop.do?method=shenhe", Store.row());
		assertEquals("3", shop.get("status"));
		app.sendBroadcast(new Intent("action.refresh.user_info"));
		Host.waitFor(() -> "（未通过审核）".equals(text(mine, R.id.txtShenhe2)));
		// At status "3", the dashboard forwards to ApplyShopActivity, which shows the rejection
		// message.
		ApplyShopActivity apply = Host.next(dashboard(), ApplyShopActivity.class);
		Host.waitFor(() -> isVisible(apply, R.id.contentNoPass));
		assertEquals("店铺资料不完整，请修改后重新提交", text(apply, R.id.txtNoPassMsg));
		apply.submit(null);
		Host.waitFor(() -> apply.isFinishing());
		// Resubmitting the application returns the shop to status "0".
		assertEquals("0", shop.get("status"));
		server.setData("config", "shopReview", "4");
		HttpUtil.doPost(app, "shop.do?method=shenhe", Store.row());
		// Under config "4", the shop moves to "4", the status J48 shows as awaiting payment.
		assertEquals("4", shop.get("status"));
	}

	/** The goods form refuses missing fields. */
	@Test
	public void formsAndOwnersAreChecked() throws Exception {
		shopOf("13700100062", "1");
		ShopManagerActivity board = dashboard();
		board.toAddGoods(null);
		AddGoodsActivity add = Host.next(board, AddGoodsActivity.class);
		add.submit(new View(app));
		// With every field empty, the title is checked first.
		assertEquals("请输入商品标题", latestToast());
		type(add, R.id.txtGoodsName, "x");
		pickPhotos(add, R.id.imageContainerLogo, png("f"));
		add.submit(new View(app));
		// With a title and a logo but no banner, the banner check is the one that refuses.
		assertEquals("至少选择一张商品Banner图片", latestToast());
	}
}
