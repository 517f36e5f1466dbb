/*
 * Edits the buy option set: up to three rows, each a name plus up to eight distinct values shown
 * as chips. Each row view's tag holds its value list, so adding, deleting and redrawing values all
 * go through that tag. submit reads the rows back in on-screen order. Names and values arrive
 * through the intent and, once validated, return with RESULT_CODE_SELECT_OK as a name array and a
 * JSON list of {"0": value, "1": value, ...} maps.
 */
package com.mm.chat.app.activity.goods;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;
import com.mm.chat.app.view.MenuBottomPopView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//购买选项设置
public class BuyOptionSettingActivity extends BaseActivity {
	/**
	 * AddGoodsBuyOptionActivity accepts the result only with this code.
	 */
	public static final int RESULT_CODE_SELECT_OK = 15020212;
	
	LinearLayout content;
	
	List<String> buyOption = new ArrayList<String>();	//[0]颜色,[1]尺寸
	List<Map<String,String>> buyOptionList = new ArrayList<Map<String,String>>();  //{0:颜色黄,1:颜色红}
	
	
	Dialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.goods_buy_option_settings);
		
		content = (LinearLayout)findViewById(R.id.content);
		
		try{
			// A missing extra makes getStringArrayExtra return null and the loop throw; the
			// exception is dropped, buyOption stays empty and initView shows one blank row.
			String[] buyOptionArr = this.getIntent().getStringArrayExtra("buyOptionArr");
			for(int i=0;i<buyOptionArr.length;i++){
				buyOption.add(buyOptionArr[i]);
			}
			String buyOptionListJson = this.getIntent().getStringExtra("buyOptionList");
			buyOptionList = ToolUtil.jsonToList(buyOptionListJson);
		}catch(Exception e){}
		
		if(buyOption==null){
			buyOption = new ArrayList<String>();
		}
		if(buyOptionList==null){
			buyOptionList = new ArrayList<Map<String,String>>();
		}
		
		this.initView();
	}
	
	private void initView(){
		// Expects buyOptionList to hold a map for every name, as the caller passes them in pairs.
		if(buyOption!=null && buyOption.size()>0){
			for(int i=0;i<buyOption.size();i++){
				List<String> list = new ArrayList<String>();
				Map<String,String> map = buyOptionList.get(i);
				Iterator<String> it = map.keySet().iterator();
				int j=0;
				while(it.hasNext()){
					String itemKey = it.next();
					// Values are read by position "0", "1", ..., which keeps their saved order.
					String key = j+"";
					String value = map.get(key);
					list.add(value);
					j++;
				}
				View view = createOptionItem(buyOption.get(i), list);
				content.addView(view);
			}
		}else{
			addItem(null);
		}
	}
	
	
	public void addItem(View v){
		// Also serves as a button handler; three rows at most.
		if(content.getChildCount()>=3){
			this.showTip("\u60a8\u6700\u591a\u53ea\u80fd\u8bbe\u7f6e3\u4e2a\u8d2d\u4e70\u9009\u9879\u54e6~");
			return;
		}
		
		View view = this.createOptionItem(null,null);
		content.addView(view);
	}
	
	/**
	 * The list passed in becomes the row's tag and may be null until the first value is added.
	 */
	private View createOptionItem(final String optionName,List<String> list){
		View view = this.getLayoutInflater().inflate(R.layout.goods_buy_option_item, null);
		
		view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				List<String> list = (List<String>)view.getTag();
				// Eight values per row at most, checked before the input dialog opens.
				if(list!=null && list.size()>=8){
					showTip("\u6700\u591a\u53ea\u80fd\u6dfb\u52a08\u4e2a\u9009\u9879\u54e6~");
					return;
				}
				
				View inputView = BuyOptionSettingActivity.this.getLayoutInflater().inflate(R.layout.goods_buy_option_item_input, null);
				
				final EditText txtValue = (EditText)inputView.findViewById(R.id.txtValue);
				
				inputView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						List<String> list = (List<String>)view.getTag();
						if(list==null){
							list = new ArrayList<String>();
						}
						
						String s = txtValue.getText().toString();
						if(StringUtil.stringNotNull(s)==false){
							showTip("\u8bf7\u8f93\u5165\u9009\u9879\u5185\u5bb9");
							return;
						}
						
						// Rejecting duplicates lets deletion remove a value by its text.
						if(list.contains(s)){
							showTip(s+" \u5df2\u5b58\u5728");
						}else{
							list.add(s);
							view.setTag(list);
							
							// The dialog field holds the open input dialog so this handler can
							// close it.
							dialog.dismiss();
							dialog=null;
							
							//重新刷新子项
							refreshItem(view);
						}
					}
				});
				
				
				
				dialog = BuyOptionSettingActivity.this.showDialog(inputView);
			}
		});
		
		view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// At least one row must remain.
				if(content.getChildCount()<=1){
					showTip("\u81f3\u5c11\u6dfb\u52a0\u4e00\u4e2a\u8d2d\u4e70\u9009\u9879");
					return;
				}
				content.removeView(view);
			}
		});
		
		this.setTextView(R.id.txtOptionName, optionName, view);
		view.setTag(list);
		refreshItem(view);
		
		return view;
	}
	
	//刷新子项
	private void refreshItem(View view){
		// Redraws a row's chips from its tag list; tapping a chip opens a one-item menu whose
		// first entry removes that value and redraws the row.
		List<String> list = (List<String>)view.getTag();
		final AutoLinefeedLayout contentLineBreak = (AutoLinefeedLayout)view.findViewById(R.id.contentLineBreak);
		contentLineBreak.removeAllViews();
		if(list!=null && list.size()>0){
			for(int i=0;i<list.size();i++){
				final View txt = this.createTextView(list.get(i));
				txt.findViewById(R.id.content).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
						MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(BuyOptionSettingActivity.this, new String[]{"\u5220\u9664"}, new MenuBottomPopView.OnItemClickListener() {
							@Override
							public void onItemClick(int index) {
								if(index==0){
									String s = ((TextView)txt.findViewById(R.id.txtDesc)).getText().toString();
									// Removes the first entry equal to the chip text, which is the
									// only one because duplicates are refused.
									list.remove(s);
									refreshItem(view);
								}
							}
				        });
						takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
						
					}
				});
				contentLineBreak.addView(txt);
			}
		}
	}
	
	
	private View createTextView(String text){
		View view = this.getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		this.setTextView(R.id.txtDesc, text, view);
		return view;
	}
	
	public void submit(View v) {
		// Both lists are rebuilt from the rows on screen, so deleted rows and removed values are
		// reflected.
		buyOptionList.clear();
		buyOption.clear();
		
		for(int i=0;i<content.getChildCount();i++){
			View view = content.getChildAt(i);
			String optionName = this.getTextView(R.id.txtOptionName, view).getText().toString();
			// The first row with no name or no values stops the submit with a tip, and nothing is
			// returned to the caller.
			if(StringUtil.stringNotNull(optionName)==false){
				this.showTip("\u8bf7\u586b\u5199\u8d2d\u4e70\u9009\u9879\u540d\u79f0");
				return;
			}
			List<String> list = (List<String>)view.getTag();
			if(list==null || list.size()==0){
				this.showTip("\u8bf7\u5728 "+optionName+" \u4e2d\u6dfb\u52a0\u9009\u9879\u5185\u5bb9");
				return;
			}
			// A row "Color" with [red, blue] adds "Color" to buyOption and {"0":"red","1":"blue"}
			// to buyOptionList.
			Map<String,String> item = new HashMap<String,String>();
			for(int j=0;j<list.size();j++){
				item.put(j+"", list.get(j));
			}
			buyOption.add(optionName);
			buyOptionList.add(item);
		}
		
		String[] buyOptionArr = new String[buyOption.size()];
		for(int i=0;i<buyOption.size();i++){
			buyOptionArr[i] = buyOption.get(i);
		}
		
		// If conversion fails, an empty string is returned as the list.
		String json = "";
		try {
			json = ToolUtil.listToJson(buyOptionList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		intent.putExtra("buyOptionArr", buyOptionArr);
		intent.putExtra("buyOptionList", json);
		this.setResult(RESULT_CODE_SELECT_OK, intent);
		this.finish();
	}
	
}
