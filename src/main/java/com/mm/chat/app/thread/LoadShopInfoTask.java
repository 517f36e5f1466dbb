/*
 * Loads one shop by id from the server's getShopInfo method and wraps the returned map in a
 * ShopInfo. On success the listener receives that object; on any failure the activity shows one
 * fixed tip.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.ShopInfo;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取商品店铺信息
 */
public class LoadShopInfoTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;
	
	ShopInfo shop;
	
	String shopId;

	OnCompleteListener onCompleteListener;

	public LoadShopInfoTask(BaseActivity baseActivity,String shopId,OnCompleteListener onCompleteListener) {
		super();
		this.baseActivity = baseActivity;
		this.onCompleteListener = onCompleteListener;
		this.shopId = shopId;
	}

	public interface OnCompleteListener {

		void onComplete(ShopInfo shop);
	}

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {

			Map<String, String> map = new HashMap<String, String>();
			
			// The id travels in the form map; the strings given to execute are not used.
			map.put("shopId", shopId);
			
			String result = HttpUtil.doPost(baseActivity,
					"shop.do?method=getShopInfo", map);

			ActionResult	actionResult = ToolUtil.parseResult(result);

			if (actionResult.isSuccess()) {
				
				// shop is built from the single result map, and it stays null unless this line
				// runs.
				shop = new ShopInfo(actionResult.getMapList());
				
				msg = "success";

			} else {

				msg = actionResult.getMessage();
			}

		} catch (Exception e) {

			e.printStackTrace();

			msg = "获取店铺信息失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {

		if (result.equals("success")) {
			
			// The listener is called only on "success", without a null check.
			onCompleteListener.onComplete(shop);
			
		} else {

			// The server's own failure message is dropped; every failure shows the same tip.
			baseActivity.showTip("获取店铺信息失败");
		}	
	}
}
