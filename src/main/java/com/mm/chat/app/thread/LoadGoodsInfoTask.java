/*
 * Loads one goods item by id from the server's getInfo method and wraps the returned map in a
 * GoodsInfo. On success the listener receives that object; on any failure the activity shows one
 * fixed tip instead.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.GoodsInfo;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取商品信息
 */
public class LoadGoodsInfoTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;
	
	GoodsInfo goods;
	
	String goodsId;

	OnCompleteListener onCompleteListener;

	public LoadGoodsInfoTask(BaseActivity baseActivity,String goodsId,OnCompleteListener onCompleteListener) {
		super();
		this.baseActivity = baseActivity;
		this.onCompleteListener = onCompleteListener;
		this.goodsId = goodsId;
	}

	public interface OnCompleteListener {

		void onComplete(GoodsInfo goods);
	}

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {

			Map<String, String> map = new HashMap<String, String>();
			
			// The id travels in the form map; the strings given to execute are not used.
			map.put("goodsId", goodsId);
			
			String result = HttpUtil.doPost(baseActivity,
					"goods.do?method=getInfo", map);

			ActionResult	actionResult = ToolUtil.parseResult(result);

			if (actionResult.isSuccess()) {
				
				// goods is built from the single result map, and it stays null unless this line
				// runs.
				goods = new GoodsInfo(actionResult.getMapList());
				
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
			onCompleteListener.onComplete(goods);
			
		} else {

			// The server's own failure message is dropped; every failure shows the same tip.
			baseActivity.showTip("获取商品信息失败");
		}	
	}
}
