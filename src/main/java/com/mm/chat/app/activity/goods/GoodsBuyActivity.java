/*
 * Runs the checkout screen for one goods item. It copies the intent's extras into `data` and shows
 * the item. It then loads the default delivery address, and after that the user's score and
 * balance, and recomputes the total whenever the count or the score checkbox changes. `buy` checks
 * the balance and the address. It then starts `SubmitTask`, which checks for a pay password,
 * creates the order and keeps its id in `orderId`. The password typed in `PayForGoodsActivity`
 * comes back through `onActivityResult`, which runs `PayTask` against that stored `orderId`.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.activity.user.PayPwdSet1Activity;
import com.mm.chat.app.activity.user.UserRechargeMoneyActivity;
import com.mm.chat.app.activity.user.delivery.DeliveryAddressAddActivity;
import com.mm.chat.app.activity.user.delivery.SelectDeliveryAddressActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadDeliveryAddressTask;
import com.mm.chat.app.thread.LoadUserScoreTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoodsBuyActivity extends BaseActivity {

	// 传递过来的商品数据
	Map<String, String> data = new HashMap<String, String>();
	// 单价
	Double money = 0.0;
	// 总价
	Double totalMoney = 0.0;
	// 用户积分
	int userScore = 0;
	// 用户余额
	Double userMoney = 0.0;
	// 商家允许的最多积分抵扣数，为0时不支持抵扣
	int podJbdkCount = 0;
	// 本次使用的积分抵扣数
	int jbdkScore = 0;
	// 默认购买商品数
	int count = 1;
	// 默认的收货地址
	Map<String, String> defaultAddress;
	// 添加商品订单后的订单id
	String orderId = "";
	// 当前的积分checkbox
	CheckBox ckScore;
	// 显示图片
	ImageView imgLogo;
	// 异步加载图片
	AsyncLoader loader;

	/**
	 * The intent must carry extras, since `getExtras()` is used without a null check. When
	 * `checkCreate()` returns true, setup stops before any field or view is touched.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate())
			return;

		// Each extra is read with `getStringExtra`, so an extra that is not a String is stored as
		// a null value.
		Iterator<String> it = getIntent().getExtras().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = getIntent().getStringExtra(key);
			data.put(key, value);
		}

		loader = new AsyncLoader(this, R.drawable.default_image_01, false);

		setContentView(R.layout.goods_buy);

		String buyCount = getIntent().getStringExtra("buyCount");
		if (StringUtil.stringNotNull(buyCount)) {
			count = Integer.parseInt(getIntent().getStringExtra("buyCount"));
			setTextView(R.id.txtBuyCount, count + "");
		}

		ckScore = ((CheckBox) findViewById(R.id.ckScore));
		imgLogo = (ImageView) findViewById(R.id.imgLogo);

		// 设置数据
		setTextView(R.id.txtGoodsName, data.get("goodsName"));
		setTextView(R.id.txtPrice, "￥" + data.get("price"));
		// Each parse has its own try block, so a missing or malformed value leaves only that field
		// at its default of 0. The parsed `totalPrice` is replaced by `refreshSubmit()` at the end
		// of `onCreate`.
		try {
			totalMoney = Double.parseDouble(data.get("totalPrice"));
		} catch (Exception ex) {
		}

		try {
			money = Double.parseDouble(data.get("price"));
		} catch (Exception ex) {
		}
		try {
			podJbdkCount = Integer.parseInt(data.get("podJbdkCount"));
		} catch (Exception ex) {
		}
		setTextView(R.id.txtShopName, "店铺：" + data.get("shopName"));
		setTextView(R.id.txtCount, data.get("viewCount") + "次浏览");
		setTextView(R.id.txtBuyOption, getIntent().getStringExtra("buyOptionStr"));
		// Only the first comma-separated id in `logo` is used: for "a,b" the image id is "a".
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
				+ data.get("logo").split(",")[0], imgLogo);

		// 加载收货地址和积分数
		loadData();

		// `jbdkScore` is reset on every toggle, so unchecking the box removes the discount.
		// `userScore` is read when the box is checked, so checking it before `refresh()` has
		// loaded the score gives 0 and shows the no-coins tip. Example: `userScore` 350 with
		// `podJbdkCount` 200 gives `jbdkScore` 200, which shows 省￥2.00.
		ckScore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				jbdkScore = 0;
				if (isChecked) {
					findViewById(R.id.txtScoreTip).setVisibility(View.GONE);
					TextView txtUserScore = ((TextView) findViewById(R.id.txtUserScore));
					findViewById(R.id.contentScore).setVisibility(
							View.VISIBLE);

					if (podJbdkCount > 0) {
						jbdkScore = userScore;
						if (jbdkScore > 0) {
							if (jbdkScore > podJbdkCount)
								jbdkScore = podJbdkCount;

							txtUserScore.setText(jbdkScore + " EP");
							// 100积分抵扣1元
							Double d = Double.parseDouble(jbdkScore + "")
									/ 100.0;
							DecimalFormat df = new DecimalFormat("0.00");
							setTextView(R.id.txtScoreTip, "省￥" + df.format(d));
							findViewById(R.id.txtScoreTip).setVisibility(
									View.VISIBLE);
						} else {
							// 没有可用EP
							setTextView(R.id.txtScoreTip, "没有可用金币");
							findViewById(R.id.txtScoreTip).setVisibility(
									View.VISIBLE);
						}
					} else {
						txtUserScore.setVisibility(View.GONE);
						setTextView(R.id.txtScoreTip, "商家不支持金币抵扣");
						findViewById(R.id.txtScoreTip).setVisibility(
								View.VISIBLE);
					}
				} else
					findViewById(R.id.contentScore).setVisibility(View.GONE);
				refreshSubmit();
			}
		});
		// At this point `jbdkScore` is 0, so the button shows `count * money` with no discount.
		refreshSubmit();
	}

	// 初始加载用户收货地址，积分
	private void loadData() {
		// `refresh()` runs only after the address task completes, so the score and balance load
		// second. Both panels are hidden first, and then exactly one of them is shown.
		new LoadDeliveryAddressTask(this,
				new LoadDeliveryAddressTask.OnCompleteListener() {

					@Override
					public void onComplete(Map<String, String> defaultData,
							List<Map<String, String>> userAddressList) {
						refresh();

						findViewById(R.id.contentDelivery).setVisibility(
								View.GONE);
						findViewById(R.id.contentNoData).setVisibility(
								View.GONE);

						// An empty map is treated as no address, so `buy` will ask the user to
						// pick one.
						if (defaultData != null && defaultData.size() > 0) {
							defaultAddress = defaultData;
							findViewById(R.id.contentDelivery)
									.setVisibility(View.VISIBLE);
							setTextView(R.id.txtArea, "所属区域："
									+ defaultData.get("provinceName")
									+ defaultData.get("cityName")
									+ defaultData.get("disName"));
							setTextView(R.id.txtAddress,
									"详细地址："
											+ defaultData.get("address"));
							setTextView(R.id.txtPhone,
									"联系人："
											+ defaultData.get("deliveryName")
											+ "   联系电话："
											+ defaultData.get("phone"));
						} else
							findViewById(R.id.contentNoData).setVisibility(
									View.VISIBLE);
					}

				}).execute();
	}

	/**
	 * 减
	 * 
	 * @param v
	 */
	public void jianCount(View v) {
		// The count never drops below 1. `jiaCount` has no upper limit.
		count--;
		if (count <= 0)
			count = 1;
		setTextView(R.id.txtBuyCount, count + "");
		refreshSubmit();
	}

	/**
	 * 加
	 * 
	 * @param v
	 */
	public void jiaCount(View v) {
		count++;
		setTextView(R.id.txtBuyCount, count + "");
		refreshSubmit();
	}

	// 计算总价
	private void refreshSubmit() {
		// The discount is subtracted once, not per item. Example: count 3 at 19.90 with
		// `jbdkScore` 150 gives 59.70 - 1.50 = 58.20. This value is what `buy` compares with the
		// balance and what `SubmitTask` sends.
		totalMoney = (count * money);
		if (jbdkScore > 0) {
			totalMoney -= Double.parseDouble(jbdkScore + "")
					/ 100.0;
		}
		DecimalFormat df = new DecimalFormat("0.00");
		setTextView(R.id.btnSubmit, "购买并支付（￥" + df.format(totalMoney) + "）");
	}

	// 刷新
	private void refresh() {
		// When not logged in, `userMoney` stays 0.0, so `buy` with any positive total opens the
		// recharge dialog.
		if (SysConstant.isLogin) {
			new LoadUserScoreTask(this, new LoadUserScoreTask.OnCompleteListener() {
				@Override
				public void OnComplete(int score, Double price) {
					userScore = score;
					userMoney = price;
					setTextView(R.id.txtUserPrice, "￥" + price);
					// The tip uses `totalMoney` as it is when the balance arrives. Later count or
					// score changes do not update it.
					if (totalMoney > price) {
						findViewById(R.id.txtPriceTip).setVisibility(
								View.VISIBLE);
					} else {
						findViewById(R.id.txtPriceTip).setVisibility(
								View.GONE);
					}
				}
			}).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are told apart only by result code. Every launch from this screen uses request
		// code 100.
		if (resultCode == PayForGoodsActivity.RESULT_CODE_INPUT_OK) {
			// 支付结果
			String pwd = data.getStringExtra("password");
			// The password goes to `PayTask`, which pays the order whose id `SubmitTask` stored in
			// `orderId`.
			PayTask task = new PayTask(pwd);
			showWaitTranslate("正在确认支付...", task);
			task.execute();
		} else if (resultCode == DeliveryAddressAddActivity.RESULT_CODE_ADD_SUCCESS) {
			// 添加收货地址回调
			loadData();
		} else if (resultCode == SelectDeliveryAddressActivity.RESULT_CODE_SELECT_OK) {
			// 选择收货地址回调，设置收货地址
			if (defaultAddress == null)
				defaultAddress = new HashMap<String, String>();
			// Clearing before copying makes the selected address replace the old one entirely. Its
			// "id" entry becomes the `deliveryId` that `SubmitTask` sends.
			defaultAddress.clear();
			Iterator<String> it = data.getExtras().keySet()
					.iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = data.getStringExtra(key);
				defaultAddress.put(key, value);
			}

			findViewById(R.id.contentDelivery).setVisibility(
					View.GONE);
			findViewById(R.id.contentNoData).setVisibility(
					View.GONE);

			defaultAddress = defaultAddress;
			findViewById(R.id.contentDelivery).setVisibility(
					View.VISIBLE);
			setTextView(R.id.txtArea, "所属区域："
					+ defaultAddress.get("provinceName")
					+ defaultAddress.get("cityName")
					+ defaultAddress.get("disName"));
			setTextView(R.id.txtAddress, "详细地址："
					+ defaultAddress.get("address"));
			setTextView(R.id.txtPhone, "联系人："
					+ defaultAddress.get("deliveryName")
					+ "   联系电话："
					+ defaultAddress.get("phone"));
		}
	}

	// 新增收货地址
	public void toAddDelivery(View view) {
		Intent intent = new Intent(this, DeliveryAddressAddActivity.class);
		intent.putExtra("option", "add");
		// Request code 100 is shared with `selectDelivery` and the payment screen.
		// `onActivityResult` tells them apart by result code.
		startActivityForResult(intent, 100);
	}

	// 选择收货地址
	public void selectDelivery(View view) {
		Intent intent = new Intent(this, SelectDeliveryAddressActivity.class);
		startActivityForResult(intent, 100);
	}

	// 提交并支付
	public void buy(View view) {
		// The balance is checked before the address, and it is checked against the discounted
		// `totalMoney`.
		if (totalMoney > userMoney) {
			showDialog("提示", "余额不足，是否现在充值？", new onDialogClick() {
				@Override
				public void onClick() {
					Intent intent = new Intent(GoodsBuyActivity.this,
							UserRechargeMoneyActivity.class);
					startActivity(intent);
				}
			});
		} else {
			if (defaultAddress != null && defaultAddress.size() > 0) {
				SubmitTask task = new SubmitTask();
				showWaitTranslate("正在提交订单...", task);
				task.execute();
			} else {
				showTip("请选择收货地址");
			}
		}
	}

	/**
	 * 提交订单
	 */
	class SubmitTask extends AsyncTask {
		/**
		 * The same `maps` object is posted twice. It is sent empty for the pay-password check and
		 * then filled for `addOrder`. The returned string is "success", "setpay", or a message to
		 * display, and `onPostExecute` branches on it.
		 */
		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> maps = new HashMap<String, String>();
				String str = HttpUtil.doPost(GoodsBuyActivity.this,
						"userInfo.do?method=checkHasPayPwd", maps);
				ActionResult res = ToolUtil.parseResult(str);
				// Any non-success answer from the password check is treated as "no pay password
				// set", and no order is created.
				if (!res.isSuccess()) {
					result = "setpay";
				} else {
					maps.put("deliveryId", defaultAddress.get("id"));
					maps.put("goodsId", data.get("id"));
					maps.put("buyCount", count + "");
					maps.put("buyOption",
							getIntent().getStringExtra("buyOption"));
					maps.put("buyOptionName",
							getIntent().getStringExtra("buyOptionStr"));
					maps.put("price", data.get("price"));
					// The total and score sent here are the client-side values from
					// `refreshSubmit()` and the checkbox listener.
					maps.put("totalPrice", totalMoney + "");
					maps.put("score", jbdkScore + "");
					maps.put("desc", getTextView(R.id.txtSendDesc).getText()
							.toString());

					str = HttpUtil.doPost(GoodsBuyActivity.this,
							"goodsOrder.do?method=addOrder", maps);
					ActionResult r = ToolUtil.parseResult(str);
					if (r.isSuccess()) {
						result = "success";
						// On success the server message is taken as the new order id, which
						// `PayTask` reads later.
						orderId = r.getMessage();
					} else
						result = r.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = "购买失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("订单创建成功，请输入支付密码");
				Intent intent = new Intent(GoodsBuyActivity.this,
						PayForGoodsActivity.class);
				// The payment screen shows the discounted total. Its password result returns to
				// `onActivityResult` under `PayForGoodsActivity.RESULT_CODE_INPUT_OK`.
				intent.putExtra("money", totalMoney + "");
				intent.putExtra("tip", data.get("goodsName"));
				startActivityForResult(intent, 100);
			} else if (result.equals("setpay")) {
				showDialog("提示","您暂未设置支付密码，是否现在设置","去设置", "稍后设置", new onDialogClick() {
					@Override
					public void onClick() {
						Intent intent = new Intent(GoodsBuyActivity.this,
								PayPwdSet1Activity.class);
						startActivity(intent);
					}
				});
			} else
				showTip(result);
		}
	}

	/**
	 * 确认支付
	 */
	class PayTask extends AsyncTask {
		/**
		 * This holds the password returned by the payment screen. It is sent together with
		 * `orderId`.
		 */
		String payPwd = "";

		public PayTask(String payPwd) {
			this.payPwd = payPwd;
		}

		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> maps = new HashMap<String, String>();
				// `orderId` is whatever the last successful `SubmitTask` stored, or "" if none has
				// succeeded.
				maps.put("orderId", orderId);
				maps.put("payPwd", payPwd);
				String str = HttpUtil.doPost(GoodsBuyActivity.this,
						"goodsOrder.do?method=payOrder", maps);
				ActionResult r = ToolUtil.parseResult(str);
				if (r.isSuccess()) {
					result = "success";
				} else {
					result = r.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = "购买失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("购买成功，可到个人中心，我的订单中查看此订单");
				// The broadcast lets screens listening for this action reload the user's info,
				// such as the balance, before this screen closes.
				Intent intent = new Intent("action.refresh.user_info");
				sendBroadcast(intent);
				finish();
			} else
				showTip(result);
		}
	}
}
