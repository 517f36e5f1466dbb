/*
 * Runs the shop application form: it loads any shop the user already has, lets them pick a logo,
 * type, keywords and location, then submits the application. DataTask fills the shared data map
 * from the server, and onPostExecute copies its values into the location, keyword and type fields
 * that the form shows. selectType and selectAddress open pickers, and onActivityResult writes
 * their results back into the same fields. submit validates the form and starts SubmitTask, which
 * uploads a new logo if one was picked, or else reuses the loaded logo id. It then posts the form
 * and moves on to ApplyShopAddGoodsPreActivity with the new shop id.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.SelectShopTypeActivity;
import com.mm.chat.app.activity.util.UpdateLatLngActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.util.UploadUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApplyShopActivity extends BaseActivity {

	ImageView imgLogo;
	EditText txtShopName;
	
	TextView txtLatLng, txtType;
	AutoLinefeedLayout contentLineBreak;
	
	/**
	 * Empty-string defaults let the label and request code concatenate them before anything is
	 * loaded or picked.
	 */
	String lat = "", lng = "";
	String address = "";
	String ids = "", names = "";
	String shopType="", shopTypeName="";
	String province ="", city="", dis = "";
	
	AsyncLoader loader = null;
	File imageFile;
	
	/**
	 * Holds the shop loaded by DataTask; submit and SubmitTask read it to fall back on the
	 * existing logo.
	 */
	Map<String, String> data = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(checkCreate())
			return;
		setContentView(R.layout.shop_apply);
		
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		txtShopName = (EditText) findViewById(R.id.txtShopName);
		txtLatLng = (TextView) findViewById(R.id.txtLatLng);
		txtType = (TextView) findViewById(R.id.txtType);
		contentLineBreak = (AutoLinefeedLayout) findViewById(R.id.contentLineBreak);
		// Clears any keyword views the layout starts with; refreshKeywords fills the container
		// later.
		contentLineBreak.removeAllViews();
		
		DataTask task = new DataTask();
		showWaitTranslate("正在初始化店铺信息...", task);
		task.execute();
	}
	
	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			
			String result = null;
			
			try {
				
				Map<String, String> maps = new HashMap<String, String>();
				
				String url = "shop.do?method=getCurrentShop";
				
				String json = HttpUtil.doPost(ApplyShopActivity.this, url, maps);
				
				ActionResult ar = ToolUtil.parseResult(json);
				
				if(ar.isSuccess()){
					
					// Filled on the background thread and read in onPostExecute, so a reload
					// replaces the old shop values rather than merging with them.
					data.clear();
					data.putAll(ar.getMapList());
					
					result = "success";
					
				}else
					result = ar.getMessage();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				result = "获取店铺信息失败";
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			hideWait();
			
			// The rejection panel starts hidden and is shown again below only for status "3".
			findViewById(R.id.contentNoPass).setVisibility(View.GONE);
			
			if(result.equals("success")){
				
				if(data != null && data.size() > 0){
					
					// The image URL is built from the stored logo id, with scale=1.
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+ data.get("logo"), imgLogo);
					
					setTextView(R.id.txtShopName, data.get("shopName"));
					
					lat = data.get("lat");
					lng = data.get("lng");
					province = data.get("province");
					city = data.get("city");
					dis = data.get("dis");
					address = data.get("address");
					
					ids = data.get("keywordId");
					names = data.get("keywordName");
					
					shopType = data.get("type");
					shopTypeName = data.get("shopTypeName");
					
					setTextView(R.id.txtType, shopTypeName);
					refreshKeywords();
					// The label reads address（lat|lng), for example address "Park", lat "30.1",
					// lng "120.2" gives "Park（30.1|120.2）".
					setTextView(R.id.txtLatLng, address+"（"+lat+"|"+lng+"）");
					
					try {
						
						Integer.parseInt(data.get("goodsCount"));
						
					} catch (Exception e) {
						
					}
					
					// status 3: application was rejected, show the reason
					if(data.get("status").equals("3")){
						
						setTextView(R.id.txtNoPassMsg, data.get("desc"));
						
						findViewById(R.id.contentNoPass).setVisibility(View.VISIBLE);
					}
				}
				
			}else{
				
				showTip(result);
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void selectType(View v){
		
		Intent intent = new Intent(this, SelectShopTypeActivity.class);
		// Both pickers use request code 100, so onActivityResult tells them apart by resultCode
		// instead.
		startActivityForResult(intent, 100);
		
	}
	
	public void selectAddress(View v){
		
		Intent intent = new Intent(this, UpdateLatLngActivity.class);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("address", address);
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The returned intent is dereferenced right away, so only a picker result that carries
		// these extras reaches these branches.
		if(resultCode == UpdateLatLngActivity.RESULT_CODE_SELECT_OK){
			
			lat = data.getStringExtra("lat");
			lng = data.getStringExtra("lng");
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			dis = data.getStringExtra("dis");
			
			address = data.getStringExtra("address");
			
			setTextView(R.id.txtLatLng, address+"（"+lat+"|"+lng+"）");
		}else if(resultCode == SelectShopTypeActivity.RESULT_CODE_SELECT_OK){

			ids = data.getStringExtra("ids");
			names = data.getStringExtra("names");
			
			shopType = data.getStringExtra("shopType");
			shopTypeName = data.getStringExtra("shopTypeName");
			
			setTextView(R.id.txtType, shopTypeName);
			
			refreshKeywords();
		}
	}

	private void refreshKeywords(){
		
		// names is a comma-joined list, for example "a,b" gives two keyword views, one per entry.
		String[] keys  = names.split(",");
		
		if(keys != null && keys.length > 0){
			
			// Old keyword views are removed first so a new selection replaces them instead of
			// adding to them.
			contentLineBreak.removeAllViews();
			
			findViewById(R.id.contentKeyWords).setVisibility(View.VISIBLE);
			
			for(int i = 0;i < keys.length;i++){
				
				contentLineBreak.addView(createTextView(keys[i]));
			}
			
		}else
			findViewById(R.id.contentKeyWords).setVisibility(View.VISIBLE);
	}
	
	private View createTextView(String str){
		
		// Each keyword gets its own inflated view, with the text placed in that view's txtDesc.
		View v = getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		
		setTextView(R.id.txtDesc, str, v);
		
		return v;
	}
	
	public void showSelectImage(View v){
		
		this.showSelectPic(v, true);
	}
	
	@Override
	public void onSetSelectImage(File file, Bitmap bp) {
		
		// The file is kept for upload at submit time; the bitmap is only for preview.
		imgLogo.setImageBitmap(bp);
		
		this.imageFile = file;
	}
	
	public void submit(View v){
		
		// A logo counts as present if a picked file exists or the loaded shop already has a logo
		// id.
		if( (imageFile == null || !imageFile.exists()) && (data == null || !StringUtil.stringNotNull(data.get("logo"))) ){
			
			showTip("请选择店铺Logo图片");
			
			return ;
		}
		
		if(!StringUtil.stringNotNull(txtShopName.getText().toString())){
			
			showTip("请输入店铺名称");
			
			return ;
		}
		
		if(!StringUtil.stringNotNull(txtLatLng.getText().toString())){
			
			showTip("请选择店铺坐标");
			
			return ;
		}
		
		// The type and at least one keyword id are both required.
		if(!StringUtil.stringNotNull(shopType) || ids.length() <= 0){
			
			showTip("请选择店铺经营范围");
			
			return ;
		}
		
		
		SubmitTask task = new SubmitTask();
		
		showWaitTranslate("正在提交...", task);
		
		task.execute();
	}
	
	class SubmitTask extends AsyncTask {
		
		/**
		 * Filled from the server reply and passed on to the next screen.
		 */
		String shopId = "";

		@Override
		public String doInBackground(String... params) {
			
			String result = null;
			
			try {
				
				// This local map shadows the activity's data field, which is reached below through
				// ApplyShopActivity.this.data.
				Map<String, String> data = new HashMap<String, String>();
				
				// A newly picked image is uploaded first, and the id the server returns becomes
				// the logo value; a failed upload stops here without posting the form.
				if(imageFile != null){
					
					String json1 = UploadUtil.uploadFile(imageFile, SysConstant.serverUrl + "fileInfo.do?method=uploadShopLogo");
					
					ActionResult ar1 = ToolUtil.parseResult(json1);
					
					if(ar1.isSuccess()){
						
						data.put("logo", ar1.getMapList().get("id"));
					}else
						return "上传图片失败";
				}else{
					
					// no new image picked: reuse the logo of the existing shop
					if(ApplyShopActivity.this.data == null || ApplyShopActivity.this.data.size() <= 0){
						
						return "请选择店铺Logo";
					}else
						data.put("logo", ApplyShopActivity.this.data.get("logo"));
				}
				
				String url = "shop.do?method=apply";
				
				data.put("type", shopType);
				data.put("keywordId", ids);
				data.put("keywordName", names);
				data.put("lat", lat);
				data.put("lng", lng);
				data.put("address", address);
				data.put("shopName", txtShopName.getText().toString());
				data.put("province", province);
				data.put("city", city);
				data.put("dis", dis);
				
				String json = HttpUtil.doPost(ApplyShopActivity.this, url, data);
				
				ActionResult ar = ToolUtil.parseResult(json);
				
				if(ar.isSuccess()){
					
					// On success the server's message field carries the new shop's id.
					shopId = ar.getMessage();
					
					result = "success";
					
				}else
					result = ar.getMessage();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				result = "提交失败";
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			hideWait();
			
			if(result.equals("success")){
				
				showTip("提交成功， 请继续完善店铺信息");
				
				// On success the flow moves on to the goods step, carrying the id, type name and
				// shop name.
				Intent intent = new Intent(ApplyShopActivity.this, ApplyShopAddGoodsPreActivity.class);
				intent.putExtra("shopId", shopId);
				intent.putExtra("shopTypeName", shopTypeName);
				intent.putExtra("shopName", txtShopName.getText().toString());
				startActivity(intent);
				
				// Asks listeners for this action to reload user info, since the user now has a
				// shop.
				Intent refreshIntent = new Intent("action.refresh.user_info");
				sendBroadcast(refreshIntent);
				
				finish();
				
			}else
				showTip(result);
		}
		
	}
	
}
