/*
 * Shows a goods item passed in through the launching intent and lets the user approve or reject
 * it. onCreate copies every intent extra into a string map and fills the views from it.
 * toGoodsInfo opens the goods detail screen. tongyi and jujue each ask for confirmation and then
 * run ShenheTask with "true" or "false". The task posts the goods id, the decision and the typed
 * text, and on success it sets RESULT_CODE_SHENHE_SUCCESS and closes the screen.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RoomGoodsShenheActivity extends BaseActivity {

	EditText txtDesc;
	/**
	 * Filled once in onCreate with every intent extra. The views, toGoodsInfo and ShenheTask all
	 * read "id" and the other keys from it.
	 */
	Map<String, String> map = new HashMap<String, String>();

	AsyncLoader loader;

	public static final int RESULT_CODE_SHENHE_SUCCESS = 15152041;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_goods_shenhe);
		txtDesc = (EditText) findViewById(R.id.txtDesc);

		loader = new AsyncLoader(this, R.drawable.default_image_01, false);

		// getExtras() is dereferenced directly, so the intent must carry extras. Each value is
		// read with getStringExtra, so only String extras come through as text.
		Iterator<String> it = getIntent().getExtras().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = getIntent().getStringExtra(key);
			map.put(key, value);
		}

		setTextView(R.id.txtGoodsName, map.get("goodsName"));
		setTextView(R.id.txtCreateDate, map.get("createDateStr"));
		setTextView(R.id.txtComment, map.get("comment"));
		ImageView imgGoods = (ImageView) findViewById(R.id.imgGoods);
		// Only the first comma-separated id in "logo" is used; for example "12,34" loads the image
		// with id=12. The "logo" extra must be present.
		String logo = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
				+ map.get("logo").split(",")[0];
		loader.displayImage(logo, imgGoods);
		setTextView(R.id.txtGoodsPrice, "￥" + map.get("price"));
		TextView txtGoodsOldPrice = (TextView) findViewById(R.id.txtGoodsOldPrice);
		txtGoodsOldPrice.setText("￥" + map.get("oldPrice"));
		// 中划线
		txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		String sendType = getSendType(map);
		setTextView(R.id.txtSendTip, sendType);
		TextView txtType = (TextView) findViewById(R.id.txtType);
		// A missing or non-numeric shopId falls into the catch block, which gives the same styling
		// as shopId <= 0.
		try {
			int shopId = Integer.parseInt(map.get("shopId"));
			if (shopId > 0) {
				txtType.setText("商家");
				txtType.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_orange_normal));
				txtType.setTextColor(getResources().getColor(R.color.white));
			} else {
				txtType.setText("个人");
				txtType.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_gray_border_normal));
				txtType.setTextColor(getResources().getColor(R.color.gray_text));
			}
		} catch (Exception e) {
			txtType.setText("个人");
			txtType.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_gray_border_normal));
			txtType.setTextColor(getResources().getColor(R.color.gray_text));
		}
		setTextView(R.id.txtShopName, map.get("shopName"));
		setTextView(R.id.txtViewCount, "人气：" + map.get("viewCount"));
	}

	public void toGoodsInfo(View v) {
		Intent intent = new Intent(this, GoodsInfoNewActivity.class);
		intent.putExtra("goodsId", map.get("id"));
		startActivity(intent);
	}

	public void tongyi(View v) {
		// The reason text is not checked here, so whatever is in txtDesc, including nothing, is
		// sent along with "true".
		showDialog("提示", "确定审核通过？", new onDialogClick() {
			@Override
			public void onClick() {
				ShenheTask task = new ShenheTask("true");
				showWaitTranslate("正在提交请求...", task);
				task.execute();
			}
		});
	}

	public void jujue(View v) {
		// Rejection needs a non-empty reason before the confirmation dialog is shown.
		if (!StringUtil.stringNotNull(txtDesc.getText().toString())) {
			showTip("请填写拒绝原因");
		} else {
			showDialog("提示", "确定拒绝此商品的推广？", new onDialogClick() {
				@Override
				public void onClick() {
					ShenheTask task = new ShenheTask("false");
					showWaitTranslate("正在提交请求...", task);
					task.execute();
				}
			});
		}
	}

	private String getSendType(Map<String, String> goods) {
		// Values that are missing or fail to parse stay at 0.
		int sendTypeFee = 0;// 记录是否有运费
		int sendTypePost = 0;// 是否快递到付
		try {
			sendTypeFee = Integer.parseInt(goods.get("sendTypeFee"));
		} catch (Exception e) {
		}
		try {
			sendTypePost = Integer.parseInt(goods.get("sendTypePost"));
		} catch (Exception e) {
		}
		if (sendTypeFee == 0 && sendTypePost == 0) {
			return "免配送费";
		} else {
			// The fee takes precedence over the post flag. For example, sendTypeFee=5 with
			// sendTypePost=1 returns the fee label, whatever the fee amount is.
			if (sendTypeFee > 0) {
				return "10元配送";
			} else if (sendTypePost > 0) {
				return "快递到付";
			} else {
				// This branch is reached only when at least one value is negative and neither is
				// positive.
				return "配送员专送";
			}
		}
	}

	class ShenheTask extends AsyncTask {
		/**
		 * Holds the decision string, "true" or "false", that is sent as the "result" parameter.
		 */
		String result;

		public ShenheTask(String result) {
			this.result = result;
		}

		@Override
		public String doInBackground(String[] params) {
			try {
				// This local map shadows the activity field, which is why the goods id is read
				// through the qualified outer reference.
				Map<String, String> map = new HashMap<String, String>();
				map.put("goodsId", RoomGoodsShenheActivity.this.map.get("id"));
				map.put("result", result);
				map.put("desc", txtDesc.getText().toString());
				String response = HttpUtil.doPost(
						RoomGoodsShenheActivity.this,
						"room.do?method=shenheRoomGoods", map);
				ActionResult ret = ToolUtil.parseResult(response);
				// The "success" sentinel is what onPostExecute checks for; any other string is
				// shown to the user as an error.
				return ret.isSuccess() ? "success" : ret.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while posting or parsing returns this fixed message.
				return "审核异常";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("审核完成");
				// The calling screen can tell from it that the review was submitted.
				setResult(RESULT_CODE_SHENHE_SUCCESS);
				finish();
			} else {
				showTip(result);
			}
		}

	}
}
