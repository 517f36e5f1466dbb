/*
 * Loads the default message categories. It reads a JSON list cached in DataUtil first and asks the
 * server's msgType findAll method only when that cache is empty. A list fetched from the server is
 * saved back to the cache. On success the listener receives the list; otherwise the activity shows
 * the message as a tip.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取默认消息分类
 */
public class LoadMsgTypeTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;

	List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

	OnCompleteListener onCompleteListener;

	public LoadMsgTypeTask(BaseActivity baseActivity,
			OnCompleteListener onCompleteListener) {
		super();
		this.baseActivity = baseActivity;
		this.onCompleteListener = onCompleteListener;
	}

	public interface OnCompleteListener {

		void onComplete(List<Map<String, String>> resultList);
	}

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {
			resultList.clear();

			Map<String, String> map = new HashMap<String, String>();

			// This key must match the one written below, or every run goes to the server.
			String listString =  DataUtil.getString(baseActivity, "data.key.msg.type.default.list");
			
			List<Map<String, String>> list = ToolUtil.jsonToList(listString);
			
			// A null or empty parsed list, for example on first use, falls through to the network
			// request.
			if (list!= null && list.size()> 0) {
				
				resultList.addAll(list);
				
				msg = "success";
				
			}else {
				
				String result = HttpUtil.doPost(baseActivity,
						"msgType.do?method=findAll", map);

				ActionResult actionResult = ToolUtil.parseResult(result);

				if (actionResult.isSuccess()) {

					resultList.addAll(actionResult.getResultList());

					// Once this is stored, later runs return the cached list; this task never
					// refreshes it.
					DataUtil.putString(baseActivity,"data.key.msg.type.default.list", ToolUtil.listToJson(resultList));
					
					msg = "success";

				} else {

					msg = actionResult.getMessage();
				}
			}

		} catch (Exception e) {

			e.printStackTrace();

			msg = "获取群分类失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {

		if (result.equals("success")) {

			// The listener is called only on "success", without a null check; failures go to
			// showTip instead.
			onCompleteListener.onComplete(resultList);
			
		} else {

			baseActivity.showTip(result);
		}
	}
}
