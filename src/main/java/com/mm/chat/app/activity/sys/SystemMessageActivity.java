/*
 * Shows the user's system messages in a paged list that loads more rows as needed.
 * AutoLoadListView is given this activity, dataList and the adapter, and getData supplies each
 * page from the server. Each row's "type" picks one of three sections: a friend request whose
 * button opens FriendRequestInfoActivity, a link whose button opens WebViewActivity, or plain
 * system text.
 */
package com.mm.chat.app.activity.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.friend.FriendRequestInfoActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemMessageActivity extends BaseActivity {

	AutoLoadListView listView;
	SimpleAdapter adapter = null;
	/**
	 * This backing list is shared by the adapter and listView.init, so both see the same rows.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(checkCreate())return;
		setContentView(R.layout.system_message);

		listView = (AutoLoadListView) findViewById(R.id.listView);

		// The keys title, userName and createDateStr fill the three text views. createDateStr is
		// not sent by the server; getData adds it.
		adapter = new SimpleAdapter(this, dataList, R.layout.system_message_list_render, new String[] { "title", "userName", "createDateStr" }, new int[] { R.id.txtTitle, R.id.txtUserName, R.id.txtCreateDate }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final Map<String, String> map = dataList.get(position);
				// Every row needs a "type" value, because the comparisons below call equals on it
				// directly.
				final String type = map.get("type"); 
				
				// show only the section matching the message type
				view.findViewById(R.id.contentUrl).setVisibility(View.GONE);
				view.findViewById(R.id.contentAddFriend).setVisibility(View.GONE);
				view.findViewById(R.id.contentSystem).setVisibility(View.GONE);
				
				// Any other type leaves all three sections hidden, so the row shows only its
				// title, user name and date.
				if (type.equals("addFriend")) {
					view.findViewById(R.id.contentAddFriend).setVisibility(View.VISIBLE);
					// The row view is passed in, so the text goes into this row's view.
					setTextView(R.id.txtContentAddFriend, map.get("content"), view);
					
					view.findViewById(R.id.btnView).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SystemMessageActivity.this, FriendRequestInfoActivity.class);
							// refId holds the friend request's id, which is passed on as the "id"
							// extra.
							intent.putExtra("id", map.get("refId"));
							startActivity(intent);
						}
					});
					
				} else if (type.equals("url")) {
					view.findViewById(R.id.contentUrl).setVisibility(View.VISIBLE);
					
					setTextView(R.id.txtContentUrl, map.get("content"), view);
					setTextView(R.id.txtUrlText, map.get("urlText"), view);
					
					view.findViewById(R.id.btnUrl).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The message's title and url become the web page's title and address.
							Intent intent = new Intent(SystemMessageActivity.this, WebViewActivity.class);
							intent.putExtra("title", map.get("title"));
							intent.putExtra("url", map.get("url"));
							startActivity(intent);
						}
					});
					
				} else if (type.equals("system")) {
					view.findViewById(R.id.contentSystem).setVisibility(View.VISIBLE);
					setTextView(R.id.txtContentSystem, map.get("content"), view);
				}

				return view;
			}
		};
		
		listView.setLoadingText("正在加载系统消息列表...");
		listView.init(this, dataList, adapter);
	}

	@Override
	public List getData(int currPage) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// Pages hold 10 rows. Paging starts at page 1, which is the only page that sets the
			// total.
			map.put("rows", "10");
			map.put("page", currPage + "");

			String rs = HttpUtil.doPost(this, "sysMessage.do?method=findByUserId", map);

			ActionResult rt = ToolUtil.parseResultForPage(rs);
			if (currPage == 1) {
				// Setting the total only on page 1 means later pages leave it unchanged.
				listView.setTotal(rt.getTotal());
			}

			List<Map<String, String>> list = rt.getResultList();
			
			if(list!=null && list.size() >0){
				for(Map<String, String> m : list){
					// Adds createDateStr by formatting the raw createDate as yyyy-MM-dd HH:mm:ss
					// for the row's date view.
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
				}
			}
			
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception has been printed, so a failed load returns null.
		return null;
	}

}
