/*
 * Fetches the user's account balance from the server's getUserMoney method on a background thread
 * and passes it to the listener as a string. The balance is the success message, used as it is.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class LoadUserMoneyTask extends AsyncTask implements IResultCode{
	
	BaseActivity baseActivity;
 
	 /**
	  * This default reaches the listener whenever the request fails, because the listener is
	  * called on every outcome.
	  */
	 String score = "0.00";
	
	private OnCompleteListener listener;

	public LoadUserMoneyTask(BaseActivity baseActivity,OnCompleteListener listener) {
		super();
		this.listener = listener;
		this.baseActivity = baseActivity;
	}

	public interface OnCompleteListener {

		void OnComplete(String score);
	}
	

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {
			
			Map<String, String> map = new HashMap<String, String>();
			
			String result = HttpUtil.doPost(baseActivity, "userMoney.do?method=getUserMoney", map);
			
			ActionResult actionResult = ToolUtil.parseResult(result);
			
			if (actionResult.isSuccess()) {
				
				// The value is kept as text with no number parsing, so whatever format the server
				// sends reaches the listener.
				score = actionResult.getMessage();
				
				msg = "success";

			}else {
				
				msg = actionResult.getMessage();
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			msg = "加载账户余额失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {
		
		if (listener != null) {
			
			// The status string is ignored, so a failure looks like a balance of "0.00".
			listener.OnComplete(score);
		}

	}
}
