/*
 * Lets the user send a red packet paid from the coin balance. onCreate reads optional goods, shop
 * and question extras from the launching Intent, fills the header from them, and loads the coin
 * balance into score through LoadUserScoreTask. submit checks the form against score, then opens
 * PayForGoodsActivity to collect a payment password. onActivityResult passes that password to
 * SubmitTask, which checks that a pay password exists, posts the packet, and on success returns
 * redId and desc with RESULT_CODE_RELEASE_OK and finishes.
 */
package com.mm.chat.app.activity.user.red;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.activity.user.PayPwdSet1Activity;
import com.mm.chat.app.activity.user.UserRechargeActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadUserScoreTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class RedPacketReleaseActivity extends BaseActivity {
	/**
	 * Result code the caller receives when a packet was saved; the result Intent carries the
	 * "redId" and "desc" extras.
	 */
	public static final int RESULT_CODE_RELEASE_OK = 10003211;

	EditText txtCount, txtTotalMoney, txtDesc;

	String packetType = "";
	String packetTypeDesc = "";
	/**
	 * Coin balance set by the LoadUserScoreTask callback; it stays 0 until that returns, so an
	 * earlier submit treats any positive total as more than the balance.
	 */
	int score = 0;

	String goodsId = "";
	String goodsName = "";
	String goodsLogo = "";

	String shopId = "";
	String shopName = "";
	String shopLogo = "";

	AsyncLoader loader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkCreate()) {
			loader = new AsyncLoader(this, R.drawable.default_image_01, false);
			packetType = getIntent().getStringExtra("packetType");
			goodsId = getIntent().getStringExtra("goodsId");
			goodsName = getIntent().getStringExtra("goodsName");
			goodsLogo = getIntent().getStringExtra("goodsLogo");

			shopId = getIntent().getStringExtra("shopId");
			shopName = getIntent().getStringExtra("shopName");
			shopLogo = getIntent().getStringExtra("shopLogo");

			packetTypeDesc = getIntent().getStringExtra("packetTypeDesc");

			setContentView(R.layout.user_red_packet_release);
			txtCount = (EditText) findViewById(R.id.txtCount);
			txtTotalMoney = (EditText) findViewById(R.id.txtTotalMoney);
			txtDesc = (EditText) findViewById(R.id.txtDesc);
			ImageView imgLogo = (ImageView) findViewById(R.id.imgShopLogo);
			if (StringUtil.stringNotNull(goodsId)) {
				findViewById(R.id.contentTuiguang).setVisibility(View.VISIBLE);
				setTextView(R.id.txtTuiguangTip, "推广商品");
				setTextView(R.id.txtShopName, goodsName);
				loader.displayImage(
						SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + goodsLogo,
						imgLogo);
			}
			// When both goodsId and shopId are present this block runs second, so the shop tip,
			// name and logo replace the goods ones.
			if (StringUtil.stringNotNull(shopId)) {
				findViewById(R.id.contentTuiguang).setVisibility(View.VISIBLE);
				setTextView(R.id.txtTuiguangTip, "推广店铺");

				setTextView(R.id.txtShopName, shopName);
				loader.displayImage(
						SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + shopLogo,
						imgLogo);
			}
			if (StringUtil.stringNotNull(packetType)) {
				findViewById(R.id.txtDescTip).setVisibility(View.VISIBLE);
				txtDesc.setHint("请描述您的问题");

				// A question packet replaces the header tip again, but header visibility still
				// depends only on the goods or shop blocks above.
				setTextView(R.id.txtTuiguangTip, "提问商品");
				if (StringUtil.stringNotNull(packetTypeDesc)) {
					txtDesc.setText(packetTypeDesc);
				}
			}
			LoadUserScoreTask task = new LoadUserScoreTask(this,
					new LoadUserScoreTask.OnCompleteListener() {

						@Override
						public void OnComplete(int score, Double price) {
							// The callback parameter shadows the field, so the field is written
							// through the outer instance; price is ignored.
							RedPacketReleaseActivity.this.score = score;
							setTextView(R.id.txtScore, "我的金币：" + score
									+ "EP");
						}
					});
			task.execute();
		}
	}

	public void submit(View view) {
		// Checks run in this order: empty total, empty count, total parse, balance, count parse,
		// count > 0; with total "50" and score 30 the recharge dialog appears and count is never
		// checked.
		if (!StringUtil.stringNotNull(txtTotalMoney.getText().toString())) {
			showTip("请输入要发红包金币的数量");
		} else if (!StringUtil.stringNotNull(txtCount.getText().toString())) {
			showTip("请输入红包份数");
		} else {
			int totalScore;
			try {
				// Coins are whole numbers, so input such as "1.5" fails here and shows the same
				// tip as an empty field.
				totalScore = Integer.parseInt(txtTotalMoney.getText()
						.toString());
			} catch (NumberFormatException e) {
				showTip("请输入要发红包金币的数量");
				return;
			}
			// A total equal to the balance passes; only a larger one offers recharge and stops.
			if (totalScore > score) {
				showDialog("提示", "金币不足，是否需要充值？", new onDialogClick() {

					@Override
					public void onClick() {
						Intent intent = new Intent(
								RedPacketReleaseActivity.this,
								UserRechargeActivity.class);
						startActivity(intent);
					}
				});
				return;
			}
			int count;
			try {
				count = Integer.parseInt(txtCount.getText().toString());
			} catch (NumberFormatException e) {
				showTip("请输入红包份数");
				return;
			}
			if (count <= 0) {
				showTip("红包份数必须大于0");
			} else {
				showTip("请输入支付密码");
				Intent intent = new Intent(this, PayForGoodsActivity.class);
				intent.putExtra("score", totalScore + "");
				intent.putExtra("tip", "您将支付以上数量的金币");
				startActivityForResult(intent, 100);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so the password is read from any returning activity
		// that uses RESULT_CODE_INPUT_OK.
		if (resultCode == PayForGoodsActivity.RESULT_CODE_INPUT_OK) {
			String pwd = data.getStringExtra("password");
			SubmitTask task = new SubmitTask(pwd);
			showWaitTranslate("正在发送红包，请稍后...", task);
			task.execute();
		}
	}

	/**
	 * desc and redId are written in doInBackground and read in onPostExecute to build the result
	 * Intent.
	 */
	class SubmitTask extends AsyncTask {
		String desc = "";
		String redId = "";
		String pwd = "";

		public SubmitTask(String pwd) {
			this.pwd = pwd;
		}

		@Override
		public String doInBackground(String[] params) {
			// The result is "success", "setpay", or a message that onPostExecute shows as a tip.
			String result = "";
			try {
				Map<String, String> map = new HashMap<String, String>();

				// 判断用户是否设置支付密码，如没有则提示并退转到设置地支付密码页面
				String jsonPwd = HttpUtil.doPost(
						RedPacketReleaseActivity.this, "userInfo.do?method=checkHasPayPwd",
						map);
				ActionResult resultPwd = ToolUtil.parseResult(jsonPwd);
				// The same map is posted empty for the password check and then filled for the save
				// call.
				if (!resultPwd.isSuccess()) {
					result = "setpay";
				} else {
					// The fields are read when the task runs, so the request carries their current
					// text rather than the values submit parsed.
					map.put("totalMoney", txtTotalMoney.getText().toString());
					map.put("count", txtCount.getText().toString());
					// roomId is taken straight from the launching Intent; it has no field of its
					// own.
					map.put("roomId", getIntent().getStringExtra("roomId"));
					desc = txtDesc.getText().toString();
					if (!StringUtil.stringNotNull(desc)) {
						desc = "恭喜发财，大吉大利！";
					}
					map.put("desc", desc);

					map.put("shopId", shopId);
					map.put("goodsId", goodsId);

					map.put("packetType", packetType);

					map.put("province",
							DataUtil.getString(RedPacketReleaseActivity.this,
									SysConstant.provinceKey));
					map.put("city", DataUtil.getString(
							RedPacketReleaseActivity.this, SysConstant.cityKey));
					map.put("lat", SysConstant.currentLat + "");
					map.put("lng", SysConstant.currentLng + "");

					map.put("payPwd", pwd);

					String json = HttpUtil.doPost(RedPacketReleaseActivity.this,
							"redPacket.do?method=save", map);
					ActionResult actionResult = ToolUtil.parseResult(json);
					if (actionResult.isSuccess()) {
						// On success the server message is used as the new packet id.
						redId = actionResult.getMessage();
						result = "success";
					} else {
						result = actionResult.getMessage();
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, including a network or parse error, becomes this generic message.
				result = "发红包异常";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("红包发送成功");
				Intent intent = new Intent();
				intent.putExtra("redId", redId);
				intent.putExtra("desc", desc);
				setResult(RESULT_CODE_RELEASE_OK, intent);
				finish();
			} else if (result.equals("setpay")) {
				// The screen stays open after this dialog, so the user can set a password and
				// submit again.
				showDialog("提示", "您暂未设置支付密码，是否现在设置", "去设置", "稍后设置", new onDialogClick() {

					@Override
					public void onClick() {
						Intent intent = new Intent(
								RedPacketReleaseActivity.this,
								PayPwdSet1Activity.class);
						startActivity(intent);
					}
				});
			} else {
				showTip(result);
			}
		}
	}
}
