/*
 * Hosts the app's four-tab main screen. onCreate adds one tab per child activity in a fixed order
 * and wires four custom bottom buttons to those tabs through setTabSelect. It also starts a
 * version check, adds a chat connection listener and registers a login-complete broadcast
 * receiver. The indices 0 to 3 used by the buttons must match the order the tabs are added.
 * onDestroy detaches the listener and the receiver that onCreate attached.
 */
package com.mm.chat.app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.NetUtils;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.BaseTabActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.activity.sys.CheckVersionActivity;
import com.mm.chat.app.activity.sys.MustUpdateActivity;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.service.PushIntentService;
import com.mm.chat.app.thread.CheckVersionTask;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

@SuppressLint("NewApi")
public class MainActivity extends BaseTabActivity implements IResultCode{
	
	private LinearLayout tabButton1;
    private LinearLayout tabButton2;
    private LinearLayout tabButton3;
	private LinearLayout tabButton4;
    /**
     * Index of the tab last chosen through setTabSelect; it starts at 1 but becomes 0 when
     * onCreate makes its first setTabSelect call.
     */
    private int currIndex = 1;
    TabHost tabHost;
    TabWidget tabWidget;
    
    /**
     * Looked up in onCreate and looked up again by the login receiver while still null, so the
     * push service can start after a login that finishes later.
     */
    UserInfo user = null;
    // added to the chat client in onCreate, removed in onDestroy
    EMConnectionListener connectionListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        SysConstant.isLogin = false;
         
        // May be null when no user is logged in yet; the receiver below retries the lookup.
        user = getCurrentUser();
        tabHost = this.getTabHost();
        tabWidget = this.getTabWidget();
        //去掉TabWidget自带的底部分割线
        tabWidget.setStripEnabled(false);
        
        // The order of these four addTab calls fixes the tab indices that setTabSelect relies on:
        // DefaultPageNewActivity is 0, NearNewActivity 1, MessageActivity 2 and MineActivity 3.
        Intent intent_1 = new Intent();
        intent_1.setClass(MainActivity.this,DefaultPageNewActivity.class);     
        tabHost.addTab(tabHost.newTabSpec("app_default").setIndicator("首页").setContent(intent_1)); 
        
        Intent intent_2 = new Intent();
        intent_2.setClass(MainActivity.this,NearNewActivity.class);        
        tabHost.addTab(tabHost.newTabSpec("app_qungou").setIndicator("群购").setContent(intent_2));
        
       
        Intent intent_3 = new Intent();
        intent_3.setClass(MainActivity.this,MessageActivity.class);       
        tabHost.addTab(tabHost.newTabSpec("app_msg").setIndicator("发现").setContent(intent_3));
        
        Intent intent_4 = new Intent();
        intent_4.setClass(MainActivity.this,MineActivity.class);        
        tabHost.addTab(tabHost.newTabSpec("app_setting").setIndicator("我").setContent(intent_4));
        
        tabButton1 = (LinearLayout) findViewById(R.id.tabButton1);
        tabButton2 = (LinearLayout) findViewById(R.id.tabButton2);
        tabButton3 = (LinearLayout) findViewById(R.id.tabButton3);
        tabButton4 = (LinearLayout) findViewById(R.id.tabButton4);
        
        // Each button gets its own listener instance, and the listener tells the buttons apart by
        // view id.
        tabButton1.setOnClickListener(new OnTabChangeListener());
        tabButton2.setOnClickListener(new OnTabChangeListener());
        tabButton3.setOnClickListener(new OnTabChangeListener());
        tabButton4.setOnClickListener(new OnTabChangeListener());

        Display currDisplay = getWindowManager().getDefaultDisplay();
    	int dw = currDisplay.getWidth();
		int dh = currDisplay.getHeight();
		
		
        
        // Opens on the first tab, which also paints the first button as selected and resets the
        // other three.
        setTabSelect(tabButton1,0);
       
