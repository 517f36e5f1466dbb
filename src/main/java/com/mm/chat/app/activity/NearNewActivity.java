/*
 * Shows nearby goods in a paged list under the NearHeadView header. onCreate builds the header and
 * then the adapter. The header's completion callback hands the list view, the shared dataList and
 * the adapter to listView.init. getData fetches one page of goods per call and adds a formatted
 * date to each row. onResume refreshes the header's user-dependent group entry, and the back key
 * needs two presses within two seconds to close the screen.
 */
package com.mm.chat.app.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.goods.GoodsConditionSearchActivity;
import com.mm.chat.app.activity.goods.GoodsInfoNewActivity;
import com.mm.chat.app.activity.goods.GoodsSearchPreActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearNewActivity extends BaseActivity{

	NearHeadView headView;

	LinearLayout contentGoods;

	List<Map<String, String>> goodsList = new ArrayList<Map<String, String>>();


	AsyncLoader loader;

	AutoLoadListView listView;
	SimpleAdapter adapter = null;
	/**
	 * Shared by the adapter and listView.init; the adapter's getView reads rows from it by
	 * position.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.app_find_new);

			contentGoods = (LinearLayout)findViewById(R.id.contentGoods);

		loader = new AsyncLoader(this, R.drawable.default_image_01, false);


		listView = (AutoLoadListView)findViewById(R.id.listView);

		// The callback reads the adapter field when it fires, not here, where it is still null.
		headView = new NearHeadView(this, listView, new NearHeadView.OnCompleteListener() {
			@Override
			public void onComplete() {
				listView.init(NearNewActivity.this, dataList, adapter);
			}
		});

		// Three keys bind straight to text views; createDateStr is not sent by the server but is
		// added in getData.
		adapter = new SimpleAdapter(this, dataList, R.layout.app_find_new_list_goods_render, new String[]{"goodsName", "createDateStr", "comment"}, new int[]{R.id.txtGoodsName, R.id.txtCreateDate, R.id.txtComment}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);

				final Map<String, String> map = dataList.get(position);
				ImageView imgGoods = (ImageView) view.findViewById(R.id.imgGoods);
				// Only the first id of a comma-separated logo list is shown; e.g. "12,13" loads
				// image 12.
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("logo").split(",")[0], imgGoods);

				setTextView(R.id.txtGoodsPrice, "￥"+map.get("price"), view);
				TextView txtGoodsOldPrice = (TextView)view.findViewById(R.id.txtGoodsOldPrice);
				txtGoodsOldPrice.setText("￥"+map.get("oldPrice"));
				// The strike-through flag is OR-ed into the existing paint flags, so the old price
				// is crossed out without losing the other flags.
				txtGoodsOldPrice.getPaint().setFlags(txtGoodsOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG );

				String sendTip = "其他";
				int sendTypeFee = 0;
				int sendTypePost = 0;
				// Missing or non-numeric values count as 0.
				try{sendTypeFee = Integer.parseInt(map.get("sendTypeFee"));}catch (Exception ex){}
				try{sendTypePost = Integer.parseInt(map.get("sendTypePost"));}catch (Exception ex){}
				// Fee is checked before post, so fee 1 with post 1 still shows the fee label. Fee
				// 0 with post 0 gives the free label. The last label is reached only when both
				// values are at most 0 and one of them is negative.
				if(sendTypeFee==0&&sendTypePost==0)
					sendTip = "免配送费";
				else if(sendTypeFee>0)
					sendTip = "10元配送";
				else if(sendTypePost>0)
					sendTip = "快递到付";
				else
					sendTip = "配送员专送";


				setTextView(R.id.txtSendTip, sendTip, view);

				TextView txtType = (TextView)view.findViewById(R.id.txtType);
				// A shop id above 0 marks a merchant item; 0, negative, missing or unparsable ids
				// all get the personal style.
				try{
					int shopId = Integer.parseInt(map.get("shopId"));
					if(shopId>0){
						txtType.setText("商家");
						txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange_normal));
						txtType.setTextColor(getResources().getColor(R.color.white));
					}else{
						txtType.setText("个人");
						txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
						txtType.setTextColor(getResources().getColor(R.color.gray_text));
					}
				}catch (Exception ex){
					txtType.setText("个人");
					txtType.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
					txtType.setTextColor(getResources().getColor(R.color.gray_text));
				}

				setTextView(R.id.txtShopName, map.get("shopName"), view);
				setTextView(R.id.txtViewCount, "人气："+map.get("viewCount"), view);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(NearNewActivity.this, GoodsInfoNewActivity.class);
						intent.putExtra("goodsId", map.get("id"));
						startActivity(intent);
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setLoadingText("正在加载附近商品信息...");
	}

	public void toSearch(View view){
		Intent intent = new Intent(this, GoodsSearchPreActivity.class);
		startActivity(intent);
	}


	public void toConditionSearch(View view){
		Intent intent = new Intent(this, GoodsConditionSearchActivity.class);
		startActivity(intent);
	}


	@Override
	protected void onResume() {
		super.onResume();

		headView.refreshUser();
	}

	@Override
	public List getData(int page) {

		try {
			Map<String, String> params = new HashMap<String, String>();
			// Fixed page size of 10; the list total is taken only from page 1.
			params.put("rows", "10");
			params.put("page", "" + page);
			params.put("province", DataUtil.getString(this, SysConstant.provinceKey));
			params.put("city", DataUtil.getString(this, SysConstant.cityKey));
			params.put("lat", "" + SysConstant.currentLat);
			params.put("lng", "" + SysConstant.currentLng);

			String json = HttpUtil.doPost(this, "goods.do?method=find", params);
			ActionResult ar = ToolUtil.parseResultForPage(json);
			if(page==1)
				listView.setTotal(ar.getTotal());

			List<Map<String, String>> data = ar.getResultList();
			if (data != null && data.size() > 0) {
				for (Map<String, String> dataMap : data) {
					// Stores the formatted createDate under the key the adapter binds.
					dataMap.put("createDateStr", ToolUtil.timeToStr(dataMap.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
				}
				// An empty or null list is returned as it is; only an exception yields null.
				return data;
			} else
				return data;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//判断是否点击了返回键
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms finishes the activity.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes the key, so the default back handling never runs for this
			// key.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
