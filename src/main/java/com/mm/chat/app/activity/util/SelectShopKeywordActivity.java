/*
 * Shows the tags under the parent passed in the "parentId" extra as clickable chips, lets the user
 * add a new tag, and returns the chosen ones. DataTask posts to shopType.do?method=findByParentId
 * and replaces dataList. AddKeyWordTask posts the text field to shopType.do?method=save and
 * appends the new entry. After each load or add, refreshKeywords rebuilds every chip from
 * dataList. createTextView colours a chip green when its id is in selectedIds, so selections
 * survive rebuilds.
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

public class SelectShopKeywordActivity extends BaseActivity {
	
	public static final int RESULT_CODE_SELECT_OK=1006565;
	AutoLinefeedLayout contentLineBreak;
	EditText txtValue;
	Button btnOk;
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	/**
	 * Selected tag ids as strings, in click order; a click on an id already present removes it, so
	 * no id appears twice.
	 */
	List<String> selectedIds=new ArrayList<String>();
	
	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_select_shop_keyword);
		txtValue=(EditText)findViewById(R.id.txtValue);
		btnOk=(Button)findViewById(R.id.btnOk);
		contentLineBreak=(AutoLinefeedLayout)findViewById(R.id.contentLineBreak);
		contentLineBreak.removeAllViews();
		
		//刷新标签
		refreshKeywords();
		
		//渲染数据
	   	DataTask task=new DataTask();
		task.execute();
		
	}
	
	public void addKey(View view){
		if(StringUtil.stringNotNull(txtValue.getText().toString())){
			AddKeyWordTask task=new AddKeyWordTask();
			// The task is handed over together with the wait dialog; AddKeyWordTask.onPostExecute
			// calls hideWait to close it on both outcomes.
			showWaitTranslate("正在添加标签", task);
			task.execute();
			
		}else{
			showTip("请输入要添加的标签内容");
		}
	}
	
	/**
	 * 添加关键字至布局中
	 */
	private void refreshKeywords(){
		// Clearing first means each call fully rebuilds the chips from dataList instead of
		// appending duplicates.
		contentLineBreak.removeAllViews();
		if(dataList!=null&&dataList.size()>0){
			for(Map<String,String> m:dataList){
				contentLineBreak.addView(createTextView(m.get("id"),m.get("name")));
			}
		}
	}
	
	private View createTextView(String id,String text){
		//将xml转换为view对象
		View view=getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		//文本赋值
		this.setTextView(R.id.txtDesc, text, view);
		View content=view.findViewById(R.id.content);
		content.setClickable(true);
		content.setTag(id);
		content.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * 点击关键字状态设置
			 */
			@Override
			public void onClick(View content) {
				TextView txt=(TextView)content.findViewById(R.id.txtDesc);
				// Padding is read before the background change and restored after it, because
				// setting a background drawable replaces the view's padding with the drawable's.
				int top=content.getPaddingTop();
				int left=content.getPaddingLeft();
				int right=content.getPaddingRight();
				int bottom=content.getPaddingBottom();
				if(selectedIds.contains(content.getTag().toString())){
					selectedIds.remove(content.getTag().toString());
					content.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
					txt.setTextColor(getResources().getColor(R.color.gray_text));
				}else{
					selectedIds.add(content.getTag().toString());
					content.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
					txt.setTextColor(getResources().getColor(R.color.white));
				}
				// The label shows the selected count; for example, two selected chips put 2 in the
				// parentheses, and none restores the plain label.
				if(selectedIds!=null&&selectedIds.size()>0){
					btnOk.setText("确  定（"+selectedIds.size()+"）");
				}else{
					btnOk.setText("确  定");
				}
				content.setPadding(left, top, right, bottom);
			}
		});
		// Re-applies the selected look on rebuild, since a freshly inflated chip starts in the
		// layout's unselected style.
		if(selectedIds.contains(id)){
			int top=content.getPaddingTop();
			int left=content.getPaddingLeft();
			int right=content.getPaddingRight();
			int bottom=content.getPaddingBottom();
			content.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
			((TextView)view.findViewById(R.id.txtDesc)).setTextColor(getResources().getColor(R.color.white));
			content.setPadding(left, top, right, bottom);
		}
		return view;
	}
	
	/**
	 * 确定操作
	 * @param view
	 */
	public void submit(View view){
		String ids="";
		String names="";
		// Example: selectedIds ["5","9"] with names A and B give ids "5,9" and names "A,B" after
		// trimming.
		for(String id:selectedIds){
			ids+=id+",";
			names+=getName(id)+",";
		}
		// With nothing selected, both strings stay empty and are returned that way; names is
		// trimmed along with ids because the loop grows both together.
		if(ids!=null&&ids.length()>0){
			ids=ids.substring(0, ids.length()-1);
			names=names.substring(0, names.length()-1);
		}
		Intent intent=new Intent();
		intent.putExtra("ids", ids);
		intent.putExtra("names", names);
		setResult(RESULT_CODE_SELECT_OK, intent);
		finish();
	}
	
	private String getName(String id){
		for(Map<String,String> m:dataList){
			if(m.get("id").equals(id)){
				return m.get("name");
			}
		}
		// An id not found in dataList adds a single space to the names.
		return " ";
	}
	
	/**
	 * 列表数据加载
	 *
	 */
	class DataTask extends AsyncTask{
		List<Map<String,String>> loadedList=new ArrayList<Map<String,String>>();
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map=new HashMap<String, String>();
				map.put("parentId", getIntent().getStringExtra("parentId"));
				String json=HttpUtil.doPost(SelectShopKeywordActivity.this,"shopType.do?method=findByParentId", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					loadedList.addAll(result.getResultList());
					return "success";
				}else{
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取标签信息失败";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				dataList.clear();
				dataList.addAll(loadedList);
				refreshKeywords();
			}else{
				showTip(result);
			}
		}
	}
	
	class AddKeyWordTask extends AsyncTask{
		String id="";
		Map<String,String> item=new HashMap<String, String>();
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map=new HashMap<String, String>();
				map.put("value", txtValue.getText().toString());
				map.put("parentId", getIntent().getStringExtra("parentId"));
				String json=HttpUtil.doPost(SelectShopKeywordActivity.this,"shopType.do?method=save", map);
				ActionResult result=ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// On success, the server's message field is taken as the id of the new tag.
					id=result.getMessage();
					item.put("id", id);
					// The new entry uses the same "id" and "name" keys as loaded entries, so
					// refreshKeywords and getName treat it alike.
					item.put("name", txtValue.getText().toString());
					return "success";
				}else{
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
			if(result.equals("success")){
				dataList.add(item);
				refreshKeywords();
				// The field is cleared only on success, so a failed add keeps the typed text.
				txtValue.setText("");
			}else{
				showTip(result);
			}
		}
	}
}
