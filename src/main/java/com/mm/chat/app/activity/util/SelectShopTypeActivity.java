/*
 * Picks a shop type and then its keywords, returning both to the caller. With a "shopType" extra,
 * the list is skipped and SelectShopKeywordActivity opens straight away for that type. Otherwise
 * DataTask loads the top-level types (parentId "0") into a list, and tapping a row records its id
 * and name and opens the keyword picker. onActivityResult forwards the picked ids and names
 * together with the stored shopType and shopTypeName, the state carried from the tap to the
 * result.
 */
package com.mm.chat.app.activity.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectShopTypeActivity extends BaseActivity {
	
	ListView listView;
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	SimpleAdapter adapter=null;
	LoadAndResultView loadAndResultView=null;
	AsyncLoader loader=null;
	String shopType="";
	String shopTypeName="";
	String ids="";
	String names="";
	public static final int RESULT_CODE_SELECT_OK=100303833;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_select_shop_type);
		// Direct mode: both extras are kept so they can be returned with the keyword result.
		if(StringUtil.stringNotNull(this.getIntent().getStringExtra("shopType"))){
			shopType=this.getIntent().getStringExtra("shopType");
			shopTypeName=this.getIntent().getStringExtra("shopTypeName");
			
			Intent intent=new Intent(SelectShopTypeActivity.this,SelectShopKeywordActivity.class);
			intent.putExtra("parentId", shopType);
			SelectShopTypeActivity.this.startActivityForResult(intent,100);
			
		}else{
			// The loader, adapter, list and loadAndResultView are created only in list mode, so
			// direct mode never uses them.
			loader=new AsyncLoader(this);
			adapter=new SimpleAdapter(this, dataList, R.layout.public_select_shop_type_list_render, new String[]{"name"}, new int[]{R.id.txtName}){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view= super.getView(position, convertView, parent);
					ImageView imgIcon=(ImageView)view.findViewById(R.id.imgIcon);
					final Map<String,String> map=dataList.get(position);
					// An icon value starting with "http" is loaded remotely; any other value is
					// taken as the name of a drawable in this package.
					if(map.get("icon").startsWith("http")){
						loader.displayImage(map.get("icon"), imgIcon);
					}else{
						imgIcon.setImageDrawable(getResources().getDrawable(getResource(map.get("icon"))));
					}
					view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Stored in fields because the keyword picker returns only ids and
							// names; onActivityResult adds these two.
							shopType=map.get("id");
							shopTypeName=map.get("name");
							Intent intent=new Intent(SelectShopTypeActivity.this,SelectShopKeywordActivity.class);
							intent.putExtra("parentId", map.get("id"));
							SelectShopTypeActivity.this.startActivityForResult(intent,100);
						}
					});
					return view;
				}
			};
			//渲染listView
			listView=(ListView)findViewById(R.id.listView);
			listView.setAdapter(adapter);
			//设置结果页面
			loadAndResultView=(LoadAndResultView)findViewById(R.id.loadAndResultView);
			loadAndResultView.init(this, "正在加载经营范围信息...", listView);
			//初始化数据
			DataTask task=new DataTask();
			// The loading view starts before the request and is stopped first in onPostExecute,
			// whatever the outcome.
			loadAndResultView.showAndStart();
			task.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked.
		if(resultCode==SelectShopKeywordActivity.RESULT_CODE_SELECT_OK){
			Intent intent=new Intent();
			ids=data.getStringExtra("ids");
			names=data.getStringExtra("names");
			
			intent.putExtra("ids", ids);
			intent.putExtra("names", names);
			intent.putExtra("shopType", shopType);
			intent.putExtra("shopTypeName", shopTypeName);
			
			setResult(RESULT_CODE_SELECT_OK, intent);
			finish();
		}else{
			// In direct mode this activity has no list of its own, so leaving the keyword picker
			// without a selection closes it too; in list mode the user stays on the list.
			if(StringUtil.stringNotNull(SelectShopTypeActivity.this.getIntent().getStringExtra("shopType"))){
				finish();
			}
		}
	}
	
	public int getResource(String imageName){
	    Context ctx=getBaseContext();
	    // getIdentifier returns 0 when no drawable has that name.
	    int resId=getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
	    return resId;
	}
	
	/**
	 * 异步请求数据获取经营范围信息
	 *
	 */
	class DataTask extends AsyncTask{
		List<Map<String,String>> loadedList=new ArrayList<Map<String,String>>();
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map=new HashMap<String, String>();
				map.put("parentId", "0");
				String json=HttpUtil.doPost(SelectShopTypeActivity.this,"shopType.do?method=findByParentId", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					loadedList.addAll(result.getResultList());
					return "success";
				}else{
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "查询分类信息失败";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			if(result.equals("success")){
				dataList.addAll(loadedList);
				// A successful but empty result shows the no-result message instead of the list.
				if(dataList.size()==0){
					loadAndResultView.showNoneResult("没有找到区域信息~");
				}else{
					adapter.notifyDataSetChanged();
				}
			}else{
				showTip(result);
			}
		}
	}
}
