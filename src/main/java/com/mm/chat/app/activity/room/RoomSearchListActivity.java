/*
 * Shows a paged list of nearby rooms that match either a keyword or a room type passed in the
 * launching intent. onCreate connects an AutoLoadListView to the shared dataList through a
 * SimpleAdapter. getData fetches one page of ten rooms from the server, adds display strings to
 * each row, and resets the list and total when loading page 1. notifyDataSet then rewrites the
 * header tips from total. Tapping a row opens either the chat screen or the room info screen,
 * depending on the row's isChat flag.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomSearchListActivity extends BaseActivity {

	AutoLoadListView listView;
	AsyncLoader loader;
	String roomType = "";
	String roomTypeName = "";
	String keyword = "";
	SimpleAdapter adapter = null;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/**
	 * Total match count reported by the server; it is set only when page 1 loads and is read by
	 * notifyDataSet.
	 */
	int total = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_search_list);
		roomType = getIntent().getStringExtra("roomType");
		keyword = getIntent().getStringExtra("keyword");
		roomTypeName = getIntent().getStringExtra("roomTypeName");

		if (StringUtil.stringNotNull(keyword)) {
			setTextView(R.id.txtleftTip, "正在为您搜索附近的：" + keyword);
		}
		// This check runs after the keyword check, so when both extras are present the room type
		// name is what the searching tip shows.
		if (StringUtil.stringNotNull(roomType)) {
			setTextView(R.id.txtleftTip, "正在为您搜索附近的：" + roomTypeName);
		}
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		listView = (AutoLoadListView) findViewById(R.id.listView);

		// The four keys are bound straight to text views; area, userCountStr and distanceStr do
		// not come from the server but are filled in by getData before rows reach the list.
		adapter = new SimpleAdapter(this, dataList, R.layout.app_default_page_new_list_render,
				new String[] { "name", "area", "userCountStr", "distanceStr" },
				new int[] { R.id.txtRoomName, R.id.txtArea, R.id.txtUserCount, R.id.txtDistance }) {

			public View getView(int position, View convertView, android.view.ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
				// The row is read from dataList rather than from the adapter, which works because
				// the adapter was built over the same list object.
				final Map<String, String> map = dataList.get(position);
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("logo"),
						imgLogo);

				if (StringUtil.stringNotNull(map.get("desc"))) {
					setTextView(R.id.txtDesc, map.get("desc"), view);
					view.findViewById(R.id.txtDesc).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.txtDesc).setVisibility(View.GONE);
				}

				if (StringUtil.stringNotNull(map.get("keywordName"))) {
					// The server sends keywords comma-separated; the replacement escapes the pipe
					// so that "a,b" is shown as "a | b".
					setTextView(R.id.txtKeywords, map.get("keywordName").replaceAll(",", " \\| "), view);
					view.findViewById(R.id.txtKeywords).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.txtKeywords).setVisibility(View.GONE);
				}
				// The badge shows only when isChating is exactly "1"; each branch sets visibility
				// explicitly because a recycled convertView may still carry another row's state.
				if (StringUtil.stringNotNull(map.get("isChating")) && map.get("isChating").equals("1")) {
					view.findViewById(R.id.btnTik).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.btnTik).setVisibility(View.GONE);
				}

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A row whose isChat is "1" goes straight to the talking screen and any
						// other value opens the room info screen; both pass only the room id.
						if (map.get("isChat").equals("1")) {
							Intent intent = new Intent(RoomSearchListActivity.this, RoomTalkingActivity.class);
							intent.putExtra("roomId", map.get("id"));
							startActivity(intent);
						} else {
							Intent intent = new Intent(RoomSearchListActivity.this, RoomInfoActivity.class);
							intent.putExtra("roomId", map.get("id"));
							startActivity(intent);
						}
					}
				});

				return view;
			};
		};

		listView.setLoadingText("正在加载评论信息...");
		listView.init(this, dataList, adapter);

	}

	/**
	 * Requests page pageIndex of rooms near the stored location, filtered by roomType and keyword,
	 * and returns the decorated rows, or null if the request or parsing throws.
	 */
	@Override
	public List getData(int pageIndex) {

		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("province", DataUtil.getString(this, SysConstant.provinceKey));
			map.put("city", DataUtil.getString(this, SysConstant.cityKey));
			map.put("provinceId", SysConstant.selectProvinceId);
			map.put("cityId", SysConstant.selectCityId);
			map.put("lat", SysConstant.currentLat + "");
			map.put("lng", SysConstant.currentLng + "");
			map.put("rows", "10");
			map.put("page", pageIndex + "");
			map.put("roomType", roomType);
			map.put("keyword", keyword);
			String json = HttpUtil.doPost(this, "room.do?method=getNearRoom", map);

			ActionResult result = ToolUtil.parseResultForPage(json);
			// Only the first page resets state: the list is emptied so a reload does not append to
			// old rows, and the total is stored for the header and the list view.
			if (pageIndex == 1) {
				total = result.getTotal();
				dataList.clear();
				listView.setTotal(result.getTotal());
			}
			List<Map<String, String>> resultList = result.getResultList();

			if (resultList != null && resultList.size() > 0) {

				// Derived display fields are added in place; for example, userCount "12" becomes
				// "12人", and area joins cityName and disName with no separator.
				for (Map<String, String> m : resultList) {
					m.put("userCountStr", m.get("userCount") + "人");
					m.put("distanceStr", ToolUtil.countDistance(m.get("distance")));
					m.put("area", m.get("cityName") + m.get("disName"));
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
				}
			}

			return resultList;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	@Override
	public void notifyDataSet() {

		super.notifyDataSet();
		// Unlike the opening tip, the room type name takes precedence over the keyword here, and
		// the right-hand count appears only when something was found.
		if (total > 0) {
			if (StringUtil.stringNotNull(roomTypeName)) {
				setTextView(R.id.txtleftTip, "搜索到“" + roomTypeName + "”相关群");
			} else if (StringUtil.stringNotNull(keyword)) {
				setTextView(R.id.txtleftTip, "搜索到“" + keyword + "”相关群");
			}
			setTextView(R.id.txtRightTip, "共" + total + "个群");
			findViewById(R.id.txtRightTip).setVisibility(View.VISIBLE);
		} else {
			if (StringUtil.stringNotNull(roomTypeName)) {
				setTextView(R.id.txtleftTip, "没有找到“" + roomTypeName + "”相关群");
			} else if (StringUtil.stringNotNull(keyword)) {
				setTextView(R.id.txtleftTip, "没有找到“" + keyword + "”相关群");
			}
		}
	}
}
