/*
 * Shows one bought order from the buyer's side and lets the buyer confirm receipt or report a
 * problem. onCreate copies the intent extras into the data map, and the labels, the call button
 * and both background tasks read the order fields from that map. Confirming goes through a dialog,
 * then PayForGoodsActivity for the payment password, then onActivityResult starts BuyOKTask.
 * Reporting a problem goes through a custom dialog straight to ExceptionTask. Either task, on
 * server success, sets RESULT_CODE_RECEIVE_SUCCESS and finishes the screen.
 */
package com.mm.chat.app.activity.goods;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 货物订单管理-我买到的货物-收货
 */
public class GoodsOrderReceiveActivity extends BaseActivity {
	AsyncLoader loader = null;
	
	/**
	 * Order fields copied from the intent extras in onCreate; the labels, toTel and both tasks
	 * read them, so the map must be filled before any of those run.
	 */
	Map<String, String> data = new HashMap<String, String>();
	
	//收货成功
	public static final int RESULT_CODE_RECEIVE_SUCCESS = 1000324;
	
	/**
	 * Set from the isSubmit extra; it only decides whether the confirm button is shown.
	 */
	boolean isSubmit = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkCreate reports true the method returns at once, so no layout, loader or data
        // map is set up.
        if(checkCreate()) {
        	return;
        }
        setContentView(R.layout.good_order_receive);
        
