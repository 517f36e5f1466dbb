/*
 * Shows one goods order, read entirely from the launching intent's string extras, then fetches
 * that order's reviews in the background and lists them below. onCreate copies every extra into
 * the data map, fills the order fields from it and starts GetPingListTask. The task posts data's
 * id as orderId and stores the returned rows in dataList, and onPostExecute builds one item view
 * per row. The review section stays hidden unless the request succeeds with at least one row.
 */
package com.mm.chat.app.activity.goods;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoodsOrderInfoActivity extends BaseActivity{
	
	AsyncLoader loader = null;
	
	/**
	 * Every intent extra, keyed by extra name; onCreate reads it for display and GetPingListTask
	 * reads it for the order id.
	 */
	Map<String,String> data = new HashMap<String,String>();
	
	public static final int RESULT_CODE_RECEIVE_SUCCESS = 1000324;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(checkCreate())return;
		setContentView(R.layout.good_order_info);

		contentPingList = (LinearLayout)findViewById(R.id.contentPingList);
		loader = new AsyncLoader(this,R.drawable.default_image_01, false);
		
		// Each extra is read back with getStringExtra, so the map holds strings only; an extra
		// passed as another type appears here as null.
		Iterator<?> iter = getIntent().getExtras().keySet().iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			String vlu = getIntent().getStringExtra(key);
			data.put(key, vlu);
		}
		// These defaults survive a parse failure. If buyCount fails, the count stays 1 and the
		// total 0; if only price fails, the parsed count shows but the total stays 0. For price
		// "12.50" and buyCount "3" the total is 12.50 × 3 = 37.50.
		int buyCount = 1;
		BigDecimal money = BigDecimal.ZERO;
		try{
			buyCount = Integer.parseInt(data.get("buyCount"));
			money = new BigDecimal(data.get("price")).multiply(BigDecimal.valueOf(buyCount));
		}catch(Exception e){}
		
		setTextView(R.id.txtGoodsName, data.get("goodsName"));
		setTextView(R.id.txtBuyCount, "数量："+buyCount);
		setTextView(R.id.txtTotalMoney, "合计：￥"+money);
		setTextView(R.id.txtStatus, getStatus(data.get("status")));
		// Address parts are joined with no separator, in the order province, city, district,
		// street.
		setTextView(R.id.txtDeliverAddress, data.get("deliveryProvinceName")+data.get("deliveryCityName")+data.get("deliveryDisName")+data.get("deliveryAddress"));
		setTextView(R.id.txtPhone, data.get("deliveryName")+"（"+data.get("deliveryPhone")+"）");
		setTextView(R.id.txtSendDesc, data.get("sendDesc"));
		
		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
		// goodsLogo may hold several comma-separated ids; only the first one is shown.
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("goodsLogo").split(",")[0],imgLogo);
		
		// Stays hidden until GetPingListTask finds at least one review.
		findViewById(R.id.contentPing).setVisibility(View.GONE);
		new GetPingListTask().execute();
	}
	
	/**
	 * Maps status codes "0" to "6" to labels; null or any other value gets the same label as "6".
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

	//评论///////////////////////////////////////////////////////////////////
	
	LinearLayout contentPingList;
	/**
	 * Rows of the review response, filled in doInBackground and read in onPostExecute; cleared
	 * before each refill.
	 */
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>(); 
	class GetPingListTask extends AsyncTask{

		@Override
		public String doInBackground(String... params) {
			
			try{
				
				Map<String, String> mapParam = new HashMap<String, String>();
				mapParam.put("orderId",data.get("id"));
				String result = HttpUtil.doPost(GoodsOrderInfoActivity.this, "userPing.do?method=findByOrderPing", mapParam);
				
				ActionResult actionResult = ToolUtil.parseResult(result);
				// On a success result the old rows are replaced; otherwise the server's message
				// becomes the result and dataList keeps what it held.
				if(actionResult.isSuccess()){
					dataList.clear();
					dataList.addAll(actionResult.getResultList());
					return "success";
				}else{
					return actionResult.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Reached only when an exception was thrown by the request or the parsing.
			return "操作异常";
		}
		
		@Override
		protected void onPostExecute(String result){
			
			// Any other result string, including a server message, leaves the section hidden and
			// shows no tip.
			if(result.equals("success") && dataList != null && dataList.size() > 0){
				
				findViewById(R.id.contentPing).setVisibility(View.VISIBLE);
				
				// Clearing first keeps rows from being added twice if the task runs again.
				contentPingList.removeAllViews();
				
				for(int i=0;i<dataList.size();i++){
					final Map<String,String> item = dataList.get(i);
					
					View contentView = getLayoutInflater().inflate(R.layout.good_order_info_ping_item, null);
					
					
					final ImageContainer imageContainer = (ImageContainer) contentView.findViewById(R.id.imageContainer);
					// Images in a review can only be opened for viewing; the add callback is
					// empty, and false is passed where the review form passes true.
					imageContainer.init(GoodsOrderInfoActivity.this, ToolUtil.dip2px(GoodsOrderInfoActivity.this, 80), 6,false,new ImageContainer.OnItemClickListener() {
						@Override
						public void onClick(List<CustImageView> imageList,CustImageView imageView) {
							imageContainer.viewImage(imageView);
						}
						
						@Override
						public void onAddClick() {
						}
					});
					
					setTextView(R.id.txtUserName, item.get("userName"),contentView);
					ImageView imgHead = (ImageView)contentView.findViewById(R.id.imgHead);
					
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + item.get("userHeadFile"),imgHead);
					setTextView(R.id.txtPingContent, item.get("comment"),contentView);
					// star holds several scores joined by "|", e.g. "4|5|3"; the pipe is escaped
					// because split takes a regex, and only the first score, here 4, is shown.
					setTextView(R.id.txtStar, item.get("star").split("\\|")[0]+"分",contentView);
					
					setTextView(R.id.txtCreateDate, ToolUtil.timeToStr(item.get("createDate"),"yyyy-MM-dd HH:mm:ss"),contentView);
					
					// imageList is a comma-separated list of file ids; each id becomes an image
					// URL and is also passed as the second argument.
					if(StringUtil.stringNotNull(item.get("imageList"))){
						String[] imageArray = item.get("imageList").split(",");
						for(int j=0;j<imageArray.length;j++){
							imageContainer.addRemoteImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + imageArray[j], imageArray[j]);
						}
					}
					contentPingList.addView(contentView);
				}
			}
		}
	}
}
