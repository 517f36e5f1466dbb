/*
 * Fetches the user's score and then, only if that succeeds, the account balance, using two posts
 * in sequence with the same empty form map. The score is parsed as an int and the balance as a
 * double. The listener is called on every outcome with whatever values were set.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class LoadUserScoreTask extends AsyncTask implements IResultCode{
	
	BaseActivity baseActivity;
 
	int score = 0;
	
	/**
	 * Boxed, so it stays null when the balance request fails or is never made.
	 */
	Double price;
	
	private OnCompleteListener listener;

	public LoadUserScoreTask(BaseActivity baseActivity,OnCompleteListener listener) {
		super();
		this.listener = listener;
		this.baseActivity = baseActivity;
	}

	public interface OnCompleteListener {

		void OnComplete(int score, Double price);
	}
	

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {
			
			Map<String, String> map = new HashMap<String, String>();
			
			String result = HttpUtil.doPost(baseActivity, "userScore.do?method=getScore", map);
			
			ActionResult actionResult = ToolUtil.parseResult(result);
			
			if (actionResult.isSuccess()) {
				
				// A non-integer message such as "12.5" throws NumberFormatException, which ends in
				// the fixed failure text.
				score = Integer.parseInt(actionResult.getMessage());
				
				// This runs only after the score parses, so a balance is never reported without a
				// score.
				result = HttpUtil.doPost(baseActivity, "userMoney.do?method=getUserMoney", map);
				
				actionResult = ToolUtil.parseResult(result);
				
				if (actionResult.isSuccess()) {
					
					price = Double.parseDouble(actionResult.getMessage());
					
					msg = "success";
					
				}else {
					
					msg = actionResult.getMessage();
				}
			
			}else {
				
				msg = actionResult.getMessage();
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			msg = "加载用户金币失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {
		
		if (listener != null) {
			
			// After a failure, score may be 0 or already set while price is null, so the listener
			// must accept a null price.
			listener.OnComplete(score,price);
		}

	}
}
