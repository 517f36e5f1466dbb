/*
 * Lists the current user's goods from a single request with no paging. onCreate stops early when
 * checkCreate returns true. Otherwise it builds the adapter, wires LoadAndResultView around the
 * list and starts DataTask2. The background step stores the rows in loaded. onPostExecute runs on
 * the UI thread and either swaps them into dataList or shows an empty, error or server message.
 * Tapping a row opens GoodsInfoActivity with the goods id and name.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的商品列表
 * 
 */
public class MyGoodsListActivity extends BaseActivity{
	ListView listView;
	AsyncLoader loader;
	List<Map<String, String>> dataList=new ArrayList<Map<String, String>>();
	SimpleAdapter adapter=null;
	LoadAndResultView loadAndResultView=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate is true, no layout is set and no load starts.
		if(checkCreate()){
			return;
		}
		setContentView(R.layout.goods_my_list);
		
		loader = new AsyncLoader(this,
				R.drawable.default_image_01, false);

		listView = (ListView) findViewById(R.id.listView);
		// 默认的填充方式
				adapter = new SimpleAdapter(this, dataList,
						R.layout.app_find_page_3_list_render, new String[] {},
						new int[] {}) {
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						final Map<String, String> map = dataList.get(position);
						// 设置logo图片
						ImageView imgLogo=(ImageView)v.findViewById(R.id.imgLogo);
						String url = SysConstant.serverUrl
								+ "fileInfo.do?method=showImage&scale=1&id="
								+ map.get("logo");
						loader.displayImage(url, imgLogo);
						// 设置标题
						setTextView(R.id.txtGoodsName, map.get("goodsName"), v);
						setTextView(R.id.txtDesc, "所属群："+map.get("roomName"), v);
						setTextView(R.id.txtPrice, map.get("price")+"金币", v);
						// City and district are joined with no separator, e.g. "杭州"+"西湖区".
						setTextView(R.id.txtArea, map.get("cityName")+map.get("disName"), v);
						setTextView(R.id.txtCount, map.get("viewCount")+"次浏览", v);
						v.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(MyGoodsListActivity.this,GoodsInfoActivity.class);
								intent.putExtra("goodsId", map.get("id"));
								intent.putExtra("goodsName", map.get("goodsName"));
								startActivity(intent);
							}});
						return v;
					}
				};
				listView.setAdapter(adapter);
				
				loadAndResultView=(LoadAndResultView)findViewById(R.id.loadAndResultView);
				loadAndResultView.init(this,"正在加载商品信息...",listView);
				
				DataTask2 task=new DataTask2();
				// The loading indicator shows before the task starts and is hidden in
				// onPostExecute.
				loadAndResultView.showAndStart();
				task.execute();
	}
	
	class DataTask2 extends AsyncTask<String, Integer, String> {
		/**
		 * Filled on the background thread and read in onPostExecute only when the result is
		 * "success".
		 */
		List<Map<String, String>> loaded;
		protected String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json = HttpUtil.doPost(MyGoodsListActivity.this, "goods.do?method=findByCurrentUser", map);
				ActionResult res = ToolUtil.parseResult(json);
				if (res.isSuccess()) {
					List<Map<String, String>> list=res.getResultList();
					if(list!=null&&list.size()>0){
						//进行处理
						for(Map<String, String> m:list){
							// Sets area to blank; this adapter never binds it.
							m.put("area", "");
							m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
						}
					}
					// If the result list is null, copying it throws, and the load is reported as
					// "error".
					loaded = new ArrayList<Map<String, String>>(res.getResultList());
					return "success";
				} else {
					return res.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			if (result.equals("success")) {
				// dataList is changed only here on the UI thread, where the adapter reads it, then
				// the adapter is notified.
				dataList.clear();
				dataList.addAll(loaded);
				adapter.notifyDataSetChanged();
				// A successful but empty result shows the none-found message over the list.
				if(dataList.size()==0){
					loadAndResultView.showNoneResult("没有找到商品信息~");
				}
			} else if(result.equals("error")){
				loadAndResultView.showNoneResult("加载商品信息失败！");
			}else{
				showTip(result);
			}
		}
	}
}
