/*
 * Shows a paged list of account balance entries, the current balance, and links to the recharge
 * and withdrawal screens. The list view calls getData with a page number to fetch ten entries per
 * page over HTTP. Each entry's date and amount are turned into display strings that the adapter
 * binds into row views. On the first page the server is also asked whether the recharge panel
 * should appear, and the answer is kept in isShow, which notifyDataSet reads before starting a
 * background task that fills in the balance text.
 */
package com.mm.chat.app.activity.user.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.UserCashActivity;
import com.mm.chat.app.activity.user.UserRechargeMoneyActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.LoadUserMoneyTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoneyListActivity extends BaseActivity{

	AsyncLoader loader;
	AutoLoadListView listView;
	SimpleAdapter adapter = null;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * Set only when the checkShow request succeeds on page 1 and never reset to false, so once
	 * shown the panel stays visible.
	 */
	boolean isShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only when checkCreate returns false.
		if (!checkCreate()) {
			setContentView(R.layout.score_list);
			setTextView(R.id.txtTitle, "账户明细");
			loader = new AsyncLoader(this, R.drawable.user_head_normal, true);
			listView = (AutoLoadListView) findViewById(R.id.listView);
			adapter = new SimpleAdapter(this, dataList,
					R.layout.score_list_render, new String[] { "createDateStr",
							"desc", "scoreStr" }, new int[] {
							R.id.txtCreateDate, R.id.txtDesc, R.id.txtScore }) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView txtType = (TextView) view
							.findViewById(R.id.txtType);
					txtType.setVisibility(View.VISIBLE);
					// Rows whose "type" is "jia" get a plus sign; every other type gets a minus.
					if (dataList.get(position).get("type").equals("jia")) {
						txtType.setText("+");
					} else {
						txtType.setText("-");
					}
					return view;
				}
			};
			listView.setLoadingText("正在加载金币明细列表...");
			// The list view gets the same dataList the adapter reads, so the rows it adds show up
			// through the adapter.
			listView.init(this, dataList, adapter);
		}
	}

	public void toRecharge(View view) {
		Intent intent = new Intent(this, UserRechargeMoneyActivity.class);
		startActivity(intent);
	}

	public void toTixian(View view) {
		Intent intent = new Intent(this, UserCashActivity.class);
		startActivity(intent);
	}

	@Override
	public void notifyDataSet() {
		if (isShow) {
			findViewById(R.id.contentRecharge).setVisibility(View.VISIBLE);
		}
		new LoadUserMoneyTask(this, new LoadUserMoneyTask.OnCompleteListener() {
			@Override
			public void OnComplete(String money) {
				setTextView(R.id.txtMoney, "账户余额：" + money + "元");
			}
		}).execute();
	}

	@Override
	public List getData(int startRow) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("rows", "10");
			// startRow is sent as the page number, and page 1 is the first page, as the check
			// below expects.
			map.put("page", startRow + "");
			String ret = HttpUtil.doPost(this,
					"userMoney.do?method=getList", map);
			ActionResult result = ToolUtil.parseResultForPage(ret);
			if (startRow == 1) {
				// A failed checkShow request is swallowed so the list still loads, and isShow
				// keeps its previous value.
				try {
					String checkRet = HttpUtil.doPost(this,
							"userMoney.do?method=checkShow", map);
					ActionResult checkResult = ToolUtil.parseResult(checkRet);
					if (checkResult.isSuccess()) {
						isShow = true;
					}
				} catch(Exception e){}
				// The total row count is taken only from the first page's result.
				listView.setTotal(result.getTotal());
			}
			List<Map<String, String>> retList = result.getResultList();
			if (retList != null && retList.size() > 0) {
				DecimalFormat df = new DecimalFormat("0.00");
				for (Map<String, String> m : retList) {
					String createDateStr = ToolUtil.convertTime(
							m.get("createDate"), "yyyy-MM-dd HH:mm:ss",
							"M月d日 H时m分");
					m.put("createDateStr", createDateStr);
					try {
						// amount is delivered in fen; shown in yuan
						Double fen = Double.parseDouble(m.get("money"));
						// For example, a money value of 1234 becomes 12.34 and is shown as
						// "12.34元"; a value that cannot be parsed shows "--元".
						Double yuan = fen / 100;
						m.put("scoreStr", df.format(yuan) + "元");
					} catch (Exception e) {
						m.put("scoreStr", "--元");
					}
				}
			}
			// Returns the server entries with createDateStr and scoreStr added; null is returned
			// if the request or parsing throws.
			return retList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
