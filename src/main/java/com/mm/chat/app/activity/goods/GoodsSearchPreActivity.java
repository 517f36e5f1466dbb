/*
 * Search entry screen that loads hot keywords in the background, shows them as tappable chips and
 * opens the keyboard 500 ms after creation. search checks that the input is not empty and hides
 * the keyboard; 200 ms later the handler starts GoodsSearchListActivity with the keyword and
 * finishes this screen. Tapping a chip fills the text box and runs the same search. DataTask
 * writes names on its background thread, and refreshKeywords reads it in onPostExecute.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsSearchPreActivity extends BaseActivity {
	EditText txtKeyword;
	AutoLinefeedLayout contentLineBreak;
	/**
	 * The hot keyword names joined with commas; empty until a successful load.
	 */
	String names="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_search_pre);
		
		txtKeyword=(EditText) findViewById(R.id.txtKeyword);
		
		contentLineBreak = (AutoLinefeedLayout) findViewById(R.id.contentLineBreak);
		
		new DataTask().execute();
		
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				showInput(txtKeyword);
			}}.sendEmptyMessageDelayed(0, 500);
	}
	
	public void search(View v){
		if(StringUtil.stringNotNull(txtKeyword.getText().toString())){
			hideInput(txtKeyword);
			// Dropping any pending message means repeated taps within 200 ms start the results
			// screen only once.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 200);
		}else{
			showTip("请输入搜索关键字");
		}
	}
	
	/**
	 * Reads the text box when the message fires, so the text at that moment is what gets searched.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
		//跳转到搜索结果界面
			Intent intent=new Intent(GoodsSearchPreActivity.this,GoodsSearchListActivity.class);
			intent.putExtra("keyword",txtKeyword.getText().toString());
			startActivity(intent);
			finish();
	}};
	
	@Override
	public void finish(View view) {
		hideInput(txtKeyword);
		super.finish(view);
	}

	class DataTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json = HttpUtil
						.doPost(GoodsSearchPreActivity.this, "shopType.do?method=findByHotKeyWords", map);
				ActionResult res = ToolUtil.parseResult(json);
				if (res.isSuccess()) {
					String str="";
					List<Map<String, String>> data=res.getResultList();
					if(data!=null&&data.size()>0){
						for(Map<String, String> m:data){
							// Each name gets a trailing comma, which the substring then removes,
							// e.g. "a","b" gives "a,b," and then "a,b".
							str+=m.get("name")+",";
						}
						str=str.substring(0, str.length()-1);
					}
					names = str;
					return "success";
				} else {
					return res.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// This message is never shown, because onPostExecute acts only on "success".
				return "获取人们搜索信息失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				refreshKeywords();
			}
		}
	}
	
	private void refreshKeywords(){
		// An empty names string gives no entries, so no blank keyword is shown.
		String[] keyList=names.length()>0?names.split(","):new String[0];
		// The chips are replaced only when at least one keyword came back; otherwise the existing
		// children stay.
		if(keyList!=null&&keyList.length>0){
			contentLineBreak.removeAllViews();
			for(int i=0;i<keyList.length;i++){
				contentLineBreak.addView(createTextView(keyList[i]));
			}
		}
	}
	
	private View createTextView(final String text){
		View view=getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				txtKeyword.setText(text);
				// search does not use its View argument, so null is passed.
				search(null);
			}});
		setTextView(R.id.txtDesc, text,view);
		return view;
	}



}
