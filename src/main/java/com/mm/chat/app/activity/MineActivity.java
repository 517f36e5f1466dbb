/*
 * Shows the current user's account screen and switches between a logged-in panel and a logged-out
 * panel. On create it registers a receiver for "action.refresh.user_info" and, if
 * SysConstant.isLogin is set, runs RefreshUserTask, whose result decides whether changeToIsLogin
 * or changeToNoLogin fills the views. Each resume and each pull-to-refresh runs refresh, which
 * loads the score, then the money, and then stops the refresh spinner a second later. The user
 * field is cached from getCurrentUser by changeToIsLogin and toOrgMananger, and the goods and
 * order buttons read it. The to* methods open other screens, some only after a login check, and a
 * second back press within two seconds finishes the activity.
 */
package com.mm.chat.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.expresser.ApplyExpresserActivity;
import com.mm.chat.app.activity.friend.FriendActivity;
import com.mm.chat.app.activity.goods.GoodsManagerActivity;
import com.mm.chat.app.activity.goods.OrderListActivity;
import com.mm.chat.app.activity.room.RoomApplyActivity;
import com.mm.chat.app.activity.room.RoomApplyTipActivity;
import com.mm.chat.app.activity.room.RoomListActivity;
import com.mm.chat.app.activity.room.RoomManagerActivity;
import com.mm.chat.app.activity.room.RoomPayActivity;
import com.mm.chat.app.activity.shop.ApplyShopActivity;
import com.mm.chat.app.activity.shop.ShopManagerActivity;
import com.mm.chat.app.activity.sys.SystemMessageActivity;
import com.mm.chat.app.activity.sys.SystemSettingActivity;
import com.mm.chat.app.activity.user.UserCashActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.user.UserInfoActivity;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.activity.user.UserRechargeMoneyActivity;
import com.mm.chat.app.activity.user.UserRegisterActivity;
import com.mm.chat.app.activity.user.delivery.DeliveryAddressListActivity;
import com.mm.chat.app.activity.user.money.MoneyListActivity;
import com.mm.chat.app.activity.user.score.MakeScoreActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.LoadUserMoneyTask;
import com.mm.chat.app.thread.LoadUserScoreTask;
import com.mm.chat.app.thread.RefreshUserTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;

/**
 * 用户中心（首页）
 *
 */
public class MineActivity extends BaseActivity {
    /**
     * Pull-to-refresh container whose listener calls refresh; its spinner is stopped from the
     * money-load callback in refresh.
     */
    MaterialRefreshLayout materialRefreshLayout;
    /**
     * Image loader with user_head_normal as its default drawable, used for the head image in
     * changeToIsLogin.
     */
    AsyncLoader loader;
    /**
     * Last user read from getCurrentUser by changeToIsLogin or toOrgMananger; it stays null until
     * one of those runs, so toMyGoods and toOrderList take their null paths before the first
     * successful reload.
     */
    UserInfo user;

