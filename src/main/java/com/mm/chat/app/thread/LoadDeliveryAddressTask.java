/*
 * Fetches the user's delivery addresses from the server's delivery find method, whose success
 * message carries a JSON list. Each address map gets a combined "desc" text. Any entry whose
 * isDefault is "1" is copied into defaultAddress. On success the listener receives both the
 * default map and the full list; otherwise the message is shown as a tip.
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

/**
 * 读取默认收货地址
 */
public class LoadDeliveryAddressTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;

	Map<String ,String> defaultAddress = new HashMap<String, String>();
	
	List<Map<String, String>> userAddressList = new ArrayList<Map<String,String>>();
	
	OnCompleteListener onCompleteListener;

	public LoadDeliveryAddressTask(BaseActivity baseActivity,
			OnCompleteListener onCompleteListener) {
		super();
		this.baseActivity = baseActivity;
		this.onCompleteListener = onCompleteListener;
	}

	public interface OnCompleteListener {

		void onComplete(Map<String, String> defaultAddress,List<Map<String, String>> userAddressList);
	}

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {

			Map<String, String> map = new HashMap<String, String>();
			
			String result = HttpUtil.doPost(baseActivity,
					"delivery.do?method=find", map);

			ActionResult actionResult = ToolUtil.parseResult(result);

			if (actionResult.isSuccess()) {
				
				// The addresses arrive as JSON text in the message field.
				List<Map<String, String>> userAddressList = ToolUtil.jsonToList(actionResult.getMessage());
				
				// desc joins province, city and district directly, then three spaces and the
				// address; for example "P", "C", "D", "12 Road" gives "PCD   12 Road", and a
				// missing part prints as "null".
				for (Map<String, String> map2 : userAddressList) {
					
					// 拼接后的收货地址
					
					String desc = map2.get("provinceName") + map2.get("cityName")+ map2.get("disName") +"   "+ map2.get("address");
					
					map2.put("desc", desc);
					
					// An entry without isDefault throws here and turns the whole load into the
					// failure text. If several entries are flagged, their fields merge, and later
					// entries overwrite earlier keys.
					if (map2.get("isDefault").equals("1")) {
						
						defaultAddress.putAll(map2);
					}
				}
				
				// The local list shadows this field, so this. is needed to fill the list the
				// listener receives.
				this.userAddressList.clear();
				
				this.userAddressList.addAll(userAddressList);
				
				msg = "success";

			} else {

				msg = actionResult.getMessage();
			}

		} catch (Exception e) {

			e.printStackTrace();

			msg = "查询收货地址失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {

		if (result.equals("success")) {
			
			// defaultAddress stays empty when no entry is flagged as default.
			onCompleteListener.onComplete(defaultAddress,userAddressList);
			
		} else {

			baseActivity.showTip(result);
		}
	}
}