        // Only a result of exactly "true" acts. If the stored "isMustUpdate" value is also "true",
        // the forced update screen opens and this activity finishes. Otherwise a dialog offers to
        // open the version screen.
        CheckVersionTask task = new CheckVersionTask(this,new CheckVersionTask.ILoadComplete() {
            @Override
            public void onComplete(String result, String versionName,String VersionDescription) {
                
                if(result.equals("true")){
                	String isMustUpdate = DataUtil.getString(MainActivity.this, "isMustUpdate");
                	if(isMustUpdate != null && isMustUpdate.equals("true")){
                		Intent intent = new Intent(MainActivity.this,MustUpdateActivity.class);
                		intent.putExtra("result", result);
                		intent.putExtra("versionName", versionName);
                		intent.putExtra("VersionDescription", VersionDescription);
                		MainActivity.this.startActivity(intent);
                		MainActivity.this.finish();
                	}else{
	                	showDialogVersion(versionName,VersionDescription,new BaseActivity.onDialogClick(){
	                        @Override
	                        public void onClick(){  
	                            Intent intent = new Intent(MainActivity.this,CheckVersionActivity.class);
	                            MainActivity.this.startActivity(intent);
	                        }
	                    });
                	}
                }
            }
        });
        task.execute();
        
       
		// The listener is kept in the field so onDestroy can remove this same instance.
		EMClient.getInstance().addConnectionListener(connectionListener = new EMConnectionListener() {
				
			@Override
			public void onDisconnected(int error) {
				// Posts the handling of the disconnect onto this activity's UI thread.
				MainActivity.this.runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (error == 207) {
							// 帐号已经被移除
							System.out.println("");
						} else if (error == 206) {
							// 帐号在其他设备登陆
							System.out.println("");
						} else {
							if (NetUtils.hasNetwork(MainActivity.this)) {
								//连接不到聊天服务器
								System.out.println("");
							}else{
								//当前网络不可用
								System.out.println("");
							}
						}
					}
				});
			}
				
			@Override
			public void onConnected() {
				System.out.println("onConnected");
			}
		});
		// Login completion arrives as this broadcast action, and the receiver reacts by starting
		// the push service.
		IntentFilter filter = new IntentFilter("action.login.complete");
		ToolUtil.registerAppReceiver(this, receiver, filter);
    }
    
    @Override
    protected void onDestroy() {
        // The listener and receiver are detached before super.onDestroy so they stop calling back
        // into this activity.
        EMClient.getInstance().removeConnectionListener(connectionListener);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			//登录完成，启动service中的长连接服务器。
			if(user == null)
				user = getCurrentUser();
			// Without a user the broadcast is ignored and no service starts. Each later broadcast
			// that finds a user calls startService again.
			if(user != null){
				Intent intent_service = new Intent(MainActivity.this,PushIntentService.class);
				startService(intent_service);
			}
		}
    	
    };
    
    class OnTabChangeListener implements View.OnClickListener
    {

		@Override
		public void onClick(View v) {
			// Maps each button id to its tab index; a view with any other id changes nothing.
			if(v.getId() == R.id.tabButton1){
				setTabSelect(v,0);
			}else if(v.getId() == R.id.tabButton2){
				setTabSelect(v,1);
			}else if(v.getId() == R.id.tabButton3){
				setTabSelect(v,2);
			}else if(v.getId() == R.id.tabButton4){
				setTabSelect(v,3);
			}
		}
    }
    
    /**
     * Resets all four buttons first so that only one stays highlighted, then marks v and switches
     * the TabHost. For example, tapping tabButton3 gives index 2, so tab_icon_3_pressed is shown
     * and tab 2, MessageActivity, becomes current. Every button must hold an ImageView at child 0
     * and a TextView at child 1, or the casts fail.
     */
    private void setTabSelect(View v,int index){
        resetTab(tabButton1,R.drawable.tab_icon_1);
        resetTab(tabButton2,R.drawable.tab_icon_2);
        resetTab(tabButton3,R.drawable.tab_icon_3);
        resetTab(tabButton4,R.drawable.tab_icon_4);
        LinearLayout btn = (LinearLayout)v;
        btn.setBackgroundColor(getResources().getColor(R.color.white));
        ((TextView)btn.getChildAt(1)).setTextColor(getResources().getColor(R.color.bg_title));
        // Starts from the first pressed icon, so an index outside 0 to 3 still gets a drawable.
        int press = R.drawable.tab_icon_1_pressed;
        if(index == 0){
        			press = R.drawable.tab_icon_1_pressed;
        }else if(index == 1){
        			press = R.drawable.tab_icon_2_pressed;
        }else if(index == 2){
        			press = R.drawable.tab_icon_3_pressed;
        }else if(index == 3){
    				press = R.drawable.tab_icon_4_pressed;
        }
        ((ImageView)btn.getChildAt(0)).setImageDrawable(getResources().getDrawable(press));
        
        tabHost.setCurrentTab(index);
        
        currIndex = index;
		
		
	}
    
    /**
     * Returns a button to its unselected look: the given normal icon, gray text, and an empty
     * bitmap background in place of the white one set by setTabSelect.
     */
    private void resetTab(View v,int drawable){
    	LinearLayout btn = (LinearLayout)v;
    	((ImageView)btn.getChildAt(0)).setImageDrawable(getResources().getDrawable(drawable));
    	((TextView)btn.getChildAt(1)).setTextColor(getResources().getColor(R.color.gray_split));
    	btn.setBackground(new BitmapDrawable());
    }
}
