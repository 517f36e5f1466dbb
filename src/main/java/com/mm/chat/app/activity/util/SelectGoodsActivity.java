/*
 * Loads the current user's goods with one findByCurrentUser request on open and copies them into
 * dataList. The SimpleAdapter binds each row's name, while getView adds the cover image, the price
 * and a click handler. A tap returns result code 10035454 with the row's id, name and first logo
 * id, then closes the screen. LoadAndResultView covers the list while loading and shows an empty
 * or failure message afterwards.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择商品：列出当前用户的商品，点选后以 10035454 返回 goodsId、goodsName、goodsLogo
 */
public class SelectGoodsActivity extends BaseActivity {

	ListView listView;
	AsyncLoader loader;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place, never
	 * replaced.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter;
	LoadAndResultView loadAndResultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (checkCreate()) return;
		setContentView(R.layout.public_goods_select);

		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.public_goods_select_list_render,
				new String[] { "goodsName" }, new int[] { R.id.txtGoodsName }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView binds goodsName; the image, price and click handler are set again
				// on every call, recycled views included.
				View v = super.getView(position, convertView, parent);
				final Map<String, String> map = dataList.get(position);
				// logo may hold several comma-separated ids; the first one is the cover.
				final String logo = map.get("logo") == null ? "" : map.get("logo").split(",")[0];
				// Built from serverUrl plus the first id, e.g. logo "7,8" requests id=7.
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + logo,
						(ImageView) v.findViewById(R.id.imgLogo));
				setTextView(R.id.txtPrice, "￥" + map.get("price"), v);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.putExtra("goodsId", map.get("id"));
						intent.putExtra("goodsName", map.get("goodsName"));
						// The single cover id is returned, not the whole logo list.
						intent.putExtra("goodsLogo", logo);
						setResult(10035454, intent);
						finish();
					}
				});
				return v;
			}
		};
		listView.setAdapter(adapter);

		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载商品信息...", listView);
		loadAndResultView.showAndStart();
		new DataTask().execute();
	}

	class DataTask extends AsyncTask {
		/**
		 * Stays null unless the reply succeeds, and getResultList may also give null, which
		 * onPostExecute treats as an empty list.
		 */
		List<Map<String, String>> list = null;

		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json = HttpUtil.doPost(SelectGoodsActivity.this, "goods.do?method=findByCurrentUser", map);
				ActionResult res = ToolUtil.parseResult(json);
				if (res.isSuccess()) {
					list = res.getResultList();
					return "success";
				}
				return res.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// "error" marks an exception and is kept apart from server messages, which become a
			// tip.
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			if (result.equals("success")) {
				dataList.clear();
				if (list != null) {
					dataList.addAll(list);
				}
				// An empty success shows the empty message instead of the list.
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到商品信息~");
				} else {
					adapter.notifyDataSetChanged();
				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载商品信息失败！");
			} else {
				// A server message leaves the load view hidden and shows only the tip.
				showTip(result);
			}
		}
	}
}
