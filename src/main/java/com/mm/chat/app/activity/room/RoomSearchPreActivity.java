/*
 * Lets the user type a search keyword or pick one of the server's hot keywords, then hands off to
 * the search result list. A DataTask started in onCreate fetches the hot keywords into the
 * comma-joined names field, and on success refreshKeywords turns each one into a tappable chip.
 * Tapping a chip or the search button runs search, which hides the keyboard and posts a delayed
 * message. That message's handler launches RoomSearchListActivity with the keyword and closes this
 * screen.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomSearchPreActivity extends BaseActivity {

	EditText txtKeyword;
	AutoLinefeedLayout contentLineBreak;
	String names = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_search_pre);
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		contentLineBreak = (AutoLinefeedLayout) findViewById(R.id.contentLineBreak);
		new DataTask().execute();
		// open the soft keyboard once the layout has settled
		new Handler() {
			public void handleMessage(Message msg) {
				showInput(txtKeyword);
			};
		}.sendEmptyMessageDelayed(0, 500);

	}

	public void search(View view) {
		// Empty input stops here with a tip and no navigation.
		if (!StringUtil.stringNotNull(txtKeyword.getText().toString())) {
			showTip("请输入搜索关键字");
			return;
		}

		hideInput(txtKeyword);
		// Removing any pending message first means repeated taps within the 200 ms delay start the
		// result screen only once.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 200);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			Intent intent = new Intent(RoomSearchPreActivity.this, RoomSearchListActivity.class);
			intent.putExtra("keyword", txtKeyword.getText().toString());
			startActivity(intent);
			finish();
		};
	};

	@Override
	public void finish(View view) {
		hideInput(txtKeyword);
		super.finish(view);
	}

	private void refreshKeywords() {

		// Splitting an empty string would give one empty element, so this guard produces no chips
		// when nothing was loaded.
		String[] keyList = names.length() > 0 ? names.split(",") : new String[0];
		if (keyList != null && keyList.length > 0) {
			// Old chips are cleared only when there is a replacement set.
			contentLineBreak.removeAllViews();
			for (int i = 0; i < keyList.length; i++) {
				contentLineBreak.addView(createTextView(keyList[i]));
			}
		}
	}

	private View createTextView(final String text) {
		View view = getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A chip reuses the normal search path by filling the field first, so validation
				// and the delayed launch behave exactly as for typed input.
				txtKeyword.setText(text);
				search(null);
			}
		});
		setTextView(R.id.txtDesc, text, view);
		return view;
	}

	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {

			try {
				Map<String, String> map = new HashMap<String, String>();

				String json = HttpUtil.doPost(RoomSearchPreActivity.this, "roomType.do?method=findByHotKeyWords", map);
				ActionResult result = ToolUtil.parseResult(json);

				if (result.isSuccess()) {

					String str = "";
					List<Map<String, String>> list = result.getResultList();
					if (list != null && list.size() > 0) {
						for (Map<String, String> m : list) {
							str += m.get("name") + ",";
						}
						// Drops the trailing comma; for example, "A,B," becomes "A,B".
						str = str.substring(0, str.length() - 1);
					}
					names = str;
					return "success";

				} else {
					return result.getMessage();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "获取人们搜索信息失败";
		}

		@Override
		protected void onPostExecute(String result) {
			// Any other result, including the failure text, leaves the screen without chips and
			// shows nothing.
			if (result.equals("success")) {
				refreshKeywords();
			}
		};
	}

}
