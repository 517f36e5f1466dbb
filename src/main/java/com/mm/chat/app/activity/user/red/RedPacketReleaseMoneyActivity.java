/*
 * Lets the user send a red packet paid from the cash balance, following the same flow as the coin
 * screen with amounts in yuan. LoadUserMoneyTask delivers the balance as a decimal string, which
 * is stored in score as fen, hundredths of a yuan. A TextWatcher keeps the amount to two decimals,
 * and submit compares the rounded amount in fen against score before opening PayForGoodsActivity
 * with the typed amount. onActivityResult starts SubmitTask, which checks for a pay password and
 * then posts the packet with type "money". On success it returns redId and desc with
 * RESULT_CODE_RELEASE_OK and finishes.
 */
package com.mm.chat.app.activity.user.red;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.activity.user.PayPwdSet1Activity;
import com.mm.chat.app.activity.user.UserRechargeMoneyActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadUserMoneyTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class RedPacketReleaseMoneyActivity extends BaseActivity {
	/**
	 * This is the same value the coin screen uses, so a caller cannot tell the two screens apart
	 * by result code alone.
	 */
	public static final int RESULT_CODE_RELEASE_OK = 10003211;

	EditText txtCount, txtTotalMoney, txtDesc;

	String packetType = "";
	String packetTypeDesc = "";
	/**
	 * Balance in fen, for example "12.34" becomes 1234; it stays 0 until LoadUserMoneyTask
	 * completes.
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

			setContentView(R.layout.user_red_packet_release_money);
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
			if (StringUtil.stringNotNull(shopId)) {
				findViewById(R.id.contentTuiguang).setVisibility(View.VISIBLE);
				setTextView(R.id.txtTuiguangTip, "推广店铺");

				setTextView(R.id.txtShopName, shopName);
				loader.displayImage(
						SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + shopLogo,
						imgLogo);
			}
			// Unlike the coin screen, the header tip is not replaced here, so the goods or shop
			// text remains.
			if (StringUtil.stringNotNull(packetType)) {
				findViewById(R.id.txtDescTip).setVisibility(View.VISIBLE);
				txtDesc.setHint("请描述您的问题");

				if (StringUtil.stringNotNull(packetTypeDesc)) {
					txtDesc.setText(packetTypeDesc);
				}
			}
			LoadUserMoneyTask task = new LoadUserMoneyTask(this,
					new LoadUserMoneyTask.OnCompleteListener() {

						@Override
						public void OnComplete(String score) {
							// Rounding after scaling corrects binary error: 0.29 * 100 gives
							// 28.999999999999996, which a plain cast would turn into 28, while
							// Math.round gives 29.
							RedPacketReleaseMoneyActivity.this.score = (int) Math.round(Double.parseDouble(score) * 100);
							// The label shows the server string unchanged, after a fullwidth
							// currency sign.
							setTextView(R.id.txtScore, "我的余额："+"\uFFE5" + score);
						}
					});
			task.execute();
			
			txtTotalMoney.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// This cuts off any digit past the second decimal: typing "3.456" gives posDot 1,
				// and 1 + 3 < 5, so the text becomes "3.45" with the cursor at the end. setText
				// calls this watcher again, but the shorter text is within the limit, so the calls
				// stop.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String temp = s.toString();
					// 如果这次按键会多一位小数,就截取按键之前的内容
					if (temp.contains(".")) {
						int posDot = temp.indexOf(".");
						if (posDot + 3 < temp.length()) {
							temp = temp.substring(0, posDot + 3);
							txtTotalMoney.setText(temp);
							txtTotalMoney.setSelection(temp.length());
						}
					}
				}
			});
		}
	}

	int DECIMAL_DIGITS = 2; // 小数点后保留几位
	// 输入的内容过滤
		InputFilter lengthfilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// 删除等特殊字符，直接返回
				if ("".equals(source.toString())) {
					return null;
				}
				String dValue = dest.toString();
				String[] splitArray = dValue.split("//.");
				if (splitArray.length > 1) {
					String dotValue = splitArray[1];
					int diff = dotValue.length() + 1 - DECIMAL_DIGITS;
					if (diff > 0) {
						return source.subSequence(start, end - diff);
					}
				}
				return null;
			}
		};
	
	public void submit(View view) {
		if (!StringUtil.stringNotNull(txtTotalMoney.getText().toString())) {
			showTip("请输入要发红包金币的数量");
		} else if (!StringUtil.stringNotNull(txtCount.getText().toString())) {
			showTip("请输入红包份数");
		} else {
			// score is the balance in fen, so the amount (yuan) is compared in fen
			double totalMoney;
			try {
				// The amount may have decimals here; a value such as "abc" or "." fails to parse
				// and shows the same tip as an empty field.
				totalMoney = Double.parseDouble(txtTotalMoney.getText().toString());
			} catch (NumberFormatException e) {
				showTip("请输入要发红包金币的数量");
				return;
			}
			// For example "10.5" becomes 1050 fen, which against a score of 1000 opens the
			// recharge dialog; an amount equal to the balance passes.
			if (Math.round(totalMoney * 100) > score) {
				showDialog("提示", "余额不足，是否需要充值？", new onDialogClick() {

					@Override
					public void onClick() {
						Intent intent = new Intent(
								RedPacketReleaseMoneyActivity.this,
								UserRechargeMoneyActivity.class);
						startActivity(intent);
					}
				});
				return;
			}
			int count;
			try {
				// The count must still be a whole number even though the amount may have decimals.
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
				// The raw typed text is sent under "money" instead of "score", so "10.50" reaches
				// the payment screen as typed.
				intent.putExtra("money", txtTotalMoney.getText().toString());
				intent.putExtra("tip", "您将支付以上金额");
				startActivityForResult(intent, 100);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; the request code 100 set in submit is not compared.
		if (resultCode == PayForGoodsActivity.RESULT_CODE_INPUT_OK) {
			String pwd = data.getStringExtra("password");
			SubmitTask task = new SubmitTask(pwd);
			showWaitTranslate("正在发送红包，请稍后...", task);
			task.execute();
		}
	}

	class SubmitTask extends AsyncTask {
		String desc = "";
		String redId = "";
		String pwd = "";

		public SubmitTask(String pwd) {
			this.pwd = pwd;
		}

		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> map = new HashMap<String, String>();

				// 判断用户是否设置支付密码，如没有则提示并退转到设置地支付密码页面
				String jsonPwd = HttpUtil.doPost(
						RedPacketReleaseMoneyActivity.this, "userInfo.do?method=checkHasPayPwd",
						map);
				ActionResult resultPwd = ToolUtil.parseResult(jsonPwd);
				if (!resultPwd.isSuccess()) {
					result = "setpay";
				} else {
					// The amount goes to the server as typed, in yuan; the "type" entry below is
					// the only difference from the coin screen's save request.
					map.put("totalMoney", txtTotalMoney.getText().toString());
					map.put("count", txtCount.getText().toString());
					map.put("roomId", getIntent().getStringExtra("roomId"));
					map.put("type", "money");
					// An empty description is replaced by the default greeting, and that same text
					// is returned to the caller.
					desc = txtDesc.getText().toString();
					if (!StringUtil.stringNotNull(desc)) {
						desc = "恭喜发财，大吉大利！";
					}
					map.put("desc", desc);

					map.put("shopId", shopId);
					map.put("goodsId", goodsId);

					map.put("packetType", packetType);

					map.put("province",
							DataUtil.getString(RedPacketReleaseMoneyActivity.this,
									SysConstant.provinceKey));
					map.put("city", DataUtil.getString(
							RedPacketReleaseMoneyActivity.this, SysConstant.cityKey));
					map.put("lat", SysConstant.currentLat + "");
					map.put("lng", SysConstant.currentLng + "");

					map.put("payPwd", pwd);

					String json = HttpUtil.doPost(RedPacketReleaseMoneyActivity.this,
							"redPacket.do?method=save", map);
					ActionResult actionResult = ToolUtil.parseResult(json);
					if (actionResult.isSuccess()) {
						// On success the server message is used as the new packet id, which the
						// result Intent returns as "redId".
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
				// The screen stays open after this dialog, so the user can set a pay password and
				// submit again without re-entering the form.
				showDialog("提示", "您暂未设置支付密码，是否现在设置", "去设置", "稍后设置", new onDialogClick() {

					@Override
					public void onClick() {
						Intent intent = new Intent(
								RedPacketReleaseMoneyActivity.this,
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
