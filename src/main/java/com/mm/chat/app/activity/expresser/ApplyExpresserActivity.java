/*
 * Lets the logged-in user apply as a delivery worker: on creation it asks the server for the
 * user's current application and shows one of three panels, none, pending or download. The user
 * picks sex and area in child activities whose results fill fields here, then submit validates the
 * form, asks for confirmation and posts it in a background task. Both tasks report back through a
 * result string that is either "success" or a message to show as a tip.
 */
package com.mm.chat.app.activity.expresser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.ProvinceActivity;
import com.mm.chat.app.activity.util.SelectSexActivity;
import com.mm.chat.app.activity.util.WebViewActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class ApplyExpresserActivity extends BaseActivity {

    EditText txtTrueName, txtPhone, txtAge;
    /**
     * Province, city and district ids from the area picker; all three must be set before submit
     * proceeds.
     */
    String province, city, dis;

    UserInfo user = null;

    /**
     * Sex code returned by the sex picker; it stays empty until a choice is made.
     */
    String sex = "";
    /**
     * Filled only when the server reports status 4, for downloadApp to open.
     */
    String downloadUrl = "";
    /**
     * Filled by CheckTask with the server's record for this user; an empty map means no
     * application exists.
     */
    Map<String, String> expresser = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // When checkCreate reports true, the activity sets up nothing more.
        if (checkCreate()) {
            return;
        }

        setContentView(R.layout.expresser_apply);

        user = getCurrentUser();

        txtTrueName = (EditText) findViewById(R.id.txtTrueName);
        txtPhone = (EditText) findViewById(R.id.txtPhone);
        // The phone field starts with the stored user's phone so it can be edited rather than
        // typed.
        txtPhone.setText(user.getPhone());
        txtAge = (EditText) findViewById(R.id.txtAge);


        // The status check runs before any form action, and its result decides which panel becomes
        // visible.
        CheckTask task = new CheckTask();
        showWaitTranslate("正在检测配送员状态...", task);
        task.execute();
    }


    /**
     * 选择性别事件
     *
     * @param v
     */
    public void selectSex(View v) {
        Intent intent = new Intent(this, SelectSexActivity.class);
        intent.putExtra("sex", sex);
        // Both pickers share request code 100, so onActivityResult tells them apart by result code
        // instead.
        startActivityForResult(intent, 100);
    }

    /**
     * 选择地区
     *
     * @param v
     */
    public void selectArea(View v) {
        Intent intent = new Intent(this, ProvinceActivity.class);
        // Level 3 asks the picker for province, city and district, which onActivityResult reads
        // back.
        intent.putExtra("level", 3);
        startActivityForResult(intent, 100);
    }

    /**
     * 下载客户端
     *
     * @param v
     */
    public void downloadApp(View v) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // Opens downloadUrl through a VIEW intent, so the system chooses the app that handles it.
        Uri content_url = Uri.parse(downloadUrl);
        intent.setData(content_url);
        startActivity(intent);
    }

    public void toLianxiOur(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "联系我们");
        intent.putExtra("url", SysConstant.serverUrl + "contact.jsp");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == SelectSexActivity.RESULT_CODE_SELECT_OK) {
            setTextView(R.id.txtSex, data.getStringExtra("sexStr"));
            sex = data.getStringExtra("sex");
        } else if (resultCode == ProvinceActivity.RESULT_CODE_SELECT_SUCCESS) {
            province = data.getStringExtra("provinceId");
            city = data.getStringExtra("cityId");
            dis = data.getStringExtra("disId");
            // Shows the three names joined with dashes, such as province - city - district, while
            // the ids are kept for submission.
            String provinceAll = data.getStringExtra("provinceName") + " - "
                    + data.getStringExtra("cityName") + " - " + data.getStringExtra("disName");
            setTextView(R.id.txtArea, provinceAll);
        }
    }

    /**
     * 配送员申请
     *
     * @param v
     */
    public void submit(View v) {
        // Checks run in form order and stop at the first gap, showing one tip for it.
        if (!StringUtil.stringNotNull(txtTrueName.getText().toString())) {
            showTip("请输入您的真实姓名");
            return;
        }
        if (!StringUtil.stringNotNull(txtPhone.getText().toString())) {
            showTip("请输入您的联系方式");
            return;
        }
        if (!StringUtil.stringNotNull(sex)) {
            showTip("请选择性别");
            return;
        }
        if (!StringUtil.stringNotNull(txtAge.getText().toString())) {
            showTip("请输入您的年龄");
            return;
        }
        if (!StringUtil.stringNotNull(province) || !StringUtil.stringNotNull(city)
                || !StringUtil.stringNotNull(dis)) {
            showTip("请选择配送地区");
            return;
        }
        // The request starts only after the user confirms in the dialog.
        showDialog("提示", "确定填写完成，提交申请？", new BaseActivity.onDialogClick() {

            @Override
            public void onClick() {
                SubmitTask task = new SubmitTask();
                showWaitTranslate("正在申请，请稍后...", task);
                task.execute();
            }
        });
    }

    class CheckTask extends AsyncTask {

        @Override
        public String doInBackground(String... args) {
            // Returns "success" when the server call succeeds, the server's message when it
            // reports failure, or a fixed failure text when the call throws.
            String result = "success";
            try {
                Map<String, String> params = new HashMap<String, String>();
                String json = HttpUtil.doPost(ApplyExpresserActivity.this,
                        "expresser.do?method=getCurrentExpresser", params);
                ActionResult _result = ToolUtil.parseResult(json);
                if (_result.isSuccess()) {
                    expresser.putAll(_result.getMapList());
                    result = "success";
                } else {
                    result = _result.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "检测失败，暂时无法申请";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            hideWait();
            if (result.equals("success")) {
                // An empty record means no application; status 4 reveals the download panel and
                // its URL; any other status shows the applied panel.
                if (expresser == null || expresser.size() <= 0) {
                    findViewById(R.id.contentShenqingNo).setVisibility(View.VISIBLE);
                } else {
                    if (expresser.get("status").equals("4")) {
                        findViewById(R.id.contentDownload).setVisibility(View.VISIBLE);
                        downloadUrl = expresser.get("downloadUrl");
                    } else {
                        findViewById(R.id.contentShenqingYes).setVisibility(
                                View.VISIBLE);
                    }
                }
            } else {
                showTip(result);
            }
        }
    }

    class SubmitTask extends AsyncTask {

        @Override
        public String doInBackground(String... args) {
            String result = "success";
            try {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the fields that submit validated, plus the picker codes for sex and area.
                params.put("trueName", txtTrueName.getText().toString());
                params.put("phone", txtPhone.getText().toString());
                params.put("sex", sex);
                params.put("age", txtAge.getText().toString());
                params.put("province", province);
                params.put("city", city);
                params.put("dis", dis);
                String json = HttpUtil.doPost(ApplyExpresserActivity.this,
                        "expresser.do?method=apply", params);
                ActionResult _result = ToolUtil.parseResult(json);
                if (_result.isSuccess()) {
                    result = "success";
                } else {
                    result = _result.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "配送员申请失败";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            hideWait();
            // On success the activity shows a waiting-for-review tip and closes; otherwise the
            // message is shown and the form stays open.
            if (result.equals("success")) {
                showTip("配送员申请成功，请等待审核");
                finish();
            } else {
                showTip(result);
            }
        }
    }

}
