/*
 * Shows a message feed: a list of posts under a header that holds a rotating banner, a notice
 * strip and a row of category tabs. onCreate builds the list adapter, then starts LoadBannerTask
 * to fill the banner and LoadMsgTypeTask to build two matching tab rows, one in the header and one
 * in a floating bar. When the tab rows are built, getMsgNotifyTask runs to fill the notice strip.
 * Tab clicks write the shared msgTypeId, restyle both rows through resetTab and reload the list;
 * getData sends msgTypeId with every page request.
 */
package com.mm.chat.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.msg.AddMessageActivity;
import com.mm.chat.app.activity.msg.MessageErShouRender;
import com.mm.chat.app.activity.msg.MessageInfoActivity;
import com.mm.chat.app.activity.msg.MessageJiaoyouRender;
import com.mm.chat.app.activity.msg.MessageListActivity;
import com.mm.chat.app.activity.msg.MessageNormalRender;
import com.mm.chat.app.activity.msg.MessageQiuGouRender;
import com.mm.chat.app.activity.msg.MessageQiuzhiRender;
import com.mm.chat.app.activity.msg.MessageZhaopinRender;
import com.mm.chat.app.activity.msg.MessageZufangRender;
import com.mm.chat.app.activity.msg.MyMsgActivity;
import com.mm.chat.app.activity.msg.MyPingMsgActivity;
import com.mm.chat.app.activity.msg.MyZanMsgActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadBannerTask;
import com.mm.chat.app.thread.LoadMsgTypeTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.PopUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;
import com.mm.chat.app.view.ScrollerImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity {
	public static final String ACTION_RELEASE_SUCCESS = "action_release_success";	

	UserInfo user;
	
	/**
	 * Tab row inside the floating contentTabTop bar of the activity layout; contentTabList is its
	 * twin inside headView, and resetTab restyles both so they always show the same selection.
	 */
	LinearLayout contentTabTopList;
	LinearLayout contentTabList;	
	
	AsyncLoader loaderBanner;
	ScrollerImageView scrollLayout;
	AutoLoadListView listView;
	

	/**
	 * The from/to arrays are empty because getView is replaced below, so SimpleAdapter's own field
	 * binding is not used.
	 */
	SimpleAdapter adapter = null;
	/**
	 * Row maps shared by the adapter and listView.init; getData returns new rows as maps of the
	 * same shape.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	View headView = null;
	/**
	 * Selected category id; "" stands for all categories. It is written by tab clicks, sent by
	 * getData and compared against button tags in resetTab.
	 */
	String msgTypeId = "";
	

	//弹出窗体
	PopUtil popUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.app_message);
		
		user = this.getCurrentUser();	
		contentTabTopList = (LinearLayout)findViewById(R.id.contentTabTopList);
		listView = (AutoLoadListView)findViewById(R.id.listView);
		adapter = new SimpleAdapter(this,dataList, R.layout.app_message_list_render,new String[]{},new int[]{}){
	          public View getView(int position, View convertView, ViewGroup parent) {
					// Each row's "type" value picks its renderer: "1"/"2" normal, "3" ErShou,
					// "4"/"5" QiuGou, "6" Jiaoyou, "7" Zhaopin, "8" Qiuzhi, "9" Zufang, and any
					// other value falls back to the normal renderer. convertView is not reused, so
					// a fresh view is built on every call.
					final Map<String, String> map = dataList.get(position);
					View view = null;
					if(map.get("type").equals("1") || map.get("type").equals("2")){
						MessageNormalRender msgRender = new MessageNormalRender(MessageActivity.this, map);
						view = msgRender.getView();
					}else if(map.get("type").equals("3")){
						MessageErShouRender msgRender = new MessageErShouRender(MessageActivity.this, map);
						view = msgRender.getView();
					}else if(map.get("type").equals("4") || map.get("type").equals("5")){
						MessageQiuGouRender msgRender = new MessageQiuGouRender(MessageActivity.this, map);
						view = msgRender.getView();
					}else if(map.get("type").equals("6")){
						MessageJiaoyouRender msgRender = new MessageJiaoyouRender(MessageActivity.this, map);
						view = msgRender.getView();
					}else if(map.get("type").equals("7")){
						MessageZhaopinRender msgRender = new MessageZhaopinRender(MessageActivity.this, map);
						view = msgRender.getView();
					}else if(map.get("type").equals("8")){
						MessageQiuzhiRender msgRender = new MessageQiuzhiRender(MessageActivity.this, map);
						view = msgRender.getView();
					}else if(map.get("type").equals("9")){
						MessageZufangRender msgRender = new MessageZufangRender(MessageActivity.this, map);
						view = msgRender.getView();
					}else{
						MessageNormalRender msgRender = new MessageNormalRender(MessageActivity.this, map);
						view = msgRender.getView();						
					}

					// Tapping a row opens the detail screen with every field of that row's map.
					view.setClickable(true);
					view.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							toMsgInfo(map);
						}
					});
						
					return view;
	          }
		};
		
		// Inflated without a parent because it is added to the list as a header below, so the
		// banner, tabs and notice scroll with the messages.
		headView = this.getLayoutInflater().inflate(R.layout.app_message_head,null);
					
		//加载轮询图
		loaderBanner = new AsyncLoader(this, R.drawable.default_banner_03, false);
		scrollLayout = (ScrollerImageView)headView.findViewById(R.id.ScrollLayout);
		// Flipping starts before any page exists; banner pages are only appended later, in the
		// LoadBannerTask callback.
		scrollLayout.setFlipFlag(true);
		scrollLayout.startFlipping();	
		
		// Each banner entry becomes one page of scrollLayout. A null or empty result adds no
		// pages, leaving the banner empty.
		new LoadBannerTask(this, "messageBanner", new LoadBannerTask.OnCompleteListener() {
			@Override
			public void onComplete(List<Map<String, String>> data) {
				if(data !=null && data.size() > 0 ){							
					for(final Map<String, String> map : data){
						View v = getLayoutInflater().inflate(R.layout.public_image_view, null);
						ImageView imageView = (ImageView)v.findViewById(R.id.imageView);

						// The cast assumes the ImageView in public_image_view sits inside a
						// LinearLayout.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
						lp.rightMargin=0;//去掉图片右边距
						imageView.setLayoutParams(lp);
						
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);//设置图片自适应控件大小   
						imageView.setClickable(true);
						imageView.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								// A "url" of "toRelease" opens the post composer through
								// addMessage(null) instead of a web page; any other value is
								// loaded in WebViewActivity, with a title only when the entry has
								// one.
								if(map.get("url").equals("toRelease")){
									addMessage(null);
								}else{
									Intent it = new Intent(MessageActivity.this,WebViewActivity.class);
					        		it.putExtra("url", map.get("url"));
					        		if(StringUtil.stringNotNull(map.get("title"))){
					        			it.putExtra("title", map.get("title"));
					        		}
					        		startActivity(it);									
								}
							}
						});
						// Cancellation and failure are only printed to standard output; a failed
						// image leaves its page showing whatever the loader displays by default.
						loaderBanner.displayImage(map.get("image"), imageView, new ImageLoadingListener(){
							@Override
							public void onLoadingCancelled(String imageUri, View v) {
								System.out.println(v);
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View v, FailReason result) {
								System.out.println(result);
							}
							
							@Override
							public void onLoadingStarted(String imageUri, View v) {
							}
						});
						scrollLayout.addView(v);
					}
				}
				
			}
		}).execute();		
		
		listView.addHeaderView(headView);
		listView.setLoadingText("正在加载信息列表...");
		listView.init(this,dataList, adapter);
		listView.setScrollViewListener(new AutoLoadListView.ScrollViewListener() {			
			@Override
			public void onScrollChanged(AutoLoadListView scrollView, int x, int y,
					int oldX, int oldY) {
				// The floating tab bar is shown once the header's tab strip reaches screen y ≤ 50
				// px. For example, at y=40 the bar is visible, and at y=120 it is gone. The y
				// value comes from getLocationOnScreen, so it counts from the top of the screen.
				View view = headView.findViewById(R.id.contentTab);
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				//头部分类栏滚到顶部时显示悬浮分类栏
				if(location[1]<=50)
					findViewById(R.id.contentTabTop).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.contentTabTop).setVisibility(View.GONE);
			}
		});

				
		contentTabList = (LinearLayout)headView.findViewById(R.id.contentTabList);//头部的
		// Both rows are emptied before the type task refills them, so they end up with the same
		// buttons in the same order.
		contentTabList.removeAllViews();		
		contentTabTopList.removeAllViews();
		LoadMsgTypeTask task = new LoadMsgTypeTask(this, new LoadMsgTypeTask.OnCompleteListener() {
			@Override
			public void onComplete(List<Map<String, String>> data) {
				//添加全部动态按钮  top
				{
					View v = getLayoutInflater().inflate(R.layout.app_message_tab_list_item,null);
					Button btnTab = (Button)v.findViewById(R.id.btnTab);
					btnTab.setText("全部动态");
					btnTab.setTag("");
					btnTab.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							msgTypeId = v.getTag().toString();
							resetTab(msgTypeId);
							listView.reload();
						}
					});
					contentTabTopList.addView(v);	
				}

				
				//添加全部动态按钮
				{
					View v = getLayoutInflater().inflate(R.layout.app_message_tab_list_item,null);
					Button btnTab = (Button)v.findViewById(R.id.btnTab);
					btnTab.setText("全部动态");
					btnTab.setTag("");
					btnTab.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							msgTypeId = v.getTag().toString();//id
							resetTab(msgTypeId);
							listView.reload();
						}
					});
					contentTabList.addView(v);	
				}
				
				//添加其它分类按钮  
				for(final Map<String, String> m : data){
					View v = getLayoutInflater().inflate(R.layout.app_message_tab_list_item,null);
					Button btnTab = (Button)v.findViewById(R.id.btnTab);
					btnTab.setText(m.get("name"));
					btnTab.setTag(m.get("id"));
					btnTab.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							msgTypeId = v.getTag().toString();//id
							resetTab(msgTypeId);
							listView.reload();
						}
					});
					contentTabTopList.addView(v);
					
					View v2 = getLayoutInflater().inflate(R.layout.app_message_tab_list_item,null);//头部动态分类
					Button btnTab2 = (Button)v2.findViewById(R.id.btnTab);
					btnTab2.setText(m.get("name"));
					btnTab2.setTag(m.get("id"));
					btnTab2.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							msgTypeId = v.getTag().toString();
							resetTab(msgTypeId);
							listView.reload();
						}
					});
					contentTabList.addView(v2);
				}
				
				
				//重置当前选择的菜单
				msgTypeId = "";
				resetTab(msgTypeId);
				//获取消息提示
				new getMsgNotifyTask().execute();
				
			}
		});
		task.execute();
		
	    popUtil = new PopUtil(this);
	}
	
	/**
	 * The popup's actions are the View-taking methods below, and each of them hides popUtil before
	 * starting its activity.
	 */
	public void showPop(View v){
		View view = getLayoutInflater().inflate(R.layout.message_menu_select_pop, null);	
		popUtil.showAsDropDown(view,findViewById(R.id.contentTitle));
	}
	
	
		
	/**
	 * Every key of the row becomes a string extra, including the createDateStr, pingCountStr and
	 * zanCountStr values that getData adds.
	 */
	private void toMsgInfo(Map<String,String> map){
		Intent it = new Intent(this,MessageInfoActivity.class);	
		Iterator<String> it2 = map.keySet().iterator();
		while(it2.hasNext()){
			String key = it2.next();
			String s = map.get(key);
			it.putExtra(key, s);
		}
		this.startActivity(it);
	}	
	

	
	/**
	 * Unlike the tab buttons, which filter this list in place, this opens MessageListActivity for
	 * the clicked view's tag.
	 */
	public void toTab(View v){
		String typeId = v.getTag().toString();
		Intent it = new Intent(this,MessageListActivity.class);//根据id获取消息  传递一个id
		it.putExtra("msgTypeId", typeId);
		startActivity(it);
	}

	
	
	//重置Tab样式，突出显示选中的项
	private void resetTab(String msgTypeId){
		for(int i=0;i<contentTabTopList.getChildCount();i++){
			RelativeLayout v = (RelativeLayout)contentTabTopList.getChildAt(i).findViewById(R.id.contentButton);
			Button btnTab = (Button)contentTabTopList.getChildAt(i).findViewById(R.id.btnTab);
			if(v.findViewById(R.id.btnTab).getTag().toString().equals(msgTypeId)){
				v.findViewById(R.id.split).setVisibility(View.VISIBLE);
				btnTab.setTextColor(this.getResources().getColor(R.color.bg_title));
			}else{
				v.findViewById(R.id.split).setVisibility(View.GONE);
				btnTab.setTextColor(this.getResources().getColor(R.color.gray_text));
			}
		}
		
		for(int i=0;i<contentTabList.getChildCount();i++){
			RelativeLayout v = (RelativeLayout)contentTabList.getChildAt(i).findViewById(R.id.contentButton);
			Button btnTab = (Button)contentTabList.getChildAt(i).findViewById(R.id.btnTab);
			if(v.findViewById(R.id.btnTab).getTag().toString().equals(msgTypeId)){
				v.findViewById(R.id.split).setVisibility(View.VISIBLE);
				btnTab.setTextColor(this.getResources().getColor(R.color.bg_title));
			}else{
				v.findViewById(R.id.split).setVisibility(View.GONE);
				btnTab.setTextColor(this.getResources().getColor(R.color.gray_text));
			}
		}		
		
		//设置默认选中第一项
		if(!StringUtil.stringNotNull(msgTypeId)){
			if(contentTabTopList.getChildCount()>0){
				RelativeLayout v = (RelativeLayout)contentTabTopList.getChildAt(0).findViewById(R.id.contentButton);
				v.findViewById(R.id.split).setVisibility(View.VISIBLE);
				Button btnTab = (Button)contentTabTopList.findViewById(R.id.btnTab);
				btnTab.setTextColor(this.getResources().getColor(R.color.bg_title));
			}
			
			if(contentTabList.getChildCount()>0){
				RelativeLayout v = (RelativeLayout)contentTabList.getChildAt(0).findViewById(R.id.contentButton);
				v.findViewById(R.id.split).setVisibility(View.VISIBLE);
				Button btnTab = (Button)contentTabList.findViewById(R.id.btnTab);
				btnTab.setTextColor(this.getResources().getColor(R.color.bg_title));
			}			
		}
	}
	
	
	/**
	 * Does the same as addMessage: hides the popup and opens AddMessageActivity.
	 */
	public void toRelease(View v){
		popUtil.hide();
		Intent it = new Intent(this,AddMessageActivity.class);
		this.startActivity(it);		
	}	
	
	public void addMessage(View view){
		popUtil.hide();
		Intent it = new Intent(this,AddMessageActivity.class);
		startActivity(it);		
	}
	
	//我的消息
	public void toMyMsg(View view){
		popUtil.hide();
		Intent it = new Intent(this,MyMsgActivity.class);
		startActivity(it);			
	}

	//评论消息
	public void toMyPingMsg(View view){
		popUtil.hide();
		Intent it = new Intent(this,MyPingMsgActivity.class);
		startActivity(it);			
	}	

	//赞消息
	public void toMyZanMsg(View view){
		popUtil.hide();
		Intent it = new Intent(this,MyZanMsgActivity.class);
		startActivity(it);			
	}		
	

	@Override
	public List<Map<String, String>> getData(int startIndex) {
		try{
			// Request parameters: page = startIndex, a page size of 10 rows, stored province/city
			// names, the selected province/city ids from SysConstant, and the current msgTypeId.
			Map<String,String> map = new HashMap<String, String>();
			map.put("page", startIndex+"");
			map.put("rows", "10");
			map.put("province", DataUtil.getString(this, SysConstant.provinceKey));
			map.put("city", DataUtil.getString(this, SysConstant.cityKey));
			
			map.put("provinceId", SysConstant.selectProvinceId);//选择的省
			map.put("cityId", SysConstant.selectCityId);//选择的市
			
			map.put("msgTypeId", msgTypeId);
			
			String data = HttpUtil.doPost(this, "msgInfo.do?method=findList",map);		
			ActionResult ar = ToolUtil.parseResultForPage(data);
			if(ar.isSuccess()){
				// The total is taken only from page 1, which shows that paging starts at 1.
				if(startIndex==1)
					listView.setTotal(ar.getTotal());
				// Display strings are added to each row in place. For example, pingCount "5" gives
				// "评论(5)", zanCount "2" gives "赞(2)", and createDate is formatted as yyyy-MM-dd
				// HH:mm:ss.
				for(Map<String,String> m :ar.getResultList()){
					String createDateStr = ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss");
					m.put("createDateStr", createDateStr);
					m.put("pingCountStr", "评论("+m.get("pingCount")+")");
					m.put("zanCountStr", "赞("+m.get("zanCount")+")");
				}
				return ar.getResultList();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached on a failed result or any exception, so a null return means the page could not
		// be loaded.
		return null;
	}
	
	/**
	 * Time of the last back press that showed the exit hint; 0 until the first press.
	 */
	private long exitTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two back presses within 2000 ms exit the process. Presses at t=0 and t=1500 exit;
			// presses at t=0 and t=2500 each show the hint. Either way the back event is consumed
			// by returning true.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",	Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				this.finish();
				System.exit(0);
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}	
	
	/**
	 * Fetches the notice with an empty POST. doInBackground returns "success", the server message,
	 * or a fixed error text, and onPostExecute acts only on "success".
	 */
	class getMsgNotifyTask extends AsyncTask{
		/**
		 * The fetched notice fields are kept here; the local String named data in doInBackground
		 * hides this field, which is why the copy goes through this.data.
		 */
		Map<String,String> data = new HashMap<String,String>();
		@Override
		public String doInBackground(String... params) {
			String result = "success";
			try{
				Map<String,String> map = new HashMap<String,String>();
				String data = HttpUtil.doPost(MessageActivity.this, "msgInfo.do?method=getMsgNotify",map);	
				ActionResult ar = ToolUtil.parseResult(data);
				if(ar.isSuccess()){
					this.data.putAll(ar.getMapList());
				}else{
					result = ar.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				result = "获取信息失败";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				// A successful but empty reply leaves contentTongzhi as it was in the layout.
				if(data !=null && data.size()>0){
					LinearLayout contentTongzhi = (LinearLayout)headView.findViewById(R.id.contentTongzhi);					
					setTextView(R.id.txtTitle,data.get("title"),contentTongzhi);
					setTextView(R.id.txtDesc,data.get("desc"),contentTongzhi);
					contentTongzhi.setVisibility(View.VISIBLE);
					contentTongzhi.setClickable(true);
					// Tapping the notice opens its "url" in WebViewActivity, titled with the
					// notice title.
					contentTongzhi.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							Intent it = new Intent(MessageActivity.this,WebViewActivity.class);
							it.putExtra("title", data.get("title"));
							it.putExtra("url", data.get("url"));
							MessageActivity.this.startActivity(it);
						}
					});
				}
			}
		}
	}

}
