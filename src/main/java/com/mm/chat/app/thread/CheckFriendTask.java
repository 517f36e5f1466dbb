/*
 * Posts the friend id to the server's checkFriend method on a background thread and reports a
 * success flag plus a message to the listener. doInBackground reduces every outcome to one string:
 * "success", the server's message, or a fixed failure text. onPostExecute splits on that string.
 */
package com.mm.chat.app.thread;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 验证是否添加好友
 */
public class CheckFriendTask extends AsyncTask implements IResultCode {

	BaseActivity baseActivity;

	String friendId;


	OnCompleteListener onCompleteListener;

	public CheckFriendTask(BaseActivity baseActivity, String friendId,
						   OnCompleteListener onCompleteListener) {
		super();
		 
		this.baseActivity = baseActivity;

		this.friendId = friendId;

		this.onCompleteListener = onCompleteListener;
	}

	public interface OnCompleteListener {

		void onComplete(boolean success, String message);
	}

	@Override
	public String doInBackground(String[] params) {

		String msg = "";

		try {

			Map<String, String> map = new HashMap<String, String>();

			map.put("friendId", friendId);

			// friendId travels in the form map; the strings given to execute are not used.
			String result = HttpUtil.doPost(baseActivity,
					"userFriend.do?method=checkFriend", map);

			ActionResult actionResult = ToolUtil.parseResult(result);

			if (actionResult.isSuccess()) {

				msg = "success";

			} else {

				msg = actionResult.getMessage();
			}

		} catch (Exception e) {

			e.printStackTrace();

			// Any exception, including a failed request or a parse error, becomes this fixed text
			// so the listener still gets a message.
			msg = "验证失败";
		}

		return msg;
	}

	protected void onPostExecute(String result) {

		// On success the listener receives the literal "success" as its message; it is called
		// without a null check, so it must be non-null.
		if (result.equals("success")) {

			onCompleteListener.onComplete(true, result);

		} else {
			
			onCompleteListener.onComplete(false, result);
		}
	}
}
