/*
 * Shows the message types as a grid and, when a type is tapped, loads that type's form fields
 * before opening AddMessageFormActivity. The grid is backed by dataList. It is filled first from
 * the cached "findAll" response and then replaced by DataTask's fresh server response, which also
 * overwrites the cache. Tapping a cell runs GetFormTask, which stores the fields and their
 * distinct groups in AddMessageFormActivity's static formList and groupList. Those two fields must
 * be set before startActivity, because the next screen reads them instead of intent extras.
 */
package com.mm.chat.app.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMessageActivity extends BaseActivity {

	/**
	 * Backing list of the adapter; each map supplies "name" for the label, "icon" for the image
	 * URL and "id" for the form request, and every change to it is followed by
	 * notifyDataSetChanged.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;

	GridView gridView;
	AsyncLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate())
			return;
		setContentView(R.layout.add_msg);

		gridView = (GridView) findViewById(R.id.gridView);
		loader = new AsyncLoader(AddMessageActivity.this, R.drawable.default_image_01, false);
		adapter = new SimpleAdapter(this, dataList, R.layout.add_msg_select_type_list_render,
				new String[] { "name" }, new int[] { R.id.txtName }) {
			// super.getView binds the "name" text; the icon and click listener are set again on
			// every bind, so a recycled cell always carries the listener and image of its current
			// row.
			public View getView(int position, View convertView, ViewGroup parent) {
				final Map<String, String> map = dataList.get(position);
				View v = super.getView(position, convertView, parent);
				ImageView img = (ImageView) v.findViewById(R.id.imgIcon);

				String url = map.get("icon");
				loader.displayImage(url, img);

				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GetFormTask task = new GetFormTask(map.get("id"), map.get("name"));
						// The wait indicator opened here is closed by hideWait in
						// GetFormTask.onPostExecute on every outcome.
						showWaitTranslate("正在初始化表单信息...", task);
						task.execute();

					}
				});

				return v;
			}

		};

		gridView.setAdapter(adapter);

		// The cache key is the request path itself, the same key DataTask writes on success, so a
		// previously fetched list shows at once before the network refresh.
		String str = DataUtil.getString(this, "msgType.do?method=findAll");
		ActionResult result = ToolUtil.parseResult(str);
		if (result.isSuccess()) {
			dataList.addAll(result.getResultList());
			adapter.notifyDataSetChanged();

		}

		DataTask task = new DataTask();
		task.execute();
	}

	/**
	 * Returns "success", "error" or the server's message, and onPostExecute picks the tip or list
	 * update from that string.
	 */
	class DataTask extends com.mm.chat.app.thread.AsyncTask {

		List<Map<String, String>> newList;

		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				String respString = HttpUtil.doPost(AddMessageActivity.this, "msgType.do?method=findAll", map);
				ActionResult result = ToolUtil.parseResult(respString);
				if (result.isSuccess()) {
					DataUtil.putString(AddMessageActivity.this, "msgType.do?method=findAll", respString);
					List<Map<String, String>> taskList = result.getResultList();
					if (taskList != null && taskList.size() > 0) {
						for (Map<String, String> task : taskList) {

						}
					}
					// newList is set only on success and read in onPostExecute only when the
					// result is "success", so it is never read while null.
					newList = new ArrayList<Map<String, String>>(result.getResultList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached only when an exception was thrown above; onPostExecute then shows its
			// generic load-failure tip.
			return "error";

		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals("success")) {
				dataList.clear();
				dataList.addAll(newList);
				adapter.notifyDataSetChanged();

			} else if (result.equals("error")) {
				showTip("加载信息分类失败！");
			} else {
				showTip(result);
			}

		}

	}

	/**
	 * Holds the tapped type's id for the request and its name, which is passed on as the next
	 * screen's title.
	 */
	class GetFormTask extends com.mm.chat.app.thread.AsyncTask {

		String msgTypeId = "";
		String formName = "";

		public GetFormTask(String msgTypeId, String formName) {
			this.msgTypeId = msgTypeId;
			this.formName = formName;
		}

		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("msgTypeId", msgTypeId);
				String respString = HttpUtil.doPost(AddMessageActivity.this, "msgType.do?method=findMsgTypeForm", map);

				ActionResult result = ToolUtil.parseResult(respString);
				if (result.isSuccess()) {
					// A fresh list replaces any fields left from a previously opened type before
					// the new ones are added.
					AddMessageFormActivity.formList = new ArrayList<Map<String, String>>();
					AddMessageFormActivity.formList.addAll(result.getResultList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Exceptions become a fixed message, which onPostExecute shows as-is via showTip.
				return "获取表单信息失败";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {

				// Collects each distinct "group" value in first-seen order; for example groups A,
				// A, B, A give [A, B].
				if (AddMessageFormActivity.formList != null && AddMessageFormActivity.formList.size() > 0) {
					List<String> groupList = new ArrayList<String>();
					for (Map<String, String> m : AddMessageFormActivity.formList) {
						if (!groupList.contains(m.get("group"))) {
							groupList.add(m.get("group"));
						}
					}

					AddMessageFormActivity.groupList = groupList;
					Intent intent = new Intent(AddMessageActivity.this, AddMessageFormActivity.class);

					// The form screen is opened at the first group, index 0 of groupList.
					intent.putExtra("groupIndex", 0);
					intent.putExtra("formName", formName);
					startActivity(intent);
				} else {
					showTip("没有获取到相应的表单信息");
				}

			} else {
				showTip(result);
			}

		}
	}
}
