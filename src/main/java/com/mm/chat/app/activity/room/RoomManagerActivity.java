/*
 * Shows one room's details for management and links to the update, goods, member, notice and price
 * screens. GetRoomInfoTask fetches the room by the "roomId" extra and fills the shared room map.
 * It then binds the header views, calls initPrice and starts GetRoomGoodsCountTask, so goods
 * counts are fetched only after room info succeeds. When RoomUpdateActivity or
 * RoomUpdatePriceActivity returns its success code, the whole chain runs again.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RoomManagerActivity extends BaseActivity{

	/**
	 * Taken from the "roomId" extra. It is sent with the room info request and forwarded to every
	 * child screen.
	 */
	String roomId="";
	/**
	 * Empty until the first successful fetch, so toRoomUpdate forwards nothing but roomId before
	 * then.
	 */
	Map<String,String> room=new HashMap<String, String>();
	
	AsyncLoader loader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_manager);
		loader=new AsyncLoader(RoomManagerActivity.this, R.drawable.default_image_01,false);
		
		
		roomId=getIntent().getStringExtra("roomId");
		
		GetRoomInfoTask task=new GetRoomInfoTask();
		task.execute();
	}

	/**
	 * Copies every room field as a string extra, then sets roomId last so it wins over any
	 * "roomId" key in the map. Request code 100 is shared with updatePrice; onActivityResult tells
	 * the two apart only by result code.
	 */
	public void toRoomUpdate(View view){
		Intent intent=new Intent(RoomManagerActivity.this,RoomUpdateActivity.class);
		Iterator<String> it=room.keySet().iterator();
		while(it.hasNext()){
			String key=it.next();
			String value=room.get(key);
			intent.putExtra(key, value);
		}
		intent.putExtra("roomId", roomId);
		startActivityForResult(intent, 100);
	}
	
	
	public void toGoodsManager(View view){
		Intent intent=new Intent(RoomManagerActivity.this,RoomGoodsManagerActivity.class);
		intent.putExtra("roomId", roomId);
		startActivity(intent);
	}
	
	/**
	 * isManager set to true is passed both to the member list and to the notice list.
	 */
	public void toUserList(View view){
		Intent intent=new Intent(RoomManagerActivity.this,RoomUserListActivity.class);
		intent.putExtra("isManager", true);
		intent.putExtra("roomId", roomId);
		startActivity(intent);
	}
	
	public void toRoomNotice(View view){
		Intent intent=new Intent(RoomManagerActivity.this,RoomNoticeListActivity.class);
		intent.putExtra("isManager", true);
		intent.putExtra("roomId", roomId);
		startActivity(intent);
	}
	
	
	
	public void updatePrice(View view){
		Intent intent=new Intent(RoomManagerActivity.this,RoomUpdatePriceActivity.class);
		intent.putExtra("roomId", roomId);
		startActivityForResult(intent, 100);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both success codes refetch the room info, which in turn refreshes the prices and the
		// goods counts.
		if(resultCode==RoomUpdateActivity.RESULT_CODE_UPDATE_SUCCESS){
			GetRoomInfoTask task=new GetRoomInfoTask();
			task.execute();
		}else if(resultCode==RoomUpdatePriceActivity.RESULT_CODE_SET_OK){
			GetRoomInfoTask task=new GetRoomInfoTask();
			task.execute();
		}
	}
	
	
	private void initPrice(){
		// Starts in the no-price state, which is what remains when the room map is empty.
		findViewById(R.id.contentResult).setVisibility(View.GONE);
		findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
		if(room!=null&&room.size()>0){
			
			
			Double priceYear=0d;
			Double priceMonth=0d;
			Double priceDay=0d;
			// A price that is missing or not a number makes parseDouble throw; the empty catch
			// leaves it at 0, so its row stays hidden.
			try{
				priceYear=Double.parseDouble(room.get("priceYear"));
			}catch(Exception e){}
			try{
				priceMonth=Double.parseDouble(room.get("priceMonth"));
			}catch(Exception e){}
			try{
				priceDay=Double.parseDouble(room.get("priceDay"));
			}catch(Exception e){}
			
			// All three rows are reset first, so a price that has dropped to zero since the last
			// fetch is hidden again.
			findViewById(R.id.contentYear).setVisibility(View.GONE);
			findViewById(R.id.contentMonth).setVisibility(View.GONE);
			findViewById(R.id.contentDay).setVisibility(View.GONE);
			
			if(priceYear>0){
				findViewById(R.id.contentResult).setVisibility(View.VISIBLE);
				findViewById(R.id.contentYear).setVisibility(View.VISIBLE);
				// The raw server string is shown, not the parsed number.
				setTextView(R.id.txtPriceYear, room.get("priceYear")+"元/年");
			}
			
			if(priceMonth>0){
				findViewById(R.id.contentResult).setVisibility(View.VISIBLE);
				findViewById(R.id.contentMonth).setVisibility(View.VISIBLE);
				setTextView(R.id.txtPriceMonth, room.get("priceMonth")+"元/月");
			}
			
			if(priceDay>0){
				findViewById(R.id.contentResult).setVisibility(View.VISIBLE);
				findViewById(R.id.contentDay).setVisibility(View.VISIBLE);
				setTextView(R.id.txtPriceDay, room.get("priceDay")+"元/天");
			}
			
			// For example, priceYear "120" with priceMonth missing and priceDay "0" shows only
			// "120元/年". That makes contentResult visible, so contentNoResult is hidden.
			if(findViewById(R.id.contentResult).getVisibility()==View.VISIBLE){
				findViewById(R.id.contentNoResult).setVisibility(View.GONE);
			}else{
				findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fetches the room on a background thread into fetched. The shared room map is replaced only
	 * in onPostExecute.
	 */
	class GetRoomInfoTask extends AsyncTask{
		Map<String,String> fetched;

		@Override
		public String doInBackground(String[] arg0) {
			try {
				UserInfo userInfo=getCurrentUser();
				
				Map<String,String> map=new HashMap<String, String>();
				map.put("roomId", roomId);
				String result=HttpUtil.doPost(RoomManagerActivity.this, "room.do?method=getRoomInfo", map);
				ActionResult actionResult=ToolUtil.parseResult(result);
				if(actionResult.isSuccess()){
					// room is refilled in place on the UI thread, so toRoomUpdate and initPrice
					// always read the latest fetch.
					fetched=new HashMap<String, String>(actionResult.getMapList());
					
					
					if(userInfo!=null){
						fetched.get("userId").equals(userInfo.getId()+"");
					}
					
					
					return "success";
				}else{
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取群信息失败";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				
				room.clear();
				room.putAll(fetched);
				// The remark section is shown only when desc passes StringUtil.stringNotNull;
				// otherwise it is hidden.
				if(StringUtil.stringNotNull(room.get("desc"))){
					findViewById(R.id.contentRemark).setVisibility(View.VISIBLE);
					setTextView(R.id.txtRemark, room.get("desc"));
				}else{
					findViewById(R.id.contentRemark).setVisibility(View.GONE);
				}
				
				if(StringUtil.stringNotNull(room.get("keywordName"))){
					// replaceAll takes a regex, and the escaped pipe in the replacement yields a
					// plain "|". For example, "a,b" becomes "a | b". If there are no keywords the
					// view keeps whatever it had.
					setTextView(R.id.txtKeywords, room.get("keywordName").replaceAll(",", " \\| "));
				}
				
				setTextView(R.id.txtRoomName, room.get("name"));
				setTextView(R.id.txtArea, room.get("provinceName")+"  "+room.get("cityName")+"  "+room.get("disName"));
				setTextView(R.id.txtUserCount, "共"+room.get("userCount")+"人");
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+room.get("logo"), (ImageView) findViewById(R.id.imgLogo));
				
				
				initPrice();
				
				// Runs only after room info has loaded successfully.
				new GetRoomGoodsCountTask().execute();
			}else{
				showTip(result);
			}
		}
		
		
	}
	
	
	/**
	 * Fetches the goods total and the pending count. The request carries no parameters, and a
	 * count that fails to parse stays 0.
	 */
	class GetRoomGoodsCountTask extends AsyncTask{
		int goodsCount=0;
		int shenheCount=0;
		@Override
		public String doInBackground(String[] arg0) {
			try {
				Map<String,String> map=new HashMap<String, String>();
				String result=HttpUtil.doPost(RoomManagerActivity.this, "room.do?method=getRoomGoodsCount", map);
				ActionResult actionResult=ToolUtil.parseResult(result);
				if(actionResult.isSuccess()){
					try{
						goodsCount=Integer.parseInt(actionResult.getMapList().get("goodsCount"));
					}catch(Exception e){}
					try{
						shenheCount=Integer.parseInt(actionResult.getMapList().get("shenheCount"));
					}catch(Exception e){}
				}else{
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取群内商品数量失败";
			}
			// Reached only when the server reported success; a count that could not be parsed
			// still leads here.
			return "success";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// No tip is shown on failure, and the count views are left unchanged.
			if(result.equals("success")){
				setTextView(R.id.txtGoodsCount, "共"+goodsCount+"个商品");
				
				// The pending label is only ever made visible here, and only when the count is
				// above zero.
				if(shenheCount>0){
					setTextView(R.id.txtShenheGoodsCount, "待审核"+shenheCount+"个");
					findViewById(R.id.txtShenheGoodsCount).setVisibility(View.VISIBLE);
				}
				
			}
		}
		
	}
	
	
}
