/*
 * Lists the goods posted in one room, given by the "roomId" extra, for the room's manager.
 * onCreate sets up a SimpleAdapter over dataList whose getView binds each row field by hand, then
 * starts GetGoodsTask, which fetches the room's goods and swaps them into dataList. Rows with
 * status "pay" get a review button that opens RoomGoodsShenheActivity with the row's data. When
 * that returns RESULT_CODE_SHENHE_SUCCESS, the list is fetched again. Tapping a row opens the
 * goods detail screen.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RoomGoodsManagerActivity extends BaseActivity {

	LinearLayout contentNoResult;
	ListView listView;
	SimpleAdapter adapter = null;
	AsyncLoader loader;
	
	/**
	 * Backing list shared with the adapter; it is cleared and refilled only in onPostExecute,
	 * followed by notifyDataSetChanged.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	
	String roomId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		roomId = getIntent().getStringExtra("roomId");
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		setContentView(R.layout.room_goods_manager);
		listView = (ListView) findViewById(R.id.listView);
		contentNoResult = (LinearLayout) findViewById(R.id.contentNoResult);
		// Empty from and to arrays mean super.getView only inflates or reuses the row layout;
		// every field is bound by hand below.
		adapter = new SimpleAdapter(this, dataList, R.layout.room_goods_manager_list_render, new String[] {}, new int[] {}) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final Map<String ,String> map = dataList.get(position);
				setTextView(R.id.txtGoodsName, map.get("goodsName"), view);	
				//设置时间
				setTextView(R.id.txtCreateDate, map.get("createDateStr"), view);
				setTextView(R.id.txtComment, map.get("comment"), view);
				ImageView imgGoods = (ImageView) view.findViewById(R.id.imgGoods);
				// "logo" holds comma-separated image ids and only the first is shown; for example
				// "12,15" loads image 12.
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("logo").split(",")[0], imgGoods);
				setTextView(R.id.txtGoodsPrice, "￥" + map.get("price"), view);
				TextView txtGoodsOldPrice = (TextView) view.findViewById(R.id.txtGoodsOldPrice);
				txtGoodsOldPrice.setText("￥" + map.get("oldPrice"));
				// The strike-through flag is OR'd into the paint's existing flags, so the flags
				// already set are kept.
				txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
				String sendType = getSendType(map);
				setTextView(R.id.txtSendTip, sendType, view);
				
				TextView txtType = (TextView) view.findViewById(R.id.txtType);
				// A shopId above 0 gets the merchant label and orange style; zero, negative,
				// missing or non-numeric values all end in the personal style through the else or
				// catch branch.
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
				setTextView(R.id.txtViewCount, "人气："+map.get("viewCount"), view);
				// The listener captures this row's map, so a tap opens the detail screen for this
				// row's goods id even after the view is reused.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v1) {
						Intent intent = new Intent(RoomGoodsManagerActivity.this, GoodsInfoNewActivity.class);
						//拼接参数
						intent.putExtra("goodsId", map.get("id"));
						startActivity(intent);
					}
				});
				
				TextView txtStatus = (TextView)view.findViewById(R.id.txtStatus);
				Button btnShenhe = (Button) view.findViewById(R.id.btnShenhe);
				// Hidden first because rows are recycled: a view last bound to a "pay" row would
				// otherwise keep its button.
				btnShenhe.setVisibility(View.GONE);
				if (map.get("roomGoodsStatus").equals("pay")) {
					txtStatus.setText("待审核");
					txtStatus.setTextColor(getResources().getColor(R.color.red));
					btnShenhe.setVisibility(View.VISIBLE);
					btnShenhe.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							
							Intent intent = new Intent(RoomGoodsManagerActivity.this, RoomGoodsShenheActivity.class);
							// Copies every key of the row map into extras and then adds roomId, so
							// the review screen receives the whole goods record.
							Iterator<String> it = map.keySet().iterator();
							while (it.hasNext()) {
								String key = it.next();
								String value = map.get(key);
								intent.putExtra(key, value);
							}
							intent.putExtra("roomId", roomId);
							// onActivityResult reloads only on the review screen's success code
							// and ignores the request code.
							startActivityForResult(intent, 100);
						}
					});
				} else if (map.get("roomGoodsStatus").equals("normal")) {
					txtStatus.setText("显示中");
					txtStatus.setTextColor(getResources().getColor(R.color.green));
				} else if (map.get("roomGoodsStatus").equals("noPass")) {
					txtStatus.setText("已拒绝");
					txtStatus.setTextColor(getResources().getColor(R.color.gray_text));
				}
				
				return view;
			}
		};
		listView.setAdapter(adapter);
		GetGoodsTask task = new GetGoodsTask();
		showWaitTranslate("正在加载商品信息...", task);
		task.execute();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//重新加载商品信息
		if (resultCode == RoomGoodsShenheActivity.RESULT_CODE_SHENHE_SUCCESS) {
			GetGoodsTask task = new GetGoodsTask();
			showWaitTranslate("正在加载商品信息...", task);
			task.execute();
		}
	}
	
	class GetGoodsTask extends AsyncTask {
		/**
		 * Per-task buffer filled in the background step and copied into dataList only on success.
		 */
		List<Map<String, String>> loadedList = new ArrayList<Map<String, String>>();
		
		@Override
		public String doInBackground(String[] params) {
			String result;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("roomId", roomId);
				String json = HttpUtil.doPost(RoomGoodsManagerActivity.this, "room.do?method=findRoomGoodsManager", map);
				ActionResult ar = ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					// Loaded in the background step, and dataList is refilled in onPostExecute. On
					// failure or exception, the previous contents stay.
					loadedList.addAll(ar.getResultList());
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取商品信息失败";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				dataList.clear();
				dataList.addAll(loadedList);
				// An empty result list shows the no-result layout in place of the list.
				if (dataList != null && dataList.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					contentNoResult.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					contentNoResult.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			} else {
				// On failure the list is hidden and the no-result layout shown, even though
				// dataList still holds the earlier rows.
				listView.setVisibility(View.GONE);
				contentNoResult.setVisibility(View.VISIBLE);
				showTip(result);
			}
		}
	}
	
	/**
	 * Turns the two delivery fields into a label, counting missing or unparsable values as 0. The
	 * tests run in order: both 0 gives the first label, then sendTypeFee above 0, then
	 * sendTypePost above 0, else the last. For example fee 0 and post 3 gives the third label, and
	 * fee -1 with post 0 reaches the last.
	 */
	private String getSendType(Map<String, String> goods) {
		int sendTypeFee = 0;
		int sendTypePost = 0;
		try {
			sendTypeFee = Integer.parseInt(goods.get("sendTypeFee"));
		} catch (Exception e) {
		}
		try {
			sendTypePost = Integer.parseInt(goods.get("sendTypePost"));
		} catch (Exception e) {
		}
		return sendTypeFee == 0 && sendTypePost == 0 ? "免配送费" : (sendTypeFee > 0 ? "10元配送" : (sendTypePost > 0 ? "快递到付" : "配送员专送"));
	}
}
