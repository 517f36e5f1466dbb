/*
 * Shows a screen of score-earning entries fetched from the server, along with buttons that open
 * related screens. onCreate builds the image loader and starts DataTask. The task's background
 * step posts to the getScoreItem endpoint and copies the returned rows into dataList. Its UI step
 * first starts a separate score lookup that writes the balance into txtScore, then inflates one
 * row per entry into the content layout. Tapping a row whose title contains the recharge phrase
 * opens the recharge screen; any other row opens a web view with that row's title and url.
 */
package com.mm.chat.app.activity.user.score;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.shop.ApplyShopActivity;
import com.mm.chat.app.activity.sys.AboutActivity;
import com.mm.chat.app.activity.sys.FeedBackActivity;
import com.mm.chat.app.activity.user.InvitationCodeActivity;
import com.mm.chat.app.activity.user.UserRechargeActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadUserScoreTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakeScoreActivity extends BaseActivity{
	AsyncLoader loader=null;
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate() returns true, setup stops here, so loader stays null and no task
		// starts.
		if(checkCreate()){
			return;
		}
		// Created before the task starts so that onPostExecute can use it for each row's icon.
		loader=new AsyncLoader(this,R.drawable.default_image_01,false);
		setContentView(R.layout.user_score_make);
		DataTask task=new DataTask();
		task.execute();
	}
	
	/**
	 * Each to* handler takes the clicked View, does not read it, and starts its screen.
	 */
	public void toApplyShop(View view){
		Intent intent=new Intent(this, ApplyShopActivity.class);
		startActivity(intent);
	}
	public void toInvit(View view){
		Intent intent=new Intent(this, InvitationCodeActivity.class);
		startActivity(intent);
	}
	public void toScoreList(View view){
		Intent intent=new Intent(this, ScoreListActivity.class);
		startActivity(intent);
	}
	/**
	 * Passes only a title, while the row clicks below also pass a url.
	 */
	public void toScoreMall(View view){
		Intent intent=new Intent(this, WebViewActivity.class);
		intent.putExtra("title", "金币商城");
		startActivity(intent);
	}
	public void toFeedBack(View view){
		Intent intent=new Intent(this, FeedBackActivity.class);
		startActivity(intent);
	}
	public void toAbout(View view) {
		Intent intent=new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	public void toRecharge(View view) {
		Intent intent=new Intent(this, UserRechargeActivity.class);
		startActivity(intent);
	}
	class DataTask extends AsyncTask{

		@Override
		public String doInBackground(String[] params) {
			// The task returns this default when the request or parsing throws. A server failure
			// replaces it with the server's message, and only a parsed success sets "success".
			String result="获取金币专区失败";
			Map<String,String> args=new HashMap<String,String>();
			try {
				String json=HttpUtil.doPost(MakeScoreActivity.this, "userScore.do?method=getScoreItem", args);
				ActionResult ar=ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					// Cleared before adding so the list holds only this response's rows. The list
					// is written on the background thread and read in onPostExecute, which runs
					// after this returns.
					dataList.clear();
					dataList.addAll(ar.getResultList());
					result="success";
				}else{
					result=ar.getMessage();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
			// The balance lookup starts for every result, failures included, so txtScore updates
			// even when the entry list fails to load. For example, a score of 120 is shown as "EP
			// 120".
			new LoadUserScoreTask(MakeScoreActivity.this, new LoadUserScoreTask.OnCompleteListener() {
				
				@Override
				public void OnComplete(int score, Double price) {
					setTextView(R.id.txtScore, "EP "+score);
				}
			}).execute();
			// Any other result, whether the default message or the server's, leaves the content
			// area empty and shows no tip.
			if (result.equals("success")) {
				LinearLayout content=
				(LinearLayout)findViewById(R.id.content);
				if (dataList!=null&&dataList.size()>0) {
					for (int i = 0; i < dataList.size(); i++) {
						// Declared final so the click listener below captures this row's map.
						final Map<String,String> m=dataList.get(i);
						// Inflated with a null parent, and each row is then attached to content by
						// the addView call at the end of the loop.
						View view=getLayoutInflater().inflate(R.layout.user_score_make_list_render, null);
						setTextView(R.id.txtDesc, m.get("desc"), view);
						setTextView(R.id.txtTitle, m.get("title"), view);
						
						ImageView imgIcon=(ImageView)view.findViewById(R.id.imgIcon);
						loader.displayImage(m.get("icon"), imgIcon);
						
						view.findViewById(R.id.contentItem).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The title text, not an id or a url, decides the target, and a
								// row map without a title throws here.
								if (m.get("title").contains("充值金币")) {
									Intent intent=new Intent(MakeScoreActivity.this, UserRechargeActivity.class);
									startActivity(intent);
								}else{
									Intent intent=new Intent(MakeScoreActivity.this, WebViewActivity.class);
									intent.putExtra("title", m.get("title"));
									intent.putExtra("url", m.get("url"));
									startActivity(intent);
								}
								
							}
						});
						content.addView(view);
					}
				}
			}
        }
	}
}
