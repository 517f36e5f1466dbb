/*
 * Posts either a like or a comment for a message and updates a counter label. params[0] of
 * doInBackground is the message id. A null comment selects the zan endpoint; any other value
 * selects ping, with the comment attached. The server's success message is parsed as the new
 * count. onPostExecute writes that count into txtZan as a like or comment total, dismissing the
 * comment dialog in the comment case, or shows the failure text as a tip.
 */
package com.mm.chat.app.thread;

import android.app.Dialog;
import android.widget.TextView;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class ZanTask extends AsyncTask implements IResultCode {

	Dialog dialog;
	String comment = null;
	BaseActivity baseActivity;
	TextView txtZan;
	int completeCount = 0;
	public ZanTask(BaseActivity baseActivity, Dialog dialog, TextView txtZan, String comment) {
		super();
		this.baseActivity = baseActivity;
		this.txtZan = txtZan;
		this.comment = comment;
		this.dialog = dialog;
	}

	@Override
	public String doInBackground(String[] params) {
		String result = "error";
		try {
			Map<String, String> params1 = new HashMap<String, String>();
			// params needs at least one element; an empty array throws here and ends in the catch
			// with the connection-failure message.
			params1.put("msgId", params[0]);
			String resultJSON;
			if (comment == null) {
                resultJSON = HttpUtil.doPost(baseActivity, "msgInfo.do?method=zan", params1);
            }else{
                params1.put("comment",comment);
                resultJSON =HttpUtil.doPost(baseActivity, "msgInfo.do?method=ping", params1);
            }
			ActionResult actionResult = ToolUtil.parseResult(resultJSON);
			if (actionResult.isSuccess()) {
				// Example: a message of "12" yields the label "赞(12)"; a non-numeric success
				// message throws NumberFormatException, which the catch turns into a failure
				// result.
				completeCount = Integer.parseInt(actionResult.getMessage());
                result="success";
			} else {
                result=actionResult.getMessage();
			}
		} catch (Exception e) {
            result ="连接失败";
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals("success")) {
			if (comment == null) {
				if (txtZan != null) {
                    txtZan.setText("赞(" + completeCount + ")");
                }
			}else{
                // The isShowing check avoids dismissing a dialog the user has already closed.
                if (dialog!=null&&dialog.isShowing()) {
                    dialog.dismiss();
                    dialog=null;
                }
                if(txtZan!=null){
                    txtZan.setText("评论(" + completeCount + ")");
                }
            }
		}else{
            baseActivity.showTip(result);
        }
	}
}
