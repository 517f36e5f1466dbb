/*
 * Lists a shop's notices page by page in an auto-loading list, with an add button shown only in
 * manager mode. onCreate reads the manager flag and shop id from the intent and binds each row's
 * title, content and createDateStr to the row layout. getData fetches one page of ten from the
 * server and adds the short date to each row. A successful add reloads the list.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopNoticeListActivity extends BaseActivity {
	
	AutoLoadListView listView;
	SimpleAdapter adapter = null;
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	boolean isManager = false;
	AsyncLoader loader;
	String shopId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate reports true, setup stops before the layout is set.
		if(checkCreate()) return ;
		isManager = getIntent().getBooleanExtra("isManager", false);
		setContentView(R.layout.shop_notice_list);
		// ShopManagerActivity opens this screen with isManager set to true, so only that path
		// shows the add button.
		if(isManager){
			findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
		}
		shopId = getIntent().getStringExtra("shopId");
		loader = new AsyncLoader(this,R.drawable.default_image_01,true);
		listView = (AutoLoadListView)findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.shop_notice_list_render,
				new String[]{"title","content","createDateStr"},
				new int[]{R.id.txtTitle,R.id.txtContent,R.id.txtCreateDate}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are filled only by SimpleAdapter's default binding from the three keys
				// above.
				View view = super.getView(position, convertView, parent);
				Map<String,String> map = dataList.get(position);
				
				return view;
			}
		};
		listView.setLoadingText("正在加载公告列表...");
		// The list shares dataList with the adapter; the page data comes from the getData override
		// below.
		listView.init(this, dataList, adapter);
	}
	
	
	/**
	 * 添加公告
	 * @param view
	 */
	public void addNotice(View view){
		Intent intent = new Intent(this,AddShopNoticeActivity.class);
		// Reads shopId from the intent again, which gives the same value as the shopId field.
		intent.putExtra("shopId", getIntent().getStringExtra("shopId"));
		startActivityForResult(intent, 100);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 公告已添加，刷新列表
		if(resultCode==AddShopNoticeActivity.RESULT_CODE_ADD_SUCCESS){
			listView.reload();
		}
	}
	
	@Override
	public List getData(int pageIndex) {
		try{
			Map<String,String> map = new HashMap<String,String>();
			// Ten rows per page, with the page number passed through as the server's page
			// parameter.
			map.put("rows", "10");
			map.put("page", pageIndex+"");
			map.put("shopId", shopId);
			String json = HttpUtil.doPost(this, "shopNotice.do?method=find", map);
			ActionResult result = ToolUtil.parseResultForPage(json);
			// The total is set only from the first page, so fetching later pages does not change
			// it.
			if(pageIndex==1){
				listView.setTotal(result.getTotal());
			}
			List<Map<String,String>> resultList = result.getResultList();
			if(resultList==null||resultList.size()<=0){
				
			}else{
				for(Map<String,String> m:resultList){
					// Adds a display key: a createDate in yyyy-MM-dd HH:mm:ss form becomes just
					// its yyyy-MM-dd part.
					m.put("createDateStr", ToolUtil.convertTime(m.get("createDate"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
				}
			}
			// A null or empty page is returned as it is.
			return resultList;
		}catch(Exception e){
			e.printStackTrace();
		}
		// Any failure gives null to the list instead of throwing.
		return null;
	}

}
