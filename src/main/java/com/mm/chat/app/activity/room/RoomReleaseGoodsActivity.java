/*
 * Lets a user apply to promote a goods item in a room by paying one of the room's day, month or
 * year prices. onCreate starts GetRoomInfoTask, which loads the room into the room map, shows its
 * details and reveals a price row for each positive price. selectPrice marks one row and sets type
 * and selectPrice. submit checks the price and goodsId, confirms with a dialog and opens
 * PayForGoodsActivity for the pay password. onActivityResult then either runs SubmitTask with that
 * password or stores the goods picked in SelectGoodsActivity.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.PayForGoodsActivity;
import com.mm.chat.app.activity.user.PayPwdSet1Activity;
import com.mm.chat.app.activity.util.SelectGoodsActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 申请商品发布
 */
public class RoomReleaseGoodsActivity extends BaseActivity {
    AsyncLoader loader;
    /**
     * Holds "year", "month" or "day" once a price row is selected; SubmitTask sends it as the
     * promotion period.
     */
    String type = "";
    /**
     * Filled from the getRoomInfo reply and cleared before each refill, so keys from an earlier
     * load do not linger.
     */
    Map<String, String> room = new HashMap();
    String roomId = "";
    String goodsId = "";
    /**
     * Each price stays at 0 when the server value is missing or not a number, and a price of 0
     * hides its row.
     */
    Double priceYear = 0d;
    Double priceMonth = 0d;
    Double priceDay = 0d;
    /**
     * Price of the selected row; submit refuses values of 0 or less.
     */
    Double selectPrice = 0d;
    /**
     * Set by GetRoomInfoTask when the room's userId equals the current user's id.
     */
    boolean isManager = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_release_goods);
        loader = new AsyncLoader(this, R.drawable.default_image_01, false);
        this.roomId = this.getIntent().getStringExtra("roomId");
        GetRoomInfoTask task = new GetRoomInfoTask();
        showWaitTranslate("正在获取群套餐信息...", task);
        task.execute();
    }

    public void selectGoods(View view) {
        Intent intent = new Intent(this, SelectGoodsActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Works from the tapped view's tag, so each price row must carry the tag "year", "month" or
     * "day". All three check marks are hidden first, so only the chosen one shows. An unknown tag
     * clears every mark but keeps the previous selectPrice.
     */
    public void selectPrice(View view) {
        findViewById(R.id.imgGou1).setVisibility(View.GONE);
        findViewById(R.id.imgGou2).setVisibility(View.GONE);
        findViewById(R.id.imgGou3).setVisibility(View.GONE);
        this.type = view.getTag().toString();
        if (type.equals("year")) {
            findViewById(R.id.imgGou1).setVisibility(View.VISIBLE);
            selectPrice = priceYear;
        } else if (type.equals("month")) {
            findViewById(R.id.imgGou2).setVisibility(View.VISIBLE);
            selectPrice = priceMonth;
        } else if (type.equals("day")) {
            findViewById(R.id.imgGou3).setVisibility(View.VISIBLE);
            selectPrice = priceDay;
        }
    }

    public void submit(View view) {
        // Both checks run before the dialog, so the password screen opens only with a positive
        // price and a chosen goodsId.
        if(selectPrice<=0){
            showTip("所选金额小于0，无法提交");
            return;
        }
        if(!StringUtil.stringNotNull(this.goodsId)){
            showTip("请选择要推广的商品");
            return;
        }
        showDialog("提示", "确定在此群推广商品？输入支付密码，等待群主审核，审核通过，推广金额自动进入群主账户",
                new onDialogClick() {
                    @Override
                    public void onClick() {
                        showTip("请输入支付密码");
                        Intent intent = new Intent(RoomReleaseGoodsActivity.this,
                                PayForGoodsActivity.class);
                        // The price is sent as text; for example, a selectPrice of 30.0 becomes
                        // "30.0".
                        intent.putExtra("money", selectPrice + "");
                        intent.putExtra("tip", "支付商品推广金额");
                        startActivityForResult(intent, 100);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both selectGoods and the pay-password screen use request code 100, so the branch is
        // chosen by result code. The input-ok code starts SubmitTask, and 10035454 stores the
        // goodsId and goodsName from the returned Intent.
        if (resultCode == PayForGoodsActivity.RESULT_CODE_INPUT_OK) {
            String pwd = data.getStringExtra("password");
            SubmitTask task = new SubmitTask(pwd);
            showWaitTranslate("正在提交，请稍后...", task);
            task.execute();
        }else if(resultCode == 10035454){
            this.goodsId = data.getStringExtra("goodsId");
            setTextView(R.id.txtGoodsName, data.getStringExtra("goodsName"));
        }
    }

    /**
     * 获取群套餐信息
     */
    class GetRoomInfoTask extends AsyncTask {
        public String doInBackground(String... str) {
            try {
                UserInfo user = getCurrentUser();
                Map<String, String> map = new HashMap<String, String>();
                map.put("roomId", roomId);
                String json = HttpUtil.doPost(RoomReleaseGoodsActivity.this, "room.do?method=getRoomInfo", map);
                ActionResult result = ToolUtil.parseResult(json);
                if (result.isSuccess()) {
                    room.clear();
                    room.putAll(result.getMapList());
                    if (user != null) {
                        // Compares as strings; for example, a user id of 42 becomes "42" to match
                        // the room's userId.
                        if (room.get("userId").equals(user.getId() + "")) {
                            isManager = true;
                        }
                    }
                    return "success";
                }
                return result.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "获取群信息失败";
        }

        protected void onPostExecute(String result) {
            hideWait();
            if (result.equals("success")) {
                if (room != null && room.size() > 0) {
                    setTextView(R.id.txtCreateDate, room.get("desc"));
                    setTextView(R.id.txtRemark, room.get("desc"));
                    setTextView(R.id.txtRoomName, room.get("name"));
                    setTextView(R.id.txtArea,
                            room.get("provinceName") + "  "
                                    + room.get("cityName") + "  "
                                    + room.get("disName"));
                    setTextView(R.id.txtUserCount, room.get("userCount") + "人");
                    loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
                                    + room.get("logo"),
                            (ImageView) findViewById(R.id.imgLogo));

                    // Formats with two decimals; for example, a priceMonth of 5.5 is shown as
                    // "5.50元/月".
                    DecimalFormat df = new DecimalFormat("0.00");

                    try {
                        priceYear = Double.parseDouble(room.get("priceYear"));
                    } catch (Exception e) {
                    }
                    try {
                        priceMonth = Double.parseDouble(room.get("priceMonth"));
                    } catch (Exception e) {
                    }
                    try {
                        priceDay = Double.parseDouble(room.get("priceDay"));
                    } catch (Exception e) {
                    }
                    //天的金额
                    if (priceDay > 0) {
                        findViewById(R.id.contentDay).setVisibility(View.VISIBLE);
                        setTextView(R.id.txtPriceDay, df.format(priceDay) + "元/天");
                        selectPrice(findViewById(R.id.contentDay));
                    } else {
                        findViewById(R.id.contentDay).setVisibility(View.GONE);
                    }
                    //月的金额
                    if (priceMonth > 0) {
                        findViewById(R.id.contentMonth).setVisibility(View.VISIBLE);
                        setTextView(R.id.txtPriceMonth, df.format(priceMonth) + "元/月");
                        selectPrice(findViewById(R.id.contentMonth));
                    } else {
                        findViewById(R.id.contentMonth).setVisibility(View.GONE);
                    }
                    //年的金额
                    if (priceYear > 0) {
                        findViewById(R.id.contentYear).setVisibility(View.VISIBLE);
                        setTextView(R.id.txtPriceYear, df.format(priceYear) + "元/年");
                        selectPrice(findViewById(R.id.contentYear));
                    } else {
                        findViewById(R.id.contentYear).setVisibility(View.GONE);
                    }
                    // The package area appears if any price is positive; otherwise the no-result
                    // view is shown instead.
                    if (priceYear > 0 || priceMonth > 0 || priceDay > 0)
                        findViewById(R.id.contentTaocan).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
                    showTip("没有获取到群信息");
                }
            } else {
                findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
                showTip(result);
            }
        }
    }

    /**
     * 提交
     */
    class SubmitTask extends AsyncTask {
        String pwd = "";

        public SubmitTask(String pwd) {
            this.pwd = pwd;
        }

        public String doInBackground(String... str) {
            try {
                Map<String, String> map = new HashMap<String, String>();
                //检测是否已经设置支付密码,未设置则执行设置
                String jsonPwd = HttpUtil.doPost(RoomReleaseGoodsActivity.this,
                        "userInfo.do?method=checkHasPayPwd", map);
                ActionResult resultPwd = ToolUtil.parseResult(jsonPwd);
                if (!resultPwd.isSuccess()) {
                    // "setpay" is a marker that onPostExecute turns into a prompt to open
                    // PayPwdSet1Activity rather than a plain tip.
                    return "setpay";
                }
                map.put("roomId", roomId);
                map.put("payPwd", pwd);
                map.put("goodsId", goodsId);
                map.put("type", type);
                String json = HttpUtil.doPost(RoomReleaseGoodsActivity.this,
                        "room.do?method=saveRoomGoods", map);
                ActionResult result = ToolUtil.parseResult(json);
                if (result.isSuccess()) {
                    return "success";
                }
                return result.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "提交失败";
        }

        protected void onPostExecute(String result) {
            hideWait();
            if (result.equals("success")) {
                showTip("提交成功，等待群主审核");
                // On success the screen closes; on any other result it stays open, so the user can
                // submit again.
                finish();
            } else if (result.equals("setpay")) {
                showDialog("提示", "您暂未设置支付密码，是否现在设置", "去设置", "稍后设置",
                        new onDialogClick() {
                            @Override
                            public void onClick() {
                                Intent intent = new Intent(
                                        RoomReleaseGoodsActivity.this,
                                        PayPwdSet1Activity.class);
                                startActivity(intent);
                            }
                        });
            } else {
                showTip(result);
            }
        }
    }
}
