/*
 * Form for creating or editing one delivery address. The launching intent's extras pre-fill the
 * fields; a missing or blank id means add mode, with name and phone taken from the current user,
 * and otherwise edit mode with a delete button. Map and area pickers fill coordinates, address,
 * province, city and district through onActivityResult. submit validates the form and SubmitTask
 * saves it, while DeleteTask removes it. Both tasks end with RESULT_CODE_ADD_SUCCESS so the caller
 * can reload its list.
 */
package com.mm.chat.app.activity.user.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.ProvinceActivity;
import com.mm.chat.app.activity.util.UpdateLatLngActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class DeliveryAddressAddActivity extends BaseActivity {

    EditText txtDeliveryName;
    EditText txtPhone;
    EditText txtAddress;
    TextView txtArea;
    /**
     * Result code returned for both a saved and a deleted address.
     */
    public static final int RESULT_CODE_ADD_SUCCESS = 1054541;
    /**
     * Form state shared by intent extras, picker results and the text fields; any extra the caller
     * did not send arrives as null.
     */
    String deliveryId = "";
    String deliveryName = "";
    String phone = "";
    String province = "";
    String city = "";
    String dis = "";
    String address = "";
    String lat = "";
    String lng = "";
    String isDefault= "";
    UserInfo user;
    /**
     * True for a new address, false when editing the one identified by deliveryId.
     */
    boolean addFlag = true;	//是否为添加操作

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delivery_address_add);
        txtDeliveryName = (EditText) findViewById(R.id.txtDeliveryName);
        txtPhone = (EditText) findViewById(R.id.txtContact);
        txtArea = (TextView) findViewById(R.id.txtArea);
        txtAddress = (EditText) findViewById(R.id.txtAddress);
        deliveryId=getIntent().getStringExtra("id");
        deliveryName=getIntent().getStringExtra("deliveryName");
        address=getIntent().getStringExtra("address");
        phone=getIntent().getStringExtra("phone");
        province=getIntent().getStringExtra("provinceName");
        city=getIntent().getStringExtra("cityName");
        dis=getIntent().getStringExtra("disName");
        lat=getIntent().getStringExtra("lat");
        lng=getIntent().getStringExtra("lng");
        isDefault=getIntent().getStringExtra("isDefault");
        // A null or blank id selects add mode.
        if (!StringUtil.stringNotNull(deliveryId)){
            addFlag=true;
            ((TextView) findViewById(R.id.txtTitle)).setText("添加收货地址");
            initUserPhone();
        }else{
            addFlag=false;
            ((TextView) findViewById(R.id.txtTitle)).setText("修改收货地址");
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            initView();
        }
    }

    /**
     * Pre-fills name and phone from the logged-in user, leaving a field untouched when the user's
     * value is blank.
     */
    public void initUserPhone() {
        user = this.getCurrentUser();
        if (StringUtil.stringNotNull(user.getUserName())) {
            txtDeliveryName.setText(user.getUserName());
        }
        if (StringUtil.stringNotNull(user.getPhone())) {
            txtPhone.setText(user.getPhone());
        }
    }

    private void initView(){
        txtDeliveryName.setText(this.deliveryName);
        txtPhone.setText(this.phone);
        txtArea.setText(province+"-"+city+"-"+dis);
        txtAddress.setText(address);
    }

    /**
     * Opens the map picker at the current coordinates, passing lat and lng through as they are.
     */
    public void selectAddress(View view) {
        Intent intent = new Intent(DeliveryAddressAddActivity.this,
                UpdateLatLngActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startActivityForResult(intent, 100);
    }

    /**
     * Opens the area picker at level 3 with the same request code 100 as the map picker;
     * onActivityResult tells them apart by result code.
     */
    public void selectArea(View view) {
        Intent intent = new Intent(
                DeliveryAddressAddActivity.this,
                ProvinceActivity.class);
        intent.putExtra("level", 3);
        startActivityForResult(intent, 100);
    }

    /**
     * Asks for confirmation before DeleteTask runs.
     */
    public void doDelete(View view){
        showDialog("提示", "确定要删除此收货地址吗？",
                new onDialogClick() {
                    public void onClick() {
                        DeleteTask task = new DeleteTask();
                        showWaitTranslate("正在删除收货地址...", task);
                        task.execute();
                    }
                });
    }

    /**
     * A map picker result replaces the coordinates, the detailed address and the whole area. An
     * area picker result changes only province, city and district and keeps the earlier
     * coordinates and address. Any other result code leaves the form unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == UpdateLatLngActivity.RESULT_CODE_SELECT_OK) {
            lat = data.getStringExtra("lat");
            lng = data.getStringExtra("lng");
            address = data.getStringExtra("address");
            province = data.getStringExtra("province");
            city = data.getStringExtra("city");
            dis = data.getStringExtra("dis");
            txtAddress.setText(address);
            txtArea.setText(province + "-" + city + "-" + dis);
        } else if (resultCode == ProvinceActivity.RESULT_CODE_SELECT_SUCCESS) {
            province = data.getStringExtra("provinceName");
            city = data.getStringExtra("cityName");
            dis = data.getStringExtra("disName");
            txtArea.setText(province + "-" + city + "-" + dis);
        }
    }

    /**
     * Copies the three text fields into state, then checks in order that the name is present, the
     * phone is present and well formed, a province is chosen and the address is present. The first
     * failure shows its tip and stops; city and district are not checked on their own.
     */
    public void submit(View view){
        deliveryName=txtDeliveryName.getText().toString();
        phone=txtPhone.getText().toString();
        address=txtAddress.getText().toString();
        if (!StringUtil.stringNotNull(deliveryName)){
            showTip("收货人不能为空！");
        }else if (!StringUtil.stringNotNull(phone)){
            showTip("收货人手机号码不能为空！");
        }else if (!ToolUtil.checkMobileNumber(phone)) {
            showTip("手机号码格式不正确");
        }else if (!StringUtil.stringNotNull(province)) {
            showTip("请选择省市区");
        }else if (!StringUtil.stringNotNull(address)){
            showTip("详细地址不能为空");
        }else{
            SubmitTask task=new SubmitTask();
            showWaitTranslate("正在提交，请稍后...",task);
            task.execute();
        }
    }

    /**
     * Sends every form field; deliveryId is sent as it stands, which is null or blank in add mode.
     */
    class SubmitTask extends AsyncTask {
        @Override
        public String doInBackground(String[] params) {
            String result = "";
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("deliveryId", deliveryId);
                map.put("deliveryName", deliveryName);
                map.put("address", address);
                map.put("phone", phone);
                map.put("province", province);
                map.put("city", city);
                map.put("dis", dis);
                // Only lat is checked: without one, "0" is sent for both lat and lng.
                if (StringUtil.stringNotNull(lat)){
                    map.put("lat", lat);
                    map.put("lng", lng);
                }else{
                    map.put("lat", "0");
                    map.put("lng", "0");
                }
                String json = HttpUtil.doPost(DeliveryAddressAddActivity.this, "delivery.do?method=saveOrUpdate", map);
                ActionResult actionResult = ToolUtil.parseResult(json);
                if(actionResult.isSuccess()){
                    // On success the server's message is stored in deliveryId as the address id.
                    deliveryId=actionResult.getMessage();
                    result="success";
                }else{
                    result=actionResult.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "保存地址信息失败";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            hideWait();
            // The result is checked for null before it is compared.
            if (result != null && result.equals("success")) {
                showTip("收货地址保存成功！");
                setResult(RESULT_CODE_ADD_SUCCESS);
                finish();
            } else if (result != null) {
                showTip(result);
            } else {
                showTip("保存失败！");
            }
        }
    }

    /**
     * Deletes the address by deliveryId, which is sent under the key "deliverId".
     */
    class DeleteTask extends AsyncTask{
        @Override
        public String doInBackground(String[] params) {
            String result = "";
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("deliverId", deliveryId);
                String json = HttpUtil.doPost(DeliveryAddressAddActivity.this, "delivery.do?method=deleteById", map);
                ActionResult actionResult = ToolUtil.parseResult(json);
                if(actionResult.isSuccess()){
                    result="success";
                }else{
                    result=actionResult.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "删除失败";
            }
            return result;
        }

        /**
         * Any failure, including one with a server message, shows the same generic tip; success
         * returns the same result code as a save.
         */
        protected void onPostExecute(String result) {
            hideWait();
            if (result != null && result.equals("success")) {
                showTip("删除成功！");
                setResult(RESULT_CODE_ADD_SUCCESS);
                finish();
            } else {
                showTip("删除失败！");
            }
        }
    }
}
