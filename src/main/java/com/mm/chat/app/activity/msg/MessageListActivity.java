/*
 * Shows a paged, auto-loading list of messages, filtered by the message type id passed in the
 * launching intent. getData posts the page number, region and type to the server, adds display
 * strings to each returned row and hands the rows back. The adapter picks a render class for each
 * row by its "type" value and uses that render's view as the row. Tapping a row copies all of its
 * fields into an intent for MessageInfoActivity.
 */
package com.mm.chat.app.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends BaseActivity {

	AutoLoadListView listView;

	// 列表对象
	SimpleAdapter adapter = null;
	// 数据
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/**
	 * Starts as "", but onCreate replaces it with the intent extra, which is null when the intent
	 * does not carry "msgTypeId"; it is sent to the server unchanged.
	 */
	String msgTypeId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.message_list);

		this.msgTypeId = getIntent().getStringExtra("msgTypeId");

		// 绑定控件
		listView = (AutoLoadListView) this.findViewById(R.id.listView);

		// The from/to arrays are empty, so SimpleAdapter binds nothing itself. getView ignores
		// convertView and builds a new render on every call, so each row gets fresh views and
		// listeners.
		adapter = new SimpleAdapter(this, dataList, R.layout.app_message_list_render, new String[] {}, new int[] {}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				Map<String, String> map = MessageListActivity.this.dataList.get(position);

				// Every row must carry "type", or this throws. Unknown types fall back to the
				// normal render.
				if (map.get("type").equals("1") || map.get("type").equals("2")) {
					MessageNormalRender render = new MessageNormalRender(MessageListActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("3")) {
					MessageErShouRender render = new MessageErShouRender(MessageListActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("4") || map.get("type").equals("5")) {
					MessageQiuGouRender render = new MessageQiuGouRender(MessageListActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("6")) {
					MessageJiaoyouRender render = new MessageJiaoyouRender(MessageListActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("7")) {
					MessageZhaopinRender render = new MessageZhaopinRender(MessageListActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("8")) {
					MessageQiuzhiRender render = new MessageQiuzhiRender(MessageListActivity.this, map);
					view = render.getView();
				} else if (map.get("type").equals("9")) {
					MessageZufangRender render = new MessageZufangRender(MessageListActivity.this, map);
					view = render.getView();
				} else {
					MessageNormalRender render = new MessageNormalRender(MessageListActivity.this, map);
					view = render.getView();
				}
				view.setClickable(true);
				
				// This replaces the render's empty listener, so every row opens the detail screen.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toMsgInfo(map);
					}
				});
				return view;
			}
		};

		listView.setLoadingText("正在加载信息列表...");
		// The list view receives the same dataList instance the adapter reads by position, so both
		// must keep sharing one list.
		listView.init(this, dataList, adapter);

	}

	/**
	 * Every key of the row becomes a string extra, including the derived createDateStr,
	 * pingCountStr and zanCountStr added in getData.
	 */
	private void toMsgInfo(Map<String, String> data){
		Intent it = new Intent(this,MessageInfoActivity.class);
		Iterator<String> it2 = data.keySet().iterator();
		while (it2.hasNext()){
			String k = it2.next();
			String v = data.get(k);
			it.putExtra(k, v);
		}
		startActivity(it);
	}
	
	/**
	 * Page 1 counts as the first page, since only then is the server's total passed to the list
	 * view. Null is returned both when the result is not successful and when any exception is
	 * thrown.
	 */
	@Override
	public List<Map<String, String>> getData(int page) {
		// 先设置查询条件
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", page + "");
			// Pages are requested ten rows at a time.
			params.put("rows", "10");

			params.put("province", DataUtil.getString(this, SysConstant.provinceKey));
			params.put("city", DataUtil.getString(this, SysConstant.cityKey));
			// Region names come from values stored through DataUtil, while the ids come from
			// static fields on SysConstant.
			params.put("provinceId", SysConstant.selectProvinceId);
			params.put("cityId", SysConstant.selectCityId);

			params.put("msgTypeId", msgTypeId);
			String json = HttpUtil.doPost(this, "msgInfo.do?method=findList",
					params);

			ActionResult result = ToolUtil.parseResultForPage(json);
			if (result.isSuccess()) {
				if (page == 1) {
					listView.setTotal(result.getTotal());
				}
				// Rows are changed in place before they are returned. createDate is formatted with
				// the given pattern, and the counts are wrapped for display, e.g. pingCount "3"
				// becomes "评论(3)" and zanCount "0" becomes "赞(0)". The renders read these derived
				// keys, not the raw counts.
				for (Map<String, String> map : result.getResultList()) {
					String createDateStr = ToolUtil.timeToStr(
							map.get("createDate"), "yyyy-MM-dd HH:mm:ss");
					map.put("createDateStr", createDateStr);
					map.put("pingCountStr", "评论(" + map.get("pingCount") + ")");
					map.put("zanCountStr", "赞(" + map.get("zanCount") + ")");
				}

				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
