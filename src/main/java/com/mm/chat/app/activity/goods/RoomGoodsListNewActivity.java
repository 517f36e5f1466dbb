/*
 * Shows the goods for one room, whose id comes from the "roomId" intent extra, in a list filled
 * from a server call. onCreate binds a SimpleAdapter to the shared dataList and starts a
 * GetGoodsTask. The task posts roomId to the findRoomGoods endpoint and collects the result rows
 * into its own list. Its onPostExecute then copies those rows into dataList and refreshes the
 * adapter, or shows the empty view and a tip. Each row's getView fills in the image, prices,
 * delivery tip and seller type from the row map, and opens GoodsInfoNewActivity with the row's id
 * on click.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomGoodsListNewActivity extends BaseActivity {
	AsyncLoader loader;
	ListView listView;
	SimpleAdapter adapter = null;
	List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();

	LinearLayout contentNoResult;
	String searchValue = null;
	String roomId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate returns true, setup stops here, so no layout, adapter or task is
		// created.
		if (checkCreate()) {
			return;
		}
		this.roomId = this.getIntent().getStringExtra("roomId");

		setContentView(R.layout.room_goods_list_new);

		this.contentNoResult = (LinearLayout) findViewById(R.id.contentNoResult);

		// 获取标题
		this.getIntent().getStringExtra("title");

		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		
		listView = (ListView) findViewById(R.id.listView);
		// The adapter binds goodsName, createDateStr and comment by key to the three text views;
		// every other field of the row is set by hand in getView below.
		adapter = new SimpleAdapter(this, dataList,
				R.layout.app_find_new_list_goods_render, new String[] { "goodsName", "createDateStr", "comment" },
				new int[] { R.id.txtGoodsName, R.id.txtCreateDate, R.id.txtComment }) {

				@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view =  super.getView(position, convertView, parent);

				// The row map is read from dataList at the same position the adapter used, so
				// dataList may only change together with notifyDataSetChanged, as onPostExecute
				// does.
				final Map<String, String> map = dataList.get(position);


					ImageView imgGoods = (ImageView) view.findViewById(R.id.imgGoods);
					// Only the first entry of a comma-separated logo value is requested, e.g.
					// "12,13" loads the image with id 12.
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
							+ map.get("logo").split(",")[0], imgGoods);

				setTextView(R.id.txtGoodsPrice, "￥" + map.get("price"), view);
				TextView txtGoodsOldPrice =  (TextView) view.findViewById(R.id.txtGoodsOldPrice);
				txtGoodsOldPrice.setText("￥" + map.get("oldPrice"));
				// The strike-through flag is OR-ed into the paint's current flags, so any flags
				// already set are kept.
				txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				//送货方式
				String sendType = this.getSendType(map);
				setTextView(R.id.txtSendTip, sendType, view);
				TextView txtType =  (TextView) view.findViewById(R.id.txtType);
				// A missing or non-numeric shopId lands in the catch and is shown exactly like
				// shopId <= 0, as 个人 with the gray style.
				try {
					int shopId = Integer.parseInt(map.get("shopId"));
					if (shopId > 0) {
						txtType.setText("商家");
						txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange_normal));
						txtType.setTextColor(getResources().getColor(R.color.white));
					} else {
						txtType.setText("个人");
						txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
						txtType.setTextColor(getResources().getColor(R.color.gray_text));
					}
				} catch (Exception e) {
					txtType.setText("个人");
					txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
					txtType.setTextColor(getResources().getColor(R.color.gray_text));
				}
				
				
				setTextView(R.id.txtShopName, map.get("shopName"), view);
				setTextView(R.id.txtViewCount, "人气：" + map.get("viewCount"), view);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							Intent intent = new Intent(RoomGoodsListNewActivity.this, GoodsInfoNewActivity.class);
							intent.putExtra("goodsId", map.get("id"));
							startActivity(intent);
					}
				});
				return view;
			}
			// Missing or unparsable fields count as 0. Examples: fee 0 and post 0 give 免配送费; fee 1
			// gives 10元配送 whatever post is; fee 0 and post 1 give 快递到付; fee 0 and post -1 fall
			// through to 配送员专送.
			private String getSendType(Map<String, String> goods) {
				int sendTypeFee = 0;
				int sendTypePost = 0;
				try {
					sendTypeFee = Integer.parseInt(goods.get("sendTypeFee"));
				} catch (Exception e) {}
				try {
					sendTypePost = Integer.parseInt(goods.get("sendTypePost"));
				} catch (Exception e) {}
				if (sendTypeFee == 0 && sendTypePost == 0) {
					return "免配送费";
				}
				String sendType = sendTypeFee > 0 ? "10元配送" : sendTypePost > 0 ? "快递到付" : "配送员专送";
				return sendType;
			}
		};
		listView.setAdapter(adapter);

		// 加载商品信息
		GetGoodsTask task = new GetGoodsTask();
		this.showWaitTranslate("正在加载商品信息...", task);
		task.execute();
	}

	/**
	 * Same mapping as the adapter's helper: both fields at 0 give the free-delivery text,
	 * otherwise fee is checked before post.
	 */
	private String getSendType(Map<String, String> goods) {
		int sendTypeFee = 0;
		int sendTypePost = 0;
		try {
			sendTypeFee = Integer.parseInt(goods.get("sendTypeFee"));
		} catch (Exception e) {}
		try {
			sendTypePost = Integer.parseInt(goods.get("sendTypePost"));
		} catch (Exception e) {}
		if (sendTypeFee == 0 && sendTypePost == 0) {
			return "免配送费";
		}
		String sendType = sendTypeFee > 0 ? "10元配送" : sendTypePost > 0 ? "快递到付" : "配送员专送";
		return sendType;
	}

	// 获取商品信息
	class GetGoodsTask extends com.mm.chat.app.thread.AsyncTask {
		/**
		 * Holds the rows from one run of the task; a new task is created for each load, so it
		 * starts empty.
		 */
		List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();

		@Override
		public String doInBackground(String[] params) {
			// Returns "success" as a marker that onPostExecute compares against. Any other return
			// is a message shown to the user: either the server's own message, or a fixed failure
			// text when the request or parsing throws.
			try {
				Map<String, String> params2 = new HashMap<String, String>();
				params2.put("roomId", roomId);
				
				String json = HttpUtil.doPost(RoomGoodsListNewActivity.this, "room.do?method=findRoomGoods", params2);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					// dataList is the adapter's own list, so it is cleared and refilled in place
					// in onPostExecute rather than replaced.
					loaded.addAll(result.getResultList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取商品信息失败";
			}
		}

		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				dataList.clear();
				dataList.addAll(loaded);
				// An empty successful result hides the list and shows contentNoResult; the adapter
				// is still notified, so any earlier rows are dropped from view.
				if (dataList != null && dataList.size() > 0) {
					listView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.GONE);
					contentNoResult.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			} else {
				listView.setVisibility(View.GONE);
				contentNoResult.setVisibility(View.VISIBLE);
				showTip(result);
			}
		}
	}

}
