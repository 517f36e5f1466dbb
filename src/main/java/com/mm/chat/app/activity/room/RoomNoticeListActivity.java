/*
 * Shows a room's notices as a paged list and lets managers open the add-notice screen. onCreate
 * binds dataList to a SimpleAdapter and hands both to the AutoLoadListView. getData fetches one
 * page of ten notices per call, records the total on page 1, and adds a short date to each row.
 * After AddRoomNoticeActivity reports success, the list is reloaded.
 */
package com.mm.chat.app.activity.room;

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

public class RoomNoticeListActivity extends BaseActivity {
	AutoLoadListView listView;
	AsyncLoader loader;
	SimpleAdapter adapter = null;
	/**
	 * Rows backing the adapter; in each map, the "content" and "createDateStr" keys fill the two
	 * text views of a row.
	 */
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	String roomId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate()) {
			return;
		}
		// Read before the layout is used, since only managers get the add button made visible.
		isManager = getIntent().getBooleanExtra("isManager",false);
		setContentView(R.layout.room_notice_list);
		if(isManager)
			this.findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
		roomId= this.getIntent().getStringExtra("roomId");
		loader = new AsyncLoader(this, R.drawable.default_image_01, true);
		listView = (AutoLoadListView) this.findViewById(R.id.listView);
		// The server does not send the "createDateStr" key; getData adds it to each row before the
		// rows are shown.
		adapter = new SimpleAdapter(this, dataList,
				R.layout.room_notice_list_render,
				new String[] { "content", "createDateStr" }, new int[] {
						R.id.txtContent, R.id.txtCreateDate }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				Map<String, String> map = dataList.get(position);
				return view;
			}
		};
		listView.setLoadingText("正在加载公告列表...");
		listView.init(this, dataList,adapter);
	}
	boolean isManager = false;
	public void addNotice(View view){
		Intent intent = new Intent(this,AddRoomNoticeActivity.class);
		intent.putExtra("roomId", this.getIntent().getStringExtra("roomId"));
		this.startActivityForResult(intent, 100);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checks only the result code, so any screen returning RESULT_CODE_ADD_SUCCESS triggers a
		// reload.
		if(resultCode == AddRoomNoticeActivity.RESULT_CODE_ADD_SUCCESS){
			listView.reload();
		}
	}
	@Override
	public List getData(int pageIndex) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("rows", "10");
			map.put("page", pageIndex + "");
			map.put("roomId", roomId);
			String json = HttpUtil.doPost(this,
					"roomNotice.do?method=find", map);
			ActionResult result = ToolUtil.parseResultForPage(json);
			// Only the first page sets the total, which the list keeps for later pages.
			if (pageIndex == 1) {
				listView.setTotal(result.getTotal());
			}
			List<Map<String, String>> ret = result.getResultList();
			if (ret != null && ret.size() > 0) {
				for (Map<String, String> m : ret) {
					// Cuts the timestamp to its date part, so a value in yyyy-MM-dd HH:mm:ss form
					// becomes its yyyy-MM-dd prefix.
					String createDate = m.get("createDate");
					String createDateStr = ToolUtil.convertTime(createDate,
							"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
					m.put("createDateStr", createDateStr);
				}
				return ret;
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
			}
		}
		return null;
	}
}
