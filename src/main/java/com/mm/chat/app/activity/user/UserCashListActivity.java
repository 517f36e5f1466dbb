/*
 * Shows the user's withdrawal history as an auto-loading list of pages. The SimpleAdapter maps
 * only the formatted creation date automatically; getView fills money, account, status, reason and
 * final amount from the same row map. dataList is shared by the adapter and the AutoLoadListView
 * given to init, and getData fetches one page of ten rows from the server. It also adds
 * createDateStr to each row so the adapter mapping can find it.
 */
package com.mm.chat.app.activity.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCashListActivity extends BaseActivity {

	
	AutoLoadListView listView;
	SimpleAdapter adapter = null ;
	/**
	 * One map per record. getView reads rows by position from this list, so it must stay the list
	 * passed to both the adapter and init.
	 */
	List<Map<String, String>> dataList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkCreate()) {
			setContentView(R.layout.user_cash_list);
			
			listView = (AutoLoadListView) findViewById(R.id.listView);
			
			adapter = new SimpleAdapter(this, dataList,
					R.layout.user_cash_list_render, new String[] {
							"createDateStr" },
					new int[] { R.id.txtCreateDate }){

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view =  super.getView(position, convertView, parent);
					
						// Keys read here are money, account, accountType, desc, status and
						// moneyEnd, as returned by the server.
						Map<String, String> map = dataList.get(position) ;
						
						setTextView(R.id.txtMoney, map.get("money") + "元", view);

						// An accountType of "AP" gets one label and any other value gets the
						// second label.
						setTextView(R.id.txtAccount, map.get("account")+ "（" + (map.get("accountType").equals("AP")?"支付宝账户":"微信账户") + "）", view);
						setTextView(R.id.txtDesc, map.get("desc"), view);
						// The reason section is hidden first and shown again only for status "2".
						// Row views can be reused, and this reset stops a reason from an earlier
						// row showing through.
						view.findViewById(R.id.contentDesc).setVisibility(View.GONE);
						
						// Status codes: "0" pending in red, "1" succeeded in green, "2" failed in
						// red with the reason shown. Any other value leaves txtStatus untouched.
						if(map.get("status").equals("0")){
							setTextView(R.id.txtStatus, "待处理", view);
							getTextView(R.id.txtStatus, view).setTextColor(getResources().getColor(R.color.red)) ; 
						}else if(map.get("status").equals("1")){
							setTextView(R.id.txtStatus, "提现成功", view);
							getTextView(R.id.txtStatus, view).setTextColor(getResources().getColor(R.color.green)) ;
						}else if(map.get("status").equals("2")){
							setTextView(R.id.txtStatus, "提现失败", view);
							getTextView(R.id.txtStatus, view).setTextColor(getResources().getColor(R.color.red)) ;
							view.findViewById(R.id.contentDesc).setVisibility(View.VISIBLE);
						}
						
						try{
							// Exceptions from setting the final-amount text are ignored so the
							// rest of the row still shows.
							setTextView(R.id.txtMoneyEnd, "实际到账" + map.get("moneyEnd") + "元", view);		
						}catch(Exception ex){
							
						}
					return view ;
				}

				
			} ;
		
			listView.setLoadingText("正在加载提现记录...") ;
			listView.init(this, dataList, adapter);
		}
	}

	@Override
	public List getData(int pageIndex) {
		try {
				Map<String, String> map = new HashMap<>();
				// Requests ten rows per page. Pages are counted from 1, as the first-page check
				// below shows.
				map.put("rows", "10");
				map.put("page", pageIndex + "");

				String json = HttpUtil.doPost(this,
						"userCash.do?method=find", map);
				ActionResult result = ToolUtil.parseResultForPage(json);
				
				if(pageIndex == 1){
					// The total record count is taken only from the first page's response.
					listView.setTotal(result.getTotal()) ;
				}
				List<Map<String, String>> resultList = result.getResultList() ;
				if(resultList!=null && resultList.size()>0){
					for(Map<String, String> m:resultList){
						// Derives createDateStr from createDate, which is the single key the
						// adapter binds automatically.
						m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss")) ;		
					}
				}
				return  resultList ;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns null when the request or parsing throws; a successful call may also return a
		// null list.
		return null ;
	}
	
}
