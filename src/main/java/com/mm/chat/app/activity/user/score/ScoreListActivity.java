/*
 * Shows the user's score history as a paged list. onCreate binds dataList to a SimpleAdapter that
 * maps createDateStr, desc and scoreStr onto each row's text views, and hands both to
 * AutoLoadListView, which asks getData for pages by number. getData posts the page number and a
 * page size of 10 to the find endpoint and stores the total from the first page. It then adds the
 * two display fields to each returned row.
 */
package com.mm.chat.app.activity.user.score;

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

public class ScoreListActivity extends BaseActivity {
	AutoLoadListView listView;
	SimpleAdapter adapter = null;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	AsyncLoader loader;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.score_list);
		loader = new AsyncLoader(this, R.drawable.user_head_normal, true);
		listView = (AutoLoadListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.score_list_render,
				new String[] { "createDateStr", "desc", "scoreStr" },
				new int[] { R.id.txtCreateDate, R.id.txtDesc, R.id.txtScore }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final Map<String, String> m = dataList.get(position);
				return view;
			}
		};
		listView.setLoadingText("正在加载金币明细列表...");
		listView.init(this, dataList, adapter);
	}

	/**
	 * Returns null when the request, parsing or row formatting throws. Otherwise it returns the
	 * server's list, which may itself be null or empty.
	 */
	public List getData(int page) {
		List<Map<String, String>> list = null;
		try {
			Map<String, String> h = new HashMap<String, String>();
			h.put("rows", "10");
			h.put("page", "" + page);
			String json = HttpUtil.doPost(this, "userScore.do?method=find", h);
			ActionResult ar = ToolUtil.parseResultForPage(json);
			if (page == 1)
				listView.setTotal(ar.getTotal());
			list = ar.getResultList();
			if (list != null && list.size() > 0) {
				for (Map<String, String> map : list) {
					String createDate = map.get("createDate");
					// Turns the server's full timestamp into a shorter month, day, hour and minute
					// form without leading zeros.
					map.put("createDateStr", ToolUtil.convertTime(createDate,
							"yyyy-MM-dd HH:mm:ss", "M月d日 H时m分"));

					// Any type other than "jia" counts as a deduction: a score of 50 shows as
					// "+50" for jia and "-50" otherwise. A row with no type throws here, which
					// sends the whole page to the null return.
					String sign = "+";
					if (!map.get("type").equals("jia")) {
						sign = "-";
					}
					map.put("scoreStr", sign + map.get("score"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}
}
