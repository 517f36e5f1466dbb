/*
 * Goods search screen that keeps up to five recent search terms as one comma-joined string under a
 * fixed key. onCreate focuses the input, opens the keyboard after a short delay and builds one
 * clickable row per stored term. Tapping a row fills the input and runs search. search updates and
 * saves the history, then opens RoomGoodsListActivity with the term and closes this screen. finish
 * hides the keyboard.
 */
package com.mm.chat.app.activity.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
	private static final String EXP_GOODS_SEARCH_LIST_KEY = "exp.goods.search.list.key";

	LinearLayout content;
	EditText txtSearch;

	Button btnClear;

	// 缓存内容
	List<String> list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.class_search);

		btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setVisibility(View.GONE);

		// 内容
		content = (LinearLayout) findViewById(R.id.content);
		content.removeAllViews();

		// 搜索内容
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		txtSearch.setFocusable(true);
		txtSearch.setFocusableInTouchMode(true);
		txtSearch.requestFocus();

		// 打开键盘
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				InputMethodManager inputManager = (InputMethodManager) txtSearch.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(txtSearch, 0);
			}
		};
		// showSoftInput runs from the Handler 200 ms after this point rather than immediately
		// during onCreate.
		handler.sendEmptyMessageDelayed(0, 200);

		String pre_searchs = DataUtil.getString(this, EXP_GOODS_SEARCH_LIST_KEY);
		// A null stored value makes split throw, and the catch leaves the history empty. Empty
		// tokens add no row but set btnClear to GONE, so its final state follows the last token
		// checked; "a,b" gives two rows with Clear shown.
		try {
			String[] vals = pre_searchs.split(",");
			if ((vals != null) && (vals.length > 0)) {
				for (int i = 0; i < vals.length; i++) {
					if (StringUtil.stringNotNull(vals[i])) {
						btnClear.setVisibility(View.VISIBLE);
						list.add(vals[i]);
						// 生成历史记录
						addItem(vals[i]);
					} else {
						btnClear.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rows are appended in stored order, newest first. The click passes null as the view because
	 * search does not use its argument.
	 */
	private View addItem(final String text) {
		View view = getLayoutInflater().inflate(R.layout.public_search_text_item, null);
		this.setTextView(R.id.txtDesc, text, view);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtSearch.setText(text);
				search(null);
			}
		});
		content.addView(view);
		return view;
	}

	/**
	 * Empties the stored string, the in-memory list and the rows together, so all three stay in
	 * step.
	 */
	public void clearHistory(View view) {
		DataUtil.putString(this, EXP_GOODS_SEARCH_LIST_KEY, ""); // 清空存储历史
		list.clear();
		content.removeAllViews();
		btnClear.setVisibility(View.GONE);
	}

	public void search(View view) {
		String value = txtSearch.getText().toString();
		if ((value != null)) {
			value = value.trim();
		}

		// 存储搜索值
		if (StringUtil.stringNotNull(value) && !list.contains(value)) {
			list.add(0, value); // 创建到最前面
		}
		String contents = "";
		// Only the first five terms are saved: [f,a,b,c,d,e] becomes "f,a,b,c,d" once the trailing
		// comma is cut below. A term that contains a comma is saved as one entry but read back as
		// two.
		for (int i = 0; ((i < list.size()) && (i < 5)); i++) {
			contents += (list.get(i) + ",");
		}
		if ((contents != null) && (contents.length() > 0)) {
			contents = contents.substring(0, contents.length() - 1);
		}
		DataUtil.putString(this, EXP_GOODS_SEARCH_LIST_KEY, contents); // 存储搜索历史

		// 提示
		if (!StringUtil.stringNotNull(value)) {
			this.showTip("请输入搜索内容");
			return;
		}

		Intent intent = new Intent(this, RoomGoodsListActivity.class);
		intent.putExtra("searchValue", value);
		intent.putExtra("title", "搜索：" + value);
		startActivity(intent);
		// This screen closes after opening the results, going through the overridden finish below.
		this.finish();
	}

	@Override
	public void finish() {
		// Hides the keyboard before closing, whether finish is reached from search or from
		// anywhere else.
		InputMethodManager inputManager = (InputMethodManager) txtSearch.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		super.finish();
	}

}
