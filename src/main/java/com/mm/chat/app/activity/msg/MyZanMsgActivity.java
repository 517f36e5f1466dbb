/*
 * Lists messages fetched from msgInfo.do findMyZan, reusing the comment list layouts. onCreate
 * binds a SimpleAdapter to dataList and runs DataTask1, which adds a formatted createDateStr to
 * each row in its own loaded list. onPostExecute swaps those rows into dataList and shows an empty
 * note, a failure note or the server's message. Rows show a tip in place of the content text and
 * load the author's head and the first message image. A tap opens MessageInfoActivity with the
 * row's msgId.
 */
package com.mm.chat.app.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyZanMsgActivity extends BaseActivity {
	ListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	LoadAndResultView loadAndResultView = null;
	AsyncLoader loader;
	AsyncLoader loaderDefault;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate returns true, onCreate stops before any layout, adapter or fetch is set
		// up.
		if(checkCreate()) return;
		setContentView(R.layout.msg_my_ping_list);
		setTextView(R.id.txtTitle, "我赞过的信息");
		
		listView = (ListView)findViewById(R.id.listView);
		loader = new AsyncLoader(this, R.drawable.user_head_normal, true);
		loaderDefault = new AsyncLoader(this, R.drawable.default_image_01, false);
		
		// Only the first four keys are bound, each to the view id in the same position; getView
		// then hides txtContent, so comment is bound but not shown.
		adapter = new SimpleAdapter(this, dataList, R.layout.msg_my_ping_list_render, 
				new String[]{"msg", "comment", "createUserName", "createDateStr", "zanCountStr", "pingCountStr"}, 
				new int[]{R.id.txtName, R.id.txtContent, R.id.txtNickName, R.id.txtCreateDateStr}){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Visibility is set on every call because SimpleAdapter reuses row views, so each
				// reused row is reset to hide the content and show the tip.
				view.findViewById(R.id.txtContent).setVisibility(View.GONE);
				view.findViewById(R.id.txtTip).setVisibility(View.VISIBLE);
		        final Map<String, String> map = dataList.get(position);
		        
		        ImageView imgHead = (ImageView)view.findViewById(R.id.imgHead);
				// String concatenation turns a missing createUserHead into the text null, so the
				// head request is still made.
				String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("createUserHead");
				loader.displayImage(url, imgHead);
				
		        ImageView imgTemp = (ImageView)view.findViewById(R.id.imgTemp);
				//下载图片
				String msgImages = map.get("msgImages");
				// Only the first id in the comma-separated msgImages is shown. The default image is
				// set first, so a null msgImages, which throws here, leaves it and no request is made.
				loaderDefault.displayImage(null, imgTemp);
				// Any other exception while building the URL or loading is swallowed as well,
				// leaving the default image in place.
				try {
					url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+msgImages.split(",")[0];
					loaderDefault.displayImage(url, imgTemp);
				} catch (Exception e) {}
				
				//绑定点击
				view.findViewById(R.id.contentBar).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyZanMsgActivity.this, MessageInfoActivity.class);
						// The row is looked up again at click time, so after a reload a tap
						// follows whatever row now sits at this position.
						intent.putExtra("id", dataList.get(position).get("msgId"));
						startActivity(intent);
					}
				});
				
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		loadAndResultView = (LoadAndResultView)findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载赞过的信息...", listView);
		DataTask1 task = new DataTask1();
		// The loading view is shown before the task starts, and onPostExecute hides it whatever
		// the outcome.
		loadAndResultView.showAndStart();
		task.execute();
	}

	class DataTask1 extends AsyncTask {
		List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();
		@Override
		public String doInBackground(String... params) {
			// Stays error if the request or parsing throws; otherwise it becomes success or the
			// server's message.
			String result = "error";
			try {
				Map<String, String> map = new HashMap<String, String>();
				String url = "msgInfo.do?method=findMyZan";
				String json = HttpUtil.doPost(MyZanMsgActivity.this, url, map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(actionResult.isSuccess()){
					List<Map<String, String>> resultList = actionResult.getResultList();
					for(Map<String, String> dataMap : resultList){
						String createDateStr = dataMap.get("createDate");
						createDateStr = ToolUtil.timeToStr(createDateStr, "yyyy-MM-dd HH:mm:ss");
						dataMap.put("createDateStr", createDateStr);
					}
					// Rows are collected here rather than in dataList, which only onPostExecute
					// changes.
					loaded.addAll(actionResult.getResultList());
					result = "success";
				}else{
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// The list is cleared when each fetch ends, so a rerun replaces the rows.
			dataList.clear();
			dataList.addAll(loaded);
			adapter.notifyDataSetChanged();
			// There are three outcomes. Success with no rows shows the empty note, error shows a
			// load failure in the list area, and any other text is shown as a tip.
			if(result.equals("success")){
				if(dataList.size() == 0){
					loadAndResultView.showNoneResult("您还没有赞过的信息哦~");
				}
			}else if(result.equals("error")){
				loadAndResultView.showNoneResult("加载赞过的信息失败！");
			}else{
				showTip(result);
			}
			
		}
	}
	
}
