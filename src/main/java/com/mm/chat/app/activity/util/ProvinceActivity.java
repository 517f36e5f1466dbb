/*
 * Lists provinces fetched from the server as top-level areas (parent id "0") and returns the
 * user's choice to the caller. The intent extra "level" decides the flow. Level 1, the default,
 * returns the province id and name at once. Any other level opens `CityActivity` with the province
 * as parent and, when that returns the success code, merges the province fields with the city,
 * district and street fields it sends back. `DataTask2` posts the request in the background and
 * swaps the rows into `dataList`, the `SimpleAdapter`'s backing list, on the UI thread. Each row
 * map is read by its "id" and "name" keys.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvinceActivity extends BaseActivity {
	ListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	/**
	 * Used both as this activity's result code and to recognise a successful pick coming back from
	 * `CityActivity`.
	 */
	public static final int RESULT_CODE_SELECT_SUCCESS = 101010;

	LoadAndResultView loadAndResultView = null;

	/**
	 * Kept from the click because the `CityActivity` result carries only the lower-level fields;
	 * `onActivityResult` adds these two.
	 */
	String selectProvinceId;
	String selectProvinceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_province_select);
		listView = (ListView) findViewById(R.id.listView);

		adapter = new SimpleAdapter(this, dataList, R.layout.public_province_select_render,
				new String[] { "name" }, new int[] { R.id.txtDesc }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A fresh listener is set on every bind, capturing `position`, so a recycled row
				// acts on its current position.
				View view = super.getView(position, convertView, parent);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final int index = position;
						Map<String, String> map = dataList.get(index);

						// A missing "level" reads as 1 and returns immediately; any other value
						// goes down one level.
						if (getIntent().getIntExtra("level", 1) == 1) {
							Intent data = new Intent();
							data.putExtra("provinceId", map.get("id"));
							data.putExtra("provinceName", map.get("name"));
							setResult(RESULT_CODE_SELECT_SUCCESS, data);
							finish();
						} else {
							Intent intent = new Intent(ProvinceActivity.this, CityActivity.class);
							// The extra is present in this branch, since a missing one read as 1
							// above, so the default 2 is never used.
							intent.putExtra("level", getIntent().getIntExtra("level", 2));
							intent.putExtra("parentId", map.get("id"));
							intent.putExtra("parentName", map.get("name"));

							selectProvinceId = map.get("id");
							selectProvinceName = map.get("name");

							// `onActivityResult` does not check request code 100; the result code
							// alone decides.
							startActivityForResult(intent, 100);
						}
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);

		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载省份信息...", listView);

		DataTask2 task = new DataTask2();
		// The loading view is shown before `execute` so it is visible while the request runs.
		loadAndResultView.showAndStart();
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A back press or other result code leaves this activity open for another choice.
		if (resultCode == RESULT_CODE_SELECT_SUCCESS && data != null) {
			Intent result = new Intent();
			result.putExtra("provinceId", selectProvinceId);
			result.putExtra("provinceName", selectProvinceName);
			result.putExtra("cityId", data.getStringExtra("cityId"));
			result.putExtra("cityName", data.getStringExtra("cityName"));
			result.putExtra("disId", data.getStringExtra("disId"));
			result.putExtra("disName", data.getStringExtra("disName"));
			result.putExtra("streetId", data.getStringExtra("streetId"));
			result.putExtra("streetName", data.getStringExtra("streetName"));
			setResult(RESULT_CODE_SELECT_SUCCESS, result);
			finish();
		}
	}

	// 从服务器获取省份信息
	class DataTask2 extends AsyncTask<String, Integer, String> {
		// Filled in the background and handed to the adapter's list on the UI thread.
		private final List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();

		@Override
		protected String doInBackground(String... arg0) {
			try {

				// 请求服务器
				Map<String, String> params = new HashMap<String, String>();
				params.put("parentId", "0");

				String result = HttpUtil.doPost(ProvinceActivity.this,
						"areaInfo.do?method=getAreaByParentId", params);
				// 解析返回结果
				ActionResult actionResult = ToolUtil.parseResult(result);
				if (actionResult.isSuccess()) {
					for (Map<String, String> map : actionResult.getResultList()) {
					}
					// Rows go into the task's own list on the background thread; `dataList` is
					// changed only in `onPostExecute`.
					loaded.addAll(actionResult.getResultList());

					return "success";
				} else {
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// This marker lets `onPostExecute` tell an exception apart from a server failure
				// message.
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// Runs on every outcome. After a failure `loaded` is empty, so the list is cleared.
			ProvinceActivity.this.dataList.clear();
			ProvinceActivity.this.dataList.addAll(loaded);
			adapter.notifyDataSetChanged();
			// Success with no rows shows a "no areas found" notice, "error" shows a load-failure
			// notice, and any other string is the server's message, shown as a tip.
			if (result.equals("success")) {
				if (ProvinceActivity.this.dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到区域信息~");
				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载区域信息失败！");
			} else {
				showTip(result);
			}
		}
	}
}
