/*
 * Loads the shop's selectable cover images from the server and lets the user pick one. onCreate
 * starts DataTask under a wait message. On success DataTask fills dataList, and its onPostExecute
 * either reports an empty list or calls initList to inflate one row per entry. Each row's set
 * button carries that entry's id as its tag, so a click starts a SetTask for that id. A successful
 * SetTask returns RESULT_CODE_SETTING_SUCCESS to the caller and closes the activity, while any
 * failure only shows a tip.
 */
package com.mm.chat.app.activity.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作用：商铺封面列表
 * 
 */
public class BannerListActivity extends BaseActivity{
	
	/**
	 * Result code passed to setResult just before finish, once the server accepts the chosen
	 * cover.
	 */
	public static final int RESULT_CODE_SETTING_SUCCESS = 212012121;
	
	LinearLayout content;
	
	/**
	 * Shared between DataTask, which replaces its contents, and initList, which reads it; each map
	 * is one cover whose "id" also selects the image to show.
	 */
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	AsyncLoader loader = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_banner_list);
		
		loader = new AsyncLoader(this,R.drawable.default_image_01,false);
		content = (LinearLayout) findViewById(R.id.content);
		DataTask task = new DataTask();
		showWaitTranslate("正在加载封面信息...", task);
		task.execute();
	}
	
	private void initList() {
		// Clearing first means a repeated call rebuilds the rows instead of appending duplicates.
		content.removeAllViews();
		for(Map<String,String> m : dataList){
			View view = getLayoutInflater().inflate(R.layout.shop_banner_list_render, null);
			// The id stored as the tag is read back in the click handler, so the listener needs no
			// reference to the map.
			view.findViewById(R.id.btnSet).setTag(m.get("id"));
			ImageView imgBanner = (ImageView) view.findViewById(R.id.imgBanner);
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&id=" + m.get("id"), imgBanner);
			view.findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SetTask task = new SetTask(v.getTag().toString());
					showWaitTranslate("正在设置封面信息...", task);
					task.execute();
				}
			});
			content.addView(view);
		}
	}
	
	/**
	 * 设置封面
	 *
	 */
	class SetTask extends AsyncTask{
		
		String bannerId;
		
		public SetTask(String bannerId) {
			this.bannerId = bannerId;
		}

		public String doInBackground(String... params) {
			String result;
			try {
				Map<String,String> map = new HashMap<String, String>();
				map.put("banner", this.bannerId);
				String res = HttpUtil.doPost(BannerListActivity.this, "shop.do?method=setBanner", map);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					result = "success";
				}else{
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "设置封面失败";
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			hideWait();
			// Only the literal "success" counts; any other string is a message to show, and the
			// activity stays open.
			if(result.equals("success")){
				showTip("封面设置成功");
				setResult(RESULT_CODE_SETTING_SUCCESS);
				finish();
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * 查询数据
	 *
	 */
	class DataTask extends AsyncTask{

		public String doInBackground(String... params) {
			String result;
			try {
				Map<String,String> map = new HashMap<String, String>();
				String res = HttpUtil.doPost(BannerListActivity.this, "shop.do?method=findShopBannerList", map);
				ActionResult ar = ToolUtil.parseResult(res);
				if(ar.isSuccess()){
					dataList.clear();
					dataList.addAll(ar.getResultList());
					result = "success";
				}else{
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取店铺封面列表失败";
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				if(dataList.size() == 0){
					showTip("没有找到店铺封面列表");
				}else{
					initList();
				}
			}else{
				showTip(result);
			}
		}
	}
	
}
