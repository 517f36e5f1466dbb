/*
 * Shows the detail page of one message, whose id comes from the "id" intent extra. onCreate wires
 * the comment box and image loaders, then starts DataTask. A successful DataTask fills data,
 * renders the header through initView and starts LoadExtListTask. That task collects the extra
 * fields into extInfoList and groupList, renders them through initExtListView, and then starts
 * LoadZanListTask whatever its own result was. LoadZanListTask fetches comments and then likes and
 * builds both lists. PingTask posts a new comment, or a like when its comment is null.
 */
package com.mm.chat.app.activity.msg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.util.ImageViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.MsgInfoExt;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;
import com.mm.chat.app.view.ScrollerImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageInfoActivity extends BaseActivity{
	
	/**
	 * Form-type prefixes matched with startsWith in initExtListView, so any type beginning with
	 * one of these strings takes that branch.
	 */
	static final String TYPE_TEXT = "text";
	static final String TYPE_TEXT_AREA = "textArea";
	static final String TYPE_DATE = "date";
	static final String TYPE_SELECT = "select";
	static final String TYPE_KEYWORDS = "keywords";
	static final String TYPE_KEYVALUE = "keyvalue";
	
	AsyncLoader loader;
	AsyncLoader loaderBanner;
	
	Button btnPing;
	EditText txtPingContent;
	
	ScrollerImageView scrollLayout;
	
	LinearLayout contentItem;
	LinearLayout contentPing;
	
	
	
	
	/**
	 * Message fields from the getById response; it is filled on DataTask's worker thread and read
	 * by initView, toTel and toUserInfo.
	 */
	Map<String,String> data = new HashMap<String, String>();
	/**
	 * Raw extra-field rows; LoadExtListTask clears and refills it each run, while extInfoList and
	 * groupList below are only appended to.
	 */
	List<Map<String, String>> extList = new ArrayList<Map<String,String>>();
	List<Map<String, String>> pingList = new ArrayList<Map<String,String>>();
	List<Map<String, String>> zanList = new ArrayList<Map<String,String>>();
	List<MsgInfoExt> extInfoList = new ArrayList<MsgInfoExt>();
	AsyncLoader loaderUser = null;
	
	/**
	 * Distinct non-empty group names in the order they first appear; initExtListView renders
	 * groups in this order.
	 */
	List<String> groupList = new ArrayList<String>();
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_info);
		
		btnPing = (Button) findViewById(R.id.btnPing);
		txtPingContent = (EditText) findViewById(R.id.txtPingContent);
		txtPingContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send button is green and clickable only while the box holds at least one
				// character, so an empty box cannot be submitted by tapping.
				if (s.toString().length() > 0) {
					btnPing.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_input_tuoyuan_green));
					btnPing.setClickable(true);
					btnPing.setTextColor(getResources().getColor(
							R.color.white));
				} else {
					btnPing.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_input_tuoyuan_gray));
					btnPing.setClickable(false);
					btnPing.setTextColor(getResources()
							.getColor(R.color.gray_text));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		loader = new AsyncLoader(
				MessageInfoActivity.this,
				R.drawable.default_image_01, false);
		loaderUser = new AsyncLoader(
				MessageInfoActivity.this,
				R.drawable.user_head_normal, true);
		
		contentItem = (LinearLayout) findViewById(R.id.contentItem);
		loaderBanner = new AsyncLoader(
				MessageInfoActivity.this,
				R.drawable.default_banner_03, false);
		scrollLayout = (ScrollerImageView) findViewById(R.id.ScrollLayout);
		// Flipping starts before any pages exist; initView adds the image pages later, after
		// DataTask succeeds.
		scrollLayout.setFlipFlag(true);
		scrollLayout.startFlipping();
		
		
		contentPing = (LinearLayout) findViewById(R.id.contentPing);
		
		new DataTask().execute();
	}
	
	public void toTel(View view){
		// Until DataTask has filled data, this passes null as the number.
		super.toTelIntent(data.get("phone"));
	}
	
	public void doComment(View view) {
		// The comment is sent only when checkCreate returns false; blank text shows a tip instead
		// of starting PingTask.
		if (!checkCreate()) {
			EditText txtContent = (EditText) findViewById(R.id.txtPingContent);
			if (!StringUtil.stringNotNull(txtContent.getText().toString()))
				showTip("请输入评论内容");
			else {
				PingTask task = new PingTask(txtContent.getText().toString());
				// The message id travels as params[0]; PingTask reads it there.
				task.execute(getIntent().getStringExtra("id"));
			}
		}
	}
	
	public void toUserInfo(View view){
		Intent intent = new Intent(this, UserDefaultPageActivity.class);
		intent.putExtra("id", data.get("createUserId"));
		startActivity(intent);
	}

	private void initView(){
		setTextView(R.id.txtMsg, data.get("msg"));
		setTextView(R.id.txtMsgType, data.get("typeName"));
		setTextView(R.id.txtTitle, data.get("typeName"));
		// String concatenation turns a missing zanCount into the text "null" inside the brackets.
		setTextView(R.id.txtZanCount, "（"+data.get("zanCount")+"人）");
		setTextView(R.id.btnMoreComment,"共"+data.get("pingCount")+"条评论");
		setTextView(R.id.txtUserName, data.get("createUserName"));
		setTextView(R.id.txtCreateDate, "发布于   "+ToolUtil.timeToStr(data.get("createDate"),"yyyy-MM-dd HH:mm:ss"));
		
		ImageView imgHead = (ImageView) findViewById(R.id.imgHead);
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+data.get("createUserHead"), imgHead);
		
		// A missing or non-numeric pingCount leaves 0, which hides the more-comments button; for
		// example null or "abc" both hide it.
		int pingCount = 0;
		try {
			pingCount = Integer.parseInt(data.get("pingCount"));
		} catch (Exception e) {
		}
		if(pingCount <= 0){
			findViewById(R.id.btnMoreComment).setVisibility(View.GONE);
		}
		
		// The phone row stays hidden unless the message has a non-empty phone.
		if(StringUtil.stringNotNull(data.get("phone"))){
			setTextView(R.id.txtPhone, data.get("phone"));
			findViewById(R.id.contentPhone).setVisibility(View.VISIBLE);
		}
		
		
		
		
		// images holds comma-separated file ids; "a,b" yields two pages in the flipping banner,
		// each loaded at scale=1.
		if(data.get("images") != null && data.get("images").length()>0){
			String[] images = data.get("images").split(",");
			for(int i=0;i<images.length;i++){
				View view = getLayoutInflater().inflate(R.layout.public_image_view, null);
				ImageView img = (ImageView) view.findViewById(R.id.imageView);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
				params.rightMargin = 0;
				img.setLayoutParams(params);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				
				img.setClickable(true);
				// The tag keeps the file id so the click handler can build the URL for the full
				// image, which omits scale=1.
				img.setTag(images[i]);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageInfoActivity.this, ImageViewActivity.class);
						intent.putExtra("url", SysConstant.serverUrl + "fileInfo.do?method=showImage&id="+v.getTag().toString());
						startActivity(intent);
						
					}
				});
				
				
				
				loaderBanner.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+images[i], img,new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						System.out.println(failReason);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						
						
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						System.out.println(view);
					}
				});
				scrollLayout.addView(view);
			}
		}
		
	}
	
	
	/**
	 * Linear filter over extInfoList that keeps server order; items whose group is empty never
	 * enter groupList, so they are never rendered.
	 */
	private List<MsgInfoExt> getItemList(String group){
		List<MsgInfoExt> list = new ArrayList<MsgInfoExt>();
		for(MsgInfoExt ext : extInfoList){
			if(ext.getGroup().equals(group)){
				list.add(ext);
			}
		}
		return list;
	}
	
	private void initExtListView(){
		for(int i=0;i<groupList.size();i++){
			List<MsgInfoExt> itemList = getItemList(groupList.get(i));
			// a group header is shown only for groups with more than one item
			if(itemList.size() == 1){
				
				
			}else{
				try{
					// Hides the divider of the row above the new header so no divider sits above
					// the header; the empty catch covers rows without a split view.
					if(contentItem.getChildCount() > 0){
						contentItem.getChildAt(contentItem.getChildCount()-1).findViewById(R.id.split).setVisibility(View.GONE);
					}
				}catch(Exception e){}
				View txtTip = getLayoutInflater().inflate(R.layout.public_text_base_left_render2, null);
				setTextView(R.id.txtDesc, groupList.get(i), txtTip);
				contentItem.addView(txtTip);
			}
			for(MsgInfoExt ext : itemList){
				// msg and phone are already shown by initView, so they are skipped here.
				if(ext.getField().equals("msg") || ext.getField().equals("phone")){
					continue;
				}
				// Plain values share one row layout; a non-empty tip is appended directly, so
				// value "100" with tip "kg" shows "100kg".
				if(ext.getFormType().startsWith(TYPE_TEXT_AREA) || ext.getFormType().startsWith(TYPE_TEXT) || ext.getFormType().startsWith(TYPE_DATE) || ext.getFormType().startsWith(TYPE_SELECT)){
					View item = getLayoutInflater().inflate(R.layout.message_info_item, null);
					String value = ext.getValue();
					if (StringUtil.stringNotNull(ext.getTip())) {
						value += ext.getTip();
					}
					setTextView(R.id.txtKey, ext.getName(),item);
					setTextView(R.id.txtValue,value,item);
					// The price field is the only one coloured orange.
					if(ext.getField().equals("price")){
						getTextView(R.id.txtValue, item).setTextColor(getResources().getColor(R.color.orange));
					}
					contentItem.addView(item);
				}else if(ext.getFormType().startsWith(TYPE_KEYWORDS)){
					View item = getLayoutInflater().inflate(R.layout.message_info_item, null);
					setTextView(R.id.txtKey, ext.getName(),item);
					AutoLinefeedLayout contentLineBreak = (AutoLinefeedLayout)item.findViewById(R.id.contentLineBreak);
					contentLineBreak.setVisibility(View.VISIBLE);
					item.findViewById(R.id.txtValue).setVisibility(View.GONE);
					// Values are split on a literal pipe; "a||b" gives "a", "", "b", and the empty
					// piece is skipped, leaving two chips.
					String[] arr = ext.getValue().split("\\|");
					
					for(int j=0;j<arr.length;j++){
						if(StringUtil.stringNotNull(arr[j])){
							View view = createTextView(arr[j]);
							contentLineBreak.addView(view);
						}
					}
					// txtValue was hidden above, so this text stays invisible next to the chips.
					setTextView(R.id.txtValue,ext.getValue(),item);
					
					contentItem.addView(item);
					
					
				}else if(ext.getFormType().startsWith(TYPE_KEYVALUE)){
					// The value is a JSON list of objects with key and value entries; each pair
					// becomes its own row, and a null or empty list adds nothing.
					List<Map<String, String>> valueList = ToolUtil.jsonToList(ext.getValue());
					if(valueList!=null && valueList.size()>0){
						for(Map<String, String> map : valueList){
							View item = getLayoutInflater().inflate(R.layout.message_info_item, null);
							
							
							setTextView(R.id.txtKey, map.get("key"),item);
							setTextView(R.id.txtValue,map.get("value"),item);
							contentItem.addView(item);
						}
					}
				}
			}
		}
		
		// Removes the divider under the last rendered row so the list does not end with a line.
		try{
			if(contentItem.getChildCount() > 0){
				contentItem.getChildAt(contentItem.getChildCount()-1).findViewById(R.id.split).setVisibility(View.GONE);
			}
		}catch(Exception e){}
	}
	
	private View createTextView(String text){
		View view = getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		setTextView(R.id.txtDesc, text,view);
		return view;
	}
	
	/**
	 * Loads the message fields; it returns "success", the server's message, or a fixed error text,
	 * and onPostExecute branches on that string.
	 */
	class DataTask extends AsyncTask{
		public String doInBackground(String... params) {
			String result = null;
			try{				
				Map<String, String> map = new HashMap<String, String>();
				map.put("msgId", MessageInfoActivity.this.getIntent().getStringExtra("id"));
				result = HttpUtil.doPost(MessageInfoActivity.this,"msgInfo.do?method=getById", map);
				ActionResult ar = ToolUtil.parseResult(result);
				if(ar.isSuccess()){
					// Clear then putAll, so fields from an earlier load do not survive a reload.
					data.clear();
					data.putAll(ar.getMapList());
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				result = "获取信息详情失败";
			}
			
			return result;
		}
		
		protected void onPostExecute(String result) {
			hideWait();
			// The no-result panel depends only on data being empty, so it can appear even when
			// result is "success".
			if(data!=null && data.size()>0){
			}else{
				findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
			}
			// Only a successful load renders the header and chains LoadExtListTask; on failure no
			// further tasks run.
			if(result.equals("success")){
				initView();
				new LoadExtListTask().execute();
			}else{
				showTip(result);
			}
		}
	}
	
	/**
	 * Fetches the extra fields and converts each row to a MsgInfoExt, recording groups along the
	 * way.
	 */
	class LoadExtListTask extends AsyncTask{
		public String doInBackground(String... params) {
			String result = null;
			try{				
				Map<String, String> map = new HashMap<String, String>();
				map.put("msgId", getIntent().getStringExtra("id"));
				result = HttpUtil.doPost(MessageInfoActivity.this,"msgInfo.do?method=getMsgExtListById", map);
				ActionResult ar = ToolUtil.parseResult(result);
				if(ar.isSuccess()){
					extList.clear();
					extList.addAll(ar.getResultList());
					MsgInfoExt ext;
					for(Map<String, String> m:extList){
						ext = new MsgInfoExt(m);
						// contains keeps groupList free of duplicates, and stringNotNull keeps
						// empty group names out.
						if(StringUtil.stringNotNull(ext.getGroup())&&!groupList.contains(ext.getGroup())){
							groupList.add(ext.getGroup());
						}
						extInfoList.add(ext);
					}
					result = "success";
				}else{
					result = ar.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				result = "获取信息详情失败";
			}
			
			return result;
		}
		
		protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				initExtListView();
			}else{
				showTip(result);
			}
			// Started after both success and failure, so comments and likes load even when the
			// extra fields fail.
			new LoadZanListTask().execute();
		}
	}	
	
	/**
	 * Despite the name, it loads comments first and likes second with the same request map.
	 */
	class LoadZanListTask extends AsyncTask{
		public String doInBackground(String... params) {
			String result = null;
			try{				
				Map<String, String> map = new HashMap<String, String>();
				map.put("msgId", getIntent().getStringExtra("id"));
				result = HttpUtil.doPost(MessageInfoActivity.this,"msgInfo.do?method=findPing", map);
				ActionResult ar = ToolUtil.parseResult(result);
				if(ar.isSuccess()){
					pingList= ar.getResultList();
					
					// The like request is made only after the comment request succeeds; if
					// comments fail, neither list is replaced.
					result = HttpUtil.doPost(MessageInfoActivity.this,"msgInfo.do?method=findZan", map);
					ar = ToolUtil.parseResult(result);
					if(ar.isSuccess()){
						zanList= ar.getResultList();
						result = "success";
					}else{
						result = ar.getMessage();
					}
				}else{
					result = ar.getMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				result = "获取评论失败";
			}
			
			return result;
		}
		
		protected void onPostExecute(String result) {
			if(result.equals("success")){
				
				
				if(zanList!=null && zanList.size()>0){
					findViewById(R.id.contentZan).setVisibility(View.VISIBLE);
					LinearLayout contentZanList=(LinearLayout) findViewById(R.id.contentZanList);
					// Clearing first keeps a rerun from stacking duplicate like entries.
					contentZanList.removeAllViews();
					
					// Each row captures its own map through the final loop variable, so a tap
					// opens that liker's page.
					for(final Map<String, String> map:zanList){
						View view = getLayoutInflater().inflate(R.layout.message_info_zan_item_render,null);
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MessageInfoActivity.this,UserDefaultPageActivity.class);
								intent.putExtra("id", map.get("createUserId"));
								startActivity(intent);
								
							}
						});
						ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
						loaderUser.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+map.get("createUserHead"), imgHead);
						setTextView(R.id.txtUserName, map.get("createUserName"),view);
						contentZanList.addView(view);
					}
				}
				
				if(pingList!=null && pingList.size()>0){
					findViewById(R.id.contentNoPing).setVisibility(View.GONE);
					contentPing.setVisibility(View.VISIBLE);
					// Rebuilt from scratch so repeated loads do not duplicate comments.
					contentPing.removeAllViews();
					
					for(int i=0;i<pingList.size();i++){
						final Map<String, String> map = pingList.get(i);
						
						View view = getLayoutInflater().inflate(R.layout.message_info_comment_list_render,null);
						
						ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
						loaderUser.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+pingList.get(i).get("createUserHead"), imgHead);
						
						setTextView(R.id.txtName, pingList.get(i).get("createUserName"),view);
						// Comment times use a short month, day, hour and minute pattern, unlike
						// the full pattern in the header.
						String timeStr2 = ToolUtil.timeToStr(pingList.get(i).get("createDate"),"M月d日 H时m分");
						
						setTextView(R.id.txtCreateDate, timeStr2,view);
						setTextView(R.id.txtContent, pingList.get(i).get("comment"),view);
						
						view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MessageInfoActivity.this,UserDefaultPageActivity.class);
								intent.putExtra("id", map.get("createUserId"));
								startActivity(intent);
								
							}
						});
						contentPing.addView(view);
					}
					// The empty catch covers a last row with no split view.
					try{
						contentPing.getChildAt(contentPing.getChildCount()-1).findViewById(R.id.split).setVisibility(View.GONE);
					}catch(Exception e){}
				}else{
					// An empty or null comment list shows the placeholder and hides the list
					// container.
					findViewById(R.id.contentNoPing).setVisibility(View.VISIBLE);
					contentPing.setVisibility(View.GONE);
				}
				
			}else{
				showTip(result);
			}
		}
	}	
	
	
	/**
	 * Sends a like when comment is null and a comment otherwise; on success completeCount is
	 * parsed from the server message.
	 */
	class PingTask extends AsyncTask implements IResultCode{
		String comment = null;
		int completeCount = 0;

		public PingTask(String comment) {
			this.comment = comment;
		}
		public String doInBackground(String... params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				
				map.put("msgId", params[0]);
				// Both endpoints receive msgId; only the ping request adds the comment text.
				if(comment == null){
					result = HttpUtil.doPost(MessageInfoActivity.this,
							"msgInfo.do?method=zan", map);
				}else{
					map.put("comment", comment);
					result = HttpUtil.doPost(MessageInfoActivity.this,
							"msgInfo.do?method=ping", map);
				}
				ActionResult ar = ToolUtil.parseResult(result);
				if (ar.isSuccess()) {
					// A non-numeric message throws here and is caught below, producing the fixed
					// failure text.
					completeCount = Integer.parseInt(ar.getMessage());
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "连接失败";
			}

			return result;
		}

		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				showTip("评论成功");
				// Clearing the box fires onTextChanged with empty text, which greys out the send
				// button and makes it unclickable again.
				txtPingContent.setText("");
			} else {
				showTip(result);
			}
		}
	}
	
	
}
