/*
 * Lists the goods of the room given by the roomId extra, ten per page from findByRoomId, and each
 * row opens the goods detail screen. With a title extra the screen shows that title and filters by
 * the searchValue extra as goodsName; without one it adds a list header that opens the search
 * screen and sends a null name filter. doRelease asks whether to contact the room owner and, on
 * confirm, runs GetRoomInfoTask, which loads room info into the shared room map and then opens the
 * owner's page.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomGoodsListActivity extends BaseActivity {

	AutoLoadListView listView;
	SimpleAdapter adapter = null;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	AsyncLoader loader;
	/**
	 * Stays null unless a title extra is present; sent as the goodsName filter.
	 */
	String searchValue = null;
	/**
	 * Filled by GetRoomInfoTask in the background and read in onPostExecute for userId.
	 */
	Map<String, String> room = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.checkCreate()) {
			return;
		}
		this.setContentView(R.layout.room_goods_list);
		
		String title = this.getIntent().getStringExtra("title");

		loader = new AsyncLoader(this, R.drawable.default_image_01, false);

		listView = (AutoLoadListView) this.findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList,
				R.layout.app_find_page_3_list_render, new String[] {
						"goodsName", "priceStr", "desc", "viewCountStr", "area" },
				new int[] { R.id.txtGoodsName, R.id.txtPrice, R.id.txtDesc,
						R.id.txtCount, R.id.txtArea }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final Map<String, String> map = dataList.get(position);

				ImageView imgLogo = (ImageView) view
						.findViewById(R.id.imgLogo);
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
						+ map.get("logo"), imgLogo);
				
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RoomGoodsListActivity.this, GoodsInfoActivity.class);
						// Only the goods id and name are passed on to the detail screen.
						intent.putExtra("goodsId", map.get("id"));
						intent.putExtra("goodsName", map.get("goodsName"));
						startActivity(intent);
					}
				});

				return view;
			}
		};
		
		if(StringUtil.stringNotNull(title)){
			this.setTextView(R.id.txtTitle, title);
			searchValue = this.getIntent().getStringExtra("searchValue");
		}else{
			View view = this.getLayoutInflater().inflate(R.layout.room_goods_list_head, null);
			view.setClickable(true);
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RoomGoodsListActivity.this, SearchActivity.class);
					startActivity(intent);
				}
			});
			
			
			listView.addHeaderView(view);
		}
		
		listView.setLoadingText("正在加载商品列表...");

		listView.init(this, dataList, adapter);
	}
	
	public void doRelease(View view){
		// The task runs only if the user confirms the dialog; the wait indicator is shown with the
		// task before it starts, and onPostExecute hides it on every outcome.
		this.showDialog("提示", "您暂时没有权限发布商品，如需发布请联系所在群的群主，是否需要为您联系群主？", new onDialogClick() {
			
			@Override
			public void onClick() {
				GetRoomInfoTask task = new GetRoomInfoTask();
				showWaitTranslate("正在获取群主信息...", task);
				task.execute();
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List getData(int page) {
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("rows", "10");
			map.put("page", page + "");
			map.put("roomId", this.getIntent().getStringExtra("roomId"));
			map.put("goodsName", this.searchValue);
			String json = HttpUtil.doPost(this,
					"goods.do?method=findByRoomId", map);
			ActionResult result = ToolUtil.parseResultForPage(json);
			if (page == 1) {
				// The list's total is taken only from the first page's response.
				listView.setTotal(result.getTotal());
			}
			List<Map<String, String>> dataList = result.getResultList();
			if (dataList != null && dataList.size() > 0) {
				for (Map<String, String> m : dataList) {
					// Display fields are derived per row: price 50 becomes "50金币", viewCount 7
					// becomes "7次浏览", and area joins city and district names with a space.
					m.put("priceStr",m.get("price")+"金币");
					m.put("viewCountStr",m.get("viewCount")+"次浏览");
					m.put("area",m.get("cityName")+" "+m.get("disName"));
				}
			}
			return dataList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * doInBackground returns "success" or an error message, and onPostExecute uses that string to
	 * choose between opening the owner's page and showing a tip.
	 */
	class GetRoomInfoTask extends AsyncTask{

		@Override
		public String doInBackground(String[] params) {
			String msg = "success";
			try {				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("roomId", getIntent().getStringExtra("roomId"));
				String json = HttpUtil.doPost(RoomGoodsListActivity.this, "room.do?method=getRoomInfo", map);			
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// The old room data is cleared only on success, so a failed response leaves
					// the previous contents in place.
					room.clear();
					room.putAll(result.getMapList());
				}else{
					msg = result.getMessage();
				}
			} catch (Exception e) {			
				e.printStackTrace();
				// Any exception, including a parse failure, becomes a fixed failure message, so
				// onPostExecute always receives a string.
				msg = "获取群信息失败";
			}	
			
			return msg;
		}
		
		@Override
		protected void onPostExecute(String msg) {
			hideWait();
			if(msg.equals("success")){					
				Intent intent = new Intent(RoomGoodsListActivity.this, UserDefaultPageActivity.class);
				intent.putExtra("id", room.get("userId"));
				startActivity(intent);
			}else{
				showTip(msg);
			}
		}
		
	}
}
