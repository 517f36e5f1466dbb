/*
 * Shows nearby red packets in a paged AutoLoadListView under a header with the user's head image.
 * getData fetches pages of ten from redPacket.do findNearList, using the stored province and city
 * and the current coordinates. It records the total on the first page and adds createDateStr to
 * each row. notifyDataSet starts DataTask, which loads score, money and xinyong into userData and
 * writes them to three text views. Each row fills its own texts and picks an icon by packetType,
 * and a tap opens RedPacketGetActivity with the packet's fields.
 */
package com.mm.chat.app.activity.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.red.RedPacketGetActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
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

public class RedPacketCenter extends BaseActivity{
	SimpleAdapter adapter = null;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * DataTask fills userData with putAll, so keys from an earlier run stay unless the server
	 * sends them again.
	 */
	Map<String, String> userData  = new HashMap<String, String>();
	View headView;
	AutoLoadListView listView;
	AsyncLoader loader;
	AsyncLoader loaderUser;
	UserInfo user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.red_packet_center);
		user = getCurrentUser();
		loader = new AsyncLoader(this, R.drawable.user_head_normal, true);
		
		listView = (AutoLoadListView)findViewById(R.id.listView);
		// Empty key and id arrays make SimpleAdapter bind nothing itself; getView sets every text
		// by hand.
		adapter = new SimpleAdapter(this, dataList, R.layout.red_packet_center_list_render, new String[]{}, new int[]{}){
			@Override
			public View getView(final int position, View convertView,ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The map is captured final so the click listener sends the fields of the row this
				// view was bound to.
				final Map<String, String> map = dataList.get(position);
				
				ImageView imgRedLogo = (ImageView)view.findViewById(R.id.imgRedLogo);
				setTextView(R.id.txtDesc, map.get("desc"), view);
				// With count 10 and notGetCount 3 the line reads 共10份，还有3份未领取.
				setTextView(R.id.txtCount, "共"+map.get("count")+"份，还有"+map.get("notGetCount")+"份未领取", view);
				
				String packetType = map.get("packetType");
				TextView txtRedDesc = (TextView)view.findViewById(R.id.txtRedDesc);
				// A null packetType hides the description line. The four known types each set a
				// matching text and logo, and any other value sets neither but the line is still
				// shown in green.
				if(packetType != null){
					txtRedDesc.setVisibility(View.VISIBLE);
					if(packetType.equals("room")){
						txtRedDesc.setText("进群就能领红包");
						imgRedLogo.setImageDrawable(getResources().getDrawable(R.drawable.icon_hongbao_qun));
					}else if(packetType.equals("shop")){
						txtRedDesc.setText("查看店铺领红包");
						imgRedLogo.setImageDrawable(getResources().getDrawable(R.drawable.icon_hongbao_dian));
					}else if(packetType.equals("goods")){
						txtRedDesc.setText("查看商品领红包");
						imgRedLogo.setImageDrawable(getResources().getDrawable(R.drawable.icon_hongbao_shang));
					}else if(packetType.equals("problem")){
						txtRedDesc.setText("回答问题领红包");
						imgRedLogo.setImageDrawable(getResources().getDrawable(R.drawable.icon_hongbao_wen));
					}
					txtRedDesc.setTextColor(getResources().getColor(R.color.green));
				}else{
					txtRedDesc.setVisibility(View.GONE);
				}
				// This check runs after the type branch so it overrides text and colour: when
				// stringNotNull rejects notGetCount or it is 0, the count reads 已领完 and the
				// description turns gray. The short-circuit keeps equals from running when
				// stringNotNull rejects the value.
				if(!StringUtil.stringNotNull(map.get("notGetCount")) || map.get("notGetCount").equals("0")){
					setTextView(R.id.txtCount, "已领完", view);
					txtRedDesc.setText("红包被领完了");
					txtRedDesc.setTextColor(getResources().getColor(R.color.gray_text));
				}
				setTextView(R.id.txtPacketType, map.get("packetTypeName"), view);
				view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RedPacketCenter.this, RedPacketGetActivity.class);
						intent.putExtra("desc", map.get("desc"));
						intent.putExtra("redId", map.get("id"));
						intent.putExtra("userId", map.get("userId"));
						intent.putExtra("packetType", map.get("packetType"));//活动类型 红包发起类型：room，shop，goods，problem
						intent.putExtra("packetTypeName", map.get("packetTypeName"));
						intent.putExtra("shopId", map.get("shopId"));
						intent.putExtra("goodsId", map.get("goodsId"));
						intent.putExtra("roomId", map.get("roomId"));
						intent.putExtra("redCount", map.get("count"));
						startActivity(intent);
					}
				});
				return view;
			}
		}; 
		
		headView = getLayoutInflater().inflate(R.layout.red_packet_center_head, null);
		ImageView imgHead = (ImageView)headView.findViewById(R.id.imgHead);
		// Without a current user no head image is requested and the header keeps its layout image.
		if(user != null){
			String url = SysConstant.serverUrl + "fileInfo.do?method=showUserHead&scale=1&id="+user.getId();
			loader.displayImage(url, imgHead);
		}
		// The header is added before init hands dataList and the adapter to the list view.
		listView.addHeaderView(headView);
		listView.setLoadingText("正在加载附近红包...");
		listView.init(RedPacketCenter.this, dataList, adapter);
	}
	
	@Override
	public List getData(int pageIndex) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("rows", "10");
			map.put("page", pageIndex+"");
			// Province and city are read from stored values, while lat and lng come from the
			// coordinates held in SysConstant.
			map.put("province", DataUtil.getString(this, SysConstant.provinceKey));
			map.put("city", DataUtil.getString(this, SysConstant.cityKey));
			map.put("lat", SysConstant.currentLat+"");
			map.put("lng", SysConstant.currentLng+"");
			String url = "redPacket.do?method=findNearList";
			String json = HttpUtil.doPost(this, url, map);
			ActionResult result = ToolUtil.parseResultForPage(json);
			// The total is recorded only when pageIndex is 1, so later pages leave it unchanged.
			if(pageIndex == 1){
				listView.setTotal(result.getTotal());
			}
			List<Map<String,String>> list = result.getResultList();
			// A null or empty list is returned as is, without date formatting.
			if(list != null && list.size() > 0){
				for(Map<String, String> data : list){
					data.put("createDateStr", ToolUtil.timeToStr(data.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
				}
				return list;
			}else{
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in the request or parsing gives null in place of a page.
			return null;
		}
	}
	
	@Override
	public void notifyDataSet() {
		// Each call starts a new DataTask for the statistics; it does not fetch list pages itself.
		new DataTask().execute();
	}
	
	class DataTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				String result = "";
				Map<String, String> map = new HashMap<String, String>();
				String url = "redPacket.do?method=getCountUserData";
				String json = HttpUtil.doPost(RedPacketCenter.this, url, map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(actionResult.isSuccess()){
					// On success the statistics map is merged into userData before onPostExecute
					// reads it.
					userData.putAll(actionResult.getMapList());
					result = "success";
				}else{
					result = actionResult.getMessage();
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				// An exception yields a fixed failure message, which onPostExecute shows as a tip.
				return "获取红包统计信息失败";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Only success fills score, money and xinyong; any other result text is shown as a
			// tip.
			if(result.equals("success")){
				setTextView(R.id.txtScore, userData.get("score"));
				setTextView(R.id.txtMoney, userData.get("money"));
				setTextView(R.id.txtXinyong, userData.get("xinyong"));
			}else{
				showTip(result);
			}
		}
	}
}
