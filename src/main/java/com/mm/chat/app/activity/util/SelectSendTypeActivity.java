/*
 * Lets the user pick one or more send types from a list fetched from the server, then returns them
 * to the caller. onCreate binds a SimpleAdapter to dataList. DataTask then posts to
 * shop.do?method=getSendTypeList and fills dataList on the UI thread. Tapping a row toggles its
 * position in selectIndex, which both the row's check icons and the count on the confirm button
 * read. submit joins the picked entries into the result intent and finishes with
 * RESULT_CODE_SELECT_OK.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectSendTypeActivity extends BaseActivity {
	
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	ListView listView;
	SimpleAdapter adapter;
	/**
	 * Positions into dataList, kept in tap order; submit joins keys and values in this same order.
	 */
	List<Integer> selectIndex=new ArrayList<Integer>();
	public static final int RESULT_CODE_SELECT_OK=10006546;
	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载布局
		setContentView(R.layout.public_select_send_type_list);
		listView=(ListView)findViewById(R.id.listView);
		//listview点击事件
		adapter=new SimpleAdapter(this, dataList, R.layout.public_select_send_type_list_render, new String[]{"value"}, new int[]{R.id.txtDesc}){
			
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view= super.getView(position, convertView, parent);
				final int index=position;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The boxed Integer makes remove(Object) drop this value; remove(int)
						// would instead treat index as a list position.
						if(selectIndex.contains(new Integer(index))){
							selectIndex.remove(new Integer(index));
						}else{
							selectIndex.add(new Integer(index));
						}
						if(selectIndex.size()>0){
							setTextView(R.id.txtOk, "确     定（"+selectIndex.size()+"）");
						}else{
							setTextView(R.id.txtOk, "确     定");
						}
						// Redraws the visible rows so getView reads selectIndex again and swaps
						// the check icons.
						adapter.notifyDataSetChanged();
					}
				});
				// Both icons are hidden first because convertView may be a recycled row still
				// showing another position's state.
				view.findViewById(R.id.ckNormal).setVisibility(View.GONE);
				view.findViewById(R.id.ckSelected).setVisibility(View.GONE);
				if(selectIndex.contains(new Integer(index))){
					view.findViewById(R.id.ckSelected).setVisibility(View.VISIBLE);
				}else{
					view.findViewById(R.id.ckNormal).setVisibility(View.VISIBLE);
				}
				return view;
			}
		};
		//渲染listView
		listView.setAdapter(adapter);
		//数据展示
		DataTask task=new DataTask();
		task.execute();
	}
	
	public void submit(View view){
		if(selectIndex.size()>0){
			String keys="";
			String values="";
			for(int i=0;i<selectIndex.size();i++){
				// Keys are joined with an ASCII comma and values with a full-width comma; for
				// example, taps on positions 2 then 0 give keys "k2,k0," before trimming.
				keys+=dataList.get(selectIndex.get(i)).get("key")+",";
				values+=dataList.get(selectIndex.get(i)).get("value")+"，";
			}
			// Drops the trailing separator; both separators are one character, and at least one
			// entry was added, so neither string is empty here.
			keys=keys.substring(0,keys.length()-1);
			values=values.substring(0,values.length()-1);
			Intent intent=new Intent();
			intent.putExtra("keys", keys);
			intent.putExtra("values", values);
			setResult(RESULT_CODE_SELECT_OK, intent);
			finish();
		}else{
			showTip("请选择配送方式");
		}
	}
	
	/**
	 * 数据展示
	 *
	 */
	class DataTask extends AsyncTask{
		List<Map<String,String>> loadedList;
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map=new HashMap<String, String>();
				String json=HttpUtil.doPost(SelectSendTypeActivity.this,"shop.do?method=getSendTypeList", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// dataList backs the adapter, so it is only changed in onPostExecute,
					// where the adapter is told of the change.
					loadedList=result.getResultList();
					return "success";
				}else{
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取配送方式失败";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				dataList.clear();
				dataList.addAll(loadedList);
				adapter.notifyDataSetChanged();
			}else{
				showTip(result);
			}
		}
	}
}
