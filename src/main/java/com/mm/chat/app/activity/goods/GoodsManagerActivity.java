/*
 * Lists the goods of the shop given by the shopId intent extra and lets the owner delete, edit or
 * set buy options for each item. Rows are paged through getData into dataList, and the adapter
 * wires each row's buttons to that row's map. The add and update screens are started for a result,
 * and onActivityResult reloads the list when either reports success. DeleteTask reloads it after a
 * successful delete.
 */
package com.mm.chat.app.activity.goods;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品管理Activity
 */
public class GoodsManagerActivity extends BaseActivity {
	AutoLoadListView listView;
	AsyncLoader loader;
	SimpleAdapter adapter = null;
	/**
	 * Row maps from getData, each extended with priceStr and area. The adapter also reads id,
	 * price, goodsCount and logo from the same map.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.goods_manager);
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		listView = (AutoLoadListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList,
				R.layout.goods_manager_list_render, new String[] { "goodsName",
						"priceStr", "desc", "viewCount" }, new int[] {
						R.id.txtGoodsName, R.id.txtPrice, R.id.txtDesc,
						R.id.txtViewCount }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Made final so the click listeners below capture this row's map. The listeners
				// are set again each time a recycled view is bound, so they always match the
				// current position.
				final Map<String, String> map = dataList.get(position);
				v.findViewById(R.id.btnDel).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Deletion runs only after the user confirms in the dialog.
								GoodsManagerActivity.this.showDialog("提示",
										"确定要删除此商品吗？", new onDialogClick() {

											@Override
											public void onClick() {
												DeleteTask task = new DeleteTask(
														map.get("id"));
												showWaitTranslate("正在删除商品信息...",
														task);
												task.execute();
											}
										});
							}
						});
				v.findViewById(R.id.btnUpdate).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent it = new Intent(
										GoodsManagerActivity.this,
										GoodsUpdateActivity.class);
								it.putExtra("goodsId", map.get("id"));
								// Request code 100 is shared with toAdd; onActivityResult checks
								// only the result code.
								startActivityForResult(it, 100);
							}
						});
				v.findViewById(R.id.btnBuyOption).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent it = new Intent(
										GoodsManagerActivity.this,
										AddGoodsBuyOptionActivity.class);
								it.putExtra("goodsId", map.get("id"));
								it.putExtra("price", map.get("price"));
								it.putExtra("depotCount",
										map.get("goodsCount"));
								startActivity(it);
							}
						});


				// logo may hold several comma separated file ids; only the first is used as the
				// row thumbnail.
				String logoStr = map.get("logo");
				String[] logos = logoStr.split(",");
				loader.displayImage(
						SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
								+ logos[0], (ImageView) v
								.findViewById(R.id.imgLogo));
				return v;
			}
		};
		listView.setLoadingText("正在加载商品列表...");
		listView.init(this, dataList, adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a closed screen that reported nothing, leaves the list as
		// it is.
		if(resultCode==AddGoodsActivity.RESULT_CODE_ADD_SUCCESS||resultCode==GoodsUpdateActivity.RESULT_CODE_UPDATE_SUCCESS){
			listView.reload();
		}
	}

	public void toAdd(View v) {
		Intent it = new Intent(GoodsManagerActivity.this,
				AddGoodsActivity.class);
		this.startActivityForResult(it, 100);
	}

	@Override
	public List getData(int type) {
		try {
			Map<String, String> getParam = new HashMap<String, String>();
			getParam.put("rows", "10");
			getParam.put("page", type + "");
			getParam.put("shopId",
					getIntent().getStringExtra("shopId"));
			String str = HttpUtil.doPost(this, "goods.do?method=findByShopId",
					getParam);
			ActionResult ar = ToolUtil.parseResult(str);
			if (type == 1) {
				this.listView.setTotal(ar.getResultList().size());
			}
			List<Map<String, String>> list = ar.getResultList();
			if (list != null && list.size() > 0) {
				for (Map<String, String> m : list) {
					m.put("priceStr", "￥" + m.get("price"));
					m.put("area", m.get("cityName") + " " + m.get("disName"));
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	Dialog dialog;

	/**
	 * Deletes one goods item by id on the server. onPostExecute hides the wait indicator and
	 * reloads the list only on success; otherwise it shows the server message or the fallback
	 * text.
	 */
	class DeleteTask extends AsyncTask {
		String goodsId;

		public DeleteTask(String goodsId) {
			super();
			this.goodsId = goodsId;
		}

		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> getParam = new HashMap<String, String>();
				getParam.put("goodsId", goodsId);
				String str = HttpUtil.doPost(GoodsManagerActivity.this,
						"goods.do?method=doDelete", getParam);
				ActionResult ar = ToolUtil.parseResult(str);
				if (ar.isSuccess()) {
					return "success";
				} else {
					return ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "删除失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("删除成功");
			listView.reload();
			} else {
				showTip(result);
			}
		}
	}
}
