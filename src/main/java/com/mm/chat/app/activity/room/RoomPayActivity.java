/*
 * Lets a user pay a room's joining fee. onCreate starts LoadMoneyTask, which asks the server for
 * the room's price and stores it in the shared money field. toPay passes that amount to
 * RechargeActivty. When the recharge screen returns the completion code, RechargeTask sends
 * roomId, money and the returned orderId to the server. It then either broadcasts a user-info
 * refresh and closes, or opens RechargeFailActivity with the order details.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.RechargeActivty;
import com.mm.chat.app.activity.util.RechargeFailActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付加入群金额
 */
public class RoomPayActivity extends BaseActivity {
    /**
     * Amount as text. LoadMoneyTask writes it on its background thread, and toPay and RechargeTask
     * read it later. It stays "" until the price request succeeds.
     */
    String money = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkCreate()) {
            return;
        }
        setContentView(R.layout.room_pay_tip);
        LoadMoneyTask task = new LoadMoneyTask();
        showWaitTranslate("正在检测支付环境...", task);
        task.execute();
    }

    /**
     * 获取加群金额
     */
    class LoadMoneyTask extends AsyncTask {
        public String doInBackground(String... str) {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("roomId", getIntent().getStringExtra("roomId"));
                String json = HttpUtil.doPost(RoomPayActivity.this, "room.do?method=getRoomMoney", map);
                ActionResult result = ToolUtil.parseResult(json);
                // Returns "success" as a marker; any other returned string is a message that
                // onPostExecute shows as a tip.
                if (result.isSuccess()) {
                    money = result.getMapList().get("money");
                    return "success";
                }
                return result.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "获取金额失败，无法支付";
        }

        protected void onPostExecute(String result) {
            hideWait();
            if (result.equals("success")) {
                setTextView(R.id.txtPayMoney, money + "元");
            } else {
                showTip(result);
            }
        }
    }

    public void toPay(View view) {
        Intent intent = new Intent(this, RechargeActivty.class);
        // Sends whatever money currently holds, which is "" if the price was never loaded.
        intent.putExtra("money", this.money);
        this.startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1000005154) {//支付完成
            // The order id comes only from the result Intent, so this branch needs data to be
            // non-null whenever the completion code arrives.
            String orderId = data.getStringExtra("orderId");
            RechargeTask task = new RechargeTask(orderId);
            showWaitTranslate("正在确认支付信息...", task);
            task.execute();
        }
    }
    /**
     * 确认支付
     */
    class RechargeTask extends AsyncTask {
        String orderId = "";

        public RechargeTask(String orderId) {
            this.orderId = orderId;
        }

        public String doInBackground(String... str) {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("roomId", getIntent().getStringExtra("roomId"));
                // The same money value that was shown and passed to the recharge screen is
                // reported here, so both requests agree on the amount.
                map.put("money", money);
                map.put("orderId", orderId);
                String json = HttpUtil.doPost(RoomPayActivity.this, "room.do?method=recharge", map);
                ActionResult result = ToolUtil.parseResult(json);
                if (result.isSuccess()) {
                    return "success";
                }
                return result.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "支付失败";
        }

        protected void onPostExecute(String result) {
            hideWait();
            if (result.equals("success")) {
                showTip("支付成功");
                // Receivers of action.refresh.user_info are told to update after a confirmed
                // payment; the broadcast is sent before finish().
                Intent intent = new Intent("action.refresh.user_info");
                sendBroadcast(intent);
                finish();
            } else {
                // The failure screen gets both orderId and money, so the paid order can still be
                // followed up by hand.
                showTip("支付失败，请牢记订单号，联系管理员手动充值");
                Intent intent = new Intent(RoomPayActivity.this, RechargeFailActivity.class);
                intent.putExtra("orderId", orderId);
                intent.putExtra("money", RoomPayActivity.this.money);
                startActivity(intent);
            }
        }
    }
}
