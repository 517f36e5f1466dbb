/*
 * Shows one red packet to the current user and lets them claim it. onCreate builds the views and
 * starts GetUserListTask, which loads the claim records. If that succeeds, it starts
 * GetRedInfoTask, which loads the packet details, and GetRedInfoTask then always calls
 * changeToChai. changeToChai switches the layout between the claimed and unclaimed states and
 * between the shop, goods, problem and room variants. The fields isChai, isMoney and money are
 * written by the tasks and read by changeToChai. doChai starts ChaiTask; shop and goods packets
 * instead reach doChai through onActivityResult once the persisted "timeKey" counter is at least
 * 10.
 */
package com.mm.chat.app.activity.user.red;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.shop.ShopInfoActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.GoodsInfo;
import com.mm.chat.app.entity.ShopInfo;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadGoodsInfoTask;
import com.mm.chat.app.thread.LoadShopInfoTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedPacketGetActivity extends BaseActivity {

	/**
	 * Packet details filled by GetRedInfoTask; showShare reads its shareUrl, desc and shareIcon
	 * keys. ChaiTask declares its own field of the same name, which hides this one inside that
	 * task.
	 */
	Map<String, String> data = new HashMap<String, String>();
	/**
	 * The adapter holds this same list, so it is only ever changed in place (clear, addAll, add)
	 * and then followed by notifyDataSetChanged.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();// 获取该红包的人员列表
	SimpleAdapter adapter;
	ListView listView;
	/**
	 * Loads user avatars, both the header one and one per list row.
	 */
	AsyncLoader loader = null;
	/**
	 * Loads shop and goods logos for the card shown by changeToChai.
	 */
	AsyncLoader loaderShop;
	UserInfo user;
	String redId;
	/**
	 * Set to true once any claim record or claim response has isMoney equal to "true"; it is never
	 * set back to false. changeToChai uses it to choose between the 元 and 金币 labels.
	 */
	boolean isMoney = false;
	/**
	 * Becomes true when the current user appears in the claim list, when ChaiTask succeeds, or
	 * when changeToChai finds that the list size equals redCount.
	 */
	boolean isChai = false;
	/**
	 * Current user's claimed amount; an empty string or "0" makes changeToChai hide the amount and
	 * show the sold-out text.
	 */
	String money = "";
	String desc;
	String answer = "";

	Button btnChai;
	LinearLayout contentAlready;

	// 问答
	EditText txtAnswer;
	/**
	 * Intent extra that selects the changeToChai branch: "shop", "goods", "problem" or "room".
	 */
	String packetType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate reports true, setup stops before any layout is inflated.
		if (this.checkCreate()) {
			return;
		}
		this.setContentView(R.layout.user_red_packet_get);
		// The user must be non-null, because its id is used for the header avatar URL here and by
		// the list and claim tasks.
		user = this.getCurrentUser();
		desc = this.getIntent().getStringExtra("desc");
		packetType = this.getIntent().getStringExtra("packetType");
		// 如果是问答
		txtAnswer = (EditText) findViewById(R.id.txtAnswer);

		setTextView(R.id.txtTitle, this.getIntent()
				.getStringExtra("packetTypeName"));
		setTextView(R.id.txtDesc, desc);
		// The same description goes into two views; the problem branches of changeToChai toggle
		// txtDesc separately.
		setTextView(R.id.txtDesc2, desc);
		redId = this.getIntent().getStringExtra("redId");
		loader = new AsyncLoader(this, R.drawable.user_head_normal, true);
		loaderShop = new AsyncLoader(this, R.drawable.default_image_01, false);
		ImageView imgHead = (ImageView) findViewById(R.id.imgHead);
		String url = SysConstant.serverUrl + "fileInfo.do?method=showUserHead&scale=1&id="
				+ user.getId();
		loader.displayImage(url, imgHead);
		btnChai = (Button) findViewById(R.id.btnChai);
		contentAlready = (LinearLayout) findViewById(R.id.contentAlready);
		listView = (ListView) findViewById(R.id.listView);
		// Binds userName, modDateStr and moneyStr to the row text views. modDateStr and moneyStr
		// are not server fields; the tasks compute them before rows are shown.
		adapter = new SimpleAdapter(this, dataList,
				R.layout.user_red_packet_get_list_render, new String[] {
						"userName", "modDateStr", "moneyStr" }, new int[] {
						R.id.txtUserName, R.id.txtModDate, R.id.txtMoney }) {
			// Extends the plain text binding with the optional answer line and the row avatar,
			// which SimpleAdapter does not fill by itself.
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ImageView imgHead = (ImageView) view
						.findViewById(R.id.imgHead);
				Map<String, String> map = dataList.get(position);
				TextView txtAnswerStr = (TextView) view
						.findViewById(R.id.txtAnswerStr);
				// Rows can be recycled, so the answer view is set to GONE explicitly when it is
				// empty; otherwise a reused row could still show an earlier user's answer.
				if (StringUtil.stringNotNull(map.get("answer"))) {
					txtAnswerStr.setVisibility(View.VISIBLE);
					txtAnswerStr.setText(map.get("answer"));
				} else {
					txtAnswerStr.setVisibility(View.GONE);
				}
				String url = SysConstant.serverUrl + "fileInfo.do?method=showUserHead&scale=1&id="
						+ map.get("userId");
				loader.displayImage(url, imgHead);
				return view;
			}
		};
		listView.setAdapter(adapter);

		// The first request of the chain; the wait indicator it opens is closed by GetRedInfoTask,
		// or by this task if it fails.
		GetUserListTask task_getUserList = new GetUserListTask();
		this.showWaitTranslate("正在获取红包信息...", task_getUserList);
		task_getUserList.execute();
	}

	/**
	 * Fetches the claim records for redId, adds the display fields to each record, and detects
	 * whether the current user has already claimed.
	 */
	class GetUserListTask extends AsyncTask {
		List<Map<String, String>> userList;

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("redId", redId);
				String url = "redPacket.do?method=getRedUserList";
				String json = HttpUtil.doPost(RedPacketGetActivity.this, url,
						requestMap);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					List<Map<String, String>> list = result.getResultList();
					for (Map<String, String> map : list) {
						// Compares the record's userId with the current user's id as strings. A
						// record without userId throws, and the outer catch turns that into the
						// generic failure message.
						if (map.get("userId").equals("" + user.getId())) {
							isChai = true;
							money = map.get("money");
							answer = map.get("answer");
						}
						map.put(
								"modDateStr",
								ToolUtil.convertTime(map.get("modDate"),
										"yyyy-MM-dd HH:mm:ss", "M月d日 H时m分"));
						// Example: money "5" with isMoney "true" gives "5元"; the same money with
						// isMoney missing or any other value gives "5金币".
						if (map.get("isMoney") != null
								&& map.get("isMoney").equals("true")) {
							isMoney = true;
							map.put("moneyStr", map.get("money") + "元");
						} else {
							map.put("moneyStr", map.get("money") + "金币");
						}
					}
					// Kept in a field so that onPostExecute can copy it into dataList.
					userList = result.getResultList();
					return "success";
				} else {
					return result.getMessage();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "获取信息失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the list is replaced and redrawn, and its height is recomputed for the
			// new row count before the details request starts. On failure the chain stops here and
			// changeToChai never runs.
			if (result.equals("success")) {
				dataList.clear();
				dataList.addAll(userList);
				adapter.notifyDataSetChanged();
				ToolUtil.setListViewHeightBasedOnChildren(listView);
				GetRedInfoTask task = new GetRedInfoTask();
				showWaitTranslate("正在获取红包详情...", task);
				task.execute();
			} else {
				hideWait();
				showTip(result);
			}
		}
	}

	/**
	 * Loads the packet details, which include the sharing fields, into the activity's data map.
	 */
	class GetRedInfoTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("redId", redId);
				String url = "redPacket.do?method=getRedInfo";
				String json = HttpUtil.doPost(RedPacketGetActivity.this, url,
						requestMap);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					// Cleared first so that keys from an earlier load cannot survive into the new
					// details.
					data.clear();
					data.putAll(result.getMapList());
					return "success";
				} else {
					return result.getMessage();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "获取红包部分信息失败，可能无法抢到红包哦！";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// changeToChai runs even when this request failed. In that case data may lack
			// shareUrl, and showShare then shows its failure tip.
			hideWait();
			if (!result.equals("success")) {
				showTip(result);
			}
			changeToChai();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Example: a stored "12" parses to 12, which is at least 10, so the counter is reset to
		// "0" and the claim is sent. A stored "7", an empty value or a non-numeric value instead
		// shows the stay-too-short tip.
		String timeKey = DataUtil.getString(this, "timeKey");
		if (StringUtil.stringNotNull(timeKey)) {

			int time = 0;
			try {
				time = Integer.parseInt(timeKey);
			} catch (Exception e) {

			}
			if (time >= 10) {
				// The reset happens before claiming, so the same stored count cannot start a
				// second claim.
				DataUtil.putString(this, "timeKey", "0");
				// doChai does not use its view argument, so null is acceptable here.
				doChai(null);
				return;
			}
		}
		showTip("您在此页面停留的时间过短，无法领取此红包，请再试一次");
	}

	/**
	 * 分享功能
	 * 
	 * @param view
	 */
	public void showShare(View view) {
		// shareUrl only exists after GetRedInfoTask has succeeded.
		if (StringUtil.stringNotNull(data.get("shareUrl"))) {
			showShare("我在附近发了一个红包，快来抢！手慢无！", data.get("desc"),
					data.get("shareIcon"), data.get("shareUrl"));
		} else {
			showTip("获取分享链接失败，无法分享，请返回重试");
		}
	}

	/**
	 * Rebuilds the visible state from isChai, isMoney, money, redCount and packetType. It runs
	 * after GetRedInfoTask and after a successful ChaiTask.
	 */
	private void changeToChai() {
		if (isMoney) {
			// 金钱红包
			setTextView(R.id.txtMoneyTip, "元");
			setTextView(R.id.txtRedDesc, "已抢   现金红包");
		} else {
			setTextView(R.id.txtRedDesc, "已抢   金币红包");
			// 金币红包
		}

		final ImageView imghead = (ImageView) findViewById(R.id.imgShopLogo);

		// A missing or non-numeric redCount leaves this at 0, and then the full-count check below
		// can never pass.
		int redCount = 0;
		try {
			redCount = Integer.parseInt(getIntent().getStringExtra("redCount"));
		} catch (Exception e) {

		}

		// Example: redCount "5" with five records marks the packet as claimed even if the current
		// user is not among them. money then stays empty, so the "很遗憾被抢完了" text is shown.
		if (dataList.size() > 0 && dataList.size() == redCount) {
			isChai = true;
		}

		if (isChai) {
			contentAlready.setVisibility(View.VISIBLE);
			btnChai.setVisibility(View.GONE);
			findViewById(R.id.txtShopTip).setVisibility(View.GONE);
			findViewById(R.id.txtShopTip2).setVisibility(View.GONE);
			findViewById(R.id.contentNo).setVisibility(View.GONE);
			findViewById(R.id.contentYes).setVisibility(View.VISIBLE);

			if (StringUtil.stringNotNull(money) && !(money.equals("0"))) {
				setTextView(R.id.txtMoney, money);
			} else {
				findViewById(R.id.contentAlreadyMoney)
						.setVisibility(View.GONE);
				setTextView(R.id.txtRedDesc, "很遗憾被抢完了");
			}

			// In the claimed state, tapping the shop or goods card opens its page with
			// startActivity, so the timer path in onActivityResult is not involved.
			if (packetType.equals("shop")) {
				// --是店铺类型,加载店铺
				new LoadShopInfoTask(RedPacketGetActivity.this,
						getIntent().getStringExtra("shopId"),
						new LoadShopInfoTask.OnCompleteListener() {

							@Override
							public void onComplete(ShopInfo shop) {
								findViewById(R.id.contentShop).setVisibility(
										View.VISIBLE);
								String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
										+ shop.getLogo();
								loaderShop.displayImage(url, imghead);
								setTextView(R.id.txtShopName, shop.getShopName());
								findViewById(R.id.contentShopInner)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														Intent i = new Intent(
																RedPacketGetActivity.this,
																ShopInfoActivity.class);
														i.putExtra(
																"shopId",
																getIntent()
																		.getStringExtra(
																				"shopId"));
														startActivity(i);
													}
												});
							}
						}).execute();
			} else if (packetType.equals("goods")) {
				// 是商品类型，加载商品
				new LoadGoodsInfoTask(RedPacketGetActivity.this,
						getIntent().getStringExtra("goodsId"),
						new LoadGoodsInfoTask.OnCompleteListener() {

							@Override
							public void onComplete(GoodsInfo goods) {
								findViewById(R.id.contentShop).setVisibility(
										View.VISIBLE);
								String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
										+ goods.getLogo().split(",")[0];
								loaderShop.displayImage(url, imghead);
								setTextView(R.id.txtShopName,
										goods.getGoodsName());
								findViewById(R.id.contentShopInner)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														Intent i = new Intent(
																RedPacketGetActivity.this,
																GoodsInfoNewActivity.class);
														i.putExtra(
																"goodsId",
																getIntent()
																		.getStringExtra(
																				"goodsId"));
														startActivity(i);
													}
												});
							}
						}).execute();
			} else if (packetType.equals("problem")) {
				// 问答已抢：隐藏问答内容，显示txtDesc
				findViewById(R.id.contentProblem1).setVisibility(View.GONE);
				findViewById(R.id.contentProblem2).setVisibility(View.GONE);
				findViewById(R.id.txtDesc).setVisibility(View.VISIBLE);
				new LoadGoodsInfoTask(RedPacketGetActivity.this,
						getIntent().getStringExtra("goodsId"),
						new LoadGoodsInfoTask.OnCompleteListener() {

							@Override
							public void onComplete(GoodsInfo goods) {
								ImageView imgProblemGoodsLogo = (ImageView) findViewById(R.id.imgProblemGoodsLogo);
								findViewById(R.id.contentProblemGoods)
										.setVisibility(View.VISIBLE);
								String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
										+ goods.getLogo().split(",")[0];
								loaderShop.displayImage(url, imgProblemGoodsLogo);
								setTextView(R.id.txtProblemGoodsName,
										goods.getGoodsName());
								findViewById(R.id.contentProblemGoods)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														Intent i = new Intent(
																RedPacketGetActivity.this,
																GoodsInfoNewActivity.class);
														i.putExtra(
																"goodsId",
																getIntent()
																		.getStringExtra(
																				"goodsId"));
														startActivity(i);
													}
												});
							}
						}).execute();
			}
		} else {
			// Unclaimed state: shop and goods packets are claimed by visiting the linked page and
			// returning, problem packets by answering, and room packets through btnChai.
			if(packetType.equals("shop")){
				// --是店铺类型,加载店铺
				findViewById(R.id.txtShopTip).setVisibility(View.VISIBLE);
				setTextView(R.id.txtShopTip, "查看下方店铺地址领取红包");
				setTextView(R.id.txtShopTip2, "店铺地址");
				new LoadShopInfoTask(RedPacketGetActivity.this,
						getIntent().getStringExtra("shopId"),
						new LoadShopInfoTask.OnCompleteListener() {

							@Override
							public void onComplete(ShopInfo shop) {
								findViewById(R.id.contentShop).setVisibility(
										View.VISIBLE);
								String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
										+ shop.getLogo();
								loaderShop.displayImage(url, imghead);
								setTextView(R.id.txtShopName, shop.getShopName());
								findViewById(R.id.contentShopInner)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														// Resets the counter before opening the page, so
														// that onActivityResult judges only the count built
														// up during this visit.
														DataUtil.putString(
																RedPacketGetActivity.this,
																"timeKey", "0");
														showTip("您必须在此页面停留10秒钟");
														Intent i = new Intent(
																RedPacketGetActivity.this,
																ShopInfoActivity.class);
														i.putExtra(
																"shopId",
																getIntent()
																		.getStringExtra(
																				"shopId"));
														// Request code 100 is not checked by
														// onActivityResult, which runs its timer check for
														// any result.
														startActivityForResult(
																i, 100);
													}
												});
							}
						}).execute();
			}else if(packetType.equals("goods")){
				// 是商品类型，加载商品
				findViewById(R.id.txtShopTip).setVisibility(View.VISIBLE);
				setTextView(R.id.txtShopTip, "查看下方商品地址领取红包");
				setTextView(R.id.txtShopTip2, "商品地址");
				new LoadGoodsInfoTask(RedPacketGetActivity.this,
						getIntent().getStringExtra("goodsId"),
						new LoadGoodsInfoTask.OnCompleteListener() {

							@Override
							public void onComplete(GoodsInfo goods) {
								findViewById(R.id.contentShop).setVisibility(
										View.VISIBLE);
								String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
										+ goods.getLogo().split(",")[0];
								loaderShop.displayImage(url, imghead);
								setTextView(R.id.txtShopName,
										goods.getGoodsName());
								findViewById(R.id.contentShopInner)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														DataUtil.putString(
																RedPacketGetActivity.this,
																"timeKey", "0");
														showTip("您必须在此页面停留10秒钟");
														Intent i = new Intent(
																RedPacketGetActivity.this,
																GoodsInfoNewActivity.class);
														i.putExtra(
																"goodsId",
																getIntent()
																		.getStringExtra(
																				"goodsId"));
														startActivityForResult(
																i, 100);
													}
												});
							}
						}).execute();
			}else if(packetType.equals("problem")){
				// 问答未抢：显示问答内容，隐藏txtDesc
				findViewById(R.id.contentProblem1).setVisibility(View.VISIBLE);
				findViewById(R.id.contentProblem2).setVisibility(View.VISIBLE);
				findViewById(R.id.txtDesc).setVisibility(View.GONE);
				new LoadGoodsInfoTask(RedPacketGetActivity.this,
						getIntent().getStringExtra("goodsId"),
						new LoadGoodsInfoTask.OnCompleteListener() {

							@Override
							public void onComplete(GoodsInfo goods) {
								ImageView imgProblemGoodsLogo = (ImageView) findViewById(R.id.imgProblemGoodsLogo);
								findViewById(R.id.contentProblemGoods)
										.setVisibility(View.VISIBLE);
								String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
										+ goods.getLogo().split(",")[0];
								loaderShop.displayImage(url, imgProblemGoodsLogo);
								setTextView(R.id.txtProblemGoodsName,
										goods.getGoodsName());
								findViewById(R.id.contentProblemGoods)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														Intent i = new Intent(
																RedPacketGetActivity.this,
																GoodsInfoNewActivity.class);
														i.putExtra(
																"goodsId",
																getIntent()
																		.getStringExtra(
																				"goodsId"));
														startActivity(i);
													}
												});
							}
						}).execute();
			}else if(packetType.equals("room")){
				btnChai.setVisibility(View.VISIBLE);
				contentAlready.setVisibility(View.GONE);

				findViewById(R.id.contentNo).setVisibility(View.VISIBLE);
				findViewById(R.id.contentYes).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * For problem packets, a non-blank answer and a confirmation dialog are required before
	 * claiming; every other type claims at once. onActivityResult also calls this with a null
	 * view.
	 */
	public void doChai(View view) {
		if (packetType != null && packetType.equals("problem")) {
			if (!StringUtil.stringNotNull(txtAnswer.getText().toString())) {
				showTip("请输入您的解答内容");
			} else {
				showDialog("提示", "确定解答完成，提交领红包", new onDialogClick() {
					@Override
					public void onClick() {
						ChaiTask task = new ChaiTask();
						showWaitTranslate("正在抢红包...", task);
						task.execute();
					}
				});
			}
		} else {
			ChaiTask task = new ChaiTask();
			this.showWaitTranslate("正在抢红包...", task);
			task.execute();
		}

	}

	/**
	 * Sends the claim and builds the current user's row from the response. Each task makes a new
	 * map, so the row added to dataList is never shared with another claim.
	 */
	class ChaiTask extends AsyncTask {
		Map<String, String> data = new HashMap<String, String>();

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("redId", redId);
				// The answer text is sent for every packet type, not only for problem packets.
				requestMap.put("answer", txtAnswer.getText().toString());
				String url = "redPacket.do?method=get";
				String json = HttpUtil.doPost(RedPacketGetActivity.this, url,
						requestMap);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					data.putAll(result.getMapList());
					// userId is added locally so that getView can build this row's avatar URL.
					data.put("userId", user.getId() + "");
					data.put("modDateStr", ToolUtil.convertTime(data.get("modDate"),
							"yyyy-MM-dd HH:mm:ss", "M月d日 H时m分"));

					if (data.get("isMoney") != null
							&& data.get("isMoney").equals("true")) {
						isMoney = true;
						data.put("moneyStr", data.get("money") + "元");
					} else {
						data.put("moneyStr", data.get("money") + "金币");
					}

					// These values switch changeToChai to the claimed layout and the amount
					// display.
					isChai = true;
					money = data.get("money");
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "抢红包错误";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				dataList.add(0, data);// 把个人信息放在第一个
				adapter.notifyDataSetChanged();

				// Redraws the screen in the claimed state, using the values the task just set.
				changeToChai();

			} else {
				showTip(result);
			}
		}
	}

}
