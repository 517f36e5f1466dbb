/*
 * Lets the user pick any number of keyword tags under the parentId passed in the launching intent,
 * and add new ones. onCreate starts DataTask, which posts findByParentId and, back on the UI
 * thread, replaces dataList and calls refreshKeywords to rebuild one clickable tile per entry.
 * Tapping a tile toggles its id in selectedIds and restyles it. addKey runs AddKeyWordTask, which
 * saves the typed text and appends the returned id and name to dataList before another rebuild.
 * submit joins the selected ids and their names into comma-separated extras and finishes with
 * RESULT_CODE_SELECT_OK.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRoomKeywordActivity extends BaseActivity {
	
	/**
	 * Each entry holds an "id" and a "name"; tiles are built only from this list, and getName
	 * searches it.
	 */
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	EditText txtValue;
	AutoLinefeedLayout contentLineBreak;
	Button btnOk;
	/**
	 * Ids of the selected tiles in tap order. The list outlives refreshKeywords, so the selection
	 * survives a rebuild after a tag is added.
	 */
	List<String> selectedIds=new ArrayList<String>();
	
	/**
	 * Result code the caller checks in onActivityResult to tell a confirmed selection from any
	 * other return.
	 */
	public static final int RESULT_CODE_SELECT_OK = 10065121;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_select_room_keyword);
		
		txtValue=(EditText) findViewById(R.id.txtValue);
		btnOk=(Button) findViewById(R.id.btnOk);
		contentLineBreak=(AutoLinefeedLayout) findViewById(R.id.contentLineBreak);
		contentLineBreak.removeAllViews();
		// dataList is still empty at this point, so this draws nothing until DataTask finishes.
		this.refreshKeywords();
		//查询可选标签
		DataTask task=new DataTask();
		task.execute();
	}
	
	public void addKey(View v){
		// Text that fails StringUtil.stringNotNull stops here with a tip, and no request is sent.
		if(!StringUtil.stringNotNull(txtValue.getText().toString())){
			showTip("请输入要添加的标签内容");
			return;
		}
		//添加标签
		AddKeyWordTask task=new AddKeyWordTask();
		this.showWaitTranslate("正在添加标签", task);
		task.execute();
	}
	
	/**
	 * Rebuilds every tile from scratch rather than patching, so it has to run after each change to
	 * dataList.
	 */
	private void refreshKeywords(){
		contentLineBreak.removeAllViews();
		if(dataList!=null&&dataList.size()>0){
			for(Map<String,String> item : dataList){
				contentLineBreak.addView(createTextView(item.get("id"),item.get("name")));
			}
		}
		
	}
	
	private View createTextView(String id,String name){
		View view=this.getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		this.setTextView(R.id.txtDesc, name, view);
		
		View content=view.findViewById(R.id.content);
		content.setClickable(true);
		// The tag carries the id so the shared click handler can tell which tag was tapped.
		content.setTag(id);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView txt=(TextView) v.findViewById(R.id.txtDesc);
				
				int paddingTop=v.getPaddingTop();
				int paddingLeft=v.getPaddingLeft();
				int paddingRight=v.getPaddingRight();
				int paddingBottom=v.getPaddingBottom();
				
				//如果已经选择，则取消选择
				if(selectedIds.contains(v.getTag().toString())){
					selectedIds.remove(v.getTag().toString());
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
					txt.setTextColor(getResources().getColor(R.color.gray_text));
				} else {
					selectedIds.add(v.getTag().toString());
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
					txt.setTextColor(getResources().getColor(R.color.white));
				}
				
				// The label shows the count: two selected tags give a label ending in （2）. With
				// none it falls back to the plain label.
				if(selectedIds!=null&&selectedIds.size()>0){
					btnOk.setText("确  定（"+selectedIds.size()+"）");
				} else {
					btnOk.setText("确  定");
				}
				
				// changing the background drawable resets the padding
				v.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
			}
		});
		// A tile whose id is already in selectedIds is drawn selected, with the same padding
		// save-and-restore as the click handler.
		if(selectedIds.contains(id)){
			int paddingTop=content.getPaddingTop();
			int paddingLeft=content.getPaddingLeft();
			int paddingRight=content.getPaddingRight();
			int paddingBottom=content.getPaddingBottom();
			content.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
			((TextView)view.findViewById(R.id.txtDesc)).setTextColor(getResources().getColor(R.color.white));
			content.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
		}
		
		return view;
	}
	
	/**
	 * Joins selectedIds in order. Ids "3" and "7" build "3,7,", and the trailing comma is cut to
	 * give "3,7". names is built alongside in the same way. With nothing selected, both extras are
	 * empty strings.
	 */
	public void submit(View v){
		String ids="";
		String names="";
		
		for(String id : selectedIds){
			ids+=id+",";
			names+=getName(id)+",";
		}
		
		if(ids!=null&&ids.length()>0){
			ids=ids.substring(0, ids.length()-1);
			names=names.substring(0, names.length()-1);
		}
		
		Intent intent = new Intent();
		intent.putExtra("ids", ids);
		intent.putExtra("names", names);
		this.setResult(RESULT_CODE_SELECT_OK, intent);
		finish();
	}
	
	/**
	 * Linear search of dataList for the id. An id not found there yields a single space, so its
	 * slot in names is still filled.
	 */
	private String getName(String id){
		String ret=" ";
		for(Map<String,String> m : dataList){
			if(m.get("id").equals(id)){
				ret=m.get("name");
				break;
			}
		}
		return ret;
	}
	
	class AddKeyWordTask extends AsyncTask{
		String id="";
		/**
		 * Filled on the background thread and only added to dataList in onPostExecute, which runs
		 * on the UI thread.
		 */
		Map<String,String> item=new HashMap<String,String>();;
		@Override
		public String doInBackground(String... args) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("value",txtValue.getText().toString());
				params.put("parentId", getIntent().getStringExtra("parentId"));
				String resultStr = HttpUtil.doPost(SelectRoomKeywordActivity.this,"roomType.do?method=save", params);
				ActionResult result = ToolUtil.parseResult(resultStr);
				if (result.isSuccess()) {
					// the server returns the new tag's id as the message
					id=result.getMessage();
					
					
					item.put("id", id);
					item.put("name", txtValue.getText().toString());
					
					return "success";
				} else {
					// Any other outcome returns the text to show; onPostExecute treats every value
					// other than "success" as a tip.
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "添加标签失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				dataList.add(item);
				refreshKeywords();
				txtValue.setText("");
			} else {
				showTip(result);
			}
		}
	}
	
	class DataTask extends AsyncTask {
		List<Map<String,String>> loadedList=new ArrayList<Map<String,String>>();
		@Override
		public String doInBackground(String... args) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("parentId", getIntent().getStringExtra("parentId"));
				String resultStr = HttpUtil.doPost(SelectRoomKeywordActivity.this,"roomType.do?method=findByParentId", params);
				ActionResult result = ToolUtil.parseResult(resultStr);
				if (result.isSuccess()) {
					loadedList.addAll(result.getResultList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取标签信息失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				// Replaces rather than appends, so dataList holds exactly the loaded set before
				// the tiles are rebuilt.
				dataList.clear();
				dataList.addAll(loadedList);
				refreshKeywords();
			} else {
				showTip(result);
			}
		}
	}
	
}
