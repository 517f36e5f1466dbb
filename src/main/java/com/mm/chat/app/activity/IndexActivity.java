/*
 * Shows the launch screen: three swipeable intro pages with a row of indicator dots, plus a timer
 * that moves on to MainActivity. onCreate posts a message to the handler three seconds ahead, and
 * handling it starts MainActivity and finishes this activity. The view handler enterApp stores the
 * not-first-start flag and the current version code. It then removes the pending message and sends
 * one at once, so the same handler makes the switch without waiting.
 */
package com.mm.chat.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.MyPagerAdapter;
import com.mm.chat.app.util.AnimationController;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页面
 */
public class IndexActivity extends BaseActivity {
    private MyPagerAdapter adapter;
    private ViewPager viewPager;
    private List<View> views = new ArrayList<View>();
    AnimationController animationController;
    LinearLayout contentCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.index);
        contentCircle = (LinearLayout) findViewById(R.id.contentCircle);
        //加载ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Pages are added in the same order as the three indicator dots, so a page index is also
        // its dot index.
        views.add(getLayoutInflater().inflate(R.layout.index_info_1, null));
        views.add(getLayoutInflater().inflate(R.layout.index_info_2, null));
        views.add(getLayoutInflater().inflate(R.layout.index_info_3, null));
        adapter = new MyPagerAdapter(views);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Resets all three dots to white, then paints the selected one green, e.g. swiping to
            // position 2 turns only the third dot green; contentCircle needs at least three
            // ImageView children.
            @Override
            public void onPageSelected(int position) {
                ((ImageView) contentCircle.getChildAt(0)).setImageDrawable(getResources().getDrawable(R.drawable.circle_white));
                ((ImageView) contentCircle.getChildAt(1)).setImageDrawable(getResources().getDrawable(R.drawable.circle_white));
                ((ImageView) contentCircle.getChildAt(2)).setImageDrawable(getResources().getDrawable(R.drawable.circle_white));

                ((ImageView) contentCircle.getChildAt(position)).setImageDrawable(getResources().getDrawable(R.drawable.circle_green));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {


            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        animationController = new AnimationController();
        // enterApp drops this message and posts to the same handler with no delay.
        handler.sendMessageDelayed(handler.obtainMessage(), 3000);

    }

    /**
     * Every message, whether the delayed one from onCreate or the immediate one from enterApp,
     * starts MainActivity and finishes this activity, so back does not return here.
     */
    Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(IndexActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * 进入应用
     *
     * @param view
     */
    public void enterApp(View view) {
        DataUtil.putString(this, "isNotFirstStartApp", "true");
        // A failed version-code lookup is only logged; the flag above is already saved and the
        // switch to MainActivity still happens.
        try {
            DataUtil.putInteger(this, "versionCode", ToolUtil.getVersionCode(this));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    //点击返回
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When indexImage is not visible, back goes to the default handling below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById(R.id.indexImage).getVisibility() == View.VISIBLE) {
                // 启动图显示时不处理返回键
                return false;
            }

        }

        return  super.onKeyDown(keyCode, event);
    }
}
