/*
 * Lets the user set a price and stock count for each combination of buy option values of one goods
 * item. DataTask loads the option names, their values and the saved per-combination entries, and
 * refreshView then builds one row of selectable chips per option. Each chip tap updates
 * optionSelectIndex and reloads the two inputs for the resulting combination key, while the text
 * watchers write edits back to buyOptionMapping under that key. BuyOptionSettingActivity edits the
 * option set itself, and its result replaces the names and values and clears the saved
 * combinations. SubmitTask posts everything back.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddGoodsBuyOptionActivity extends BaseActivity {
	
	/**
	 * Goods id, price and stock come from the launching intent; price and stock are shown for any
	 * combination without a saved entry and are sent as the defaults.
	 */
	String goodsId = "";
	String defaultPrice = "";
	String defaultDepotCount = "";
	
	/**
	 * Maps option row index to the index of its selected value; refreshView starts every row at 0,
	 * and currentKey walks it from 0 up to its size.
	 */
	Map<Integer,Integer> optionSelectIndex = new HashMap<Integer,Integer>();
	/**
	 * Option names, one per chip row; null until loaded or returned from the settings screen,
	 * which submit checks.
	 */
	String[] buyOptionArr = null;
	/**
	 * Per option row, a map from the value index as a string ("0", "1", ...) to the value text,
	 * parallel to buyOptionArr.
	 */
	List<Map<String,String>> buyOptionList = new ArrayList<Map<String,String>>();
	/**
	 * Maps a combination key from currentKey to its entry, for example "red,M" to price "12" and
	 * depotCount "30".
	 */
	Map<String,Mapping> buyOptionMapping = new HashMap<String,Mapping>();
	
	LinearLayout contentBuyOption = null;
	EditText txtBuyOptionPrice;
	EditText txtBuyOptionCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_add_buy_option);
		
		goodsId = this.getIntent().getStringExtra("goodsId");
		defaultPrice = this.getIntent().getStringExtra("price");
		defaultDepotCount = this.getIntent().getStringExtra("depotCount");
		
		txtBuyOptionPrice = (EditText)this.findViewById(R.id.txtBuyOptionPrice);
		txtBuyOptionCount = (EditText)this.findViewById(R.id.txtBuyOptionCount);
		
		// setText in refreshPriceAndDepot also fires onTextChanged, so showing a combination saves
		// the displayed values for it, including the defaults when it had no entry.
		txtBuyOptionPrice.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				saveBuyOption("price",s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		txtBuyOptionCount.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				saveBuyOption("depotCount",s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		
		// The view is built only after a successful reply.
		DataTask task = new DataTask();
		this.showWaitTranslate("\u6b63\u5728\u52a0\u8f7d\u8d2d\u4e70\u9879\u4fe1\u606f...", task);
		task.execute();
	}
	
	
	//跳转到购买选项设置
	public void toSetBuyOptionSetting(View v) {
		// Passes the current names and values in the same shape BuyOptionSettingActivity returns;
		// if the list cannot be converted to JSON, the screen still opens without it.
		Intent intent = new Intent(this, BuyOptionSettingActivity.class);
		intent.putExtra("buyOptionArr", this.buyOptionArr);
		try {
			intent.putExtra("buyOptionList", ToolUtil.listToJson(buyOptionList));
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.startActivityForResult(intent, 100);
	}
	
	/**
	 * Writes one field of the current combination's entry and creates the entry if absent, so
	 * values typed for a combination survive switching away and back.
	 */
	private void saveBuyOption(String saveType,String value){
		String key = this.currentKey();
		Mapping mapping;
		if(buyOptionMapping.containsKey(key)){
			mapping = buyOptionMapping.get(key);
			if(saveType.equals("price")){
				mapping.price = value;
			}
			if(saveType.equals("depotCount")){
				mapping.depotCount = value;
			}
		}else{
			mapping = new Mapping();
			if(saveType.equals("price")){
				mapping.price = value;
			}
			if(saveType.equals("depotCount")){
				mapping.depotCount = value;
			}
		}
		buyOptionMapping.put(key, mapping);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked. Clearing the map drops entries stored under keys built
		// from the previous values, so every combination starts from the defaults.
		if(resultCode == BuyOptionSettingActivity.RESULT_CODE_SELECT_OK){
			buyOptionMapping.clear();
			buyOptionArr = data.getStringArrayExtra("buyOptionArr");
			buyOptionList = ToolUtil.jsonToList(data.getStringExtra("buyOptionList"));
			refreshView();
		}
	}
	
	//刷新视图
	private void refreshView(){
		// Rebuilds every chip row from buyOptionArr and buyOptionList and resets each selection to
		// the first value, so both must be set before this runs.
		findViewById(R.id.contentNoBuyTip).setVisibility(View.GONE);
		findViewById(R.id.contentBuyOptionInfo).setVisibility(View.VISIBLE);
		contentBuyOption = (LinearLayout)this.findViewById(R.id.contentBuyOption);
		contentBuyOption.removeAllViews();
		optionSelectIndex.clear();
		
		for(int i=0;i<buyOptionArr.length;i++){
			View item = this.getLayoutInflater().inflate(R.layout.goods_add_buy_option_item, null);
			this.setTextView(R.id.txtOptionName, buyOptionArr[i], item);
			final AutoLinefeedLayout  autoLinefeedLayout=(AutoLinefeedLayout)item.findViewById(R.id.contentLineBreak);
			int j=0;
			// Values are fetched by the running index j rather than the iteration key, so chips
			// appear in "0", "1", ... order whatever order the map iterates in.
			for(String optionKey : buyOptionList.get(i).keySet()){
				String key = j+"";
				String value = buyOptionList.get(i).get(key);
				View txtViewItem = createTextView(value);
				View txtView=txtViewItem.findViewById(R.id.content);
				TextView txt = (TextView)txtView.findViewById(R.id.txtDesc);
				txt.setText(value);
				// The tag {row, value index} tells the click handler which selection to record.
				txtView.setTag(new int[]{i,Integer.parseInt(key)});
				// Highlights the first chip to match the default selection of 0 stored for this
				// row below.
				if(j==0){
					txtView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_green_normal));
					txt.setTextColor(getResources().getColor(R.color.white));
				}
				txtView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						TextView  txt = (TextView)v.findViewById(R.id.txtDesc);
						// Only this row's chips are reset, because autoLinefeedLayout is the row's
						// own container.
						for(int k=0;k<autoLinefeedLayout.getChildCount();k++){
							TextView txtK=(TextView)autoLinefeedLayout.getChildAt(k).findViewById(R.id.txtDesc);
							autoLinefeedLayout.getChildAt(k).findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
							txtK.setTextColor(getResources().getColor(R.color.gray_text));
						}
						
						v.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
						txt.setTextColor(getResources().getColor(R.color.white));
						
						//当前刷新状态
						int[] tag = (int[])v.getTag();
						optionSelectIndex.put(tag[0], tag[1]);
						refreshPriceAndDepot();
					}
				});
				autoLinefeedLayout.addView(txtViewItem);
				j++;
			}
			
			optionSelectIndex.put(i, 0);
			contentBuyOption.addView(item);
		}
		
		// With every row at index 0, this shows the entry for the combination of first values, or
		// the defaults.
		refreshPriceAndDepot();
	}
	
	//刷新价格和库存
	private void refreshPriceAndDepot(){
		String key = currentKey();
		if(buyOptionMapping.containsKey(key)){
			Mapping mapping = buyOptionMapping.get(key);
			txtBuyOptionCount.setText(mapping.depotCount);
			txtBuyOptionPrice.setText(mapping.price);
		}else{
			txtBuyOptionCount.setText(defaultDepotCount);
			txtBuyOptionPrice.setText(defaultPrice);
		}
	}
	
	//由各选项当前选中值拼成的组合键
	private String currentKey(){
		// Joins each row's selected value text, in row order, with commas; for example, rows
		// {"0":"red","1":"blue"} and {"0":"S","1":"M"}, each with selection 1, give "blue,M".
		String key = "";
		
		for(int i=0;i<optionSelectIndex.size();i++){
			String optionValue = buyOptionList.get(i).get(""+optionSelectIndex.get(i));
			key += optionValue+",";
		}
		
		// Strips the comma added after the last value.
		return key.substring(0,key.length()-1);
	}
	
	
	/**
	 * Holds the price and stock for one combination and converts it to and from a comma-separated
	 * string.
	 */
	class Mapping{
		public Mapping() {}
		/**
		 * Reads a split server string; a third element, as toString writes, is ignored.
		 */
		public Mapping(String[] values){
			price = values[0];
			depotCount = values[1];
		}
		//[0]价格,[1]库存
		public String price;
		public String depotCount;
		
		public String toString(){
			// Price "12" and depotCount "30" give "12,30,0", which DataTask splits back through
			// the array constructor.
			return price+","+depotCount+",0";
		}
	}
	
	private View createTextView(String text){
		View view = this.getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		this.setTextView(R.id.txtDesc, text, view);
		return view;
	}

	//跳过
	public void toNext(View v){
		// Leaves without saving.
		this.finish();
	}
	
	//确定
	public void submit(View v) {
		// With no names, no option set has been loaded or returned, so there is nothing to post.
		if(buyOptionArr==null || buyOptionArr.length<=0){
			this.showTip("\u8bf7\u5148\u8bbe\u7f6e\u8d2d\u4e70\u9009\u9879\u5185\u5bb9");
			return;
		}
		
		SubmitTask t = new SubmitTask();
		this.showWaitTranslate("\u6b63\u5728\u4fdd\u5b58\u8d2d\u4e70\u9009\u9879...", t);
		t.execute();
	}
	
	class SubmitTask extends AsyncTask{
		@Override
		public String doInBackground(String[] params) {
			String message = null;
			
			try {
				
				//map 转换成json字符串
				Iterator<String> it = buyOptionMapping.keySet().iterator();
				Map<String,String> opMapping = new HashMap<String,String>();
				while(it.hasNext()){
					String key = it.next();
					Mapping mapping = buyOptionMapping.get(key);
					opMapping.put(key, mapping.toString());
				}
				//字符串
				String buyOptionMappingStr = ToolUtil.mapToJson(opMapping);
				
				Map<String,String> params1 = new HashMap<String,String>();
				params1.put("mapping", buyOptionMappingStr);
				
				//选项字符串数组
				String buyOptionArrStr = "";
				// Names {"Color","Size"} become "Color,Size"; submit ensures at least one name, so
				// there is a trailing comma to remove.
				for(int i=0;i<buyOptionArr.length;i++){
					buyOptionArrStr += buyOptionArr[i]+",";
				}
				buyOptionArrStr = buyOptionArrStr.substring(0,buyOptionArrStr.length()-1);
				params1.put("buyOptionArr", buyOptionArrStr);
				//选项集合
				String buyOptionListJson = ToolUtil.listToJson(buyOptionList);
				params1.put("buyOptionList", buyOptionListJson);
				//商品ID
				params1.put("goodsId", goodsId);
				//默认价格
				params1.put("defaultPrice", defaultPrice);
				//默认库存
				params1.put("defaultDepotCount", defaultDepotCount);
				
				
				String result = HttpUtil.doPost(AddGoodsBuyOptionActivity.this, "goods.do?method=setGoodsBuyOption", params1);
				
				ActionResult ar = ToolUtil.parseResult(result);
				if(ar.isSuccess()){
					message="success";
				}else{
					message = ar.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while building or posting replaces the server's message with a
				// fixed one.
				message = "\u4fdd\u5b58\u8d2d\u4e70\u9009\u9879\u5931\u8d25";
			}
			
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideWait();
			if(result.equals("success")){
				showTip("\u8d2d\u4e70\u9009\u9879\u8bbe\u7f6e\u6210\u529f");
				// The screen closes only after a successful save; otherwise it stays open and
				// shows the message.
				AddGoodsBuyOptionActivity.this.finish();
			}else{
				showTip(result);
			}
		}
		
	}
	
	
	//加载购买选项信息
	class DataTask extends AsyncTask{
		@Override
		public String doInBackground(String[] params) {
			// Names arrive comma-joined and values as JSON, the inverse of what SubmitTask sends.
			String message = null;
			try {
				Map<String,String> params1 = new HashMap<String,String>();
				params1.put("goodsId", goodsId);
				String result = HttpUtil.doPost(AddGoodsBuyOptionActivity.this, "goods.do?method=getBuyOptionInfo", params1);
				ActionResult ar = ToolUtil.parseResult(result);
				if(ar.isSuccess()){
					buyOptionArr = ar.getMapList().get("buyOptionArr").split(",");
					String buyOptionListJson = ar.getMapList().get("buyOptionList");
					buyOptionList = ToolUtil.jsonToList(buyOptionListJson);
					String mappingJson = ar.getMapList().get("mapping");
					Map<String,String> mapping = ToolUtil.jsonToMap(mappingJson);
					// Entries go into a temporary map that replaces buyOptionMapping only after
					// every entry has been parsed.
					Map<String,Mapping> buyOptionMappingTemp = new HashMap<String,Mapping>();
					Iterator<String> it = mapping.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						String[] vas = mapping.get(key).split(",");
						buyOptionMappingTemp.put(key, new Mapping(vas));
					}
					buyOptionMapping = buyOptionMappingTemp;
					message="success";
				}else{
					message = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = "\u83b7\u53d6\u8d2d\u4e70\u9009\u9879\u4fe1\u606f\u5931\u8d25";
			}
			
			return message;
		}
	
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				refreshView();
			}else{
				showTip(result);
			}
		}
		
	}

}
