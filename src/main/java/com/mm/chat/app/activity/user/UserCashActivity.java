/*
 * Lets the user request a cash withdrawal to an account of type "AP" or "WX", which is chosen by
 * tapping a tagged row. submit checks the amount and account on screen and asks for confirmation.
 * CheckTask then asks the server whether a payment password exists. If it does, the password page
 * opens for a result, and onActivityResult hands the entered password to SubmitTask, which posts
 * the request. The type field and the two text fields are shared state: they are read again when
 * SubmitTask runs, not copied at validation time.
 */
package com.mm.chat.app.activity.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class UserCashActivity extends BaseActivity {
	EditText txtPrice;
	EditText txtAccount;
	/**
	 * Holds the account type sent as account_type. It starts as "AP" and is replaced by setType
	 * with the tag of whichever view was tapped.
	 */
	String type = "AP" ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout and the text fields are bound only when checkCreate returns false; every
		// later method relies on txtPrice and txtAccount being set here.
		if (!checkCreate()) {
			setContentView(R.layout.user_cash);
			
			txtPrice = (EditText) findViewById(R.id.txtPrice);
			txtAccount = (EditText) findViewById(R.id.txtAccount);
			
		}
	}

	public void toList(View v) {
		Intent intent = new Intent(this, UserCashListActivity.class);
		startActivity(intent);
	}

	/**
	 * Hides child index 2 of both rows, then shows it only in the row matching the new tag. For
	 * example, tapping a view tagged "WX" sets type to "WX" and shows the WX row's child 2. A tag
	 * other than AP or WX is still stored but leaves both hidden.
	 */
	public void setType(View v){
		RelativeLayout contentAP = (RelativeLayout) findViewById(R.id.contentAP) ;
		RelativeLayout contentWX = (RelativeLayout) findViewById(R.id.contentWX) ;
		contentAP.getChildAt(2).setVisibility(View.GONE);
		contentWX.getChildAt(2).setVisibility(View.GONE);
		type = v.getTag().toString();
		if(type.equals("AP")){
			contentAP.getChildAt(2).setVisibility(View.VISIBLE);
		}else if(type.equals("WX")){
			contentWX.getChildAt(2).setVisibility(View.VISIBLE);
		}
	}
	
	public void submit(View v) {

		// Checks run in this order: empty amount, empty account, unparsable amount, then the
		// minimum. The first failure shows its tip and returns.
		if(!StringUtil.stringNotNull(txtPrice.getText().toString())){
			this.showTip("提现金额不能为空");
			return ;
		}
		if(!StringUtil.stringNotNull(txtAccount.getText().toString())){
			this.showTip("提现账号不能为空");
			return ;
		}
		
		int price ;
		try {
			// Only whole numbers parse: "10.5" throws NumberFormatException and shows the tip,
			// while "9" parses and is then rejected by the minimum check.
			price = Integer.parseInt(txtPrice.getText().toString()) ;
		} catch (NumberFormatException ex) {
			this.showTip("计算提现金额失败");
			return ;
		}
		// The minimum is inclusive, so "10" passes and "9" does not.
		if (price < 10) {
			this.showTip("提现金额不能小于10元");
			return ;
		}
		
		try {
			showDialog("提示", "确定提现" + price + "元", new onDialogClick() {

						@Override
						public void onClick() {
							// The payment-password check starts only after the user confirms the
							// amount in the dialog.
							CheckTask task = new CheckTask();
							showWaitTranslate("正在提交申请，请稍后...", task);
							task.execute();
						}

					});
		} catch (Exception ex) {
			this.showTip("计算提现金额失败");
			return ;
		}
		
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result code sent back by the payment password page on success
		if (resultCode == PayForGoodsActivity.RESULT_CODE_INPUT_OK) {

			String pwd = data.getStringExtra("password");

			SubmitTask task = new SubmitTask(pwd);
			showWaitTranslate("正在确认提现...", task);
			task.execute();
		}

	}
	
	/**
	 * Posts the withdrawal with the password from the payment page. It returns "success", the
	 * server's message, or a generic failure text when an exception occurs, and onPostExecute
	 * tells these apart only by equality with "success".
	 */
	class SubmitTask extends AsyncTask {

		String pwd = "";
		
		public SubmitTask(String pwd) {
			this.pwd  = pwd;
		}
		
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> map = new HashMap<>();
				// The type and both fields are read at run time, so the values sent are whatever
				// is on screen when the task runs.
				map.put("account_type", type);
				map.put("account", txtAccount.getText().toString());
				map.put("price", txtPrice.getText().toString());
				map.put("pwd",pwd);
				
				String json = HttpUtil
						.doPost(UserCashActivity.this, "userCash.do?method=cash", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					return "success"  ;
				}else {
					return result.getMessage()  ;
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return "提现失败";
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("提现成功，请等待管理员审核");
				// Closes the screen once the server accepts the request.
				finish() ;
			} else {
				showTip(result);
			}
		}
	}

	/**
	 * Any non-success server answer is treated as "no payment password yet" and mapped to
	 * "setpay". Only an exception produces the generic failure text.
	 */
	class CheckTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> map = new HashMap<>();

				String json = HttpUtil
						.doPost(UserCashActivity.this,
								"userInfo.do?method=checkHasPayPwd", map);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					return "success";
				} else {
					return "setpay";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return "提现失败";
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				Intent toPayPage = new Intent(UserCashActivity.this,
						PayForGoodsActivity.class);
				toPayPage.putExtra("money", txtPrice.getText().toString());
				toPayPage.putExtra("tip", "提现");
				// Request code 100 with the amount and a label as extras. The password comes back
				// through onActivityResult.
				startActivityForResult(toPayPage, 100);
			} else if (result.equals("setpay")) {
				showDialog("提示", "您暂未设置支付密码，是否现在设置", "去设置", "稍后设置",
						new onDialogClick() {

							@Override
							public void onClick() {
								// Opens password setup without expecting a result, so once it is
								// set the user has to submit again.
								Intent intent = new Intent(UserCashActivity.this,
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