    /**
     * Any broadcast matching the filter built in onCreate triggers a full reloadUser, including
     * its wait dialog.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MineActivity.this.reloadUser();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_mine);
        materialRefreshLayout = findViewById(R.id.materialRefreshLayout);
        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refresh();
            }
        });
        // Built before the first reloadUser because changeToIsLogin uses it to show the head
        // image.
        loader = new AsyncLoader(this, R.drawable.user_head_normal, true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.refresh.user_info");
        // Registered before the initial reload so that later refresh broadcasts reach reloadUser
        // while this screen exists.
        ToolUtil.registerAppReceiver(this, receiver, filter);

        // When not logged in, nothing switches the panels here, so the layout's own visibility
        // holds until a reload result arrives.
        if (SysConstant.isLogin) {
            reloadUser();
        }
    }

    //重新加载用户信息
    private void reloadUser() {
        RefreshUserTask task = new RefreshUserTask(MineActivity.this, new RefreshUserTask.OnRefreshListener() {
            @Override
            public void onComplete(ActionResult result) {
                // A successful result still defers to SysConstant.isLogin, so success with the
                // flag false shows the logged-out panel, and any failed result shows it as well.
                if (result.isSuccess()) {
                    if (SysConstant.isLogin) {
                        changeToIsLogin();//登录
                    } else {
                        changeToNoLogin();//未登录
                    }
                } else {
                    changeToNoLogin();//未登录
                }
            }
        });
        // The wait dialog is given the task before execute starts it.
        showWaitTranslate("正在加载用户信息...", task);
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so values changed on other screens, such as after recharge or
        // cash-out, appear on return; on first start this runs right after onCreate's reloadUser.
        refresh();
    }

    private void refresh() {
        if (SysConstant.isLogin) {
            // The money load starts only inside the score callback, so the two loads run one after
            // the other, not in parallel.
            LoadUserScoreTask task = new LoadUserScoreTask(MineActivity.this, new LoadUserScoreTask.OnCompleteListener() {
                @Override
                public void OnComplete(final int score, Double price) {
                    LoadUserMoneyTask userMoneyTask = new LoadUserMoneyTask(MineActivity.this, new LoadUserMoneyTask.OnCompleteListener() {
                        @Override
                        public void OnComplete(String value) {
                            // Money is shown with a yuan sign prefix, e.g. value "12.50" shows as
                            // "￥12.50".
                            setTextView(R.id.txtMoney, "￥" + value);
                            // A one-off Handler message delayed 1000 ms keeps the spinner visible
                            // for a second after the money text updates.
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    materialRefreshLayout.finishRefresh();
                                }
                            }.sendEmptyMessageDelayed(0, 1000);
                        }
                    });
                    userMoneyTask.execute();
                    // Score text is set after the money task has started, e.g. score 30 shows "30
                    // EP".
                    setTextView(R.id.txtScore, score + " EP");

                }
            });
            task.execute();
        }
    }

    //去订货
    public void toMyGoods(View view) {
        // Needs a cached user with a positive id; shopId is passed as text built by string
        // concatenation.
        if (user != null && user.getId() != null && user.getId() > 0) {
            Intent intent = new Intent(this, GoodsManagerActivity.class);
            intent.putExtra("shopId", user.getShopId() + "");
            startActivity(intent);
        } else {
            showTip("请先登录");
        }
    }

    //去订单列表
    public void toOrderList(View view) {
        Intent intent = new Intent(this, OrderListActivity.class);
        // goodsCount is sent as text only when a user is cached; otherwise OrderListActivity
        // receives no such extra.
        if (user != null) {
            intent.putExtra("goodsCount", user.getGoodsCount() + "");
        }
        startActivity(intent);
    }

    //去登录
    public void toLogin(View view) {
        Intent intent = new Intent(this, UserLoginActivity.class);
        startActivity(intent);
    }

    //去充值
    public void toRecharge(View view) {
        Intent intent = new Intent(this, UserRechargeMoneyActivity.class);
        startActivity(intent);
    }

    //去提现
    public void toTixian(View view) {
        Intent intent = new Intent(this, UserCashActivity.class);
        startActivity(intent);
    }

    //去金币商城
    public void toScoreMall(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // Only a title extra is passed to the web view screen.
        intent.putExtra("title", "金币商城");
        startActivity(intent);
    }

    //去注册
    public void toRegister(View view) {
        Intent intent = new Intent(this, UserRegisterActivity.class);
        startActivity(intent);
    }

    //系统消息
    public void toSysMsg(View view) {
        Intent intent = new Intent(this, SystemMessageActivity.class);
        startActivity(intent);
    }

    //赚积分
    public void toScore(View view) {
        Intent intent = new Intent(this, MakeScoreActivity.class);
        startActivity(intent);
    }

    //我的好友
    public void toMyFriend(View view) {
        Intent intent = new Intent(this, FriendActivity.class);
        startActivity(intent);
    }

    //我的群聊
    public void toMyGroupChat(View view) {
        Intent intent = new Intent(this, RoomListActivity.class);
        startActivity(intent);
    }

    //收货地址
    public void toDeliveryAddress(View view) {
        Intent intent = new Intent(this, DeliveryAddressListActivity.class);
        startActivity(intent);
    }

    //个人主页
    public void toUserDefaultPage(View view) {
        // Reads a fresh user from getCurrentUser instead of the cached field, and passes its id as
        // text.
        UserInfo user = getCurrentUser();
        if (user == null || !SysConstant.isLogin) {
            showTip("请先登录");
        } else {
            Intent intent = new Intent(this, UserDefaultPageActivity.class);
            intent.putExtra("id", user.getId() + "");
            startActivity(intent);
        }
    }

    //去明细
    public void toMoneyList(View view) {
        Intent intent = new Intent(this, MoneyListActivity.class);
        startActivity(intent);
    }

    //用户信息，未登录时去登录
    public void toUserAuthor(View view) {
        UserInfo user = getCurrentUser();
        // Requires both a non-null user and the login flag; failing either shows the tip and opens
        // the login screen.
        if (user == null || !SysConstant.isLogin) {
            showTip("请先登录");
            Intent intent = new Intent(this, UserLoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, UserInfoActivity.class);
            startActivity(intent);
        }

    }

    //去进驻
    public void toOrgEnter(View view) {
        Intent intent = new Intent(this, RoomApplyActivity.class);
        startActivity(intent);
    }

    //去管理
    public void toOrgMananger(View view) {
        // Refreshes the cached field, then picks a screen by room status: 3 reopens the
        // application, 2 shows the pending tip, 4 opens payment, and any other value including
        // null opens the manager. For example, status 4 with room id 7 sends roomId "7" to
        // RoomPayActivity.
        user = getCurrentUser();
        if (user.getRoomStatus() != null && user.getRoomStatus() == 3) {
            Intent intent = new Intent(this, RoomApplyActivity.class);
            startActivity(intent);
        } else if (user.getRoomStatus() != null && user.getRoomStatus() == 2) {
            Intent intent = new Intent(this, RoomApplyTipActivity.class);
            startActivity(intent);
        } else if (user.getRoomStatus() != null && user.getRoomStatus() == 4) {
            Intent intent = new Intent(this, RoomPayActivity.class);
            intent.putExtra("roomId", "" + user.getRoomId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, RoomManagerActivity.class);
            intent.putExtra("roomId", "" + user.getRoomId());
            startActivity(intent);
        }
    }

    //小店管理
    public void toShopMananger(View view) {
        Intent intent = new Intent(this, ShopManagerActivity.class);
        startActivity(intent);
    }

    //去进驻
    public void toShopEnter(View view) {
        Intent intent = new Intent(this, ApplyShopActivity.class);
        startActivity(intent);
    }

    //申请快递员
    public void toExpresserEnter(View view) {
        Intent intent = new Intent(this, ApplyExpresserActivity.class);
        startActivity(intent);
    }


    //系统设置
    public void toSystemSetting(View view) {
        Intent intent = new Intent(this, SystemSettingActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the logged-in panel first, then fills it from getCurrentUser; a null user shows a tip
     * and falls back to changeToNoLogin.
     */
    private void changeToIsLogin() {
        findViewById(R.id.contentIsLogin).setVisibility(View.VISIBLE);
        findViewById(R.id.contentNoLogin).setVisibility(View.GONE);
        findViewById(R.id.btnRegister).setVisibility(View.GONE);
        findViewById(R.id.imgSysMsg).setVisibility(View.VISIBLE);
        // Made visible here and then set again by the showSQPSY check further down.
        findViewById(R.id.contentExpresser).setVisibility(View.VISIBLE);
        user = getCurrentUser();
        if (user != null) {
            //订单数量
            setTextView(R.id.txtOrderCount, "" + user.getGoodsOrderCount());
            //用户名
            setTextView(R.id.txtUserName, user.getUserName());
            //是否有订货
            if (user.getGoodsCount() != null && user.getGoodsCount() > 0) {
                findViewById(R.id.contentGoods).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.contentGoods).setVisibility(View.GONE);
            }
            //是否有组织
            if (user.getRoomId() != null && user.getRoomId() > 0) {
                findViewById(R.id.contentOrgEnter).setVisibility(View.GONE);
                findViewById(R.id.contentOrgManager).setVisibility(View.VISIBLE);
                //审核中...
                TextView txtShenhe = findViewById(R.id.txtShenhe);
                if (user.getRoomStatus() != null && user.getRoomStatus() == 2) {
                    txtShenhe.setText("（待审核）");
                    txtShenhe.setVisibility(View.VISIBLE);
                } else if (user.getRoomStatus() != null && user.getRoomStatus() == 3) {
                    txtShenhe.setText("（未通过审核）");
                    txtShenhe.setVisibility(View.VISIBLE);
                } else if (user.getRoomStatus() != null && user.getRoomStatus() == 4) {
                    txtShenhe.setText("（待支付）");
                    txtShenhe.setVisibility(View.VISIBLE);
                } else {
                    txtShenhe.setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.contentOrgEnter).setVisibility(View.VISIBLE);
                findViewById(R.id.contentOrgManager).setVisibility(View.GONE);
            }

            //是否有小店
            if (user.getShopId() != null && user.getShopId() > 0 && user.getShopStatus() != null) {
                findViewById(R.id.contentShop).setVisibility(View.GONE);
                findViewById(R.id.contentShopManager).setVisibility(View.VISIBLE);
                //审核中
                TextView txtShenhe2 = findViewById(R.id.txtShenhe2);
                if (user.getShopStatus() == 0) {
                    txtShenhe2.setText("（还差一步，完善商品）");
                    txtShenhe2.setVisibility(View.VISIBLE);
                } else if (user.getShopStatus() == 2) {
                    txtShenhe2.setText("（待审核）");
                    txtShenhe2.setVisibility(View.VISIBLE);
                } else if (user.getShopStatus() == 3) {
                    txtShenhe2.setText("（未通过审核）");
                    txtShenhe2.setVisibility(View.VISIBLE);
                } else if (user.getShopStatus() == 4) {
                    txtShenhe2.setText("（待支付）");
                    txtShenhe2.setVisibility(View.VISIBLE);
                } else {
                    txtShenhe2.setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.contentShop).setVisibility(View.VISIBLE);
                findViewById(R.id.contentShopManager).setVisibility(View.GONE);
            }
            //头像
            if (user.getHeadFile() != null && user.getHeadFile() > 0) {
                ImageView imgHead = findViewById(R.id.imgHead);
                loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + user.getHeadFile(), imgHead);
            }
            //申请快递员是否可见
            if (user.getShowSQPSY() == null || !user.getShowSQPSY().equals("false")) {
                findViewById(R.id.contentExpresser).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.contentExpresser).setVisibility(View.GONE);
            }
        } else {
            showTip("未登录");
            changeToNoLogin();
        }
    }

    /**
     * This leaves the user field unchanged.
     */
    private void changeToNoLogin() {
        // Swaps panels and clears the score, money and order count texts so values from a previous
        // login are not shown; user name and head image are not reset here.
        findViewById(R.id.contentIsLogin).setVisibility(View.GONE);
        findViewById(R.id.contentNoLogin).setVisibility(View.VISIBLE);
        findViewById(R.id.btnRegister).setVisibility(View.VISIBLE);
        findViewById(R.id.imgSysMsg).setVisibility(View.GONE);
        findViewById(R.id.contentExpresser).setVisibility(View.GONE);
        setTextView(R.id.txtScore, "");
        setTextView(R.id.txtMoney, "");
        setTextView(R.id.txtOrderCount, "");
    }

    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows the hint.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key-down is consumed here; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // For example, a hint at 10000 ms followed by a press at 11500 ms gives 1500, not over
            // 2000, so the activity finishes; a press at 12500 ms shows the hint again and resets
            // the time.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(MineActivity.this.getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver added in onCreate before the superclass tears the activity down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
