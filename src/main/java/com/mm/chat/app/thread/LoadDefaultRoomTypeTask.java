/*
 * Loads the default room categories. It prefers a JSON list cached in DataUtil and falls back to
 * the server's findByHotType method when the cache is empty. A server result is written back to
 * the cache, so later runs skip the request. On success the listener receives the list; otherwise
 * the activity shows the message as a tip.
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
 * 获取默认群分类
 */
public class LoadDefaultRoomTypeTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;

	List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

	OnCompleteListener onCompleteListener;

	public LoadDefaultRoomTypeTask(BaseActivity baseActivity,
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

			// This key must match the one written below, or the cache is never hit.
			String listString =  DataUtil.getString(baseActivity, "data.key.room.type.default.list");
			
			List<Map<String, String>> list = ToolUtil.jsonToList(listString);
			
			// A null or empty parsed list, for example when nothing has been cached yet, triggers
			// the network request.
			if (list!= null && list.size()> 0) {
				
				resultList.addAll(list);
				
				msg = "success";
				
			}else {
				
				String result = HttpUtil.doPost(baseActivity,
						"roomType.do?method=findByHotType", map);

				ActionResult actionResult = ToolUtil.parseResult(result);

				if (actionResult.isSuccess()) {

					resultList.addAll(actionResult.getResultList());

					// Saving the list as JSON makes the next run take the cached branch; this task
					// never refreshes a non-empty cache.
					DataUtil.putString(baseActivity,"data.key.room.type.default.list", ToolUtil.listToJson(resultList));
					
					msg = "success";

				} else {

					msg = actionResult.getMessage();
				}
			}

		} catch (Exception e) {

			e.printStackTrace();

			// A failure to read the cache or reach the server lands here and is shown as a tip.
			msg = "获取群分类失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {

		// The listener is called only on "success", without a null check.
		if (result.equals("success")) {

			onCompleteListener.onComplete(resultList);
			
		} else {

			baseActivity.showTip(result);
		}
	}
}
