/*
 * Shows one sold order from the seller's side and lets the seller ship it with a remark or refuse
 * it with a reason. onCreate copies the intent extras into the data map, which the labels, the
 * call button and the tasks read. Shipping asks for confirmation, saves the remark as a phrase
 * through PhraseService when the box is ticked, then runs SendTask; refusing uses a custom dialog
 * and NoSendTask. The remark box can be filled from PhraseManagerActivity through
 * onActivityResult. Both tasks, on server success, set RESULT_CODE_SEND_SUCCESS and finish the
 * screen.
 */
package com.mm.chat.app.activity.goods;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.sys.PhraseManagerActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.service.PhraseService;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 货物订单管理-我卖出的货物-发货
 */
public class GoodsOrderSendActivity extends BaseActivity {
	AsyncLoader loader = null;
	
	/**
	 * Order fields from the intent extras, filled in onCreate before any label, call or task reads
	 * them.
	 */
	Map<String, String> data = new HashMap<String, String>();
	
	//发货成功
	public static final int RESULT_CODE_SEND_SUCCESS = 1000323;
	
	/**
	 * Its text is the sendDesc that SendTask posts and the phrase that may be saved; a phrase
	 * picked from the list replaces it.
	 */
	EditText txtRemark; //发货备注
	CheckBox ckPhrase; //保存到常用语句
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkCreate reports true the method returns before the layout, views or data map
        // are set up.
        if(checkCreate()) {
        	return;
        }
        setContentView(R.layout.good_order_send);
        
        loader = new AsyncLoader(this, R.drawable.default_image_01, false);
        
        txtRemark = (EditText) findViewById(R.id.txtRemark);
        ckPhrase = (CheckBox) findViewById(R.id.ckPhrase);
        
        // Each extra is read as a string, so a non-string extra is stored as null.
        for (String key : getIntent().getExtras().keySet()) {
		    String value = getIntent().getStringExtra(key);
		    data.put(key, value);
		}
        
        // Defaults for failed parsing: buyCount stays 1 and total 0 if buyCount fails; if only
        // price fails, total stays 0. Example: buyCount "2" and price "9.9" give 19.8, shown as
        // 合计：¥19.80.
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
        setTextView(R.id.txtDesc, data.get("desc"));
        
        ImageView imgLogo  = (ImageView) findViewById(R.id.imgLogo);
        // Only the first id of the comma-separated goodsLogo value is loaded.
        loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("goodsLogo").split(",")[0], imgLogo);
    }
    
    /**
     * Dials the number from the phone extra.
     */
    public void toTel(View view) {
		//打电话
		toTelIntent(data.get("phone"));
	}
    
	/**
	 * Holds the open refusal dialog so its buttons can dismiss it; reset to null after dismissal.
	 */
	Dialog dialog = null;
    
    public void doNoSend(View views) {
    	View view = getLayoutInflater().inflate(R.layout.goods_order_no_send_dialog, null);
    	
    	final TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc); 
    	view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The refusal is sent only when StringUtil.stringNotNull accepts the typed reason;
				// otherwise the dialog stays open with a hint.
				if(!StringUtil.stringNotNull(txtDesc.getText().toString())) {
					showTip("请输入拒绝原因");
				}
				else {
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					
					NoSendTask task = new NoSendTask(txtDesc.getText().toString());
					// The dialog is already closed; the waiting message is removed by hideWait in
					// onPostExecute.
					showWaitTranslate("正在提交拒绝请求...", task);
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
     * Posts the refusal for the order id, sending the reason under the same sendDesc key that
     * SendTask uses for the shipping remark.
     */
    class NoSendTask extends AsyncTask {
    	String sendDesc = "";
    	 
    	public NoSendTask(String sendDesc) {
    		this.sendDesc = sendDesc;
    	}
    	
    	@Override
		public String doInBackground(String... params) {
    		String msg = "";
    		try {
    			Map<String, String> paramMap = new HashMap<String, String>();
    			paramMap.put("id",  data.get("id"));
    			paramMap.put("sendDesc",  sendDesc);
    			String result = HttpUtil.doPost(GoodsOrderSendActivity.this, "goodsOrder.do?method=updateStatusNoSend", paramMap);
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
				showTip("已成功拒绝此订单");
				// A refusal reports the same result code as a shipment, so the caller sees one
				// code for both outcomes.
				setResult(RESULT_CODE_SEND_SUCCESS);
				finish();
			}
			else {
				showTip(result);
			}
		}
    }
    
    /**
     * Maps status codes "0" to "6" to labels; null or any unlisted code gives 交易失败, as "6" does.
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
     * 选择常用语
     * @param view
     */
    public void selectPhrase(View view) {
    	Intent intent = new Intent(this, PhraseManagerActivity.class);
		intent.putExtra("isSelect", true);
		// Opens the phrase list in selection mode; the chosen text comes back through
		// onActivityResult.
		startActivityForResult(intent, 100);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// 常用语选择页返回的结果码
    	if(resultCode == PhraseManagerActivity.RESULT_CODE_SELECT_OK) {
    		// The picked phrase overwrites whatever remark was already typed.
    		String value = data.getStringExtra("value");
    		txtRemark.setText(value);
    	}
    }
    
    public void submit(View view) {
		showDialog("提示", "确定要发货吗？", new onDialogClick() {
			
			@Override
			public void onClick() {
				// Once the user confirms, the remark is saved as a phrase before the send request
				// starts, whatever that request's outcome.
				if(ckPhrase.isChecked()) {
					PhraseService service = new PhraseService(GoodsOrderSendActivity.this);
					service.save(txtRemark.getText().toString());
				}
				
				SendTask task = new SendTask();
				showWaitTranslate("正在提交发货请求，请稍后...", task);
				task.execute();
			}
		});
	}
    
    /**
     * Posts the shipment for the order id with the remark text read from txtRemark when the task
     * runs.
     */
    class SendTask extends AsyncTask {
    	 
    	@Override
		public String doInBackground(String... params) {
    		String msg = "";
    		try {
    			Map<String, String> paramMap = new HashMap<String, String>();
    			paramMap.put("id",  data.get("id"));
    			paramMap.put("sendDesc",  txtRemark.getText().toString());
    			String result = HttpUtil.doPost(GoodsOrderSendActivity.this, "goodsOrder.do?method=updateStatusSend", paramMap);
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
    			// Failures here report 发货异常 rather than the 操作异常 used by the refusal task.
    			msg = "发货异常";
    		}
			return msg;
		}
    	
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")) {
				showTip("发货成功");
				setResult(RESULT_CODE_SEND_SUCCESS);
				finish();
			}
			else {
				showTip(result);
			}
		}
    }
}
