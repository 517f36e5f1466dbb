/*
 * Collects the details of a new goods entry (text fields, three image groups, key/value option
 * rows, delivery types and service codes), checks them in submit, then sends them through
 * SubmitTask. Three fields carry state between callbacks: requestCode sends a picked image to the
 * container that asked for it, sendType holds the keys returned by SelectSendTypeActivity, and
 * podList holds the codes toggled by setGoodsPod. SubmitTask uploads each local image, joins the
 * returned ids with commas, and posts one form. On success it stores the new id in goodsId and
 * offers to open AddGoodsBuyOptionActivity before finishing with RESULT_CODE_ADD_SUCCESS.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.SelectSendTypeActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.CustImageView;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.ImageContainer;
import com.mm.chat.app.view.MenuBottomPopView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//添加商品
public class AddGoodsActivity extends BaseActivity{
	/**
	 * Passed to setResult on both success paths just before finish, so the calling screen can tell
	 * that a goods entry was added.
	 */
	public static final int RESULT_CODE_ADD_SUCCESS = 100052;
	AsyncLoader loader;
	EditText txtGoodsName;
	EditText txtGoodsPrice;
	EditText txtGoodsCount;
	EditText txtGoodsOldPrice;
	EditText txtDesc;
	EditText txtSendTypeSJPS;//配送
	ImageContainer imageContainerLogo,imageContainerBanner,imageContainerList;
	ToggleButton tbCheck1;
	ToggleButton tbCheck2;
	LinearLayout contentGoodsOption;
	EditText txtHPSJBCount;//好评获得
	EditText txtJbdkCount; //抵扣
	String shopId;
	/**
	 * Records which container asked for the next picked image: 1 is the logo, 2 the banner and 3
	 * the list. Each onAddClick sets it before showSelectPic, and onSetSelectImage routes by it.
	 * At 0 nothing has been requested, and a picked image is dropped.
	 */
	int requestCode = 0;
	
	
	/**
	 * Empty until SelectSendTypeActivity returns OK, and submit refuses an empty value. Other code
	 * tests it by substring with contains, so its exact separator format does not matter here.
	 */
	String sendType = "";
	/**
	 * Codes of the currently selected options. ZPBZ and 24XSFH are added at startup. SubmitTask
	 * turns each of six codes into a "1"/"0" form flag by checking membership.
	 */
	List<String> podList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All view setup runs only when checkCreate() returns false; otherwise the fields stay
		// null.
		if(!checkCreate()){
			podList.add("ZPBZ");
			podList.add("24XSFH");
			setContentView(R.layout.goods_add);
			loader = new AsyncLoader(this);
			
			txtGoodsName = (EditText)findViewById(R.id.txtGoodsName);
			txtGoodsPrice = (EditText)findViewById(R.id.txtGoodsPrice);
			txtGoodsCount = (EditText)findViewById(R.id.txtGoodsCount);
			txtGoodsOldPrice = (EditText)findViewById(R.id.txtGoodsOldPrice);
			txtDesc = (EditText)findViewById(R.id.txtDesc);
			txtHPSJBCount = (EditText)findViewById(R.id.txtHPSJBCount);
			txtJbdkCount = (EditText)findViewById(R.id.txtJbdkCount);
			contentGoodsOption = (LinearLayout)findViewById(R.id.contentGoodsOption);
			txtSendTypeSJPS = (EditText)findViewById(R.id.txtSendTypeSJPS);
			
			// An explicit shopId extra wins. Otherwise the current user's shop id is concatenated
			// with "" to make the String that SubmitTask posts.
			shopId = getIntent().getStringExtra("shopId");
			if(!StringUtil.stringNotNull(shopId)){
				shopId = getCurrentUser().getShopId()+"";
			}
			
			imageContainerLogo = (ImageContainer)findViewById(R.id.imageContainerLogo);
			// The three containers share the same popup handler. The list container differs in
			// passing 20 where logo and banner pass 6, and in calling showSelectPic with false
			// instead of true.
			imageContainerLogo.init(this, ToolUtil.dip2px(this, 80), 6, true, new ImageContainer.OnItemClickListener(){
				@Override
				public void onClick(List<CustImageView> imageList,final CustImageView image) {
					// Only index 0 (delete) does anything; choosing the second entry just closes
					// the menu.
					MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(AddGoodsActivity.this, new String[]{"删除","查看图片"}, new MenuBottomPopView.OnItemClickListener() {
		                @Override
		                public void onItemClick(int index) {
		                	if(index==0){
		                		imageContainerLogo.remove(image);
		                	}
		                }
		            });
		            takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
				}
				@Override
				public void onAddClick() {
					// Must be set before showSelectPic, because the picked image comes back later
					// through onSetSelectImage, which reads this value to pick the container.
					requestCode = 1;
					showSelectPic(null,true);
				}
			});
			
			imageContainerBanner = (ImageContainer)findViewById(R.id.imageContainerBanner);
			imageContainerBanner.init(this, ToolUtil.dip2px(this, 80), 6, true, new ImageContainer.OnItemClickListener(){
				@Override
				public void onClick(List<CustImageView> imageList,final CustImageView image) {
					MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(AddGoodsActivity.this, new String[]{"删除","查看图片"}, new MenuBottomPopView.OnItemClickListener() {
		                @Override
		                public void onItemClick(int index) {
		                	if(index==0){
		                		imageContainerBanner.remove(image);
		                	}
		                }
		            });
		            takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
				}
				@Override
				public void onAddClick() {
					requestCode = 2;
					showSelectPic(null,true);
				}
			});
			
			imageContainerList = (ImageContainer)findViewById(R.id.imageContainerList);
			imageContainerList.init(this, ToolUtil.dip2px(this, 80), 20, true, new ImageContainer.OnItemClickListener(){
				@Override
				public void onClick(List<CustImageView> imageList,final CustImageView image) {
					MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(AddGoodsActivity.this, new String[]{"删除","查看图片"}, new MenuBottomPopView.OnItemClickListener() {
		                @Override
		                public void onItemClick(int index) {
		                	if(index==0){
		                		imageContainerList.remove(image);
		                	}
		                }
		            });
		            takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
				}
				@Override
				public void onAddClick() {
					requestCode = 3;
					showSelectPic(null,false);
				}
			});
			
			tbCheck1 = (ToggleButton)findViewById(R.id.tbCheck1);
			// When checked, the fee box is disabled and cleared, and SubmitTask sends sendTypeFee
			// as "0". When unchecked, the user's typed fee is sent instead.
			tbCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					EditText txt = (EditText)findViewById(R.id.txtSendTypeSJPS);
					txt.setEnabled(!isChecked);
					if(isChecked){
						txt.setHint("附近免配送费");
						txt.setText("");
					}else{
						txt.setHint("输入附近的配送价格");
					}
				}
			});
			
			tbCheck2 = (ToggleButton)findViewById(R.id.tbCheck2);
			// Only changes the label; SubmitTask sends sendTypePost "0" when this is checked and
			// "1" when it is not.
			tbCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					TextView txt = (TextView)findViewById(R.id.txtSendTypeKDPS);
					if(isChecked){
						txt.setText("此商品包邮");
					}else{
						txt.setText("购买后商家设定邮费");
					}
					
				}
			});
			
		}
		
	}
	
	/**
	 * Request code 100 is shared with toSetBuyOptionSetting. onActivityResult ignores the request
	 * code and reacts only to SelectSendTypeActivity's result code.
	 */
	public void selectSendType(View view){
		Intent intent = new Intent(this,SelectSendTypeActivity.class);
		startActivityForResult(intent, 100);
	}
	
	/**
	 * The row is inflated without a parent and appended to contentGoodsOption. Delete climbs three
	 * parents from the button, so the button must stay nested exactly three levels inside the
	 * row's root, or the wrong view is removed.
	 */
	public void addGoodsOption(View views){
		View view = getLayoutInflater().inflate(R.layout.goods_add_option_item, null);
		view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentGoodsOption.removeView((View) v.getParent().getParent().getParent());
			}
		});
		contentGoodsOption.addView(view);
	}
	
	/**
	 * Expects the tapped view to be a RelativeLayout whose tag is the code and whose second child
	 * is an ImageView tagged "0" or "1" for its selection state. For example, tapping a JBDK row
	 * tagged "0" adds JBDK, flips the tag to "1" and then shows contentScore1.
	 */
	public void setGoodsPod(View view){
		RelativeLayout content = (RelativeLayout)view;
		String pod = content.getTag().toString();
		ImageView img = (ImageView)content.getChildAt(1);
		if(img.getTag().toString().equals("0")){
			podList.add(pod);
			img.setTag("1");
			img.setImageDrawable(getResources().getDrawable(R.drawable.circle_gray_select));
		}else{
			podList.remove(pod);
			img.setTag("0");
			img.setImageDrawable(getResources().getDrawable(R.drawable.circle_gray_normal));
		}
		
		// Both sections are hidden first and then re-shown from podList, so their visibility
		// always matches the list after any tap, whichever row was toggled.
		findViewById(R.id.contentScore1).setVisibility(View.GONE);
		findViewById(R.id.contentScore2).setVisibility(View.GONE);
		if(podList.contains("JBDK")){
			findViewById(R.id.contentScore1).setVisibility(View.VISIBLE);
		}
		if(podList.contains("HPSJB")){
			findViewById(R.id.contentScore2).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == SelectSendTypeActivity.RESULT_CODE_SELECT_OK){
			findViewById(R.id.contentNoSendTypeTip).setVisibility(View.GONE);
			
			tbCheck1.setChecked(true);
			tbCheck2.setChecked(true);
			txtSendTypeSJPS.setEnabled(false);
			sendType = data.getStringExtra("keys");
			
			findViewById(R.id.contentSendTypeSJPS).setVisibility(View.GONE);
			findViewById(R.id.contentSendTypeKDPS).setVisibility(View.GONE);
			findViewById(R.id.contentSendTypePSYPS).setVisibility(View.GONE);
			if(sendType.contains("SJPS")){
				findViewById(R.id.contentSendTypeSJPS).setVisibility(View.VISIBLE);
			}
			if(sendType.contains("KDPS")){
				findViewById(R.id.contentSendTypeKDPS).setVisibility(View.VISIBLE);
			}
			if(sendType.contains("PSYPS")){
				findViewById(R.id.contentSendTypePSYPS).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onSetSelectImage(String imageFile) {
		if (requestCode == 1) {
			imageContainerLogo.addFileImage(imageFile);
		} else if (requestCode == 2) {
			imageContainerBanner.addFileImage(imageFile);
		} else if (requestCode == 3) {
			imageContainerList.addFileImage(imageFile);
		}
	}
	
	@Override
	public void onSetSelectImage(File imageFile, Bitmap bitmap) {
		if (requestCode == 1) {
			imageContainerLogo.addFileImage(imageFile.getAbsolutePath());
		} else if (requestCode == 2) {
			imageContainerBanner.addFileImage(imageFile.getAbsolutePath());
		} else if (requestCode == 3) {
			imageContainerList.addFileImage(imageFile.getAbsolutePath());
		}
	}
	
	/**
	 * Opens the buy-option settings for this shop, passing the shopId that onCreate resolved.
	 */
	public void toSetBuyOptionSetting(View view){
		Intent intent = new Intent(this,BuyOptionSettingActivity.class);
		intent.putExtra("shopId", shopId);
		startActivityForResult(intent, 100);
	}
	
	/**
	 * Filled in by SubmitTask from the server's success message and read later when the follow-up
	 * dialog opens AddGoodsBuyOptionActivity.
	 */
	String goodsId = "";
	/**
	 * Checks run in a fixed order, and the first failure shows its tip and stops. The checks test
	 * only for non-empty text, so prices and counts are never parsed as numbers here.
	 */
	public void submit(View view){
		if(!StringUtil.stringNotNull(txtGoodsName.getText().toString())){
			showTip("请输入商品标题");
			return;
		}
		
		if(imageContainerLogo.getImageList().size()<=0){
			showTip("至少选择一张商品Logo图片");
			return;
		}
		if(imageContainerBanner.getImageList().size()<=0){
			showTip("至少选择一张商品Banner图片");
			return;
		}
		
		if(!StringUtil.stringNotNull(txtGoodsPrice.getText().toString())){
			showTip("请输入商品价格（现价）");
			return;
		}
		if(!StringUtil.stringNotNull(txtGoodsOldPrice.getText().toString())){
			showTip("请输入商品价格（原价）");
			return;
		}
		
		if(!StringUtil.stringNotNull(txtGoodsCount.getText().toString())){
			showTip("请输入商品库存数量");
			return;
		}
		
		// Every added option row needs both a key and a value; one incomplete row blocks the whole
		// submit.
		for(int i=0;i<contentGoodsOption.getChildCount();i++){
			View v = contentGoodsOption.getChildAt(i);
			EditText txtKey = (EditText)v.findViewById(R.id.txtKey);
			EditText txtValue = (EditText)v.findViewById(R.id.txtValue);
			if(!StringUtil.stringNotNull(txtKey.getText().toString())){
				showTip("请完善商品辅助信息");
				return;
			}
			if(!StringUtil.stringNotNull(txtValue.getText().toString())){
				showTip("请完善商品辅助信息");
				return;
			}
		}
		
		if(!StringUtil.stringNotNull(sendType)){
			showTip("请选择配送方式");
			return;
		}
		
		if(sendType.contains("SJPS")){
			// A fee is required only when SJPS is among the keys and the free-delivery toggle is
			// off.
			if(!tbCheck1.isChecked() && !StringUtil.stringNotNull(txtSendTypeSJPS.getText().toString())){
				showTip("商家配送，请填写配送费");
				return;
			}
		}
		
		//金币抵扣
		if(podList.contains("JBDK")){
			if(!StringUtil.stringNotNull(txtJbdkCount.getText().toString())){
				showTip("请输入最多抵扣金币数量");
				return;
			}
		}
		
		//好评金币
		if(podList.contains("HPSJB")){
			if(!StringUtil.stringNotNull(txtHPSJBCount.getText().toString())){
				showTip("请输入好评后您可赠送给买家的金币数量");
				return;
			}
		}
		
		// This count check comes last, so at least 3 detail images are needed even when every
		// other field is valid.
		if(imageContainerList.getImageList().size()<3){
			showTip("至少选择3张商品详情介绍图片");
			return;
		}
		
		//预览模式
		if(view.getTag()!=null && view.getTag().toString().equals("preView")){
			return;
		}
		
		// The task is handed to showWaitTranslate before execute, so the wait display is tied to
		// that task while it runs.
		showDialog("提示", "确认商品信息填写完成，提交审核？", new onDialogClick(){
			@Override
			public void onClick() {
				SubmitTask task = new SubmitTask();
				showWaitTranslate("正在添加商品...", task);
				task.execute();
			}
		});
	}
	
	/**
	 * doInBackground returns the literal "success" or a message to show, and onPostExecute
	 * branches on exactly that string.
	 */
	class SubmitTask extends AsyncTask{

		@Override
		public String doInBackground(String[] params) {
			try {
				
				Map<String,String> map = new HashMap<String,String>();
				
				//上传图片
				String logo = "";
				// An image that already has a serverId is reused without uploading. Any other
				// image is uploaded from its filePath, and the returned id is appended. If one
				// upload fails, the whole submit returns that server message and the form is never
				// posted.
				for(int i=0;i<imageContainerLogo.getImageList().size();i++){
					CustImageView img = imageContainerLogo.getImageList().get(i);
					if(StringUtil.stringNotNull(img.serverId)){
						logo += img.serverId + ",";
					}else{
						Map<String,Object> upMap = new HashMap<String,Object>();
						upMap.put("file", new File(img.filePath));
						ActionResult result = ToolUtil.parseResult(HttpUtil.doPostFile(AddGoodsActivity.this,"fileInfo.do?method=uploadGoodsBanner", upMap));
						if(result.isSuccess()){
							logo += result.getMapList().get("id") + ",";
						}else{
							return result.getMessage();
						}
					}
				}
				// Removes the trailing comma: ids 11 and 12 build "11,12," and become "11,12". An
				// empty string is left as it is.
				if(logo!=null && logo.length()>0){
					logo = logo.substring(0,logo.length()-1);
				}
				map.put("logo", logo);
				
				String banners = "";
				for(int i=0;i<imageContainerBanner.getImageList().size();i++){
					CustImageView img = imageContainerBanner.getImageList().get(i);
					if(StringUtil.stringNotNull(img.serverId)){
						banners += img.serverId + ",";
					}else{
						Map<String,Object> upMap = new HashMap<String,Object>();
						upMap.put("file", new File(img.filePath));
						// Banner images go to the same upload method as logo images; only the
						// detail list below uses uploadGoodsImage.
						ActionResult result = ToolUtil.parseResult(HttpUtil.doPostFile(AddGoodsActivity.this,"fileInfo.do?method=uploadGoodsBanner", upMap));
						if(result.isSuccess()){
							banners += result.getMapList().get("id") + ",";
						}else{
							return result.getMessage();
						}
					}
				}
				if(banners!=null && banners.length()>0){
					banners = banners.substring(0,banners.length()-1);
				}
				map.put("banners", banners);
				
				String imageList = "";
				for(int i=0;i<imageContainerList.getImageList().size();i++){
					CustImageView img = imageContainerList.getImageList().get(i);
					if(StringUtil.stringNotNull(img.serverId)){
						imageList += img.serverId + ",";
					}else{
						Map<String,Object> upMap = new HashMap<String,Object>();
						upMap.put("file", new File(img.filePath));
						ActionResult result = ToolUtil.parseResult(HttpUtil.doPostFile(AddGoodsActivity.this,"fileInfo.do?method=uploadGoodsImage", upMap));
						if(result.isSuccess()){
							imageList += result.getMapList().get("id") + ",";
						}else{
							return result.getMessage();
						}
					}
				}
				// The joined list ids are put into the form later, under "images".
				if(imageList!=null && imageList.length()>0){
					imageList = imageList.substring(0,imageList.length()-1);
				}
				
				
				// Each row becomes a map with "key" and "value" entries, and the list is sent as
				// JSON; with no rows, an empty list is serialized.
				List<Map<String,String>> extList = new ArrayList<Map<String,String>>();
				String extListStr = "";
				for(int i=0;i<contentGoodsOption.getChildCount();i++){
					View v = contentGoodsOption.getChildAt(i);
					EditText txtKey = (EditText)v.findViewById(R.id.txtKey);
					EditText txtValue = (EditText)v.findViewById(R.id.txtValue);
					Map<String,String> m = new HashMap<String,String>();
					m.put("key", txtKey.getText().toString());
					m.put("value", txtValue.getText().toString());
					extList.add(m);
				}
				extListStr = ToolUtil.listToJson(extList);
				map.put("extList", extListStr);
				
				//配送方式
				if(sendType.contains("SJPS")){
					//商家配送设置
					if(tbCheck1.isChecked()){
						//附近所有免邮
						map.put("sendTypeFee","0");
					}else{
						map.put("sendTypeFee",txtSendTypeSJPS.getText().toString());
					}
				}
				if(sendType.contains("KDPS")){
					if(tbCheck2.isChecked()){
						//包邮
						map.put("sendTypePost","0");
					}else{
						//设置邮费
						map.put("sendTypePost","1");
					}
				}
				
				//售后服务
				
				if(podList.contains("ZPBZ")){map.put("podZpbz","1");}else{map.put("podZpbz","0");}
				// Each of these flags is always sent, as "1" when its code is in podList and as
				// "0" otherwise.
				if(podList.contains("24XSFH")){map.put("podAsfh","1");}else{map.put("podAsfh","0");}
				if(podList.contains("CJZX")){map.put("podCjzx","1");}else{map.put("podCjzx","0");}
				if(podList.contains("7TTHH")){map.put("podQtth","1");}else{map.put("podQtth","0");}
				
				//特色服务
				if(podList.contains("JBDK")){map.put("podJbdk","1");}else{map.put("podJbdk","0");}
				if(podList.contains("HPSJB")){map.put("podHpsjb","1");}else{map.put("podHpsjb","0");}
				
				// Both counts are sent whatever the JBDK and HPSJB flags are, so they may be empty
				// strings.
				map.put("podHpsjbCount",txtHPSJBCount.getText().toString());
				map.put("podJbdkCount",txtJbdkCount.getText().toString());
				
				map.put("images", imageList);
				map.put("goodsName", txtGoodsName.getText().toString());
				map.put("price", txtGoodsPrice.getText().toString());
				map.put("oldPrice", txtGoodsOldPrice.getText().toString());
				map.put("sendType", sendType);
				map.put("goodsCount", txtGoodsCount.getText().toString());
				map.put("desc", txtDesc.getText().toString());
				map.put("shopId", shopId);
				
				// On success, the server's message field carries the new goods id, which is kept
				// in goodsId.
				ActionResult actionResult = ToolUtil.parseResult(HttpUtil.doPost(AddGoodsActivity.this, "goods.do?method=doAdd", map));
				
				if(actionResult.isSuccess()){
					goodsId = actionResult.getMessage();
					return "success";
				}else{
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "添加商品信息失败";
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("添加商品成功");
				showDialog("提示","商品添加成功，是否需要设置购买选项？设置后，其他人购买时可根据不同选项，支付不同的金额。", "去设置", "稍后设置", new onDialogClick() {
					@Override
					public void onClick() {
						Intent intent = new Intent(AddGoodsActivity.this,AddGoodsBuyOptionActivity.class);
						intent.putExtra("goodsId", goodsId);
						intent.putExtra("price", txtGoodsPrice.getText().toString());
						intent.putExtra("depotCount", txtGoodsCount.getText().toString());
						startActivity(intent);
						setResult(RESULT_CODE_ADD_SUCCESS);
						finish();
					}
				},new onDialogClick() {
					@Override
					public void onClick() {
						setResult(RESULT_CODE_ADD_SUCCESS);
						finish();
					}
				});
				
				//刷新
				Intent i = new Intent("action.refresh.user_info");
				sendBroadcast(i);
				
			}else{
				showTip(result);
			}
		}
	}
}
