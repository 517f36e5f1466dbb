/*
 * Lets the user view and edit three optional room prices: yearly, monthly and daily. Each price
 * has a toggle that enables its text field. onCreate wires the toggles, then runs GetRoomInfoTask,
 * which fills the shared room map from the server; its onPostExecute calls initPrice to switch on
 * and fill each price above zero. submit asks for confirmation, then UpdatePriceTask posts the
 * three field texts and, on success, returns RESULT_CODE_SET_OK and closes. Both tasks signal
 * success with the string "success"; any other returned string is shown to the user as a tip.
 */
package com.mm.chat.app.activity.room;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class RoomUpdatePriceActivity extends BaseActivity {

    /**
     * Filled by GetRoomInfoTask in the background and read by initPrice only after that task's
     * onPostExecute, so the prices are there before the form is filled.
     */
    Map<String, String> room = new HashMap<>();
    EditText txtPriceYear;
    EditText txtPriceMonth;
    EditText txtPriceDay;

    ToggleButton tbCheckYear;
    ToggleButton tbCheckMonth;
    ToggleButton tbCheckDay;

    String roomId;

    /**
     * Passed to setResult after a successful save, so the starting screen can tell that prices
     * changed.
     */
    public static final int RESULT_CODE_SET_OK = 15542105;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_update_price);

        roomId = getIntent().getStringExtra("roomId");

        txtPriceYear = (EditText) this.findViewById(R.id.txtPriceYear);
        txtPriceMonth = (EditText) this.findViewById(R.id.txtPriceMonth);
        txtPriceDay = (EditText) this.findViewById(R.id.txtPriceDay);

        tbCheckYear = (ToggleButton) findViewById(R.id.tbCheckYear);
        // Checking enables the field and shows the keyboard. Unchecking disables it, hides the
        // keyboard and clears the text, so an unchecked price is later submitted as an empty
        // string.
        tbCheckYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                txtPriceYear.setEnabled(b);
                if (b) {
                    showInput(txtPriceYear);
                } else {
                    hideInput(txtPriceYear);
                    txtPriceYear.setText("");
                }
            }
        });
        tbCheckMonth = (ToggleButton) findViewById(R.id.tbCheckMonth);
        tbCheckMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                txtPriceMonth.setEnabled(b);
                if (b) {
                    showInput(txtPriceMonth);
                } else {
                    hideInput(txtPriceMonth);
                    txtPriceMonth.setText("");
                }
            }
        });
        tbCheckDay = (ToggleButton) findViewById(R.id.tbCheckDay);
        tbCheckDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                txtPriceDay.setEnabled(b);
                if (b) {
                    showInput(txtPriceDay);
                } else {
                    hideInput(txtPriceDay);
                    txtPriceDay.setText("");
                }
            }
        });

        // Started only after all three listeners are attached, because initPrice relies on
        // setChecked(true) firing them to enable the fields.
        GetRoomInfoTask task = new GetRoomInfoTask();
        super.showWaitTranslate("正在加载初始化金额...", task);
        task.execute();
    }

    private void initPrice () {
        // Leaves the form untouched when no room data was loaded.
        if (room == null || room.size() <= 0) {
            return;
        }
        // Each price defaults to 0. A missing key (null) or non-numeric text makes parseDouble
        // throw, the exception is swallowed, and that price stays 0, so its toggle is left off.
        Double priceYear = 0d, priceMonth = 0d, priceDay = 0d;
        try {
            priceYear = Double.parseDouble(room.get("priceYear"));
        } catch (Exception e) {}
        try {
            priceMonth = Double.parseDouble(room.get("priceMonth"));
        } catch (Exception e) {}
        try {
            priceDay = Double.parseDouble(room.get("priceDay"));
        } catch (Exception e) {}

        // Example: a priceYear of "12.5" checks the toggle and puts the raw string "12.5" in the
        // field, while "0" or "abc" leaves it unchecked and empty. setChecked comes before setText
        // so the listener has enabled the field first.
        if (priceYear > 0) {
            tbCheckYear.setChecked(true);
            txtPriceYear.setText(room.get("priceYear"));
        }
        if (priceMonth > 0) {
            tbCheckMonth.setChecked(true);
            txtPriceMonth.setText(room.get("priceMonth"));
        }
        if (priceDay > 0) {
            tbCheckDay.setChecked(true);
            txtPriceDay.setText(room.get("priceDay"));
        }
    }

    public void submit (View view) {
        // Nothing is sent until the user confirms; the save task is created and shown as the wait
        // dialog's task only inside the confirm callback.
        showDialog("提示", "确定保存此推广价格？", new onDialogClick() {
            @Override
            public void onClick() {
                UpdatePriceTask task = new UpdatePriceTask();
                showWaitTranslate("正在保存，请稍后...", task);
                task.execute();
            }
        });
    }

    class GetRoomInfoTask extends AsyncTask {
        @Override
        public String doInBackground(String[] params) {
            try {
                RoomUpdatePriceActivity.this.getCurrentUser();
                Map<String, String> parameters = new HashMap<>();
                parameters.put("roomId", roomId);
                // roomId comes from the intent extra read in onCreate.
                String ret = HttpUtil.doPost(RoomUpdatePriceActivity.this, "room.do?method=getRoomInfo", parameters);
                ActionResult result = ToolUtil.parseResult(ret);
                if (result.isSuccess()) {
                    // Cleared before putAll so keys from an earlier load do not linger.
                    room.clear();
                    room.putAll(result.getMapList());
                    return "success";
                } else {
                    return result.getMessage();
                }
            } catch (Exception ex) {
                // Any exception, including a network or parse failure, falls through to the
                // generic failure message below.
                ex.printStackTrace();
            }
            return "获取群信息失败";
        }
        @Override
        protected void onPostExecute(final String success) {
            hideWait();
            if (success.equals("success")) {
                initPrice();
            } else {
                showTip(success);
            }
        }
    }


    class UpdatePriceTask extends AsyncTask {
        @Override
        public String doInBackground(String[] params) {
            try {
                Map<String, String> parameters = new HashMap<>();
                // Unchecked prices were cleared by their toggle listeners, so they are posted as
                // empty strings.
                parameters.put("priceYear", txtPriceYear.getText().toString());
                parameters.put("priceMonth", txtPriceMonth.getText().toString());
                parameters.put("priceDay", txtPriceDay.getText().toString());
                String ret = HttpUtil.doPost(RoomUpdatePriceActivity.this, "room.do?method=updatePrice", parameters);
                ActionResult result = ToolUtil.parseResult(ret);
                if (result.isSuccess()) {
                    return "success";
                } else {
                    return result.getMessage();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "保存失败";
        }
        @Override
        protected void onPostExecute(final String success) {
            hideWait();
            if (success.equals("success")) {
                // The result code is set before finish so the caller receives it when this screen
                // closes.
                setResult(RESULT_CODE_SET_OK);
                finish();
            } else {
                // On failure the screen stays open, so the user can correct the values and submit
                // again.
                showTip(success);
            }
        }
    }
}
