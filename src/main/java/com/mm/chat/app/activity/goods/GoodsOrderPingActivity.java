/*
 * Lets the user review a goods order: shows the order from the intent's string extras, then
 * collects three star scores, a text comment and images and submits them. Picked images reach
 * imageContainerLogo through the onSetSelectImage callbacks. submit builds the star field and
 * starts PingTask. PingTask first uploads each image that lacks a server id, one request per
 * image, then posts the review with the collected ids. Success closes the screen; any failure
 * shows a tip.
 */
package com.mm.chat.app.activity.goods;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.CustImageView;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.ImageContainer;
import com.mm.chat.app.view.MenuBottomPopView;
import com.mm.chat.app.view.StarSlide;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoodsOrderPingActivity extends BaseActivity{

	AsyncLoader loader = null;
	
	Map<String,String> data = new HashMap<String,String>();
	
	/**
	 * Three sliders whose selected indexes form the star field in submit, in the order 1, 2, 3.
	 */
	StarSlide starSlide1,starSlide2,starSlide3;
	
	EditText txtRemark;
	
	ImageContainer imageContainerLogo;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(checkCreate())return;
		setContentView(R.layout.goods_order_ping);

		starSlide1 = (StarSlide) findViewById(R.id.starSlide1);
		starSlide2 = (StarSlide) findViewById(R.id.starSlide2);
		starSlide3 = (StarSlide) findViewById(R.id.starSlide3);
		
		txtRemark = (EditText) findViewById(R.id.txtRemark);
		
		loader = new AsyncLoader(this,R.drawable.default_image_01, false);
		
		Iterator<?> iter = getIntent().getExtras().keySet().iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			String vlu = getIntent().getStringExtra(key);
			data.put(key, vlu);
		}
		int buyCount = 1;
		BigDecimal money = BigDecimal.ZERO;
		// A failed parse leaves the count at 1 or the total at 0; price "9.90" with buyCount "2"
		// gives 19.80.
		try{
			buyCount = Integer.parseInt(data.get("buyCount"));
			money = new BigDecimal(data.get("price")).multiply(BigDecimal.valueOf(buyCount));
		}catch(Exception e){}
		
		setTextView(R.id.txtGoodsName, data.get("goodsName"));
		setTextView(R.id.txtBuyCount, "数量："+buyCount);
		setTextView(R.id.txtTotalMoney, "合计：￥"+money);
		setTextView(R.id.txtStatus, getStatus(data.get("status")));
		setTextView(R.id.txtDeliverAddress, data.get("deliveryProvinceName")+data.get("deliveryCityName")+data.get("deliveryDisName")+data.get("deliveryAddress"));
		setTextView(R.id.txtPhone, data.get("deliveryName")+"（"+data.get("deliveryPhone")+"）");
		
		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
		// Only the first of the comma-separated logo ids is shown.
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("goodsLogo").split(",")[0],imgLogo);
		
		imageContainerLogo = (ImageContainer) findViewById(R.id.imageContainerLogo);
		// This container is editable. Tapping an image offers a two-item menu where index 0
		// removes the image and any other index views it, and the add tile opens the picker
		// through showSelectPic.
		imageContainerLogo.init(this, ToolUtil.dip2px(this, 80), 6,true,new ImageContainer.OnItemClickListener() {
			@Override
			public void onClick(List<CustImageView> imageList,final CustImageView imageView) {
				MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(GoodsOrderPingActivity.this, new String[]{"删除","查看图片"},new MenuBottomPopView.OnItemClickListener() {
					@Override
					public void onItemClick(int index) {
						if(index == 0){
							imageContainerLogo.remove(imageView);
						}else{
							imageContainerLogo.viewImage(imageView);
						}
					}
				});
				takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
			}
			@Override
			public void onAddClick() {
				showSelectPic(null, false);
			}
		});
		
	}

	/**
	 * Both picker callbacks add the chosen image by its local path; PingTask uploads any image
	 * whose serverId is empty.
	 */
	@Override
	public void onSetSelectImage(String result){
		super.onSetSelectImage(result);
		
		imageContainerLogo.addFileImage(result);
		
	}
	@Override
	public void onSetSelectImage(File file,Bitmap bitmap){
		imageContainerLogo.addFileImage(file.getAbsolutePath());
	}
	
	/**
	 * Set in submit and read by PingTask on its background thread, so it must be assigned before
	 * the task starts.
	 */
	String star = "";
	
	/**
	 * Same mapping as the detail screen: codes "0" to "6" get labels, and null or unknown values
	 * get the label of "6".
	 */
	private String getStatus(String statusValue){
		if(statusValue != null){
			if(statusValue.equals("0"))
				return "已付款，待发货";
			if(statusValue.equals("1"))
				return "派送中，请耐心等待";
			if(statusValue.equals("2"))
				return "拒绝购买";
			if(statusValue.equals("3"))
				return "已收货，待评价";
			if(statusValue.equals("4"))
				return "交易成功";
			if(statusValue.equals("5"))
				return "问题订单，待处理";
			if(statusValue.equals("6"))
				return "交易失败";
		}
		
		return "交易失败";
	}
	
	public void submit(View view){
		// Joins the three slider indexes with "|", e.g. 4|5|3; the detail screen splits this
		// format to show the first score.
		star = starSlide1.getSelectIndex() + "|"+starSlide2.getSelectIndex()+"|"+starSlide3.getSelectIndex();
		String comment = txtRemark.getText().toString();
		// An empty comment stops submission with a tip, and no request is sent.
		if(!StringUtil.stringNotNull(comment)){
			showTip("请输入您对此商品的评价");
		}else{
			// The intent's id extra becomes refId; the wait dialog is given the task before
			// execute is called.
			PingTask task = new PingTask(getIntent().getStringExtra("id"),comment);
			showWaitTranslate("正在提交评论...", task);
			task.execute();
		}
	}
	
	class PingTask extends AsyncTask{

		String refId = "",comment = "";
		public PingTask(String refId,String comment) {
			this.refId = refId;
			this.comment = comment;
		}
		
		@Override
		public String doInBackground(String... params) {
			
			try{
				Map<String,String> paramData = new HashMap<String, String>();
				Map<String,Object> fileData = null;
				String imageList = "";
				// Images that already have a serverId are reused; the others are uploaded one at a
				// time, and each id is appended with a trailing comma.
				for(int i=0;i<imageContainerLogo.getImageList().size();i++){
					CustImageView img = imageContainerLogo.getImageList().get(i);
					if(StringUtil.stringNotNull(img.serverId)){
						imageList += img.serverId+",";
					}else{
						fileData = new HashMap<String, Object>();
						fileData.put("file", new File(img.filePath));
						
						String result_image = HttpUtil.doPostFile(GoodsOrderPingActivity.this, "fileInfo.do?method=uploadGoodsPing",fileData);
						ActionResult actionResult = ToolUtil.parseResult(result_image);
						if(actionResult.isSuccess()){
							imageList += actionResult.getMapList().get("id")+",";
						}else{
							// The first failed upload ends the task with its message, and nothing
							// is posted to saveGoods.
							return actionResult.getMessage();
						}
					}
				}
				// Drops the trailing comma, so ids a and b go from "a,b," to "a,b"; with no images
				// the field is sent empty.
				if(imageList != null && imageList.length() > 0){
					imageList = imageList.substring(0, imageList.length() - 1);
				}
				
				paramData.put("imageList", imageList);
				
				paramData.put("refId", refId);
				paramData.put("goodsId", getIntent().getStringExtra("goodsId"));
				paramData.put("comment", comment);
				paramData.put("star", star);
				paramData.put("buyOption", getIntent().getStringExtra("buyOptionName"));
				String result = HttpUtil.doPost(GoodsOrderPingActivity.this, "userPing.do?method=saveGoods",paramData);
				ActionResult actionResult = ToolUtil.parseResult(result);
				// On failure the server's message is what onPostExecute shows as the tip.
				return actionResult.isSuccess()?"success":actionResult.getMessage();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Reached only after an exception in an upload, the save request or the parsing.
			return "操作失败";
		}
		
		@Override
		protected void onPostExecute(String result){
			
			hideWait();
			
			// The form closes only on success; otherwise it stays open with the tip so the user
			// can submit again.
			if(result.equals("success")){
				showTip("评论成功");
				finish();
			}else{
				showTip(result);
			}
		}
	
	}
}
