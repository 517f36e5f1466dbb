/*
 * Fetches banner entries of a given type from the server's findBanner method and hands them to the
 * listener as a list of string maps. doInBackground fills the list field, and onPostExecute passes
 * that same list on whether or not the request succeeded.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBannerTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;
	
	String type;
	
	/**
	 * Filled on the worker thread and read in onPostExecute; the listener receives this instance
	 * itself.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	
	private OnCompleteListener onCompleteListener;

	public LoadBannerTask(BaseActivity baseActivity, String type,
			OnCompleteListener onCompleteListener) {
		super();
		this.baseActivity = baseActivity;
		this.type = type;
		this.onCompleteListener = onCompleteListener;
	}

	public interface OnCompleteListener {

		void onComplete(List<Map<String, String>> list);
	}

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {
			
			// On any failure nothing is added, so the listener then receives an empty list.
			list.clear();

			Map<String, String> map = new HashMap<String, String>();
			
			map.put("type", type);

			String result = HttpUtil.doPost(baseActivity, "index.do?method=findBanner",
					map);
			
			ActionResult actionResult = ToolUtil.parseResult(result);
			
			if (actionResult.isSuccess()) {
				
				list.addAll(actionResult.getResultList());
				
				msg = "success";
				
			}else {
				
				msg = actionResult.getMessage();
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			
			msg = "获取Banner失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {
		
		result.equals("success");
		
		if (onCompleteListener != null) {
			
			// The listener is called for every outcome and the status string is not passed on, so
			// it cannot tell a failure from an empty banner list.
			onCompleteListener.onComplete(list);
		}

	}
}