        isSubmit = getIntent().getBooleanExtra("isSubmit", false);
        if(isSubmit) {
        	findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);
        }
        else {
        	findViewById(R.id.btnSubmit).setVisibility(View.GONE);
        }
        
        loader = new AsyncLoader(this, R.drawable.default_image_01, false);
        
        // Each extra is read as a string, so a non-string extra such as the boolean isSubmit is
        // stored as null.
        for (String key : getIntent().getExtras().keySet()) {
		    String value = getIntent().getStringExtra(key);
		    data.put(key, value);
		}
        
        // Defaults for failed parsing: if buyCount is missing it stays 1 and total stays 0; if
        // only price fails, buyCount keeps its parsed value and total stays 0. Example: buyCount
        // "3" and price "12.5" give 37.5, shown as 合计：¥37.50.
        int buyCount = 1;
        double total = 0;
        
        try {
        	buyCount = Integer.parseInt(data.get("buyCount"));
        	total = buyCount * Double.parseDouble(data.get("price"));
        }
        catch(Exception e) {}
        
        setTextView(R.id.txtGoodsName, data.get("goodsName"));
        setTextView(R.id.txtBuyCount, "数量：" + buyCount);
        setTextView(R.id.txtTotalMoney, "合计：¥" + new DecimalFormat("0.00").format(total));
        setTextView(R.id.txtStatus, getStatus(data.get("status")));
        setTextView(R.id.txtDeliverAddress, data.get("deliveryProvinceName") + data.get("deliveryCityName") + data.get("deliveryDisName") + data.get("deliveryAddress"));
        setTextView(R.id.txtPhone, data.get("deliveryName") + "（" + data.get("deliveryPhone") + "）");
        setTextView(R.id.txtSendDesc, data.get("sendDesc"));
        
        ImageView imgLogo  = (ImageView) findViewById(R.id.imgLogo);
        // Only the first id of the comma-separated goodsLogo value is loaded, so "7,8" loads image
        // 7.
        loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("goodsLogo").split(",")[0], imgLogo);
    }
    
    public void toTel(View view) {
		//打电话
		toTelIntent(data.get("owerPhone"));
	}
    
    public void submit(View view) {
    	// Nothing is sent here; confirming opens the payment-password page, and the order update
    	// starts in onActivityResult.
    	showDialog("提示", "确定收到货物？请谨慎操作，一旦点击确定，本平台会视您已收到货！", new onDialogClick() {
			
			@Override
			public void onClick() {
				Intent intent = new Intent(GoodsOrderReceiveActivity.this, PayForGoodsActivity.class);
				intent.putExtra("money", data.get("totalPrice"));
				intent.putExtra("tip", "确认收到货物：" + data.get("goodsName"));
		        // On return only the result code is checked; the request code 100 is not compared.
		        startActivityForResult(intent, 100);
			}
		});
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// 支付密码页确认后返回的结果码
    	if(resultCode == PayForGoodsActivity.RESULT_CODE_INPUT_OK) {
    		// The password typed on the payment page is handed to the task, which posts it as
    		// payPwd.
    		String pwd = data.getStringExtra("password");
    		BuyOKTask task = new BuyOKTask(pwd);
    		// The waiting message appears before the task starts; onPostExecute closes it with
    		// hideWait.
    		showWaitTranslate("正在提交请求...", task);
    		task.execute();
    	}
    }
    
    /**
     * Posts the receipt confirmation for the order id together with the payment password.
     */
    class BuyOKTask extends AsyncTask {
    	String pwd = "";
    	 
    	public BuyOKTask(String pwd) {
    		this.pwd = pwd;
    	}
    	
    	@Override
		public String doInBackground(String... params) {
    		String msg = "";
    		try {
    			Map<String, String> paramMap = new HashMap<String, String>();
    			paramMap.put("id",  data.get("id"));
    			paramMap.put("payPwd",  pwd);
    			String result = HttpUtil.doPost(GoodsOrderReceiveActivity.this, "goodsOrder.do?method=updateStatusBuyOK", paramMap);
    			ActionResult actionResult = ToolUtil.parseResult(result);
    			if(actionResult.isSuccess()) {
    				msg = "success";
    			}
    			else {
    				msg = actionResult.getMessage();
    			}
			}
    		catch(Exception e) {
    			e.printStackTrace();
    			msg = "操作异常";
    		}
			return msg;
		}
    	
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			
			if(result.equals("success")) {
				showTip("确认收货成功");
				setResult(RESULT_CODE_RECEIVE_SUCCESS);
				finish();
			}
			else {
				showTip(result);
			}
		}
    }
    
    /**
     * Maps status codes "0" to "6" to labels; null or any other code falls through to 交易失败, the
     * same label as "6".
     */
    private String getStatus(String status) {
		if(status != null) {
			if(status.equals("0")) {
				return "已付款，待发货";
			}
			else if(status.equals("1")) {
				return "派送中，请耐心等待";
			}
			else if(status.equals("2")) {
				return "拒绝购买";
			}
			else if(status.equals("3")) {
				return "已收货，待评价";
			}
			else if(status.equals("4")) {
				return "交易成功";
			}
			else if(status.equals("5")) {
				return "问题订单，待处理";
			}
			else if(status.equals("6")) {
				return "交易失败";
			}
		}
		return "交易失败";
	}
    
    /**
     * Holds the open problem-report dialog so its buttons can dismiss it; it is reset to null
     * after dismissal so a later check skips it.
     */
    Dialog dialog = null;
    
    public void doException(View views) {
    	View view = getLayoutInflater().inflate(R.layout.goods_order_exception_dialog, null);
    	
    	final TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc); 
    	view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The report is sent only when StringUtil.stringNotNull accepts the typed reason;
				// otherwise the dialog stays open with a hint.
				if(!StringUtil.stringNotNull(txtDesc.getText().toString())) {
					showTip("请输入具体原因");
				}
				else {
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					
					// The dialog is closed before the task starts, and the reason is passed in as
					// a string taken from the text box at this moment.
					ExceptionTask task = new ExceptionTask(txtDesc.getText().toString());
					showWaitTranslate("正在提交请求...", task);
			        task.execute();
				}
			}
		});
    	
    	//取消
    	view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
    	
		dialog = showDialog(view);
    }
    
    /**
     * Posts the problem report for the order id with the typed reason.
     */
    class ExceptionTask extends AsyncTask {
    	String exceptionDesc;
    	 
    	public ExceptionTask(String exceptionDesc) {
    		this.exceptionDesc = exceptionDesc;
    	}
    	
    	@Override
		public String doInBackground(String... params) {
    		String msg = "";
    		try {
    			Map<String, String> paramMap = new HashMap<String, String>();
    			paramMap.put("id",  data.get("id"));
    			paramMap.put("exceptionDesc",  exceptionDesc);
    			String result = HttpUtil.doPost(GoodsOrderReceiveActivity.this, "goodsOrder.do?method=updateStatusException", paramMap);
    			ActionResult actionResult = ToolUtil.parseResult(result);
    			if(actionResult.isSuccess()) {
    				msg = "success";
    			}
    			else {
    				msg = actionResult.getMessage();
    			}
			}
    		catch(Exception e) {
    			e.printStackTrace();
    			msg = "操作异常";
    		}
			return msg;
		}
    	
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			
			if(result.equals("success")) {
				showTip("提交成功");
				// A successful report returns the same result code as a confirmed receipt, so the
				// caller gets no way to tell the two apart.
				setResult(RESULT_CODE_RECEIVE_SUCCESS);
				finish();
			}
			else {
				showTip(result);
			}
		}
    }
}
