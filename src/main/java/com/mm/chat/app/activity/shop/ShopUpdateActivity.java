/*
 * Lets the user edit their shop. On create, a background task fetches the current shop from the
 * server into the shop map and fills the form from it. The user can pick a new logo image, and
 * pick a shop type with keywords in a separate activity. Submit checks the form, uploads any new
 * logo first, then posts every field and returns a success result code to the caller. The shop
 * map, the keyword ids and names and the chosen image file are shared between the form handlers
 * and the two background tasks.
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

public class ShopUpdateActivity extends BaseActivity{
	public static final int RESULT_CODE_UPDATE_SUCCESS=2545212;
	EditText txtAddress,txtShopDesc,txtShopName;
	TextView txtType;
	Map<String,String> shop=new HashMap<String,String>();
	/**
	 * ids and names hold comma-separated keyword ids and names, and shopType and shopTypeName the
	 * chosen type. They are set by initShop from the server, replaced by the type picker's result,
	 * and posted unchanged on submit.
	 */
	String ids="",names="",shopType="",shopTypeName="";
	AutoLinefeedLayout contentLineBreak;
	AsyncLoader loader=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_update);
		txtAddress=(EditText)this.findViewById(R.id.txtAddress);
		txtShopDesc=(EditText)this.findViewById(R.id.txtShopDesc);
		txtShopName=(EditText)this.findViewById(R.id.txtShopName);
		txtType=(TextView)this.findViewById(R.id.txtType);
		contentLineBreak=(AutoLinefeedLayout)this.findViewById(R.id.contentLineBreak);
		contentLineBreak.removeAllViews();
		loader=new AsyncLoader(this,R.drawable.default_image_01,false);
		imgLogo=(ImageView)this.findViewById(R.id.imgLogo);
		
		DataTask task=new DataTask();
		this.showWaitTranslate("正在查询店铺信息...", task);
		task.execute();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, not request code 100. Every returned extra replaces the
		// current choice, and the keyword chips are rebuilt to match.
		if(resultCode==SelectShopTypeActivity.RESULT_CODE_SELECT_OK){
			ids=data.getStringExtra("ids");
			names=data.getStringExtra("names");
			shopType=data.getStringExtra("shopType");
			shopTypeName=data.getStringExtra("shopTypeName");
			this.setTextView(R.id.txtType, shopTypeName);
			this.refreshKeywords();
		}
	}
	private void refreshKeywords(){
		contentLineBreak.removeAllViews();
		// names is comma-separated, so "a,b" becomes two chips; the old chips are removed first so
		// repeated picks don't pile up.
		String keyList[]=names.split(",");
		if(keyList!=null&&keyList.length>0){
			(this.findViewById(R.id.contentKeyWords)).setVisibility(View.VISIBLE);
			for(int i=0;i<keyList.length;i++){
				contentLineBreak.addView(createTextView(keyList[i]));
			}
			
		}else{
			(this.findViewById(R.id.contentKeyWords)).setVisibility(View.VISIBLE);
		}
		
	}
	private View createTextView(String name) {
		View view = getLayoutInflater().inflate(
				R.layout.app_org_list_render_keywords_text, null);
		this.setTextView(R.id.txtDesc, name,view);
		return view;
	}
	public void showSelectImage(View view){
		this.showSelectPic(view, true);
	}
	private void initShop(){
		if(shop!=null&&shop.size()>0){
			// The logo is shown by building an image URL from the stored logo file id; the other
			// fields fill the form. Type and keyword values are copied into the fields that submit
			// sends, so an untouched form posts back what was loaded.
			loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+shop.get("logo"), imgLogo);
			this.setTextView(R.id.txtShopName, shop.get("shopName"));
			this.txtAddress.setText(shop.get("address"));
			this.txtShopDesc.setText(shop.get("shopDesc"));
			this.txtType.setText(shop.get("shopTypeName"));
			shopType=shop.get("type");
			shopTypeName=shop.get("shopTypeName");
			ids=shop.get("keywordId");
			names=shop.get("keywordName");
			this.refreshKeywords();
		}
	}
	ImageView imgLogo;
	File imageFile;
	/**
	 * Remembers the picked file so SubmitTask uploads it. A non-null imageFile takes priority over
	 * the logo id already stored on the shop.
	 */
	@Override
	public void onSetSelectImage(File file,Bitmap bitmap){
		this.imgLogo.setImageBitmap(bitmap);
		this.imageFile=file;
	}
	public void selectType(View view){
		Intent intent=new Intent(this,SelectShopTypeActivity.class);
		// The current type is passed so the picker can start from it. This reads the loaded shop,
		// not a type picked earlier in this session.
		intent.putExtra("shopTypeName", shop.get("shopTypeName"));
		intent.putExtra("shopType", shop.get("type"));
		this.startActivityForResult(intent, 100);
	}
	public void submit(View view){
		// && binds tighter than ||, so a logo exists either as a picked file on disk or as a
		// stored logo id. The checks run in the order logo, name, keywords, and only the first
		// failing one shows a tip.
		if(imageFile!=null&&imageFile.exists()||shop!=null&&StringUtil.stringNotNull(shop.get("logo"))){
			if(!StringUtil.stringNotNull(this.txtShopName.getText().toString())){
				this.showTip("请输入店铺名称");
			}else{
				if(this.ids.length()<=0){
					this.showTip("请选择店铺经营范围");
				}else{
					SubmitTask task=new SubmitTask();
					this.showWaitTranslate("正在提交...", task);
					task.execute();
				}
			}
		}else{
			this.showTip("请选择店铺Logo图片");
		}
		
	}
	class DataTask extends AsyncTask{

		@Override
		public String doInBackground(String[] args) {
			String postMessage="获取信息失败";
			try {
				Map<String,String> params=new HashMap<String,String>();
				String json=HttpUtil.doPost(ShopUpdateActivity.this, "shop.do?method=getCurrentShop", params);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// The server's map is merged into the shared shop map. initShop, selectType
					// and SubmitTask all read it later.
					shop.putAll(result.getMapList());
					postMessage="success";
				}else{
					postMessage=result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An exception leaves the default failure text, which onPostExecute shows as a tip.
			return postMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			ShopUpdateActivity.this.hideWait();
			// Only the exact string "success" fills the form; any other value is a message to
			// show.
			if(result.equals("success")){
				ShopUpdateActivity.this.initShop();
			}else{
				ShopUpdateActivity.this.showTip(result);
			}
		}
		
	}
	class SubmitTask extends AsyncTask{
		String shopId="";
		@Override
		public String doInBackground(String[] args) {
			String postMessage="提交失败";
			try {
				Map<String,String> params=new HashMap<String,String>();
				// A new image is uploaded first, and the file id the upload returns becomes the
				// logo param. A failed upload returns early and the update is never posted.
				if(imageFile!=null){
					String jsonHead=UploadUtil.uploadFile(imageFile,SysConstant.serverUrl + "fileInfo.do?method=uploadShopLogo");
					ActionResult resultHead=ToolUtil.parseResult(jsonHead);
					if(resultHead.isSuccess()){
						params.put("logo", resultHead.getMapList().get("id"));
					}else{
						return "上传图片失败";
					}
				}else{
					// With no new image, the logo id loaded from the server is reused. An empty
					// shop map stops the submit with a tip.
					if(shop!=null&&shop.size()>0){
						params.put("logo", shop.get("logo"));
					}else{
						return "请选择店铺Logo";
					}
				}
				params.put("type",shopType);
					params.put("keywordId",ids);
					params.put("address",txtAddress.getText().toString());
					params.put("keywordName", names);
					params.put("shopName", txtShopName.getText().toString());
					params.put("shopDesc", txtShopDesc.getText().toString());
					String json=HttpUtil.doPost(ShopUpdateActivity.this, "shop.do?method=update", params);
					ActionResult result=ToolUtil.parseResult(json);
					if(result.isSuccess()){
						// On success the server's message text is kept in shopId.
						this.shopId=result.getMessage();
						postMessage="success";
					}else{
						postMessage=result.getMessage();
					}
				
			} catch (Exception e) {
				postMessage="提交失败";
				e.printStackTrace();
			}
			return postMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			ShopUpdateActivity.this.hideWait();
			if(result.equals("success")){
				ShopUpdateActivity.this.showTip("店铺信息设置成功");
				// The caller can recognise a saved shop by RESULT_CODE_UPDATE_SUCCESS before this
				// activity closes.
				ShopUpdateActivity.this.setResult(RESULT_CODE_UPDATE_SUCCESS);
				ShopUpdateActivity.this.finish();
			}else{
				ShopUpdateActivity.this.showTip(result);
			}
		}
		
	}
}
